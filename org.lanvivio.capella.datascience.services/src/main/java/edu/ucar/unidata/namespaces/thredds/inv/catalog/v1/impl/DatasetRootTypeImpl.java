/*
 * Concrete class the catalog factory creates for DatasetRootType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetRootType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class DatasetRootTypeImpl extends SchemaModel.Instance implements DatasetRootType {
}
