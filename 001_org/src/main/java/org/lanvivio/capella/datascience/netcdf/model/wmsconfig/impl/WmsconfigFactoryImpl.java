package org.lanvivio.capella.datascience.netcdf.model.wmsconfig.impl;

import java.util.Map;

import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class WmsconfigFactoryImpl extends SchemaModel.Factory implements WmsconfigFactory {

	public WmsconfigFactoryImpl() {
		super(Map.of("GeometryQueryItem", GeometryQueryItemImpl::new));
	}

	@Override
	public GeometryQueryItem createGeometryQueryItem() {
		return (GeometryQueryItem) SchemaModel.create(this, "GeometryQueryItem");
	}
}
