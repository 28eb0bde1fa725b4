/*
 * Concrete TDSServersRegistry, the file root, made by the factory; its state comes from
 * SchemaModel.Instance.
 */
package org.eclipse.polarsys.capella.datascience.thredds.impl;

import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class TDSServersRegistryImpl extends SchemaModel.Instance implements TDSServersRegistry {
}
