/*
 * Creates the WMS configuration objects. The constructor hands SchemaModel.Factory a map from each
 * class name to the constructor of its Impl class, and each create method asks SchemaModel.create
 * for the object of one name and casts it to the interface.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig.impl;

import java.util.Map;

import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.BBox;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfigBook;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class WmsconfigFactoryImpl extends SchemaModel.Factory implements WmsconfigFactory {

	/**
	 * Map.of throws on a duplicate or null key, so each class name can appear only once here.
	 */
	public WmsconfigFactoryImpl() {
		super(Map.of("ImageVisualizationConfigBook", ImageVisualizationConfigBookImpl::new,
				"ImageVisualizationConfig", ImageVisualizationConfigImpl::new,
				"LayerSelectionItem", LayerSelectionItemImpl::new,
				"BBox", BBoxImpl::new,
				"GeometryQueryItem", GeometryQueryItemImpl::new));
	}

	/**
	 * The string passed must equal a key of the constructor's map, and the cast to the interface
	 * holds for the Impl registered under that key.
	 */
	@Override
	public ImageVisualizationConfigBook createImageVisualizationConfigBook() {
		return (ImageVisualizationConfigBook) SchemaModel.create(this, "ImageVisualizationConfigBook");
	}

	@Override
	public ImageVisualizationConfig createImageVisualizationConfig() {
		return (ImageVisualizationConfig) SchemaModel.create(this, "ImageVisualizationConfig");
	}

	@Override
	public LayerSelectionItem createLayerSelectionItem() {
		return (LayerSelectionItem) SchemaModel.create(this, "LayerSelectionItem");
	}

	@Override
	public BBox createBBox() {
		return (BBox) SchemaModel.create(this, "BBox");
	}

	@Override
	public GeometryQueryItem createGeometryQueryItem() {
		return (GeometryQueryItem) SchemaModel.create(this, "GeometryQueryItem");
	}
}
