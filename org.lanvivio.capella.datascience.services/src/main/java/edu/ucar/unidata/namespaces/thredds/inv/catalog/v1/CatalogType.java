/*
 * Reads a catalog's services, dataset roots, scans, properties and datasets, plus its name and
 * base, from the model by feature name through SchemaModel.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * A THREDDS catalog: services, dataset roots and its tree of datasets.
 */
public interface CatalogType extends EObject {
	default EList<ServiceType> getService() {
		return SchemaModel.list(this, "service");
	}

	default EList<DatasetRootType> getDatasetRoot() {
		return SchemaModel.list(this, "datasetRoot");
	}

	default EList<CatalogScanType> getCatalogScan() {
		return SchemaModel.list(this, "catalogScan");
	}

	default EList<PropertyType> getProperty() {
		return SchemaModel.list(this, "property");
	}

	/**
	 * Comes back as a raw FeatureMap of feature and value entries, whereas getDataset below gives
	 * a typed list of datasets.
	 */
	default FeatureMap getDatasetGroup() {
		return (FeatureMap) SchemaModel.get(this, "datasetGroup");
	}

	default EList<DatasetType> getDataset() {
		return SchemaModel.list(this, "dataset");
	}

	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default String getBase() {
		return SchemaModel.string(this, "base");
	}
}
