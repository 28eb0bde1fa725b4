package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.util;

import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/** XML resources of NcML documents (NcML 2.2). */
public class NetCDFResourceFactoryImpl extends SchemaModel.XmlResourceFactory {
}
