/*
 * Concrete TDSService made by the factory; its state comes from SchemaModel.Instance.
 */
package org.eclipse.polarsys.capella.datascience.thredds.impl;

import org.eclipse.polarsys.capella.datascience.thredds.TDSService;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class TDSServiceImpl extends SchemaModel.Instance implements TDSService {
}
