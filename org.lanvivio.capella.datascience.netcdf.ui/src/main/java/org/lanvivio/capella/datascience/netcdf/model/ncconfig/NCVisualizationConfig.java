/*
 * The plot configuration of one variable: a name and description, the variable's own visualization
 * settings and the NcML model of its dataset. Getters and setters read and write values through
 * SchemaModel under string keys on this EObject.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The plot configuration of one variable, with the NcML model of its dataset.
 */
public interface NCVisualizationConfig extends EObject {
	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default void setName(String value) {
		SchemaModel.set(this, "name", value);
	}

	default void setDescription(String value) {
		SchemaModel.set(this, "description", value);
	}

	default VariableVisualizationConfiguration getVariableVisualizationConfig() {
		// The stored value is cast, so a value of another type under this key fails with
		// ClassCastException here, while null passes through.
		return (VariableVisualizationConfiguration) SchemaModel.get(this, "variableVisualizationConfig");
	}

	default void setVariableVisualizationConfig(VariableVisualizationConfiguration value) {
		SchemaModel.set(this, "variableVisualizationConfig", value);
	}

	default NetcdfType getNetcdfType() {
		return (NetcdfType) SchemaModel.get(this, "netcdfType");
	}

	default void setNetcdfType(NetcdfType value) {
		SchemaModel.set(this, "netcdfType", value);
	}
}
