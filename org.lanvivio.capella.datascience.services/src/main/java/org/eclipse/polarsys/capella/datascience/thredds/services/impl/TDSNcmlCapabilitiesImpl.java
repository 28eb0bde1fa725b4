/*
 * Empty: state and behaviour come from SchemaModel.Instance, the NcML accessors from the
 * interface's defaults.
 */
package org.eclipse.polarsys.capella.datascience.thredds.services.impl;

import org.eclipse.polarsys.capella.datascience.thredds.services.TDSNcmlCapabilities;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class TDSNcmlCapabilitiesImpl extends SchemaModel.Instance implements TDSNcmlCapabilities {
}
