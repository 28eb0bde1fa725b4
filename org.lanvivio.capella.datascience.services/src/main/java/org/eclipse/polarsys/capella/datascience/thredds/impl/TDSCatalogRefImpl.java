/*
 * Concrete TDSCatalogRef made by the factory; its state comes from SchemaModel.Instance.
 */
package org.eclipse.polarsys.capella.datascience.thredds.impl;

import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class TDSCatalogRefImpl extends SchemaModel.Instance implements TDSCatalogRef {
}
