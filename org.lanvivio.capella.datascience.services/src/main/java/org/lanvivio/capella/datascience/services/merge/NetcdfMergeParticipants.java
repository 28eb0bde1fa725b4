/*
 * Records which variables of which NetCDF descriptions take part in a merge. From that record it
 * resolves each variable's shape into a map of dimension to size, either for one file or for every
 * file at once.
 */
package org.lanvivio.capella.datascience.services.merge;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;

public class NetcdfMergeParticipants {

	private Map<NetcdfType, List<VariableType>> netcdfParticipants;
	
	public NetcdfMergeParticipants(Map<NetcdfType, List<VariableType>> netcdfParticipants) {
		this.netcdfParticipants = netcdfParticipants;
	}
	
	public NetcdfMergeParticipants(List<NetcdfType> netcdfParticipants) {
		// Each file maps to its own variable list. Collectors.toMap throws IllegalStateException
		// if the same file appears twice in the input list.
		this.netcdfParticipants = netcdfParticipants.stream().collect(Collectors.toMap(e -> e, e -> e.getVariable()));
	}
	
	public Map<NetcdfType, List<VariableType>> getNetcdfParticipants() {
		return netcdfParticipants;
	}
	
	public Map<NetcdfType, Map<VariableType, Map<DimensionType, Integer>>> getAllDimensionalCoverage() {
		Map<NetcdfType, Map<VariableType, Map<DimensionType, Integer>>> map = new HashMap<NetcdfType, Map<VariableType,Map<DimensionType, Integer>>>();
		// The coverage of each participating file is resolved separately and stored under that
		// file.
		netcdfParticipants.entrySet().forEach(e -> map.put(e.getKey(), getDimensionalCoverage(e.getKey())));
		return map;
	}
	
	public Map<VariableType, Map<DimensionType, Integer>> getDimensionalCoverage(NetcdfType netcdf) {
		
		// Only the variables listed for the file that equals the argument are collected. An
		// unknown file yields an empty list and so an empty map.
		List<VariableType> variableParticipants = netcdfParticipants.entrySet().stream().filter(e -> e.getKey().equals(netcdf))
				.flatMap(e -> e.getValue().stream()).collect(Collectors.toList());
		// Collectors.toMap throws if a variable is listed twice or if a resolved shape is null.
		Map<VariableType, Map<DimensionType, Integer>> resolvedShapes = variableParticipants.stream().collect(Collectors.toMap(v -> v, v -> NcmlUtils.instance.resolveShapeAsValuatedDimensions(v)));
		
		return resolvedShapes;
	}
}
