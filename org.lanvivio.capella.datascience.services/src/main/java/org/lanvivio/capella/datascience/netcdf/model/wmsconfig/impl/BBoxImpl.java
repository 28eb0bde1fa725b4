/*
 * Joins SchemaModel.Instance to BBox, whose default methods supply every accessor.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.BBox;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class BBoxImpl extends SchemaModel.Instance implements BBox {
}
