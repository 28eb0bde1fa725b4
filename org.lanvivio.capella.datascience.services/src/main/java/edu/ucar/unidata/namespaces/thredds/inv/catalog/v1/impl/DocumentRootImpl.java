/*
 * Concrete class the catalog factory creates for DocumentRoot, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DocumentRoot;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class DocumentRootImpl extends SchemaModel.Instance implements DocumentRoot {
}
