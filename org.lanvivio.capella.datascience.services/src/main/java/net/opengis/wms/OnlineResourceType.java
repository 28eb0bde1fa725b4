/*
 * Gets and sets the href feature as a string through SchemaModel, by feature name rather than a
 * field.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A URL (xlink:href).
 */
public interface OnlineResourceType extends EObject {
	default String getHref() {
		return SchemaModel.string(this, "href");
	}

	default void setHref(String value) {
		SchemaModel.set(this, "href", value);
	}
}
