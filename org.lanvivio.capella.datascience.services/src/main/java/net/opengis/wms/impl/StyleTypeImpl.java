/*
 * An empty class: SchemaModel.Instance and StyleType's default methods supply everything.
 */
package net.opengis.wms.impl;

import net.opengis.wms.StyleType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class StyleTypeImpl extends SchemaModel.Instance implements StyleType {
}
