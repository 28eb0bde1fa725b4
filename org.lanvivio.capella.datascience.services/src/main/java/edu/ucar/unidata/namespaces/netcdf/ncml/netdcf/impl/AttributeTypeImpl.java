/*
 * Concrete class the NcML factory creates for AttributeType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.impl;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class AttributeTypeImpl extends SchemaModel.Instance implements AttributeType {
}
