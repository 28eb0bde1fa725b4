/*
 * An empty class: SchemaModel.Instance and the OnlineResourceType default methods supply its
 * behavior.
 */
package net.opengis.wms.impl;

import net.opengis.wms.OnlineResourceType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class OnlineResourceTypeImpl extends SchemaModel.Instance implements OnlineResourceType {
}
