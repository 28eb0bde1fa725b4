package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * A reference to another catalog (xlink:href).
 */
public interface CatalogRefType extends DatasetType {
	default String getHref() {
		return SchemaModel.string(this, "href");
	}
}
