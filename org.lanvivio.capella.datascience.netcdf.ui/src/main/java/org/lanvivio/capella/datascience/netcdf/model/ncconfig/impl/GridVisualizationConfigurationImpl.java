/*
 * Empty concrete class the factory builds for GridVisualizationConfiguration; its behaviour comes
 * from SchemaModel.Instance and the interface's default methods.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.ncconfig.GridVisualizationConfiguration;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class GridVisualizationConfigurationImpl extends SchemaModel.Instance implements GridVisualizationConfiguration {
}
