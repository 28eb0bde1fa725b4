/*
 * Typed accessors for a dataset's ID, its map of service URLs and an untyped tdsDataset object,
 * each by feature name through SchemaModel, plus a lookup of the containing server.
 */
package org.eclipse.polarsys.capella.datascience.thredds;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A dataset: its ID and the URLs of its services, by service type (ServiceType names).
 */
public interface TDSDataset extends TDSElement {
	default String getTdsElementId() {
		return SchemaModel.string(this, "tdsElementId");
	}

	default void setTdsElementId(String value) {
		SchemaModel.set(this, "tdsElementId", value);
	}

	/**
	 * The cast is unchecked: the map's key and value types are not verified, so a wrong entry type
	 * fails only where it is used.
	 */
	@SuppressWarnings("unchecked")
	default Map<String, String> getServiceUrls() {
		return (Map<String, String>) SchemaModel.get(this, "serviceUrls");
	}

	default void setServiceUrls(Map<String, String> value) {
		SchemaModel.set(this, "serviceUrls", value);
	}

	default Object getTdsDataset() {
		return SchemaModel.get(this, "tdsDataset");
	}

	default void setTdsDataset(Object value) {
		SchemaModel.set(this, "tdsDataset", value);
	}

	/** The server this element belongs to. */
	default TDSServer getParentServer() {
		// Walks eContainer upward until a TDSServer; the result is null when no ancestor is a
		// TDSServer.
		EObject o = eContainer();
		while (o != null && !(o instanceof TDSServer)) {
			o = o.eContainer();
		}
		return (TDSServer) o;
	}
}
