package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A dimension: its name and length (as NcML writes it).
 */
public interface DimensionType extends EObject {
	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default String getLength() {
		return SchemaModel.string(this, "length");
	}
}
