/*
 * Concrete TDSCatalog made by the factory; its state comes from SchemaModel.Instance.
 */
package org.eclipse.polarsys.capella.datascience.thredds.impl;

import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class TDSCatalogImpl extends SchemaModel.Instance implements TDSCatalog {
}
