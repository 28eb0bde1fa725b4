package net.opengis.wms;

import org.eclipse.emf.common.util.Enumerator;

/** The name of a WMS service: always WMS. */
public enum NameType implements Enumerator {
	WMS;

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
