/*
 * An empty class: SchemaModel.Instance and CapabilityType's default methods supply everything.
 */
package net.opengis.wms.impl;

import net.opengis.wms.CapabilityType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class CapabilityTypeImpl extends SchemaModel.Instance implements CapabilityType {
}
