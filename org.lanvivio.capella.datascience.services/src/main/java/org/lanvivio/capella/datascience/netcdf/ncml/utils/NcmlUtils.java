package org.lanvivio.capella.datascience.netcdf.ncml.utils;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DocumentRoot;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.GroupType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/** Walks NcML models and reaches the data of the files (or OPeNDAP datasets) they describe. */
public class NcmlUtils {
	public static NcmlUtils instance = new NcmlUtils();

	/** The netcdf element an object of an NcML model belongs to (or is the root of). */
	public NetcdfType getNetCDF(EObject object) {
		for (EObject o = object; o != null; o = o.eContainer()) {
			if (o instanceof NetcdfType) {
				return (NetcdfType) o;
			}
			if (o instanceof DocumentRoot) {
				return ((DocumentRoot) o).getNetcdf();
			}
		}
		return null;
	}

	/** The dimensions of a variable, in the order of its shape, looked up from its group outwards. */
	public List<DimensionType> resolveDimensionsExt(VariableType variable) {
		List<DimensionType> dimensions = new ArrayList<>();
		String shape = variable.getShape();
		if (shape == null || shape.isBlank()) {
			return dimensions;
		}
		for (String name : shape.trim().split("\\s+")) {
			findDimension(variable, name).ifPresent(dimensions::add);
		}
		return dimensions;
	}

	private Optional<DimensionType> findDimension(EObject from, String name) {
		for (EObject o = from; o != null; o = o.eContainer()) {
			List<DimensionType> scope = o instanceof GroupType ? ((GroupType) o).getDimension()
					: o instanceof NetcdfType ? ((NetcdfType) o).getDimension() : List.of();
			for (DimensionType dimension : scope) {
				if (name.equals(dimension.getName())) {
					return Optional.of(dimension);
				}
			}
		}
		return Optional.empty();
	}

	public Optional<VariableType> getVariableExt(NetcdfType netcdf, String name) {
		return netcdf.getVariable().stream().filter(v -> name.equals(v.getName())).findFirst();
	}

	public Optional<AttributeType> getAttributeExt(VariableType variable, String name) {
		return variable.getAttribute().stream().filter(a -> name.equals(a.getName())).findFirst();
	}

	/**
	 * The file (or OPeNDAP dataset) an object of an NcML model describes: the location of its netcdf
	 * element, resolved against the NcML file's own place when relative; null when it cannot be opened.
	 */
	public NetcdfFile getNetcdfNative(EObject object) {
		NetcdfType netcdf = getNetCDF(object);
		if (netcdf == null || netcdf.getLocation() == null) {
			return null;
		}
		String location = netcdf.getLocation();
		if (netcdf.eResource() != null && URI.createURI(location).isRelative()) {
			location = URI.createURI(location).resolve(netcdf.eResource().getURI()).toString();
		}
		return NetcdfNativeRegistry.instance.get(location);
	}

	/** The dimensions of a variable with their lengths, in the order of its shape. */
	public Map<DimensionType, Integer> resolveShapeAsValuatedDimensions(VariableType variable) {
		Map<DimensionType, Integer> dimensions = new LinkedHashMap<>();
		for (DimensionType dimension : resolveDimensionsExt(variable)) {
			dimensions.put(dimension, Integer.valueOf(dimension.getLength()));
		}
		return dimensions;
	}

	/** Whether the variable's units are time units: "<unit> since <date>". */
	public boolean isTimeUnitVar(VariableType variable) {
		return getAttributeExt(variable, "units").map(a -> TIME_UNITS.matcher(a.getValue().trim()).matches())
				.orElse(false);
	}

	/**
	 * The time step and the reference date of a variable with time units: "hours since 2020-01-01"
	 * gives one hour and 2020-01-01T00:00Z.
	 */
	public Pair<Duration, Date> getReferenceTime(VariableType variable) {
		String units = getAttributeExt(variable, "units").map(AttributeType::getValue).orElse("");
		Matcher matcher = TIME_UNITS.matcher(units.trim());
		if (!matcher.matches()) {
			throw new IllegalArgumentException("no time units: " + units);
		}
		String unit = matcher.group(1).toLowerCase(Locale.ROOT);
		Duration step = unit.startsWith("d") ? Duration.ofDays(1) : unit.startsWith("h") ? Duration.ofHours(1)
				: unit.startsWith("min") ? Duration.ofMinutes(1) : unit.startsWith("ms") || unit.startsWith("milli")
						? Duration.ofMillis(1) : Duration.ofSeconds(1);
		String date = matcher.group(2).trim().replaceAll("(?i)\\s*(UTC|Z)$", "").trim().replace(' ', 'T');
		LocalDateTime reference = date.contains("T") ? LocalDateTime.parse(date.length() == 13 ? date + ":00" : date)
				: LocalDate.parse(date).atStartOfDay();
		return Pair.of(step, Date.from(reference.toInstant(ZoneOffset.UTC)));
	}

	private static final Pattern TIME_UNITS = Pattern
			.compile("(?i)(days?|hours?|hrs?|h|minutes?|mins?|seconds?|secs?|s|milliseconds?|ms)\\s+since\\s+(.+)");

	/** The variable of the native file that an NcML variable describes (by its full name). */
	public Variable findNativeVariable(VariableType variable) throws IOException {
		List<String> path = new ArrayList<>(Arrays.asList(variable.getName()));
		for (EObject o = variable.eContainer(); o instanceof GroupType; o = o.eContainer()) {
			path.add(0, ((GroupType) o).getName());
		}
		String fullName = String.join("/", path);
		NetcdfFile file = getNetcdfNative(variable);
		if (file == null) {
			throw new IOException("cannot open the data of " + fullName);
		}
		return file.getVariables().stream().filter(v -> fullName.equals(v.getName()))
				.findFirst().orElseThrow(() -> new IOException("no variable " + fullName));
	}
}
