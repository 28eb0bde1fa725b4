/*
 * Setters for what a plot includes around the map and for its frame: six include flags, a general
 * include flag, the border weight and the background. Each method writes its argument under its
 * string key on this EObject through SchemaModel.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * What a plot includes around the map, its border and background.
 */
public interface LayoutVisualizationConfiguration extends EObject {
	default void setIncludeTitle(boolean value) {
		SchemaModel.set(this, "includeTitle", value);
	}

	default void setIncludeAxesInfo(boolean value) {
		SchemaModel.set(this, "includeAxesInfo", value);
	}

	default void setIncludeScaleColorBar(boolean value) {
		SchemaModel.set(this, "includeScaleColorBar", value);
	}

	default void setIncludeStrokeInfo(boolean value) {
		SchemaModel.set(this, "includeStrokeInfo", value);
	}

	default void setIncludeFootnotes(boolean value) {
		SchemaModel.set(this, "includeFootnotes", value);
	}

	default void setIncludeStandardMargin(boolean value) {
		SchemaModel.set(this, "includeStandardMargin", value);
	}

	/**
	 * Unlike the other flags, this key names no part: it is simply include.
	 */
	default void setInclude(boolean value) {
		SchemaModel.set(this, "include", value);
	}

	default void setBorderWeight(float value) {
		SchemaModel.set(this, "borderWeight", value);
	}

	default void setBackground(String value) {
		SchemaModel.set(this, "background", value);
	}
}
