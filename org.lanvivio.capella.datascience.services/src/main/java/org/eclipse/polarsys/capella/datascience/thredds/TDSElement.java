package org.eclipse.polarsys.capella.datascience.thredds;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * An element of a THREDDS server as last read: a name, a URL and its children.
 */
public interface TDSElement extends EObject {
	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default void setName(String value) {
		SchemaModel.set(this, "name", value);
	}

	default String getUrl() {
		return SchemaModel.string(this, "url");
	}

	default void setUrl(String value) {
		SchemaModel.set(this, "url", value);
	}

	default EList<TDSElement> getChildren() {
		return SchemaModel.list(this, "children");
	}
}
