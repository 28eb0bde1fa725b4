/*
 * Reads and writes a dataset's ID and name, sets its service name, reads its URL path, and gives
 * its metadata, properties and nested datasets, all by feature name.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * A dataset of a catalog, with nested datasets.
 */
public interface DatasetType extends EObject {
	default String getID() {
		// The schema feature is named iD, not ID, so the accessor name and the feature name
		// differ.
		return SchemaModel.string(this, "iD");
	}

	default void setID(String value) {
		SchemaModel.set(this, "iD", value);
	}

	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default void setName(String value) {
		SchemaModel.set(this, "name", value);
	}

	default String getUrlPath() {
		return SchemaModel.string(this, "urlPath");
	}

	default void setServiceName1(String value) {
		// Only a setter is declared for serviceName1; there is no getter here.
		SchemaModel.set(this, "serviceName1", value);
	}

	default EList<MetadataType> getMetadata() {
		return SchemaModel.list(this, "metadata");
	}

	default EList<PropertyType> getProperty() {
		return SchemaModel.list(this, "property");
	}

	default FeatureMap getDatasetGroup() {
		return (FeatureMap) SchemaModel.get(this, "datasetGroup");
	}

	default EList<DatasetType> getDataset() {
		return SchemaModel.list(this, "dataset");
	}
}
