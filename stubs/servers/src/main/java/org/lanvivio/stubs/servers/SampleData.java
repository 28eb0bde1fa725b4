/*
 * Part of the server stand-ins (see StandInServers): writes a small sample content folder for the
 * THREDDS stand-in, NetCDF-3 files made here with the project's netcdf stand-in (its netcdf-java 4.3
 * writer, which also writes attributes): sst.nc (2-D lat/lon), ocean/temperature.nc (time, depth,
 * lat, lon) and ocean/forecast/wind.nc (time, lat, lon), over lon -10..30, lat 35..60.
 * Usage: SampleData DIR (writes only into a missing or empty folder).
 */
package org.lanvivio.stubs.servers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.lanvivio.stubs.nj4.ucar.nc2.Attribute;
import org.lanvivio.stubs.nj4.ucar.nc2.NetcdfFileWriter;
import org.lanvivio.stubs.nj4.ucar.nc2.Variable;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;

public final class SampleData {
	private static final int NLON = 41; // -10..30
	private static final int NLAT = 26; // 35..60

	private SampleData() {
	}

	public static void main(String[] args) throws IOException {
		Path dir = Paths.get(args.length > 0 ? args[0] : "content");
		boolean empty = true;
		if (Files.isDirectory(dir)) {
			try (Stream<Path> list = Files.list(dir)) {
				empty = list.findAny().isEmpty();
			}
		}
		if (empty) {
			write(dir);
			System.out.println("Sample data written to " + dir.toAbsolutePath().normalize());
		}
	}

	/** Writes the three sample files into dir. */
	static void write(Path dir) throws IOException {
		Files.createDirectories(dir.resolve("ocean/forecast"));
		try {
			// sea surface temperature rising eastwards and southwards, missing over a "land" corner
			write(dir.resolve("sst.nc"), "sst", "sea surface temperature", "K", null, 0, null, 0,
					(t, k, i, j) -> j >= 36 && i >= 20 ? -999 : 275 + 0.5 * j - 0.2 * i);
			write(dir.resolve("ocean/temperature.nc"), "temp", "sea water temperature", "degC",
					"days since 2024-01-01 00:00:00", 3, "depth", 4,
					(t, k, i, j) -> 22 - 0.3 * i + 0.05 * j + t - 2.5 * k);
			write(dir.resolve("ocean/forecast/wind.nc"), "wind_speed", "wind speed", "m s-1",
					"hours since 2024-01-01 00:00:00", 4, null, 0,
					(t, k, i, j) -> 8 + 6 * Math.sin((j + 3 * t) / 6.0) * Math.cos(i / 5.0));
		} catch (InvalidRangeException e) {
			throw new IOException(e);
		}
	}

	/** A value at time index t, level k, row i (latitude), column j (longitude). */
	private interface Field {
		double at(int t, int k, int i, int j);
	}

	private static void write(Path path, String name, String longName, String units, String timeUnits, int nt,
			String zName, int nz, Field field) throws IOException, InvalidRangeException {
		NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, path.toString());
		String dims = "";
		Variable time = null;
		Variable z = null;
		if (nt > 0) {
			writer.addDimension(null, "time", nt);
			time = axis(writer, "time", DataType.DOUBLE, timeUnits, "time");
			dims = "time ";
		}
		if (nz > 0) {
			writer.addDimension(null, zName, nz);
			z = axis(writer, zName, DataType.FLOAT, "m", "depth");
			writer.addVariableAttribute(z, new Attribute("positive", "down"));
			dims += zName + " ";
		}
		writer.addDimension(null, "lat", NLAT);
		writer.addDimension(null, "lon", NLON);
		Variable lat = axis(writer, "lat", DataType.FLOAT, "degrees_north", "latitude");
		Variable lon = axis(writer, "lon", DataType.FLOAT, "degrees_east", "longitude");
		Variable v = writer.addVariable(null, name, DataType.FLOAT, dims + "lat lon");
		writer.addVariableAttribute(v, new Attribute("long_name", longName));
		writer.addVariableAttribute(v, new Attribute("units", units));
		writer.addVariableAttribute(v, new Attribute("_FillValue", -999f));
		writer.addGroupAttribute(null, new Attribute("title", "Sample data of the THREDDS stand-in: " + longName));
		writer.addGroupAttribute(null, new Attribute("Conventions", "CF-1.6"));
		writer.create();
		int tn = Math.max(nt, 1);
		int zn = Math.max(nz, 1);
		float[] values = new float[tn * zn * NLAT * NLON];
		for (int t = 0, n = 0; t < tn; t++) {
			for (int k = 0; k < zn; k++) {
				for (int i = 0; i < NLAT; i++) {
					for (int j = 0; j < NLON; j++) {
						values[n++] = (float) field.at(t, k, i, j);
					}
				}
			}
		}
		int[] shape = nt > 0 && nz > 0 ? new int[] { nt, nz, NLAT, NLON }
				: nt > 0 ? new int[] { nt, NLAT, NLON } : new int[] { NLAT, NLON };
		writer.write(v, Array.factory(DataType.FLOAT, shape, values));
		writer.write(lat, Array.makeArray(DataType.FLOAT, NLAT, 35, 1));
		writer.write(lon, Array.makeArray(DataType.FLOAT, NLON, -10, 1));
		if (time != null) {
			writer.write(time, Array.makeArray(DataType.DOUBLE, nt, 0, timeUnits.startsWith("days") ? 1 : 6));
		}
		if (z != null) {
			writer.write(z, Array.factory(DataType.FLOAT, new int[] { nz }, new float[] { 0, 10, 50, 100 }));
		}
		writer.close();
	}

	private static Variable axis(NetcdfFileWriter writer, String name, DataType type, String units, String standardName) {
		Variable axis = writer.addVariable(null, name, type, name);
		writer.addVariableAttribute(axis, new Attribute("units", units));
		writer.addVariableAttribute(axis, new Attribute("standard_name", standardName));
		return axis;
	}
}
