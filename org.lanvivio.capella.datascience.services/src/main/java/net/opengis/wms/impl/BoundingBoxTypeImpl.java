/*
 * An empty class: SchemaModel.Instance and the BoundingBoxType default methods supply its
 * behavior.
 */
package net.opengis.wms.impl;

import net.opengis.wms.BoundingBoxType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class BoundingBoxTypeImpl extends SchemaModel.Instance implements BoundingBoxType {
}
