/*
 * An empty class: SchemaModel.Instance and the EXGeographicBoundingBoxType default methods supply
 * its behavior.
 */
package net.opengis.wms.impl;

import net.opengis.wms.EXGeographicBoundingBoxType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class EXGeographicBoundingBoxTypeImpl extends SchemaModel.Instance implements EXGeographicBoundingBoxType {
}
