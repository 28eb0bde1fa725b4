/*
 * Concrete class the catalog factory creates for DocumentationType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DocumentationType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class DocumentationTypeImpl extends SchemaModel.Instance implements DocumentationType {
}
