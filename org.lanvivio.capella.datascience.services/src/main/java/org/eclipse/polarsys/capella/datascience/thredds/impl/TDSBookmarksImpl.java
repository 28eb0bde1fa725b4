/*
 * Concrete TDSBookmarks made by the factory; its state comes from SchemaModel.Instance.
 */
package org.eclipse.polarsys.capella.datascience.thredds.impl;

import org.eclipse.polarsys.capella.datascience.thredds.TDSBookmarks;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class TDSBookmarksImpl extends SchemaModel.Instance implements TDSBookmarks {
}
