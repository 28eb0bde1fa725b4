/*
 * Typed accessors for a service's name, title and abstract through SchemaModel. The name can only
 * be set, as a NameType constant, and has no getter here; title and abstract are plain strings.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The service of a WMS server.
 */
public interface ServiceType extends EObject {
	default void setName(NameType value) {
		SchemaModel.set(this, "name", value);
	}

	default String getTitle() {
		return SchemaModel.string(this, "title");
	}

	default void setTitle(String value) {
		SchemaModel.set(this, "title", value);
	}

	default String getAbstract() {
		return SchemaModel.string(this, "abstract");
	}

	default void setAbstract(String value) {
		SchemaModel.set(this, "abstract", value);
	}
}
