/*
 * Reads the values element of a variable: an optional start, increment and point count, each with
 * its own isSet check, plus its mixed text content.
 */
package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The values of a variable, listed or given by start and increment.
 */
public interface ValuesType extends EObject {
	default boolean isSetStart() {
		return SchemaModel.isSet(this, "start");
	}

	/**
	 * An absent value reads as 0, so a real 0 can't be told from unset without isSetStart; any
	 * stored Number is widened to double.
	 */
	default double getStart() {
		Object value = SchemaModel.get(this, "start");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default boolean isSetIncrement() {
		return SchemaModel.isSet(this, "increment");
	}

	default double getIncrement() {
		Object value = SchemaModel.get(this, "increment");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default boolean isSetNpts() {
		return SchemaModel.isSet(this, "npts");
	}

	default int getNpts() {
		Object value = SchemaModel.get(this, "npts");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default FeatureMap getMixed() {
		return (FeatureMap) SchemaModel.get(this, "mixed");
	}
}
