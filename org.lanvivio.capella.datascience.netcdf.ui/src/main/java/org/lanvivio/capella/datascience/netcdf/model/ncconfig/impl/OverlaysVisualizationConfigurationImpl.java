/*
 * Empty concrete class the factory builds for OverlaysVisualizationConfiguration; its behaviour
 * comes from SchemaModel.Instance and the interface's default methods.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.ncconfig.OverlaysVisualizationConfiguration;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class OverlaysVisualizationConfigurationImpl extends SchemaModel.Instance implements OverlaysVisualizationConfiguration {
}
