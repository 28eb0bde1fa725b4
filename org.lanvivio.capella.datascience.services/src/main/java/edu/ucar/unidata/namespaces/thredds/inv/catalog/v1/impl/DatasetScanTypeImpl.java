/*
 * Concrete class the catalog factory creates for DatasetScanType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetScanType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class DatasetScanTypeImpl extends SchemaModel.Instance implements DatasetScanType {
}
