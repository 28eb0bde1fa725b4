/*
 * Concrete TDSServer made by the factory; its state comes from SchemaModel.Instance.
 */
package org.eclipse.polarsys.capella.datascience.thredds.impl;

import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class TDSServerImpl extends SchemaModel.Instance implements TDSServer {
}
