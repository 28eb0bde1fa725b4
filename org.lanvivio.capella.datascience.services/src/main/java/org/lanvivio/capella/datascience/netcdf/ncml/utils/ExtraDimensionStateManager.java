package org.lanvivio.capella.datascience.netcdf.ncml.utils;

import java.util.List;
import java.util.Optional;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;

/** The indexes shown along the dimensions that are not plotted, and which of them the user steps through. */
public class ExtraDimensionStateManager {
	private final List<ExtraDimensionInfo> infos;
	private DimensionType selected;

	public ExtraDimensionStateManager(List<ExtraDimensionInfo> infos, DimensionType selected) {
		this.infos = infos;
		this.selected = selected;
	}

	public DimensionType getSelected() {
		return selected;
	}

	public void setSelected(DimensionType selected) {
		this.selected = selected;
	}

	/** The index shown along that dimension, 0 when it is not one of them. */
	public int getIndex(DimensionType dimension) {
		return find(dimension).map(ExtraDimensionInfo::getIndex).orElse(0);
	}

	public void setIndex(DimensionType dimension, Integer index) {
		find(dimension).ifPresent(i -> i.setIndex(index));
	}

	private Optional<ExtraDimensionInfo> find(DimensionType dimension) {
		return infos.stream().filter(i -> i.getDimension() == dimension).findFirst();
	}
}
