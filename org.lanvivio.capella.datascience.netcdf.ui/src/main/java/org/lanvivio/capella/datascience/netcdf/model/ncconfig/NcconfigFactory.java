/*
 * Creates each kind of object in the plot configuration model: the book, the configuration, the
 * per-variable settings, the dimension selection item and the six kinds of plot settings.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig;

import org.eclipse.emf.ecore.EFactory;

/** Creates the objects of plot configurations. */
public interface NcconfigFactory extends EFactory {
	/**
	 * Reading this field first reads NcconfigPackage.eINSTANCE, so using the factory initializes
	 * the package.
	 */
	NcconfigFactory eINSTANCE = (NcconfigFactory) NcconfigPackage.eINSTANCE.getEFactoryInstance();

	NCVisualizationConfigBook createNCVisualizationConfigBook();

	NCVisualizationConfig createNCVisualizationConfig();

	VariableVisualizationConfiguration createVariableVisualizationConfiguration();

	DimensionSelectionItem createDimensionSelectionItem();

	GridVisualizationConfiguration createGridVisualizationConfiguration();

	LayoutVisualizationConfiguration createLayoutVisualizationConfiguration();

	LabelsVisualizationConfiguration createLabelsVisualizationConfiguration();

	MapProjectionVisualizationConfiguration createMapProjectionVisualizationConfiguration();

	OverlaysVisualizationConfiguration createOverlaysVisualizationConfiguration();

	ScaleVisualizationConfiguration createScaleVisualizationConfiguration();
}
