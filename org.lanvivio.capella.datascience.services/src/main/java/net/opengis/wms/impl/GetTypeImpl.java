/*
 * An empty class: SchemaModel.Instance and GetType's default methods supply everything.
 */
package net.opengis.wms.impl;

import net.opengis.wms.GetType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class GetTypeImpl extends SchemaModel.Instance implements GetType {
}
