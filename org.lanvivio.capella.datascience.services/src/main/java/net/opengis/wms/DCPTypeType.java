/*
 * Gets and sets the HTTP child through SchemaModel under the feature name hTTP; the getter casts
 * the stored value to HTTPType.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The HTTP access of an operation.
 */
public interface DCPTypeType extends EObject {
	default HTTPType getHTTP() {
		return (HTTPType) SchemaModel.get(this, "hTTP");
	}

	default void setHTTP(HTTPType value) {
		SchemaModel.set(this, "hTTP", value);
	}
}
