/*
 * Empty: state and behaviour come from SchemaModel.Instance, the WMS accessors from the
 * interface's defaults.
 */
package org.eclipse.polarsys.capella.datascience.thredds.services.impl;

import org.eclipse.polarsys.capella.datascience.thredds.services.TDSWMSCapabilities1_3_0;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class TDSWMSCapabilities1_3_0Impl extends SchemaModel.Instance implements TDSWMSCapabilities1_3_0 {
}
