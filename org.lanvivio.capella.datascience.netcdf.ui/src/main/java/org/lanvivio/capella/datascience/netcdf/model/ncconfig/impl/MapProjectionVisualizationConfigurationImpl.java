/*
 * Empty concrete class the factory builds for MapProjectionVisualizationConfiguration; its
 * behaviour comes from SchemaModel.Instance and the interface's default methods.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.ncconfig.MapProjectionVisualizationConfiguration;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class MapProjectionVisualizationConfigurationImpl extends SchemaModel.Instance implements MapProjectionVisualizationConfiguration {
}
