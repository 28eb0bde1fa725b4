/*
 * Concrete class the catalog factory creates for FilterType1, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.FilterType1;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class FilterType1Impl extends SchemaModel.Instance implements FilterType1 {
}
