/*
 * An empty class: SchemaModel.Instance and OperationType's default methods supply everything.
 */
package net.opengis.wms.impl;

import net.opengis.wms.OperationType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class OperationTypeImpl extends SchemaModel.Instance implements OperationType {
}
