/*
 * Joins SchemaModel.Instance to GeometryQueryItem, whose default methods supply every accessor.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class GeometryQueryItemImpl extends SchemaModel.Instance implements GeometryQueryItem {
}
