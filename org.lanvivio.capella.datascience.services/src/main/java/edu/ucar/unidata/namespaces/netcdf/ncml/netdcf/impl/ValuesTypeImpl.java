/*
 * Concrete class the NcML factory creates for ValuesType, with behavior from SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.impl;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.ValuesType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class ValuesTypeImpl extends SchemaModel.Instance implements ValuesType {
}
