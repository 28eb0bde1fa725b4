/*
 * Setters for the texts of a plot and how they are drawn: title, subtitle, footnote, font name,
 * text format, one font size per text, and the flags for showing min/max and date. Each method
 * stores its argument under its own string key on this EObject through SchemaModel.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The texts of a plot.
 */
public interface LabelsVisualizationConfiguration extends EObject {
	default void setTitle(String value) {
		SchemaModel.set(this, "title", value);
	}

	default void setSubTitle(String value) {
		SchemaModel.set(this, "subTitle", value);
	}

	default void setFootNote(String value) {
		SchemaModel.set(this, "footNote", value);
	}

	default void setFontName(String value) {
		SchemaModel.set(this, "fontName", value);
	}

	default void setTextformat(String value) {
		SchemaModel.set(this, "textformat", value);
	}

	/**
	 * The three sizes are separate keys, one per text, and are stored as int.
	 */
	default void setTitleFontSize(int value) {
		SchemaModel.set(this, "titleFontSize", value);
	}

	default void setSubTitleFontSize(int value) {
		SchemaModel.set(this, "subTitleFontSize", value);
	}

	default void setFootnoteFontSize(int value) {
		SchemaModel.set(this, "footnoteFontSize", value);
	}

	default void setShowMinMax(boolean value) {
		SchemaModel.set(this, "showMinMax", value);
	}

	default void setShowDate(boolean value) {
		SchemaModel.set(this, "showDate", value);
	}
}
