package org.eclipse.polarsys.capella.datascience.thredds;

import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/** Where the elements of a catalog come from: read from its server, or harvested. */
public enum TDSDataLineage implements SchemaModel.NamedEnumerator {
	ORIGINAL, HARVESTED
}
