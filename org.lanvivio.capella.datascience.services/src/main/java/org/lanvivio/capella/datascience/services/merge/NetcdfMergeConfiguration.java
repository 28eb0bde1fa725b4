/*
 * Holds an ordered list of merge scopes, each pairing one NetCDF description with the resolved
 * dimension sizes of its variables. Scopes come either from a participants object or from callers
 * adding them directly. The configuration can then regroup all scoped variables by name across
 * files, or return the scopes of one file.
 */
package org.lanvivio.capella.datascience.services.merge;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NetcdfMergeConfiguration {

	
	/**
	 * Compares two variables by name with String.compareTo, so "lat" sorts before "lon".
	 */
	public class VariableComparator implements Comparator<VariableType> {

		@Override
		public int compare(VariableType o1, VariableType o2) {
			return o1.getName().compareTo(o2.getName());	
		}
	}
	
	/**
	 * A list of NetCDF Merge scope
	 */
	private List<NetcdfMergeScope> scopes;
	
	public NetcdfMergeConfiguration(NetcdfMergeParticipants participants) {
		// This makes one scope per file from the participants' coverage map. Scope order follows
		// that HashMap's iteration order.
		scopes = participants.getAllDimensionalCoverage().entrySet().stream().map(p -> new NetcdfMergeScope(p.getKey(), p.getValue())).collect(Collectors.toList());
	}
	
	public NetcdfMergeConfiguration() {
		scopes = new ArrayList<NetcdfMergeScope>();
	}
	
	/**
	 * The given scopes are copied into a new list, so later changes to the argument list do not
	 * reach this configuration.
	 */
	public NetcdfMergeConfiguration(List<NetcdfMergeScope> scopes) {
		this();
		this.scopes.addAll(scopes);
	}
	
	public void addScope(NetcdfMergeScope scope) {
		this.scopes.add(scope);
	}
	
	public List<NetcdfMergeScope> getScopes() {
		// The live list is returned, so callers that change it change this configuration.
		return scopes;
	}

	/**
	 * Variables are grouped by name across every scope. For example, if files A and B both have a
	 * "temp" variable, the result has one "temp" entry whose inner map holds both variables with
	 * their own dimension sizes.
	 */
	public Map<String, Map<VariableType, Map<DimensionType, Integer>>> getParticipantVariables() {
		Map<String, Map<VariableType, Map<DimensionType, Integer>>> variablesScopeMap = new HashMap<String, Map<VariableType, Map<DimensionType, Integer>>>(); 
		scopes.forEach(s -> s.getMergeScopeMap().entrySet().forEach(e -> {
			if (!variablesScopeMap.keySet().contains(e.getKey().getName())) {
				variablesScopeMap.put(e.getKey().getName(), new HashMap<VariableType, Map<DimensionType, Integer>>());
			}
			 variablesScopeMap.get(e.getKey().getName()).put(e.getKey(), e.getValue());
		}));
		return variablesScopeMap;
	}
	
	public List<NetcdfMergeScope> getScopes(NetcdfType netcdf) {
		// Matching uses NetcdfType.equals, and Stream.toList gives an unmodifiable list that is
		// empty when no scope matches.
		return scopes.stream().filter(s -> s.getNetcdf().equals(netcdf)).toList();
	}
}
