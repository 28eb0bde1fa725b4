/*
 * Empty concrete class the factory builds for LabelsVisualizationConfiguration; its behaviour
 * comes from SchemaModel.Instance and the interface's default methods.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.ncconfig.LabelsVisualizationConfiguration;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class LabelsVisualizationConfigurationImpl extends SchemaModel.Instance implements LabelsVisualizationConfiguration {
}
