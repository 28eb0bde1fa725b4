package net.opengis.wms.util;

import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/** XML resources of WMS 1.3.0 capabilities documents. */
public class WmsResourceFactoryImpl extends SchemaModel.XmlResourceFactory {
}
