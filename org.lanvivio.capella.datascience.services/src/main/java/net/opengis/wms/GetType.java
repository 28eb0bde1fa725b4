/*
 * Typed get and set of the onlineResource feature through SchemaModel; the getter casts what is
 * stored to OnlineResourceType and passes null through.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The HTTP GET access of an operation.
 */
public interface GetType extends EObject {
	default OnlineResourceType getOnlineResource() {
		return (OnlineResourceType) SchemaModel.get(this, "onlineResource");
	}

	default void setOnlineResource(OnlineResourceType value) {
		SchemaModel.set(this, "onlineResource", value);
	}
}
