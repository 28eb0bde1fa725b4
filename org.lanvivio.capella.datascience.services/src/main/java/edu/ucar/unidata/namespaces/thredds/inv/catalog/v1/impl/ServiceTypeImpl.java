/*
 * Concrete class the catalog factory creates for ServiceType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.ServiceType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class ServiceTypeImpl extends SchemaModel.Instance implements ServiceType {
}
