/*
 * An immutable holder that pairs one NetCDF description with a map from each of its variables to
 * those variables' dimension sizes. The holder can also return both values as a single Pair.
 */
package org.lanvivio.capella.datascience.services.merge;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class NetcdfMergeScope {

	private NetcdfType netcdf;
	
	/**
	 * Each key is a variable, and its value maps every dimension of that variable to an integer
	 * size.
	 */
	private Map<VariableType, Map<DimensionType, Integer>> mergeScopeMap;
	
	public NetcdfMergeScope(NetcdfType netcdf, Map<VariableType, Map<DimensionType, Integer>> mergeScopeMap) {
		this.netcdf = netcdf;
		this.mergeScopeMap = mergeScopeMap;
	}

	public NetcdfType getNetcdf() {
		return netcdf;
	}

	public Map<VariableType, Map<DimensionType, Integer>> getMergeScopeMap() {
		return mergeScopeMap;
	}
	
	/**
	 * Returns a new Pair on each call, with the file on the left and the variable map on the
	 * right.
	 */
	public Pair<NetcdfType, Map<VariableType, Map<DimensionType, Integer>>> getMergeScope() {
		return Pair.of(getNetcdf(), getMergeScopeMap());
	}
}
