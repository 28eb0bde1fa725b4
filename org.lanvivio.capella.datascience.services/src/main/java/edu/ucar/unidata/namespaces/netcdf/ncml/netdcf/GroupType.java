/*
 * Reads a group's name and its nested dimensions, variables and groups from the model through
 * SchemaModel, by feature name.
 */
package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A group of a file, with its own dimensions, variables and groups.
 */
public interface GroupType extends EObject {
	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default EList<DimensionType> getDimension() {
		return SchemaModel.list(this, "dimension");
	}

	default EList<VariableType> getVariable() {
		return SchemaModel.list(this, "variable");
	}

	/**
	 * Nested groups are read from the feature named group1, not group.
	 */
	default EList<GroupType> getGroup1() {
		return SchemaModel.list(this, "group1");
	}
}
