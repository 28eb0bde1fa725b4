package org.lanvivio.capella.datascience.netcdf.ncml.utils;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;

/** A dimension of a variable that is not plotted: its place in the variable's shape and the index shown. */
public class ExtraDimensionInfo {
	private final DimensionType dimension;
	private final int positionInShape;
	private Integer index;

	public ExtraDimensionInfo(DimensionType dimension, int positionInShape, Integer index) {
		this.dimension = dimension;
		this.positionInShape = positionInShape;
		this.index = index;
	}

	public DimensionType getDimension() {
		return dimension;
	}

	public int getPositionInShape() {
		return positionInShape;
	}

	public int getIndex() {
		return index == null ? 0 : index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
}
