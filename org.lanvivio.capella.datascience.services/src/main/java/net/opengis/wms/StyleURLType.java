/*
 * Read-only typed access to a style sheet's format and onlineResource through SchemaModel; no
 * setters are declared.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The style sheet of a layer.
 */
public interface StyleURLType extends EObject {
	default String getFormat() {
		return SchemaModel.string(this, "format");
	}

	default OnlineResourceType getOnlineResource() {
		return (OnlineResourceType) SchemaModel.get(this, "onlineResource");
	}
}
