/*
 * Typed get and set of the get feature through SchemaModel; the getter casts the stored value to
 * GetType.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The HTTP methods of an operation.
 */
public interface HTTPType extends EObject {
	default GetType getGet() {
		return (GetType) SchemaModel.get(this, "get");
	}

	default void setGet(GetType value) {
		SchemaModel.set(this, "get", value);
	}
}
