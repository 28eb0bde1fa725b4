/*
 * Concrete TDSBookmarkEntry made by the factory; all of its state comes from SchemaModel.Instance.
 */
package org.eclipse.polarsys.capella.datascience.thredds.impl;

import org.eclipse.polarsys.capella.datascience.thredds.TDSBookmarkEntry;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class TDSBookmarkEntryImpl extends SchemaModel.Instance implements TDSBookmarkEntry {
}
