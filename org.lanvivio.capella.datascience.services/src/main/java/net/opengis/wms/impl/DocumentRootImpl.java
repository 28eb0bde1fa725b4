/*
 * An empty class: SchemaModel.Instance and DocumentRoot's default methods supply everything.
 */
package net.opengis.wms.impl;

import net.opengis.wms.DocumentRoot;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

public class DocumentRootImpl extends SchemaModel.Instance implements DocumentRoot {
}
