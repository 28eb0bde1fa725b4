/*
 * Empty: behaviour comes from SchemaModel.Instance, the NcML accessors through
 * TDSNcmlCapabilities' defaults.
 */
package org.eclipse.polarsys.capella.datascience.thredds.services.impl;

import org.eclipse.polarsys.capella.datascience.thredds.services.TDSOpenDAPCapabilities;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class TDSOpenDAPCapabilitiesImpl extends SchemaModel.Instance implements TDSOpenDAPCapabilities {
}
