/*
 * An empty class: SchemaModel.Instance and ServiceType's default methods supply everything.
 */
package net.opengis.wms.impl;

import net.opengis.wms.ServiceType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class ServiceTypeImpl extends SchemaModel.Instance implements ServiceType {
}
