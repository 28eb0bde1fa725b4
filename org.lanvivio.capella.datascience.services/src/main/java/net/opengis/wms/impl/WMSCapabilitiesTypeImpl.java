/*
 * An empty class: SchemaModel.Instance and the WMSCapabilitiesType default methods supply its
 * behavior.
 */
package net.opengis.wms.impl;

import net.opengis.wms.WMSCapabilitiesType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class WMSCapabilitiesTypeImpl extends SchemaModel.Instance implements WMSCapabilitiesType {
}
