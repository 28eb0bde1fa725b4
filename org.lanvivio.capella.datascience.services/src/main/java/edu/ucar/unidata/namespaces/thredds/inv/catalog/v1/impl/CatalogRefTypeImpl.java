/*
 * Concrete class the catalog factory creates for CatalogRefType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.CatalogRefType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class CatalogRefTypeImpl extends SchemaModel.Instance implements CatalogRefType {
}
