/*
 * An empty class: SchemaModel.Instance and StyleURLType's default methods supply everything.
 */
package net.opengis.wms.impl;

import net.opengis.wms.StyleURLType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class StyleURLTypeImpl extends SchemaModel.Instance implements StyleURLType {
}
