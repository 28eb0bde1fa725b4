/*
 * Concrete class the catalog factory creates for CatalogScanType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.CatalogScanType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class CatalogScanTypeImpl extends SchemaModel.Instance implements CatalogScanType {
}
