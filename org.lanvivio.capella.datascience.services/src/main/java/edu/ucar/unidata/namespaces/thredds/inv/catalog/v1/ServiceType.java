/*
 * Reads and writes a service's name and base, reads its service type and properties, and gives its
 * nested services, so a compound service holds others as children.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * A service of a catalog, possibly compound.
 */
public interface ServiceType extends EObject {
	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default void setName(String value) {
		SchemaModel.set(this, "name", value);
	}

	default String getBase() {
		return SchemaModel.string(this, "base");
	}

	default void setBase(String value) {
		SchemaModel.set(this, "base", value);
	}

	/**
	 * The service type comes back as a plain Object; its concrete type depends on the schema.
	 */
	default Object getServiceType() {
		return SchemaModel.get(this, "serviceType");
	}

	default EList<PropertyType> getProperty() {
		return SchemaModel.list(this, "property");
	}

	default EList<ServiceType> getService() {
		return SchemaModel.list(this, "service");
	}
}
