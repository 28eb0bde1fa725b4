/*
 * Concrete class the catalog factory creates for DatasetType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class DatasetTypeImpl extends SchemaModel.Instance implements DatasetType {
}
