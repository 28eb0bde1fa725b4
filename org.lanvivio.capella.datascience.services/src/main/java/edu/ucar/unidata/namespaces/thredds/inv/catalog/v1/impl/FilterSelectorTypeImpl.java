/*
 * Concrete class the catalog factory creates for FilterSelectorType, with behavior from
 * SchemaModel.Instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.FilterSelectorType;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class FilterSelectorTypeImpl extends SchemaModel.Instance implements FilterSelectorType {
}
