/*
 * Gets and sets the tdsCatalogRef feature through SchemaModel as an untyped Object, with no cast
 * on read.
 */
package org.eclipse.polarsys.capella.datascience.thredds;

import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A reference to another catalog (its URL).
 */
public interface TDSCatalogRef extends TDSElement {
	default Object getTdsCatalogRef() {
		return SchemaModel.get(this, "tdsCatalogRef");
	}

	default void setTdsCatalogRef(Object value) {
		SchemaModel.set(this, "tdsCatalogRef", value);
	}
}
