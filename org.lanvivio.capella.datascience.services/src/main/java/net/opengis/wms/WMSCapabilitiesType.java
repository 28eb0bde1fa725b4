/*
 * Typed accessors for the top object of a capabilities document: its version string and its
 * service and capability children, each read or written by feature name through SchemaModel. The
 * getters cast the stored value to its interface.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The capabilities of a WMS server: its service and what it offers.
 */
public interface WMSCapabilitiesType extends EObject {
	default String getVersion() {
		return SchemaModel.string(this, "version");
	}

	default void setVersion(String value) {
		SchemaModel.set(this, "version", value);
	}

	default ServiceType getService() {
		return (ServiceType) SchemaModel.get(this, "service");
	}

	default void setService(ServiceType value) {
		SchemaModel.set(this, "service", value);
	}

	default CapabilityType getCapability() {
		return (CapabilityType) SchemaModel.get(this, "capability");
	}

	default void setCapability(CapabilityType value) {
		SchemaModel.set(this, "capability", value);
	}
}
