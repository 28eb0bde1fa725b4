/*
 * Adds a service's type and base to the name, URL and children of TDSElement; each is read or set
 * by feature name through SchemaModel.
 */
package org.eclipse.polarsys.capella.datascience.thredds;

import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A service of a catalog.
 */
public interface TDSService extends TDSElement {
	default String getType() {
		return SchemaModel.string(this, "type");
	}

	default void setType(String value) {
		SchemaModel.set(this, "type", value);
	}

	default String getBase() {
		return SchemaModel.string(this, "base");
	}

	default void setBase(String value) {
		SchemaModel.set(this, "base", value);
	}
}
