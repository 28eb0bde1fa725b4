/*
 * An empty class: SchemaModel.Instance and HTTPType's default methods supply everything.
 */
package net.opengis.wms.impl;

import net.opengis.wms.HTTPType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class HTTPTypeImpl extends SchemaModel.Instance implements HTTPType {
}
