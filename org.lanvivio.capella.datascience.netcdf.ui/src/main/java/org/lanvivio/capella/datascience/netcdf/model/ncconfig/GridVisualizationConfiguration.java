/*
 * Setters for the grid drawn over a plot: east-west and north-south spacing, offset, stroke,
 * colour, weight, label font and size, and visibility. Each method writes its argument under its
 * string key on this EObject through SchemaModel.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The grid drawn over a plot.
 */
public interface GridVisualizationConfiguration extends EObject {
	default void setSpacingEW(float value) {
		SchemaModel.set(this, "spacingEW", value);
	}

	default void setSpacingNS(float value) {
		SchemaModel.set(this, "spacingNS", value);
	}

	/**
	 * The key repeats the method's spelling, offsetParrallelToEquator, so the feature name and the
	 * setter must change together.
	 */
	default void setOffsetParrallelToEquator(boolean value) {
		SchemaModel.set(this, "offsetParrallelToEquator", value);
	}

	default void setStrokeStyle(int value) {
		SchemaModel.set(this, "strokeStyle", value);
	}

	default void setColor(String value) {
		SchemaModel.set(this, "color", value);
	}

	default void setWeight(float value) {
		SchemaModel.set(this, "weight", value);
	}

	default void setLabelFont(String value) {
		SchemaModel.set(this, "labelFont", value);
	}

	default void setSizeFont(float value) {
		SchemaModel.set(this, "sizeFont", value);
	}

	default void setVisible(boolean value) {
		SchemaModel.set(this, "visible", value);
	}
}
