/*
 * Reads and writes the server path, location and filter of a dataset scan; as a DatasetType it
 * also has an ID, a name and nested datasets.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * A dataset made by scanning a folder of the server.
 */
public interface DatasetScanType extends DatasetType {
	default String getPath() {
		return SchemaModel.string(this, "path");
	}

	default void setPath(String value) {
		SchemaModel.set(this, "path", value);
	}

	default String getLocation() {
		return SchemaModel.string(this, "location");
	}

	default void setLocation(String value) {
		SchemaModel.set(this, "location", value);
	}

	default FilterType1 getFilter() {
		return (FilterType1) SchemaModel.get(this, "filter");
	}

	default void setFilter(FilterType1 value) {
		SchemaModel.set(this, "filter", value);
	}
}
