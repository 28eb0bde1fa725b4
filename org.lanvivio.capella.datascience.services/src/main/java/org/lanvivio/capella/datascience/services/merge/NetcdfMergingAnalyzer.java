/*
 * Compares and merges NetCDF variables described by NcML types, using a merge configuration whose
 * scopes pair a NetcdfType with its variables and their per-dimension lengths. Scopes are turned
 * into sorted text signatures of the form name(dim[len],...), optionally leaving out one pivot
 * dimension, so that scopes can be compared list against list. concat gathers each participant
 * variable's full data by variable name, and dumpConcatInfoToNc4File takes that result, joins
 * arrays along the pivot dimension and writes them into a NetCDF-4 file. The dump methods first
 * declare dimensions and variables on a root Group.Builder, then build the writer, and only then
 * write data.
 */
package org.lanvivio.capella.datascience.services.merge;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.eclipse.core.runtime.Status;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.Variable;
import ucar.nc2.write.Nc4Chunking;
import ucar.nc2.write.Nc4ChunkingStrategy;
import ucar.nc2.write.NetcdfFileFormat;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Keeps only the merge configuration, so every query is answered afresh from its scopes or
 * participant variables and no results are cached between calls.
 */
public class NetcdfMergingAnalyzer {

	/**
	 * Orders variables by name so that TreeMaps keyed by VariableType iterate alphabetically; two
	 * variables with the same name compare as equal, so such a map keeps just one of them.
	 */
	public class VariableComparator implements Comparator<VariableType> {
		@Override
		public int compare(VariableType o1, VariableType o2) {
			return o1.getName().compareTo(o2.getName());
		}
	}

