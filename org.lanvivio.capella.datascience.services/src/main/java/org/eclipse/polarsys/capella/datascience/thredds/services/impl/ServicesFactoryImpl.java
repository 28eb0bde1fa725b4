/*
 * Implements ServicesFactory on SchemaModel.Factory: the constructor maps each EClass name to the
 * constructor of its implementation class, and each create method passes that same name to
 * SchemaModel.create and casts the result to the interface.
 */
package org.eclipse.polarsys.capella.datascience.thredds.services.impl;

import java.util.Map;

import org.eclipse.polarsys.capella.datascience.thredds.services.ServicesFactory;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSNcmlCapabilities;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSOpenDAPCapabilities;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSWMSCapabilities1_3_0;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class ServicesFactoryImpl extends SchemaModel.Factory implements ServicesFactory {

	public ServicesFactoryImpl() {
		// Map.of throws IllegalArgumentException on a duplicate key, so each class name appears
		// once; these keys must match the names used by the create methods below and by
		// ServicesPackageImpl's lookups.
		super(Map.of("TDSNcmlCapabilities", TDSNcmlCapabilitiesImpl::new, "TDSOpenDAPCapabilities",
				TDSOpenDAPCapabilitiesImpl::new, "TDSWMSCapabilities1_3_0", TDSWMSCapabilities1_3_0Impl::new));
	}

	@Override
	public TDSNcmlCapabilities createTDSNcmlCapabilities() {
		// The cast holds only while this name maps to TDSNcmlCapabilitiesImpl::new in the
		// constructor.
		return (TDSNcmlCapabilities) SchemaModel.create(this, "TDSNcmlCapabilities");
	}

	@Override
	public TDSOpenDAPCapabilities createTDSOpenDAPCapabilities() {
		return (TDSOpenDAPCapabilities) SchemaModel.create(this, "TDSOpenDAPCapabilities");
	}

	@Override
	public TDSWMSCapabilities1_3_0 createTDSWMSCapabilities1_3_0() {
		return (TDSWMSCapabilities1_3_0) SchemaModel.create(this, "TDSWMSCapabilities1_3_0");
	}
}
