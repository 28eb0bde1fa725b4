/*
 * Concrete class the catalog factory creates for PropertyType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.PropertyType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class PropertyTypeImpl extends SchemaModel.Instance implements PropertyType {
}
