/*
 * Gives the colour-bar and scale settings of a plot typed access on top of SchemaModel. Each
 * method is a default that passes a feature name and a value to SchemaModel.set; only the palette
 * id is read back, with SchemaModel.string. No state lives here, and the implementing class adds
 * no members, so SchemaModel decides what is stored and where.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The colour bar and scale of a plot.
 */
public interface ScaleVisualizationConfiguration extends EObject {
	/**
	 * The feature name is a plain string, so a misspelt or renamed feature is not caught by the
	 * compiler; the same holds for every setter here.
	 */
	default void setRangeMin(float value) {
		SchemaModel.set(this, "rangeMin", value);
	}

	default void setRangeMax(float value) {
		SchemaModel.set(this, "rangeMax", value);
	}

	default void setFitToData(boolean value) {
		SchemaModel.set(this, "fitToData", value);
	}

	default void setAlwaysFit(boolean value) {
		SchemaModel.set(this, "alwaysFit", value);
	}

	/**
	 * The int settings are passed on unchecked, and no range is enforced at this level.
	 */
	default void setUnitStyle(int value) {
		SchemaModel.set(this, "unitStyle", value);
	}

	default void setUnitOf(int value) {
		SchemaModel.set(this, "unitOf", value);
	}

	default void setUnitMult(int value) {
		SchemaModel.set(this, "unitMult", value);
	}

	default void setUnitExponent(int value) {
		SchemaModel.set(this, "unitExponent", value);
	}

	/**
	 * Reads the key that setColorBarPaletteId below writes, so both literals must change together.
	 */
	default String getColorBarPaletteId() {
		return SchemaModel.string(this, "colorBarPaletteId");
	}

	default void setColorBarPaletteId(String value) {
		SchemaModel.set(this, "colorBarPaletteId", value);
	}

	default void setReverseColorBar(boolean value) {
		SchemaModel.set(this, "reverseColorBar", value);
	}

	default void setFillColor(String value) {
		SchemaModel.set(this, "fillColor", value);
	}

	default void setLocation(int value) {
		SchemaModel.set(this, "location", value);
	}

	/**
	 * Floats such as this length are boxed to Float before SchemaModel.set receives them.
	 */
	default void setLength(float value) {
		SchemaModel.set(this, "length", value);
	}

	default void setOutliersOn(int value) {
		SchemaModel.set(this, "outliersOn", value);
	}

	default void setShape(int value) {
		SchemaModel.set(this, "shape", value);
	}

	default void setGap(int value) {
		SchemaModel.set(this, "gap", value);
	}

	default void setBorderweight(int value) {
		SchemaModel.set(this, "borderweight", value);
	}

	default void setMajorDivisions(int value) {
		SchemaModel.set(this, "majorDivisions", value);
	}

	default void setMinorDivisions(int value) {
		SchemaModel.set(this, "minorDivisions", value);
	}

	default void setLabelFormat(String value) {
		SchemaModel.set(this, "labelFormat", value);
	}

	default void setTickFontSize(float value) {
		SchemaModel.set(this, "tickFontSize", value);
	}

	default void setMajorTickLength(int value) {
		SchemaModel.set(this, "majorTickLength", value);
	}

	default void setCaptionMode(int value) {
		SchemaModel.set(this, "captionMode", value);
	}

	default void setCustomCaption(String value) {
		SchemaModel.set(this, "customCaption", value);
	}

	default void setCaptionFontSize(float value) {
		SchemaModel.set(this, "captionFontSize", value);
	}

	default void setCaptionLocation(int value) {
		SchemaModel.set(this, "captionLocation", value);
	}

	default void setAxisBarsVisible(boolean value) {
		SchemaModel.set(this, "axisBarsVisible", value);
	}

	default void setRangeBarVisible(boolean value) {
		SchemaModel.set(this, "rangeBarVisible", value);
	}
}
