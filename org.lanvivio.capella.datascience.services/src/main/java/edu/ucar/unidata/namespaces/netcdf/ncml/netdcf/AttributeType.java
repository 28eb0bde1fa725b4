package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * An attribute of a file, group or variable.
 */
public interface AttributeType extends EObject {
	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default String getValue() {
		return SchemaModel.string(this, "value");
	}
}
