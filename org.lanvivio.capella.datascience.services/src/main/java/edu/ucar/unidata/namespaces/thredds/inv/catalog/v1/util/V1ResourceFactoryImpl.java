package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.util;

import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/** XML resources of THREDDS catalogs (InvCatalog 1.0). */
public class V1ResourceFactoryImpl extends SchemaModel.XmlResourceFactory {
}
