/*
 * Empty concrete class the factory builds for LayoutVisualizationConfiguration; its behaviour
 * comes from SchemaModel.Instance and the interface's default methods.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.ncconfig.LayoutVisualizationConfiguration;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class LayoutVisualizationConfigurationImpl extends SchemaModel.Instance implements LayoutVisualizationConfiguration {
}
