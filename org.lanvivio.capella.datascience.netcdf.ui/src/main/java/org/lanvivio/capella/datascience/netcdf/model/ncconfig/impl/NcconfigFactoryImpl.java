/*
 * Creates the ncconfig model objects by class name. The constructor gives SchemaModel.Factory a
 * map from each class name to the constructor of its Impl. Every create method calls
 * SchemaModel.create with one of those names and casts the result to the matching interface. The
 * factory holds no other state, and NcconfigPackageImpl.init hands a new one to SchemaModel.adopt.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl;

import java.util.Map;

import org.lanvivio.capella.datascience.netcdf.model.ncconfig.DimensionSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.GridVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.LabelsVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.LayoutVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.MapProjectionVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfigBook;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NcconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.OverlaysVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.ScaleVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.VariableVisualizationConfiguration;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class NcconfigFactoryImpl extends SchemaModel.Factory implements NcconfigFactory {

	/**
	 * Public no-argument constructor, which NcconfigPackageImpl.init calls when it builds the
	 * package.
	 */
	public NcconfigFactoryImpl() {
		// Map.ofEntries rejects duplicate keys with IllegalArgumentException when the factory is
		// built, and the map it returns cannot be changed afterwards, so a new model class needs
		// its entry here.
		super(Map.ofEntries(
				Map.entry("NCVisualizationConfigBook", NCVisualizationConfigBookImpl::new),
				Map.entry("NCVisualizationConfig", NCVisualizationConfigImpl::new),
				Map.entry("VariableVisualizationConfiguration", VariableVisualizationConfigurationImpl::new),
				Map.entry("DimensionSelectionItem", DimensionSelectionItemImpl::new),
				Map.entry("GridVisualizationConfiguration", GridVisualizationConfigurationImpl::new),
				Map.entry("LayoutVisualizationConfiguration", LayoutVisualizationConfigurationImpl::new),
				Map.entry("LabelsVisualizationConfiguration", LabelsVisualizationConfigurationImpl::new),
				Map.entry("MapProjectionVisualizationConfiguration", MapProjectionVisualizationConfigurationImpl::new),
				Map.entry("OverlaysVisualizationConfiguration", OverlaysVisualizationConfigurationImpl::new),
				Map.entry("ScaleVisualizationConfiguration", ScaleVisualizationConfigurationImpl::new)));
	}

	/**
	 * The cast in each create method holds because its string maps to the Impl of the same
	 * interface. For example, "ScaleVisualizationConfiguration" maps to
	 * ScaleVisualizationConfigurationImpl, which implements ScaleVisualizationConfiguration. A key
	 * paired with another Impl would fail the cast with ClassCastException.
	 */
	@Override
	public NCVisualizationConfigBook createNCVisualizationConfigBook() {
		return (NCVisualizationConfigBook) SchemaModel.create(this, "NCVisualizationConfigBook");
	}

	@Override
	public NCVisualizationConfig createNCVisualizationConfig() {
		return (NCVisualizationConfig) SchemaModel.create(this, "NCVisualizationConfig");
	}

	@Override
	public VariableVisualizationConfiguration createVariableVisualizationConfiguration() {
		return (VariableVisualizationConfiguration) SchemaModel.create(this, "VariableVisualizationConfiguration");
	}

	/**
	 * DimensionSelectionItem objects are the element type of a
	 * VariableVisualizationConfiguration's extraDimensions list.
	 */
	@Override
	public DimensionSelectionItem createDimensionSelectionItem() {
		return (DimensionSelectionItem) SchemaModel.create(this, "DimensionSelectionItem");
	}

	@Override
	public GridVisualizationConfiguration createGridVisualizationConfiguration() {
		return (GridVisualizationConfiguration) SchemaModel.create(this, "GridVisualizationConfiguration");
	}

	@Override
	public LayoutVisualizationConfiguration createLayoutVisualizationConfiguration() {
		return (LayoutVisualizationConfiguration) SchemaModel.create(this, "LayoutVisualizationConfiguration");
	}

	@Override
	public LabelsVisualizationConfiguration createLabelsVisualizationConfiguration() {
		return (LabelsVisualizationConfiguration) SchemaModel.create(this, "LabelsVisualizationConfiguration");
	}

	@Override
	public MapProjectionVisualizationConfiguration createMapProjectionVisualizationConfiguration() {
		return (MapProjectionVisualizationConfiguration) SchemaModel.create(this, "MapProjectionVisualizationConfiguration");
	}

	@Override
	public OverlaysVisualizationConfiguration createOverlaysVisualizationConfiguration() {
		return (OverlaysVisualizationConfiguration) SchemaModel.create(this, "OverlaysVisualizationConfiguration");
	}

	@Override
	public ScaleVisualizationConfiguration createScaleVisualizationConfiguration() {
		return (ScaleVisualizationConfiguration) SchemaModel.create(this, "ScaleVisualizationConfiguration");
	}
}
