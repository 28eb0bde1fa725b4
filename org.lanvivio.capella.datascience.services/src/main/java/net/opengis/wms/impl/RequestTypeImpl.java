/*
 * An empty class: SchemaModel.Instance and RequestType's default methods supply everything.
 */
package net.opengis.wms.impl;

import net.opengis.wms.RequestType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class RequestTypeImpl extends SchemaModel.Instance implements RequestType {
}
