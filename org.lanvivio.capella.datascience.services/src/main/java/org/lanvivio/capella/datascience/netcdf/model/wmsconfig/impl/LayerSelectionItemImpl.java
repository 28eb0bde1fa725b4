/*
 * Joins SchemaModel.Instance to LayerSelectionItem, whose default methods supply every accessor
 * here.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class LayerSelectionItemImpl extends SchemaModel.Instance implements LayerSelectionItem {
}
