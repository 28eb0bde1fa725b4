/*
 * Typed access to the item that records which index is chosen along a dimension: each default
 * method reads or writes the value stored under its string key on this EObject through
 * SchemaModel.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The index shown along a dimension that is not plotted.
 */
public interface DimensionSelectionItem extends EObject {
	default String getDimensionName() {
		return SchemaModel.string(this, "dimensionName");
	}

	default void setDimensionName(String value) {
		SchemaModel.set(this, "dimensionName", value);
	}

	default int getSelectedIndex() {
		Object value = SchemaModel.get(this, "selectedIndex");
		// An unset index reads as 0, and any stored Number is narrowed with intValue.
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setSelectedIndex(int value) {
		SchemaModel.set(this, "selectedIndex", value);
	}

	default void setDimension(DimensionType value) {
		SchemaModel.set(this, "dimension", value);
	}
}
