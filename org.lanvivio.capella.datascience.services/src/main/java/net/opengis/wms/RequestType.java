/*
 * Typed get and set of the getMap operation through SchemaModel; the getter casts the stored value
 * to OperationType.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The operations of a WMS server.
 */
public interface RequestType extends EObject {
	default OperationType getGetMap() {
		return (OperationType) SchemaModel.get(this, "getMap");
	}

	default void setGetMap(OperationType value) {
		SchemaModel.set(this, "getMap", value);
	}
}
