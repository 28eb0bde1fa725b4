/*
 * Sets whether the metadata is inherited and gives its service names and data types as lists; data
 * types come as plain Objects, so callers must cast them.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * Metadata of a dataset, possibly inherited by the nested ones.
 */
public interface MetadataType extends EObject {
	default void setInherited(boolean value) {
		SchemaModel.set(this, "inherited", value);
	}

	default EList<String> getServiceName() {
		return SchemaModel.list(this, "serviceName");
	}

	default EList<Object> getDataType() {
		return SchemaModel.list(this, "dataType");
	}
}
