/*
 * Typed accessors for a WMS bounding box, each default method reading or writing a named feature
 * through SchemaModel rather than a field. The four coordinate getters return 0 when the stored
 * value is null, so an absent bound cannot be told apart from a bound of 0.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The bounds of a layer in a coordinate reference system.
 */
public interface BoundingBoxType extends EObject {
	default String getCRS() {
		// The feature name is cRS, with a lowercase c, not CRS.
		return SchemaModel.string(this, "cRS");
	}

	default void setCRS(String value) {
		SchemaModel.set(this, "cRS", value);
	}

	default double getMinx() {
		Object value = SchemaModel.get(this, "minx");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default void setMinx(double value) {
		SchemaModel.set(this, "minx", value);
	}

	default double getMiny() {
		Object value = SchemaModel.get(this, "miny");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default void setMiny(double value) {
		SchemaModel.set(this, "miny", value);
	}

	default double getMaxx() {
		Object value = SchemaModel.get(this, "maxx");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default void setMaxx(double value) {
		SchemaModel.set(this, "maxx", value);
	}

	default double getMaxy() {
		Object value = SchemaModel.get(this, "maxy");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default void setMaxy(double value) {
		SchemaModel.set(this, "maxy", value);
	}
}
