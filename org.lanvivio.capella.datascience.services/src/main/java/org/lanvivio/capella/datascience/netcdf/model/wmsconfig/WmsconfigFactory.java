/*
 * Creates the five classes of the WMS configuration model; eINSTANCE casts the factory of
 * WmsconfigPackage.eINSTANCE, so first use also initializes the package.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig;

import org.eclipse.emf.ecore.EFactory;

/** Creates the objects of WMS map configurations. */
public interface WmsconfigFactory extends EFactory {
	WmsconfigFactory eINSTANCE = (WmsconfigFactory) WmsconfigPackage.eINSTANCE.getEFactoryInstance();

	ImageVisualizationConfigBook createImageVisualizationConfigBook();

	ImageVisualizationConfig createImageVisualizationConfig();

	LayerSelectionItem createLayerSelectionItem();

	BBox createBBox();

	GeometryQueryItem createGeometryQueryItem();
}
