/*
 * Stand-in for netcdf-java 5's thredds.client.catalog.ServiceType (not on Maven Central): the kinds of
 * service a THREDDS catalog names.
 */
package thredds.client.catalog;

public enum ServiceType {
	ADDE, CdmRemote, CdmrFeature, Compound, DAP4, DODS, File, FTP, GRIDFTP, HTTPServer, ISO, LAS, NCML,
	NetcdfSubset, OPENDAP, OPENDAPG, Resolver, THREDDS, UDDC, WCS, WFS, WMS, WSDL;

	/** The type of a service type name of a catalog, ignoring case; null when none fits. */
	public static ServiceType getServiceTypeIgnoreCase(String name) {
		for (ServiceType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
