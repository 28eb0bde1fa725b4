/*
 * Typed accessors for a bookmark's catalog URL and element ID, stored by feature name through
 * SchemaModel, plus a lookup of the server that contains the bookmark.
 */
package org.eclipse.polarsys.capella.datascience.thredds;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A bookmarked dataset: its catalog URL and ID.
 */
public interface TDSBookmarkEntry extends TDSElement {
	default String getCatalog() {
		return SchemaModel.string(this, "catalog");
	}

	default void setCatalog(String value) {
		SchemaModel.set(this, "catalog", value);
	}

	default String getTdsElementId() {
		return SchemaModel.string(this, "tdsElementId");
	}

	default void setTdsElementId(String value) {
		SchemaModel.set(this, "tdsElementId", value);
	}

	/** The server this element belongs to. */
	default TDSServer getParentServer() {
		// Climbs eContainer links, starting from the direct container, until it reaches a
		// TDSServer; if the top is reached first, o is null and null is returned.
		EObject o = eContainer();
		while (o != null && !(o instanceof TDSServer)) {
			o = o.eContainer();
		}
		return (TDSServer) o;
	}
}
