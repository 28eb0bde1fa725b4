/*
 * Empty concrete class the factory builds for NCVisualizationConfig; its behaviour comes from
 * SchemaModel.Instance and the interface's default methods.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfig;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class NCVisualizationConfigImpl extends SchemaModel.Instance implements NCVisualizationConfig {
}
