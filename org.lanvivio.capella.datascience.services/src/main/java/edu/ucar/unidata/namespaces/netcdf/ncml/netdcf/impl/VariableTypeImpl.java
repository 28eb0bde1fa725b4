/*
 * Concrete class the NcML factory creates for VariableType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.impl;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class VariableTypeImpl extends SchemaModel.Instance implements VariableType {
}
