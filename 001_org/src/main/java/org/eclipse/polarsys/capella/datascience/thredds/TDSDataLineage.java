package org.eclipse.polarsys.capella.datascience.thredds;

import org.eclipse.emf.common.util.Enumerator;

/** Where the elements of a catalog come from: read from its server, or harvested. */
public enum TDSDataLineage implements Enumerator {
	ORIGINAL, HARVESTED;

	@Override
	public int getValue() {
		return ordinal();
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public String getLiteral() {
		return name();
	}
}
