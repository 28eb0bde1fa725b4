/*
 * Gives a server's catalogs and its bookmarks object, each read or set by feature name through
 * SchemaModel; the name, URL and children come from TDSElement.
 */
package org.eclipse.polarsys.capella.datascience.thredds;

import org.eclipse.emf.common.util.EList;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A THREDDS server: its catalogs and bookmarks.
 */
public interface TDSServer extends TDSElement {
	default EList<TDSCatalog> getCatalogs() {
		return SchemaModel.list(this, "catalogs");
	}

	default TDSBookmarks getTDSServerBookmarks() {
		return (TDSBookmarks) SchemaModel.get(this, "tDSServerBookmarks");
	}

	default void setTDSServerBookmarks(TDSBookmarks value) {
		SchemaModel.set(this, "tDSServerBookmarks", value);
	}
}
