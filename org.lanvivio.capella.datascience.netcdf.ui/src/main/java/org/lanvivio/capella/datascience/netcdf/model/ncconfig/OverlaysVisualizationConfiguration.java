/*
 * Setters for the outlines drawn over a plot: colour, line weight, style and visibility, each
 * written under its string key through SchemaModel.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The outlines drawn over a plot.
 */
public interface OverlaysVisualizationConfiguration extends EObject {
	default void setColor(String value) {
		SchemaModel.set(this, "color", value);
	}

	default void setWeight(float value) {
		SchemaModel.set(this, "weight", value);
	}

	default void setStyle(int value) {
		SchemaModel.set(this, "style", value);
	}

	default void setVisible(boolean value) {
		SchemaModel.set(this, "visible", value);
	}
}
