/*
 * Stand-in for netcdf-java 5's ucar.nc2.dataset.DatasetUrl (not on Maven Central): a location and the
 * service that serves it.
 */
package ucar.nc2.dataset;

import thredds.client.catalog.ServiceType;

public class DatasetUrl {
	private final ServiceType serviceType;
	private final String location;

	private DatasetUrl(ServiceType serviceType, String location) {
		this.serviceType = serviceType;
		this.location = location;
	}

	public static DatasetUrl create(ServiceType serviceType, String location) {
		return new DatasetUrl(serviceType, location);
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public String getTrueurl() {
		return location;
	}
}
