package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf;

import java.util.List;
import java.util.Optional;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The netcdf element of NcML: a file or dataset, where its data lives (location), and its content.
 */
public interface NetcdfType extends EObject {
	default String getLocation() {
		return SchemaModel.string(this, "location");
	}

	default void setLocation(String value) {
		SchemaModel.set(this, "location", value);
	}

	default EList<DimensionType> getDimension() {
		return SchemaModel.list(this, "dimension");
	}

	default EList<VariableType> getVariable() {
		return SchemaModel.list(this, "variable");
	}

	default EList<AttributeType> getAttribute() {
		return SchemaModel.list(this, "attribute");
	}

	default EList<GroupType> getGroup1() {
		return SchemaModel.list(this, "group1");
	}

	/** The dimensions of a variable of this file, in the order of its shape. */
	default List<DimensionType> resolveDimensionsExt(VariableType variable) {
		return NcmlUtils.instance.resolveDimensionsExt(variable);
	}

	/** The variable of that name at the top of this file. */
	default Optional<VariableType> getVariableExt(String name) {
		return NcmlUtils.instance.getVariableExt(this, name);
	}
}