	/**
	 * Natural String order, used to sort signature lists so that two scopes with the same
	 * variables give equal lists whatever order their maps iterate in.
	 */
	public class StringComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}
	}

	/**
	 * Orders dimensions by name; as with variables, same-named dimensions collapse into one key
	 * inside a TreeMap.
	 */
	public class DimensionComparator implements Comparator<DimensionType> {
		@Override
		public int compare(DimensionType o1, DimensionType o2) {
			return o1.getName().compareTo(o2.getName());
		}
	}

	private NetcdfMergeConfiguration mergeConfiguration;

	public NetcdfMergingAnalyzer(NetcdfMergeConfiguration mergeConfiguration) {
		this.mergeConfiguration = mergeConfiguration;
	}

	public List<Status> validateMergeScopes() {
		List<Status> scopeStatuses = new ArrayList<>();
		return scopeStatuses;
	}

	/**
	 * Joins the dimension map in its own iteration order, so the same dimensions in a different
	 * map order give a different string; for example, temp with time→4 then lat→2 gives
	 * "temp(time[4],lat[2])".
	 */
	public String getResolvedVariableSignature(Pair<VariableType, Map<DimensionType, Integer>> variableResolvedDimShape) {
		List<String> dimShapeValues = variableResolvedDimShape.getValue().entrySet().stream().map(d -> d.getKey().getName() + "[" + d.getValue() + "]")
				.collect(Collectors.toList());
		return variableResolvedDimShape.getKey().getName() + "(" + String.join(",", dimShapeValues) + ")";
	}

	/**
	 * Takes dimension parts that are already formatted and only wraps them in the variable name
	 * and parentheses.
	 */
	public String getVariableSignature(Pair<VariableType, List<String>> variableResolvedDimShape) {
		return variableResolvedDimShape.getKey().getName() + "(" + String.join(",", variableResolvedDimShape.getValue()) + ")";
	}

	/**
	 * Scopes are keyed by their NetcdfType, so if two scopes have equal keys the later one
	 * replaces the earlier one's list.
	 */
	public Map<NetcdfType, List<String>> getMergeSignatures() {
		Map<NetcdfType, List<String>> signatures = new HashMap<>();
		for (NetcdfMergeScope scope : this.mergeConfiguration.getScopes()) {
			List<String> scopeSignatures = new ArrayList<>();
			scope.getMergeScope().getValue().entrySet().forEach(e -> {
				List<String> dimShapeValues = e.getValue().entrySet().stream().map(d -> d.getKey().getName() + "[" + d.getValue() + "]")
						.collect(Collectors.toList());
				scopeSignatures.add(getVariableSignature(Pair.of(e.getKey(), dimShapeValues)));
			});
			// Sorting makes the result independent of the scope map's iteration order, so lists
			// from two scopes can be compared directly with equals.
			scopeSignatures.sort(new StringComparator());
			signatures.put(scope.getMergeScope().getKey(), scopeSignatures);
		}
		return signatures;
	}

	/**
	 * Sorted variable signatures per scope, leaving out the given dimension.
	 *
	 * @param dim
	 * @return
	 */
	public Map<NetcdfType, List<String>> getDimFocusedMergeSignatures(DimensionType dim) {
		return getDimFocusedMergeSignatures(dim.getName());
	}

	/**
	 * Sorted variable signatures per scope, leaving out the given dimension.
	 *
	 * @param dimName
	 * @return
	 */
	public Map<NetcdfType, List<String>> getDimFocusedMergeSignatures(String dimName) {
		// Each list is put into the result before it is filled and is then filled and sorted in
		// place, so a scope with no variables still appears with an empty list.
		Map<NetcdfType, List<String>> signatures = new HashMap<>();
		for (NetcdfMergeScope scope : this.mergeConfiguration.getScopes()) {
			List<String> scopeSignatures = new ArrayList<>();
			signatures.put(scope.getMergeScope().getKey(), scopeSignatures);
			scope.getMergeScope().getValue().entrySet().forEach(e -> {
				// For example, with dimName "time", temp(time[3],lat[2]) becomes "temp(lat[2])";
				// the variable named exactly like the dimension adds no signature.
				List<String> dimShapeValues = e.getValue().entrySet().stream().filter(f -> !f.getKey().getName().equals(dimName))
						.map(d -> d.getKey().getName() + "[" + d.getValue() + "]").collect(Collectors.toList());
				if (e.getKey().getName().equals(dimName)) {

				} else {
					scopeSignatures.add(e.getKey().getName() + "(" + String.join(",", dimShapeValues) + ")");
				}
			});
			scopeSignatures.sort(new StringComparator());
		}
		return signatures;
	}

	/**
	 * Per scope, the variables other than the given dimension with their dimension lengths,
	 * the given dimension left out.
	 *
	 * @param dim
	 * @return
	 */
	public Map<NetcdfType, Map<VariableType, Map<DimensionType, Integer>>> getDimFocusedMergeScopes(DimensionType dim) {
		return getDimFocusedMergeScopes(dim.getName());
	}

	/**
	 * Per scope, the variables other than the given dimension with their dimension lengths,
	 * the given dimension left out.
	 *
	 * @param dimName
	 * @return
	 */
	public Map<NetcdfType, Map<VariableType, Map<DimensionType, Integer>>> getDimFocusedMergeScopes(String dimName) {
		// Unlike the signature version, this keeps the structured maps, sorted by variable name
		// and then by dimension name.
		Map<NetcdfType, Map<VariableType, Map<DimensionType, Integer>>> focusedMergeScopesMap = new HashMap<>();
		for (NetcdfMergeScope scope : this.mergeConfiguration.getScopes()) {
			Map<VariableType, Map<DimensionType, Integer>> focusedVariableScope = new TreeMap<>(new VariableComparator());
			focusedMergeScopesMap.put(scope.getMergeScope().getKey(), focusedVariableScope);
			scope.getMergeScope().getValue().entrySet().forEach(e -> {

				if (!e.getKey().getName().equals(dimName)) {
					// A name-sorted map gives the same dimension order for every scope, whatever
					// order the source map had.
					Map<DimensionType, Integer> signatureMap = new TreeMap<>(new DimensionComparator());
					signatureMap.putAll(
							e.getValue().entrySet().stream().filter(f -> !f.getKey().getName().equals(dimName)).collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue())));
					boolean dependsOnDim = signatureMap.keySet().stream().map(d -> d.getName()).collect(Collectors.toList()).contains(dimName);
					if (!dependsOnDim) {
						focusedVariableScope.put(e.getKey(), signatureMap);
					}
				}
			});
		}
		return focusedMergeScopesMap;
	}

	/**
	 * Variable name mapped to its variables, their dimension lengths and their data.
	 * 
	 * @param dimName
	 * @return
	 */
	public Map<String, List<Triple<VariableType, Map<DimensionType, Integer>, Array>>> concat(String dimName) {
		// Works from participant variables keyed by variable name rather than from scopes, and
		// returns one list of (variable, dimension lengths, full data) per name.
		Set<Entry<String, Map<VariableType, Map<DimensionType, Integer>>>> varMapping = this.mergeConfiguration.getParticipantVariables().entrySet();
		Map<String, List<Triple<VariableType, Map<DimensionType, Integer>, Array>>> concatInfoMap = new HashMap<>();
		for (Entry<String, Map<VariableType, Map<DimensionType, Integer>>> scope : varMapping) {
			String varName = scope.getKey();
			// The signature includes every dimension length, pivot included; for example,
			// temp(time[2],lat[3]) in one source and temp(time[4],lat[3]) in another make two
			// signatures, and the throw below stops the whole call.
			Set<String> signatures = scope.getValue().entrySet().stream()
					.map(v -> this.getResolvedVariableSignature(Pair.of(v.getKey(), v.getValue())))
					.collect(Collectors.toSet());
			// Only entries whose variable name equals the map key are kept, so an entry filed
			// under another name is neither read nor returned.
			Map<VariableType, Map<DimensionType, Integer>> varEntries = scope.getValue().entrySet().stream().filter(ee -> ee.getKey().getName().equals(varName))
					.collect(Collectors.toMap(mee -> mee.getKey(), mee -> mee.getValue()));
			if (signatures.size() > 1) {
				for (String s : signatures) {
					System.out.println(s);
				}
				throw new UnsupportedOperationException("dimensions of differents size/shape is not supported yet ");
			}
			// The list is created before any entry is read, so a name whose entries are all
			// filtered out still maps to an empty list.
			concatInfoMap.put(varName, new ArrayList<>());
			// resolve values for each of the VariableType
			for (Entry<VariableType, Map<DimensionType, Integer>> varInfo : varEntries.entrySet()) {
				// does the variable depend on the pivot dimension ?
				boolean pivotDimDependant = varInfo.getValue().entrySet().stream().filter(e -> e.getKey().getName().equals(dimName)).count() == 1;
				Array data = resolveArrayFromVarMapping(varInfo);
				Triple<VariableType, Map<DimensionType, Integer>, Array> triplet = Triple.of(varInfo.getKey(), varInfo.getValue(), data);
				concatInfoMap.get(varName).add(triplet);
				if (pivotDimDependant) {
					boolean isTimeVar = NcmlUtils.instance.isTimeUnitVar(varInfo.getKey());
					if (isTimeVar) {
						resolveTimeValues(varInfo.getKey(), data);
					}
				}
			}
		}
		return concatInfoMap;
	}

	private List<Date> resolveTimeValues(VariableType var, Array varData) {
		// The pair gives the time step as a Duration (key) and the reference date (value); each
		// stored value counts steps from that reference.
		Pair<Duration, Date> timeDetails = NcmlUtils.instance.getReferenceTime(var);
		List<Date> timeData = new ArrayList<>();
		for (IndexIterator it = varData.getIndexIterator(); it.hasNext(); ) {
			Object obj = it.next();
			// Each value goes through its string form and is read as a decimal number, so both
			// integer and floating-point storage are accepted.
			double increment = Double.parseDouble(""+obj);
			// Date = reference time + step × increment, rounded to milliseconds. For example, a
			// 3600 s step and increment 2 add 7200 s.
			Date dateIncr = Date.from(timeDetails.getValue().toInstant().plusMillis(Math.round(timeDetails.getKey().toMillis() * increment)));
			timeData.add(dateIncr);
		}
		return timeData;
	}

	/**
	 * Builds a section that takes the full range of every dimension, one ":" per entry in the
	 * dimension map; for example, two dimensions give "temp(:,:)". The section is printed to
	 * standard output before it is read.
	 */
	private Array resolveArrayFromVarMapping(Map.Entry<VariableType, Map<DimensionType, Integer>> varInfo) {
		List<String> sections = new LinkedList<>();
		String variableSection = varInfo.getKey().getName();
		for (int i = 0; i < varInfo.getValue().size(); i++) {
			sections.add(":");
		}
		variableSection += "(" + String.join(",", sections) + ")";
		System.out.println(variableSection);
		return varInfo.getKey().getDataAsArrayNDimExt(variableSection);
	}

	/**
	 * Runs in two passes: the first gathers, per variable name, the arrays that depend on the
	 * pivot dimension; the second joins them, declares dimensions and variables on a root group,
	 * then creates the NetCDF-4 file and writes each joined array.
	 */
	public void dumpConcatInfoToNc4File(
			Map<String, List<Triple<VariableType, Map<DimensionType, Integer>, Array>>> concatInfoMap,
			String pivotDimName,
			String ncFilePath) throws IOException, InvalidRangeException {
		Map<String, List<Triple<Integer, List<Integer>, Array>>> pivotdimIndexes = Maps.newHashMap();
		for (Entry<String, List<Triple<VariableType, Map<DimensionType, Integer>, Array>>> me : concatInfoMap
				.entrySet()) {
			// Every name gets a list, even when none of its variables has the pivot dimension, so
			// the lookup further down always finds an entry for the name.
			pivotdimIndexes.put(me.getKey(), Lists.newArrayList());
			for (Triple<VariableType, Map<DimensionType, Integer>, Array> tt : me.getValue()) {
				// The pivot's position follows the key order of the dimension map; indexOf returns
				// -1 when the pivot is absent, and such variables are left out.
				int pivotDimIndex = ImmutableList.copyOf(tt.getMiddle().keySet().iterator()).stream()
						.map(d -> d.getName()).collect(Collectors.toList()).indexOf(pivotDimName);
				if (pivotDimIndex >= 0) {
					List<Integer> shape = Lists.newLinkedList();
					for (int i : tt.getLeft().getShapeValuesExt()) {
						shape.add(i);
					}
					pivotdimIndexes.get(me.getKey()).add(Triple.of(pivotDimIndex, shape, tt.getRight()));
				}
			}
		}
		NetcdfFormatWriter.Builder builder;
		Map<String, Array> concatenatedArrays = Maps.newLinkedHashMap();
		// Root group receiving the merged dimensions and variables.
		Group.Builder rootGroup = new Group.Builder();
		List<String> variables = new ArrayList<>();
		for (Entry<String, List<Triple<VariableType, Map<DimensionType, Integer>, Array>>> me : concatInfoMap
				.entrySet()) {
			Optional<Map.Entry<String, List<Triple<Integer, List<Integer>, Array>>>> entry = pivotdimIndexes.entrySet()
					.stream().filter(e -> e.getKey().equals(me.getKey())).findFirst();
			// The entry is present because the first pass put a key for every name; an empty list
			// makes the join report invalid and the name is skipped below.
			Pair<String, Array> arrayInfos = concatAgainstPivotdimension(entry.get());
			if (null == arrayInfos.getLeft() || null == arrayInfos.getRight()) {
				continue;
			}
			Map<DimensionType, Integer> allDimensions = Maps.newLinkedHashMap();
			Map<String, Set<Integer>> dimensionsLenghtes = Maps.newLinkedHashMap();
			// Dimension maps from all sources for this name are merged; distinct DimensionType
			// keys with the same name all stay in allDimensions.
			List<Map<DimensionType, Integer>> dimensions = me.getValue().stream().map(m -> m.getMiddle())
					.collect(Collectors.toList());
			dimensions.forEach(c -> {
				allDimensions.putAll(c);
			});
			allDimensions.keySet().stream().map(d -> d.getName()).distinct().collect(Collectors.toList()).forEach(g -> {
				dimensionsLenghtes.put(g, Sets.newHashSet());
			});
			AtomicInteger pivotDimlength = new AtomicInteger(0);
			allDimensions.keySet().stream().forEach(v -> {
				if (v.getName().equals(pivotDimName)) {
					// Pivot lengths are summed over every pivot dimension seen; for example,
					// sources with time lengths 2 and 3 give 5. parseInt throws
					// NumberFormatException on a non-numeric length.
					pivotDimlength.addAndGet(Integer.parseInt(v.getLength()));
				} else {
					dimensionsLenghtes.get(v.getName()).add(Integer.valueOf(v.getLength()));
				}
			});
			// The key exists whenever any pivot dimension was seen, because the name list above
			// came from the same keys; its set then receives the summed length.
			if (dimensionsLenghtes.containsKey(pivotDimName)) {
				dimensionsLenghtes.get(pivotDimName).add(pivotDimlength.get());
			}
			for (Entry<String, Set<Integer>> dimLength : dimensionsLenghtes.entrySet()) {
				// A dimension is declared only once per name, by the first variable that needs it;
				// the length used is one element of the set, which is the only length when all
				// sources agree.
				if (Streams.stream(rootGroup.getDimensions()).filter(d -> d.getName().equals(dimLength.getKey()))
						.findFirst().isEmpty()) {
					rootGroup.addDimension(new Dimension(dimLength.getKey(),
							dimLength.getValue().iterator().next()));
				}
			}

			variables.add(me.getKey());
			concatenatedArrays.put(me.getKey(), arrayInfos.getRight());

			DataType dType = arrayInfos.getRight().getDataType();
			// Dimension names are joined with spaces in first-seen order, the form
			// setDimensionsByName expects.
			String shape = String.join(" ", dimensionsLenghtes.keySet());
			rootGroup.addVariable(Variable.builder()
					.setParentGroupBuilder(rootGroup)
					.setName(me.getKey())
					.setDataType(dType)
					.setDimensionsByName(shape)
					.setCachedData(arrayInfos.getRight(), false));
		}
		// The standard chunking strategy with deflate level 0 and shuffle off writes the data
		// uncompressed.
		Nc4Chunking.Strategy type = Nc4Chunking.Strategy.standard;
		int deflateLevel = 0;
		boolean shuffle = false;
		Nc4Chunking chunker = Nc4ChunkingStrategy.factory(type, deflateLevel, shuffle);
		builder = NetcdfFormatWriter.createNewNetcdf4(NetcdfFileFormat.NETCDF4, ncFilePath, chunker);
		builder.setRootGroup(rootGroup);
		// try-with-resources closes the writer after the writes, including when a write throws.
		try (NetcdfFormatWriter ncFormatWriter = builder.build()) {
			for (Entry<String, Array> ca : concatenatedArrays.entrySet()) {
				ncFormatWriter.write(ca.getKey(), ca.getValue());
			}
		}
	}

	/**
	 * Joins the arrays of one variable name along the pivot axis. It returns (null, null) unless
	 * all arrays share the same rank, pivot position and data type; an empty list fails the rank
	 * check because its set of ranks is empty.
	 */
	private Pair<String, Array> concatAgainstPivotdimension(
			Map.Entry<String, List<Triple<Integer, List<Integer>, Array>>> arrayInfos) {

		Set<Integer> pivotdimPos = Sets.newHashSet();
		List<List<Integer>> shapes = Lists.newArrayList();
		Set<Integer> shapeLength = Sets.newHashSet();
		List<Array> arrays = Lists.newArrayList();
		Set<DataType> arraysDataTypes = Sets.newHashSet();

		arrayInfos.getValue().forEach(t -> {
			pivotdimPos.add(t.getLeft());
			shapes.add(t.getMiddle());
			shapeLength.add(t.getMiddle().size());
			arrays.add(t.getRight());
			arraysDataTypes.add(t.getRight().getDataType());
		});
		boolean valid = true;
		if (shapeLength.size() != 1) {
			System.out.println("arrays shapes dimensions are not aligned : error, concatenation is impossible.");
			valid = false;
		}
		if (pivotdimPos.size() != 1) {
			System.out.println(
					"pivot dim index is not aligned accross all arrays shapes : error, concatenation is impossible.");
			valid = false;
		}
		if (arraysDataTypes.size() != 1) {
			System.out.println(
					"arrays data types are not aligned accross all arrays shapes : error, concatenation is impossible.");
			valid = false;
		}

		if (!valid) {
			return Pair.of(null, null);
		}

		DataType dataType = arraysDataTypes.iterator().next();

		// Collects, for each axis, the set of lengths seen in all shapes; equal ranks were checked
		// above, so every position has a bucket.
		Map<Integer, Set<Integer>> shapesRedux = Maps.newHashMap();
		int[] targetShape = new int[shapeLength.iterator().next()];
		for (Integer i = 0; i < targetShape.length; i++) {
			shapesRedux.put(i, new HashSet<>());
		}
		for (List<Integer> shape : shapes) {
			Integer pos = 0;
			for (Integer dimLength : shape) {
				shapesRedux.get(pos).add(dimLength);
				pos++;
			}
		}
		shapesRedux.values().forEach(v -> {
			// Mismatched non-pivot lengths are only reported; the join goes on with one of the
			// lengths.
			if (v.size() != 1) {
				System.out.println("Error : Dim shapes length are inchoerent");
			}
		});

		Integer pivotIndex = pivotdimPos.iterator().next();
		for (Entry<Integer, Set<Integer>> v : shapesRedux.entrySet()) {
			Integer length = v.getValue().iterator().next();
			targetShape[v.getKey()] = length;
		}
		// The pivot length is multiplied by the number of arrays, so it assumes equal pivot
		// lengths; for example, two arrays of shape [2,3] with pivot index 0 give [4,3].
		targetShape[pivotIndex] = arrays.size() * targetShape[pivotIndex];

		System.out.println("Target shape is : " + Arrays.toString(targetShape));

		// Allocates a fresh array of the target shape and data type, which is returned under the
		// variable name.
		Array concatenatedArray = Array.factory(dataType, targetShape);
		for (Array array: arrays) {
			
		}
		return Pair.of(arrayInfos.getKey(), concatenatedArray);
	}
	
	/**
	 * Declares on a NetCDF-3 root group one dimension per name, with the first length seen, and
	 * one variable per name, using the first occurrence; each variable's cached data is a newly
	 * allocated array of its declared shape.
	 */
	public void dumpConcatInfoToNc3File(
			Map<String, Triple<Map<VariableType, Map<DimensionType, Integer>>, List<Array>, List<String>>> concatInfoMap,
			String pivotDimName, String ncFilePath) throws IOException, InvalidRangeException {
		NetcdfFormatWriter.Builder builder = NetcdfFormatWriter.createNewNetcdf3(ncFilePath);

		// Root group receiving the merged dimensions and variables.
		Group.Builder rootGroup = new Group.Builder();
		List<String> variables = new ArrayList<>();
		for (Entry<String, Triple<Map<VariableType, Map<DimensionType, Integer>>, List<Array>, List<String>>> me : concatInfoMap
				.entrySet()) {
			Map<VariableType, Map<DimensionType, Integer>> varMapping = me.getValue().getLeft();
			for (Entry<VariableType, Map<DimensionType, Integer>> e : varMapping.entrySet()) {
				for (Entry<DimensionType, Integer> f : e.getValue().entrySet()) {
					if (Streams.stream(rootGroup.getDimensions()).filter(d -> d.getName().equals(f.getKey().getName()))
							.findFirst().isEmpty()) {
						// Later variables reuse a dimension already declared under that name, even
						// if their length differs.
						rootGroup.addDimension(new Dimension(f.getKey().getName(), f.getValue()));
					}
				}
				// todo : handle multiple variables in multiple files ...
				if (!variables.contains(e.getKey().getName())) {
					variables.add(e.getKey().getName());
					// The type is looked up from the NcML type name; the shape string is passed as
					// the space-separated dimension names.
					DataType dType = DataType.getType(e.getKey().getType().getName());
					String shape = e.getKey().getShape();
					rootGroup.addVariable(Variable.builder()
							.setParentGroupBuilder(rootGroup)
							.setName(e.getKey().getName())
							.setDataType(dType)
							.setDimensionsByName(shape)
							.setCachedData(Array.factory(dType, e.getKey().getShapeValuesExt()), false));
				}
			}
		}
		builder.setRootGroup(rootGroup);
		// Building creates the file with the declared structure, and closing finishes it.
		builder.build().close();
	}

	/**
	 * get variable concerned shape position/index per dimension
	 * 
	 * @param var
	 * @param dimName
	 * @return
	 */
	private int getVariableIndexInShape(VariableType var, String dimName) {
		// Splits the shape string on single spaces and returns the position of the name, or -1;
		// for example, "time lat lon" with "lat" gives 1.
		return Arrays.asList(var.getShape().split(" ")).indexOf(dimName);
	}

	/**
	 * Declares structure from every scope first, because data can be written only after build has
	 * created the file; a second pass then writes the data of the variables that were declared.
	 */
	public void dumpNc3File(String ncFilePath) throws IOException, InvalidRangeException {
		NetcdfFormatWriter.Builder builder = NetcdfFormatWriter.createNewNetcdf3(ncFilePath);

		// Root group receiving the merged dimensions and variables.
		Group.Builder rootGroup = new Group.Builder();
		List<String> variables = new ArrayList<>();
		List<VariableType> declared = new ArrayList<>();
		for (NetcdfMergeScope scope : this.mergeConfiguration.getScopes()) {
			scope.getMergeScope().getValue().entrySet().forEach(e -> {
				e.getValue().entrySet().forEach(f -> {
					if (Streams.stream(rootGroup.getDimensions())
							.filter(d -> d.getName().equals(f.getKey().getName())).findFirst().isEmpty()) {
						// The first length seen for a dimension name is the one declared.
						rootGroup.addDimension(new Dimension(f.getKey().getName(), f.getValue()));
					}
				});
				// todo : handle multiple variables in multiple files ...
				if (!variables.contains(e.getKey().getName())) {
					variables.add(e.getKey().getName());
					declared.add(e.getKey());
					DataType dType = DataType.getType(e.getKey().getType().getName());
					rootGroup.addVariable(Variable.builder()
							.setParentGroupBuilder(rootGroup)
							.setName(e.getKey().getName())
							.setDataType(dType)
							.setDimensionsByName(e.getKey().getShape())
							.setCachedData(e.getKey().getDataAsArrayExt(), false));
				}
			});
		}
		builder.setRootGroup(rootGroup);

		// After build the structure is fixed, so every dimension and variable must already be on
		// the root group.
		NetcdfFormatWriter ncFormatWriter = builder.build();

		// Write the data of every variable.
		for (NetcdfMergeScope scope : this.mergeConfiguration.getScopes()) {
			scope.getMergeScope().getValue().entrySet().stream().filter(e -> declared.contains(e.getKey())).forEach(e -> {
				try {
					// Only the occurrence that declared a name is written, so a later same-named
					// variable does not overwrite it.
					ncFormatWriter.write(e.getKey().getName(), e.getKey().getDataAsArrayExt());
				} catch (IOException | InvalidRangeException e1) {
					// A failed write is printed and the loop moves on to the next variable, so one
					// failure leaves that variable unwritten without stopping the others.
					e1.printStackTrace();
				}
			});
		}
		// closing writes what is still buffered to the file
		ncFormatWriter.close();
	}

}
