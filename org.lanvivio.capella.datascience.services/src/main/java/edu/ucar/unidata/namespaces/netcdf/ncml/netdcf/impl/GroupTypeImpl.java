/*
 * Concrete class the NcML factory creates for GroupType, with behavior from SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.impl;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.GroupType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class GroupTypeImpl extends SchemaModel.Instance implements GroupType {
}
