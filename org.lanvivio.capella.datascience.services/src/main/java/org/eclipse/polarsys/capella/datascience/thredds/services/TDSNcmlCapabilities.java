/*
 * Adds to a THREDDS element an NcML property that SchemaModel stores under the feature name
 * "ncmlCapabilities", which the default accessors read and write.
 */
package org.eclipse.polarsys.capella.datascience.thredds.services;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The NcML a service gave for a dataset.
 */
public interface TDSNcmlCapabilities extends TDSElement {
	default NetcdfType getNcmlCapabilities() {
		return (NetcdfType) SchemaModel.get(this, "ncmlCapabilities");
	}

	default void setNcmlCapabilities(NetcdfType value) {
		SchemaModel.set(this, "ncmlCapabilities", value);
	}
}
