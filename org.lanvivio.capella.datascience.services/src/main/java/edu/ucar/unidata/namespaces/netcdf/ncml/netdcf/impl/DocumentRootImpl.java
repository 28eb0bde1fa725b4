/*
 * Concrete class the NcML factory creates for DocumentRoot, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.impl;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DocumentRoot;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class DocumentRootImpl extends SchemaModel.Instance implements DocumentRoot {
}
