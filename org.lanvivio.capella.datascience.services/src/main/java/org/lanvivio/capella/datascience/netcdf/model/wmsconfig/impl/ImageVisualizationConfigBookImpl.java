/*
 * An empty class joining SchemaModel.Instance to ImageVisualizationConfigBook, whose default
 * methods supply every accessor.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfigBook;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class ImageVisualizationConfigBookImpl extends SchemaModel.Instance implements ImageVisualizationConfigBook {
}
