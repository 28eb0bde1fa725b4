package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * The document root of a THREDDS catalog file.
 */
public interface DocumentRoot extends EObject {
	default CatalogType getCatalog() {
		return (CatalogType) SchemaModel.get(this, "catalog");
	}
}
