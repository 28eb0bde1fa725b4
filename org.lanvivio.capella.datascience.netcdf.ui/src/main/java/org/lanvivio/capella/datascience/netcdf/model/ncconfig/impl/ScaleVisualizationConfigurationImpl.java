/*
 * Empty concrete class the factory builds for ScaleVisualizationConfiguration; its behaviour comes
 * from SchemaModel.Instance and the interface's default methods.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.ncconfig.ScaleVisualizationConfiguration;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class ScaleVisualizationConfigurationImpl extends SchemaModel.Instance implements ScaleVisualizationConfiguration {
}
