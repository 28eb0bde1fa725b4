/*
 * An empty class: SchemaModel.Instance and LayerType's default methods supply everything.
 */
package net.opengis.wms.impl;

import net.opengis.wms.LayerType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class LayerTypeImpl extends SchemaModel.Instance implements LayerType {
}
