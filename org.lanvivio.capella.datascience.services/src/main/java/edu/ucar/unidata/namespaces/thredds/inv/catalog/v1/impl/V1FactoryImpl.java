/*
 * Maps each catalog class name to the constructor of its concrete class, and creates six of those
 * classes by name for callers of V1Factory.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import java.util.Map;

import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetScanType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.FilterSelectorType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.FilterType1;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.MetadataType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.ServiceType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.V1Factory;

/** Creates the objects of the model; the classes without a typed interface stay dynamic. */
public class V1FactoryImpl extends SchemaModel.Factory implements V1Factory {

	public V1FactoryImpl() {
		// Thirteen classes are mapped here; each key must match the schema's class name exactly,
		// and Map.ofEntries throws at construction on a duplicate or null key.
		super(Map.ofEntries(
				Map.entry("DocumentRoot", DocumentRootImpl::new),
				Map.entry("CatalogType", CatalogTypeImpl::new),
				Map.entry("DatasetType", DatasetTypeImpl::new),
				Map.entry("CatalogRefType", CatalogRefTypeImpl::new),
				Map.entry("DatasetScanType", DatasetScanTypeImpl::new),
				Map.entry("CatalogScanType", CatalogScanTypeImpl::new),
				Map.entry("DatasetRootType", DatasetRootTypeImpl::new),
				Map.entry("ServiceType", ServiceTypeImpl::new),
				Map.entry("PropertyType", PropertyTypeImpl::new),
				Map.entry("MetadataType", MetadataTypeImpl::new),
				Map.entry("DocumentationType", DocumentationTypeImpl::new),
				Map.entry("FilterType1", FilterType1Impl::new),
				Map.entry("FilterSelectorType", FilterSelectorTypeImpl::new)));
	}

	@Override
	public ServiceType createServiceType() {
		// Each creator passes the class name to SchemaModel.create; the cast holds because
		// ServiceType maps to ServiceTypeImpl above.
		return (ServiceType) SchemaModel.create(this, "ServiceType");
	}

	@Override
	public DatasetType createDatasetType() {
		return (DatasetType) SchemaModel.create(this, "DatasetType");
	}

	@Override
	public DatasetScanType createDatasetScanType() {
		// A DatasetScanType is also a DatasetType, so the result can go anywhere a dataset is
		// accepted.
		return (DatasetScanType) SchemaModel.create(this, "DatasetScanType");
	}

	@Override
	public FilterType1 createFilterType1() {
		// Its include and exclude lists take objects made by createFilterSelectorType.
		return (FilterType1) SchemaModel.create(this, "FilterType1");
	}

	@Override
	public FilterSelectorType createFilterSelectorType() {
		return (FilterSelectorType) SchemaModel.create(this, "FilterSelectorType");
	}

	@Override
	public MetadataType createMetadataType() {
		// The result is given its inherited flag, service names and data types through the setter
		// and lists of MetadataType.
		return (MetadataType) SchemaModel.create(this, "MetadataType");
	}
}
