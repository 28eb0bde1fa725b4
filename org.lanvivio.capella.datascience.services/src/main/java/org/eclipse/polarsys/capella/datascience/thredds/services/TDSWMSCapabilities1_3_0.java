/*
 * Adds to a THREDDS element a WMS capabilities property stored by SchemaModel under
 * "wmsCapabilities"; unlike the OPeNDAP kind, it does not extend TDSNcmlCapabilities.
 */
package org.eclipse.polarsys.capella.datascience.thredds.services;

import net.opengis.wms.WMSCapabilitiesType;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The WMS 1.3.0 capabilities of a dataset.
 */
public interface TDSWMSCapabilities1_3_0 extends TDSElement {
	default WMSCapabilitiesType getWmsCapabilities() {
		return (WMSCapabilitiesType) SchemaModel.get(this, "wmsCapabilities");
	}

	default void setWmsCapabilities(WMSCapabilitiesType value) {
		SchemaModel.set(this, "wmsCapabilities", value);
	}
}
