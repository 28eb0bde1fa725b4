/*
 * Part of the THREDDS data server stand-in (see StandInServers): a variable of a NetCDF file on a
 * latitude/longitude grid, as its WMS draws and probes it. Read with the project's netcdf stand-in
 * (its netcdf-java 4.3 file, for dimensions and attributes).
 */
package org.lanvivio.stubs.servers;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lanvivio.stubs.nj4.ucar.nc2.Attribute;
import org.lanvivio.stubs.nj4.ucar.nc2.Dimension;
import org.lanvivio.stubs.nj4.ucar.nc2.NetcdfFile;
import org.lanvivio.stubs.nj4.ucar.nc2.Variable;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;

/**
 * A variable whose last two dimensions are latitude and longitude, before them at most a time axis
 * (units "... since ...") and a vertical axis, each with its coordinate variable.
 */
final class Grid {
	private static final Pattern SINCE = Pattern.compile(
			"(\\w+)\\s+since\\s+(\\d{1,4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}(?:\\.\\d*)?))?)?.*");

	final Variable variable;
	final double[] lon;
	final double[] lat;
	/** Empty without a time axis. */
	final Instant[] times;
	/** Empty without a vertical axis. */
	final double[] z;
	final String zUnits;
	final boolean zDown;
	private final int timeDim;
	private final int zDim;

	private Grid(Variable variable, double[] lon, double[] lat, Instant[] times, int timeDim, Variable zAxis,
			int zDim) throws IOException {
		this.variable = variable;
		this.lon = lon;
		this.lat = lat;
		this.times = times;
		this.timeDim = timeDim;
		this.zDim = zDim;
		this.z = zAxis == null ? new double[0] : values(zAxis);
		this.zUnits = zAxis == null ? "" : text(zAxis, "units", "");
		this.zDown = zAxis != null && text(zAxis, "positive", "up").equalsIgnoreCase("down");
	}

	/** The grid variables of a file. */
	static List<Grid> of(NetcdfFile file) throws IOException {
		List<Grid> grids = new ArrayList<>();
		for (Variable v : file.getVariables()) {
			Grid grid = of(file, v);
			if (grid != null) {
				grids.add(grid);
			}
		}
		return grids;
	}

	/** The grid variable of that name, or a 404 failure. */
	static Grid find(NetcdfFile file, String name) throws IOException {
		Variable v = file.findVariable(name);
		Grid grid = v == null ? null : of(file, v);
		if (grid == null) {
			throw new Http.Failure(404, "no grid variable " + name + " in " + file.getLocation());
		}
		return grid;
	}

	private static Grid of(NetcdfFile file, Variable v) throws IOException {
		int rank = v.getRank();
		if (rank < 2 || rank > 4 || v.isCoordinateVariable() || !v.getDataType().isNumeric()) {
			return null;
		}
		Variable latAxis = axis(file, v.getDimension(rank - 2));
		Variable lonAxis = axis(file, v.getDimension(rank - 1));
		if (!isAxis(latAxis, "north", "lat") || !isAxis(lonAxis, "east", "lon")) {
			return null;
		}
		Instant[] times = new Instant[0];
		Variable zAxis = null;
		int timeDim = -1;
		int zDim = -1;
		for (int d = 0; d < rank - 2; d++) {
			Variable axis = axis(file, v.getDimension(d));
			if (axis == null) {
				return null;
			}
			Matcher since = SINCE.matcher(text(axis, "units", ""));
			if (since.matches() && timeDim < 0) {
				times = times(values(axis), since);
				timeDim = d;
			} else if (!since.matches() && zDim < 0) {
				zAxis = axis;
				zDim = d;
			} else {
				return null;
			}
		}
		return new Grid(v, values(lonAxis), values(latAxis), times, timeDim, zAxis, zDim);
	}

	private static Variable axis(NetcdfFile file, Dimension dimension) {
		Variable axis = dimension.getShortName() == null ? null : file.findVariable(dimension.getShortName());
		return axis != null && axis.getRank() == 1 && axis.getDataType().isNumeric() ? axis : null;
	}

	private static boolean isAxis(Variable axis, String direction, String name) {
		if (axis == null) {
			return false;
		}
		String units = text(axis, "units", "").toLowerCase(Locale.ROOT);
		String shortName = axis.getShortName().toLowerCase(Locale.ROOT);
		return units.matches("degrees?_?(" + direction + "|" + direction.charAt(0) + ")") || shortName.equals(name)
				|| shortName.equals(name + "itude");
	}

	private static Instant[] times(double[] values, Matcher since) {
		String unit = since.group(1).toLowerCase(Locale.ROOT);
		double seconds = unit.startsWith("d") ? 86400 : unit.startsWith("h") ? 3600 : unit.startsWith("mi") ? 60 : 1;
		Instant origin = LocalDate.of(Integer.parseInt(since.group(2)), Integer.parseInt(since.group(3)),
				Integer.parseInt(since.group(4))).atStartOfDay().toInstant(ZoneOffset.UTC)
				.plusSeconds(since.group(5) == null ? 0 : Integer.parseInt(since.group(5)) * 3600L
						+ Integer.parseInt(since.group(6)) * 60L)
				.plusMillis(since.group(7) == null ? 0 : Math.round(Double.parseDouble(since.group(7)) * 1000));
		Instant[] times = new Instant[values.length];
		for (int i = 0; i < values.length; i++) {
			times[i] = origin.plusMillis(Math.round(values[i] * seconds * 1000));
		}
		return times;
	}

	static String text(Variable v, String attribute, String otherwise) {
		Attribute a = v.findAttributeIgnoreCase(attribute);
		return a != null && a.isString() ? a.getStringValue() : otherwise;
	}

