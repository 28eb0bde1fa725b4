/*
 * The extent of a WMS map or of a selection on it, held through SchemaModel: each accessor passes
 * the name of one feature as a string. The integer fields x, y, width and height have getters and
 * setters, and the corner coordinates minX to maxY have getters only.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * An extent: origin and size, or its corners.
 */
public interface BBox extends EObject {
	/**
	 * A null from SchemaModel.get reads as 0, so an unset x and an x of 0 look the same; a value
	 * that is not a Number would fail the cast.
	 */
	default int getX() {
		Object value = SchemaModel.get(this, "x");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setX(int value) {
		SchemaModel.set(this, "x", value);
	}

	default int getY() {
		Object value = SchemaModel.get(this, "y");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setY(int value) {
		SchemaModel.set(this, "y", value);
	}

	default int getWidth() {
		Object value = SchemaModel.get(this, "width");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setWidth(int value) {
		SchemaModel.set(this, "width", value);
	}

	default int getHeight() {
		Object value = SchemaModel.get(this, "height");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setHeight(int value) {
		SchemaModel.set(this, "height", value);
	}

	/**
	 * The corners are read as doubles and also fall back to 0 when null, so an unset corner cannot
	 * be told from one at 0.
	 */
	default double getMinX() {
		Object value = SchemaModel.get(this, "minX");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default double getMinY() {
		Object value = SchemaModel.get(this, "minY");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default double getMaxX() {
		Object value = SchemaModel.get(this, "maxX");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default double getMaxY() {
		Object value = SchemaModel.get(this, "maxY");
		return value == null ? 0 : ((Number) value).doubleValue();
	}
}
