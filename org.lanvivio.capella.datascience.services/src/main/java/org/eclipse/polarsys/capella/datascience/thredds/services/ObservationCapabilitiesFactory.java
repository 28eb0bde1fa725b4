/*
 * Builds a TDSNcmlCapabilities through ServicesFactory, named by the observation kind's code, with
 * the service URL and a copy of the NcML, so the caller's NcML tree stays where it is.
 */
package org.eclipse.polarsys.capella.datascience.thredds.services;

import org.eclipse.emf.ecore.util.EcoreUtil;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;

/** Makes the capabilities element of an observation dataset: named after its kind, holding its NcML. */
public class ObservationCapabilitiesFactory {

	private ObservationCapabilitiesFactory() {
	}

	public static TDSNcmlCapabilities createObservationCapabilities(ObservationType type, NetcdfType ncml, String serviceUrl) {
		// A null serviceUrl is accepted and stored as the URL.
		if (type == null || ncml == null) {
			throw new IllegalArgumentException("an observation kind and its NcML are needed");
		}
		TDSNcmlCapabilities capabilities = ServicesFactory.eINSTANCE.createTDSNcmlCapabilities();
		capabilities.setName(type.getCode());
		capabilities.setUrl(serviceUrl);
		capabilities.setNcmlCapabilities(EcoreUtil.copy(ncml));
		return capabilities;
	}
}
