/*
 * Concrete class the catalog factory creates for MetadataType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.MetadataType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class MetadataTypeImpl extends SchemaModel.Instance implements MetadataType {
}
