package net.opengis.wms;

import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/** The name of a WMS service: always WMS. */
public enum NameType implements SchemaModel.NamedEnumerator {
	WMS
}
