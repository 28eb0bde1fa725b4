/*
 * Typed access, by feature name through SchemaModel, to the request and layer features; the
 * getters cast the stored value, and the cast passes null through.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The requests and the root layer of a WMS server.
 */
public interface CapabilityType extends EObject {
	default RequestType getRequest() {
		return (RequestType) SchemaModel.get(this, "request");
	}

	default void setRequest(RequestType value) {
		SchemaModel.set(this, "request", value);
	}

	default LayerType getLayer() {
		return (LayerType) SchemaModel.get(this, "layer");
	}

	default void setLayer(LayerType value) {
		SchemaModel.set(this, "layer", value);
	}
}
