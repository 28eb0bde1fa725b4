/*
 * An empty class: SchemaModel.Instance and LegendURLType's default methods supply everything.
 */
package net.opengis.wms.impl;

import net.opengis.wms.LegendURLType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class LegendURLTypeImpl extends SchemaModel.Instance implements LegendURLType {
}
