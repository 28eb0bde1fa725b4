/*
 * An empty class: SchemaModel.Instance and DCPTypeType's default methods supply everything.
 */
package net.opengis.wms.impl;

import net.opengis.wms.DCPTypeType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class DCPTypeTypeImpl extends SchemaModel.Instance implements DCPTypeType {
}
