/*
 * Reads the name, server path and location of a catalog scan from the model by feature name, each
 * as a string.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * A folder of the server scanned for catalogs.
 */
public interface CatalogScanType extends EObject {
	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default String getPath() {
		return SchemaModel.string(this, "path");
	}

	default String getLocation() {
		return SchemaModel.string(this, "location");
	}
}
