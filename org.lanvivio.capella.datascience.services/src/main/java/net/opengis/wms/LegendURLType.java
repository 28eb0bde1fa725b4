/*
 * Read-only typed access to a legend's format and onlineResource features through SchemaModel; no
 * setters are declared.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The legend image of a style.
 */
public interface LegendURLType extends EObject {
	default String getFormat() {
		return SchemaModel.string(this, "format");
	}

	default OnlineResourceType getOnlineResource() {
		return (OnlineResourceType) SchemaModel.get(this, "onlineResource");
	}
}
