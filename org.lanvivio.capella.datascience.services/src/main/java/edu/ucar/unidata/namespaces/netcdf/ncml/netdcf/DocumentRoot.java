package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The document root of an NcML file.
 */
public interface DocumentRoot extends EObject {
	default NetcdfType getNetcdf() {
		return (NetcdfType) SchemaModel.get(this, "netcdf");
	}
}
