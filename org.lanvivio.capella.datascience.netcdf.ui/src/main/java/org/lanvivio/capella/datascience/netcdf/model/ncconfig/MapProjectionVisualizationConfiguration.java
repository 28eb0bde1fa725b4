/*
 * Setters for a plot's projection: its CRS name, centre longitude and latitude, and standard
 * parallel, each written through SchemaModel under its string key.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The projection of a plot.
 */
public interface MapProjectionVisualizationConfiguration extends EObject {
	default void setProjectionCrs(String value) {
		SchemaModel.set(this, "projectionCrs", value);
	}

	default void setCenterLonEast(float value) {
		SchemaModel.set(this, "centerLonEast", value);
	}

	/**
	 * The key keeps this spelling, centrerLatNorth, as does the setter.
	 */
	default void setCentrerLatNorth(float value) {
		SchemaModel.set(this, "centrerLatNorth", value);
	}

	default void setStdParallelNorth(float value) {
		SchemaModel.set(this, "stdParallelNorth", value);
	}
}
