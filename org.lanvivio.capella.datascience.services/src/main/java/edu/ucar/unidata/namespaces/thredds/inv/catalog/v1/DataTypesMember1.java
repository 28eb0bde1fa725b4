package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.common.util.Enumerator;

/** The kinds of data a THREDDS catalog names (its dataTypes enumeration). */
public enum DataTypesMember1 implements Enumerator {
	GRID("Grid"), IMAGE("Image"), POINT("Point"), RADIAL("Radial"), STATION("Station"), SWATH("Swath"), TRAJECTORY("Trajectory");

	private final String literal;

	DataTypesMember1(String literal) {
		this.literal = literal;
	}

	@Override
	public int getValue() {
		return ordinal();
	}

	@Override
	public String getName() {
		return literal;
	}

	@Override
	public String getLiteral() {
		return literal;
	}

	@Override
	public String toString() {
		return literal;
	}

	/** The kind of that name, or null. */
	public static DataTypesMember1 getByName(String name) {
		for (DataTypesMember1 value : values()) {
			if (value.literal.equals(name)) {
				return value;
			}
		}
		return null;
	}
}
