/*
 * Concrete TDSDataset made by the factory; its state comes from SchemaModel.Instance.
 */
package org.eclipse.polarsys.capella.datascience.thredds.impl;

import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class TDSDatasetImpl extends SchemaModel.Instance implements TDSDataset {
}
