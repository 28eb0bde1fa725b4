package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * A folder of the server published under a path.
 */
public interface DatasetRootType extends EObject {
	default String getPath() {
		return SchemaModel.string(this, "path");
	}

	default String getLocation() {
		return SchemaModel.string(this, "location");
	}
}
