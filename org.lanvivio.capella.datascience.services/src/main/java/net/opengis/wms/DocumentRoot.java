/*
 * Read-only typed access to three root features, each fetched through SchemaModel by feature name
 * and cast to its interface; no setters are declared.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The document root of a WMS 1.3.0 capabilities document.
 */
public interface DocumentRoot extends EObject {
	default WMSCapabilitiesType getWMSCapabilities() {
		return (WMSCapabilitiesType) SchemaModel.get(this, "wMSCapabilities");
	}

	default OperationType getGetFeatureInfo() {
		return (OperationType) SchemaModel.get(this, "getFeatureInfo");
	}

	default StyleURLType getStyleURL() {
		return (StyleURLType) SchemaModel.get(this, "styleURL");
	}
}
