/*
 * Concrete class the NcML factory creates for DimensionType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.impl;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class DimensionTypeImpl extends SchemaModel.Instance implements DimensionType {
}
