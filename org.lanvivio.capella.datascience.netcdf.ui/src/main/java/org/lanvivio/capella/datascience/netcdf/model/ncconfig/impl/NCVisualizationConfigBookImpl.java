/*
 * Empty concrete class the factory builds for NCVisualizationConfigBook; its behaviour comes from
 * SchemaModel.Instance and the interface's default methods.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl;

import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfigBook;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class NCVisualizationConfigBookImpl extends SchemaModel.Instance implements NCVisualizationConfigBook {
}
