/*
 * Reads a property's name and value as strings and sets its name; the value has no setter.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * A name and value property.
 */
public interface PropertyType extends EObject {
	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default void setName(String value) {
		SchemaModel.set(this, "name", value);
	}

	default String getValue() {
		return SchemaModel.string(this, "value");
	}
}
