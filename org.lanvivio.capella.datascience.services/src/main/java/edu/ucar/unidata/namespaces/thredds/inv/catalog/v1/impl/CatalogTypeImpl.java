/*
 * Concrete class the catalog factory creates for CatalogType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.CatalogType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class CatalogTypeImpl extends SchemaModel.Instance implements CatalogType {
}
