/*
 * Empty concrete class the factory builds for DimensionSelectionItem; its behaviour comes from
 * SchemaModel.Instance and the interface's default methods.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.ncconfig.DimensionSelectionItem;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class DimensionSelectionItemImpl extends SchemaModel.Instance implements DimensionSelectionItem {
}
