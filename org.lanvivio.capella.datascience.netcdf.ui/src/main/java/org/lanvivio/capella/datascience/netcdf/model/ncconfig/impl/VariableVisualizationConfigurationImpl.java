/*
 * Empty concrete class the factory builds for VariableVisualizationConfiguration; its behaviour
 * comes from SchemaModel.Instance and the interface's default methods.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.ncconfig.VariableVisualizationConfiguration;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class VariableVisualizationConfigurationImpl extends SchemaModel.Instance implements VariableVisualizationConfiguration {
}
