/*
 * Joins SchemaModel.Instance to ImageVisualizationConfig, whose default methods supply every
 * accessor here.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class ImageVisualizationConfigImpl extends SchemaModel.Instance implements ImageVisualizationConfig {
}