	private static double[] values(Variable v) throws IOException {
		Array a = v.read();
		double[] values = new double[(int) a.getSize()];
		for (int i = 0; i < values.length; i++) {
			values[i] = a.getDouble(i);
		}
		return values;
	}

	String name() {
		return variable.getFullName();
	}

	String title() {
		return text(variable, "long_name", text(variable, "standard_name", name()));
	}

	String units() {
		return text(variable, "units", "");
	}

	/**
	 * Values, packing and missing values applied (NaN), of time index t, level k, row i, column j; -1
	 * stands for the whole axis (row-major order).
	 */
	double[] read(int t, int k, int i, int j) throws IOException {
		int[] shape = variable.getShape();
		int[] origin = new int[shape.length];
		int[] index = new int[shape.length];
		Arrays.fill(index, -1);
		if (timeDim >= 0) {
			index[timeDim] = t;
		}
		if (zDim >= 0) {
			index[zDim] = k;
		}
		index[shape.length - 2] = i;
		index[shape.length - 1] = j;
		for (int d = 0; d < shape.length; d++) {
			if (index[d] >= 0) {
				origin[d] = index[d];
				shape[d] = 1;
			}
		}
		Array a;
		try {
			a = variable.read(origin, shape);
		} catch (InvalidRangeException e) {
			throw new Http.Failure(400, e.getMessage());
		}
		double scale = number("scale_factor", 1);
		double offset = number("add_offset", 0);
		double fill = number("_FillValue", Double.NaN);
		double missing = number("missing_value", Double.NaN);
		double[] values = new double[(int) a.getSize()];
		for (int n = 0; n < values.length; n++) {
			double v = a.getDouble(n);
			values[n] = v == fill || v == missing ? Double.NaN : v * scale + offset;
		}
		return values;
	}

	private double number(String attribute, double otherwise) {
		Attribute a = variable.findAttribute(attribute);
		return a != null && !a.isString() ? a.getNumericValue().doubleValue() : otherwise;
	}

	/** Smallest and largest value, of the whole variable, or of its first field when it is large. */
	double[] range() throws IOException {
		double[] values = variable.getSize() <= 4_000_000 ? read(-1, -1, -1, -1) : read(0, 0, -1, -1);
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (double v : values) {
			if (!Double.isNaN(v)) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		return min > max ? new double[] { 0, 1 } : new double[] { min, max > min ? max : min + 1 };
	}

	/** The time index nearest to an ISO-8601 time or date (the start of a range); the last one without a time. */
	int time(String iso) {
		if (times.length == 0) {
			return 0;
		}
		if (iso == null || iso.isBlank()) {
			return times.length - 1;
		}
		long wanted = parseTime(iso.split("/")[0]).toEpochMilli();
		int best = 0;
		for (int n = 1; n < times.length; n++) {
			if (Math.abs(times[n].toEpochMilli() - wanted) < Math.abs(times[best].toEpochMilli() - wanted)) {
				best = n;
			}
		}
		return best;
	}

	static Instant parseTime(String iso) {
		try {
			return iso.length() <= 10 ? LocalDate.parse(iso).atStartOfDay().toInstant(ZoneOffset.UTC)
					: Instant.parse(iso.endsWith("Z") ? iso : iso + "Z");
		} catch (RuntimeException e) {
			throw new Http.Failure(400, "not an ISO-8601 time: " + iso);
		}
	}

	/** The level nearest to a value of the vertical axis (the start of a range); the first one without a value. */
	int level(String value) {
		if (z.length == 0 || value == null || value.isBlank()) {
			return 0;
		}
		return nearest(z, Double.parseDouble(value.split("/")[0]), true);
	}

	/** The column of a longitude, -1 outside the grid. */
	int column(double longitude) {
		double first = Math.min(lon[0], lon[lon.length - 1]);
		double wrapped = longitude < first ? longitude + 360 : longitude - 360 >= first ? longitude - 360 : longitude;
		return nearest(lon, wrapped, false);
	}

	/** The row of a latitude, -1 outside the grid. */
	int row(double latitude) {
		return nearest(lat, latitude, false);
	}

	/** Index of the axis value nearest to v; -1 if v lies beyond half a cell past the ends (unless anywhere). */
	private static int nearest(double[] axis, double v, boolean anywhere) {
		int best = 0;
		for (int n = 1; n < axis.length; n++) {
			if (Math.abs(axis[n] - v) < Math.abs(axis[best] - v)) {
				best = n;
			}
		}
		double half = axis.length > 1 ? Math.abs(axis[1] - axis[0]) / 2 : 0.5;
		return anywhere || Math.abs(axis[best] - v) <= half * 1.0001 ? best : -1;
	}

	/** West, south, east, north edges of the grid cells, within -180..180 and -90..90. */
	double[] bbox() {
		double halfLon = lon.length > 1 ? Math.abs(lon[1] - lon[0]) / 2 : 0.5;
		double halfLat = lat.length > 1 ? Math.abs(lat[1] - lat[0]) / 2 : 0.5;
		double west = Math.min(lon[0], lon[lon.length - 1]) - halfLon;
		double east = Math.max(lon[0], lon[lon.length - 1]) + halfLon;
		if (east > 180) {
			west = -180;
			east = 180;
		}
		return new double[] { Math.max(-180, west), Math.max(-90, Math.min(lat[0], lat[lat.length - 1]) - halfLat),
				Math.min(180, east), Math.min(90, Math.max(lat[0], lat[lat.length - 1]) + halfLat) };
	}
}
