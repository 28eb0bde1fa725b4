/*
 * Concrete class the NcML factory creates for NetcdfType, with behavior from SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.impl;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class NetcdfTypeImpl extends SchemaModel.Instance implements NetcdfType {
}
