/*
 * Typed access to a description string and to the list of bookmark entries, both by feature name
 * through SchemaModel.
 */
package org.eclipse.polarsys.capella.datascience.thredds;

import org.eclipse.emf.common.util.EList;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The bookmarks of a server.
 */
public interface TDSBookmarks extends TDSElement {
	default String getDescription() {
		return SchemaModel.string(this, "description");
	}

	default void setDescription(String value) {
		SchemaModel.set(this, "description", value);
	}

	default EList<TDSBookmarkEntry> getBookmarks() {
		return SchemaModel.list(this, "bookmarks");
	}
}
