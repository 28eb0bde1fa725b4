/*
 * Stand-in for netcdf-java 5's ucar.nc2.write.NetcdfFormatWriter (not on Maven Central): declares a new
 * file through a Group.Builder, then writes data; handed on to edu.ucar:netcdf:4.3.22's
 * NetcdfFileWriter (relocated under org.lanvivio.stubs.nj4). NetCDF-4 needs the native netCDF library.
 */
package ucar.nc2.write;

import java.io.Closeable;
import java.io.IOException;

import org.lanvivio.stubs.nj4.ucar.nc2.NetcdfFileWriter;
import org.lanvivio.stubs.nj4.ucar.nc2.NetcdfFileWriter.Version;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.Variable;

/** A new file: its declarations are fixed by {@link Builder#build()}, then data is written. */
public class NetcdfFormatWriter implements Closeable {
	private final NetcdfFileWriter writer;

	private NetcdfFormatWriter(NetcdfFileWriter writer) {
		this.writer = writer;
	}

	public static Builder createNewNetcdf3(String location) {
		return new Builder(NetcdfFileFormat.NETCDF3, location, null);
	}

	public static Builder createNewNetcdf4(NetcdfFileFormat format, String location, Nc4Chunking chunker) {
		return new Builder(format, location, chunker);
	}

	/** Writes all the data of a declared variable. */
	public void write(String variableName, Array values) throws IOException, InvalidRangeException {
		org.lanvivio.stubs.nj4.ucar.nc2.Variable variable = writer.findVariable(variableName);
		if (variable == null) {
			throw new IllegalArgumentException("no variable " + variableName);
		}
		writer.write(variable, values);
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}

	public static class Builder {
		private final NetcdfFileFormat format;
		private final String location;
		private final Nc4Chunking chunker;
		private Group.Builder root = new Group.Builder();

		Builder(NetcdfFileFormat format, String location, Nc4Chunking chunker) {
			this.format = format;
			this.location = location;
			this.chunker = chunker;
		}

		public Builder setRootGroup(Group.Builder root) {
			this.root = root;
			return this;
		}

		/** Creates the file with the declared dimensions and variables. */
		public NetcdfFormatWriter build() throws IOException {
			NetcdfFileWriter writer;
			switch (format) {
			case NETCDF3:
				writer = NetcdfFileWriter.createNew(Version.netcdf3, location);
				break;
			case NETCDF3_64BIT_OFFSET:
				writer = NetcdfFileWriter.createNew(Version.netcdf3c64, location);
				break;
			case NETCDF4_CLASSIC:
				writer = NetcdfFileWriter.createNew(Version.netcdf4_classic, location, chunking());
				break;
			default:
				writer = NetcdfFileWriter.createNew(Version.netcdf4, location, chunking());
			}
			for (Dimension dimension : root.getDimensions()) {
				writer.addDimension(null, dimension.getName(), dimension.getLength());
			}
			for (Variable.Builder variable : root.getVariables()) {
				writer.addVariable(null, variable.getName(), variable.getDataType(), variable.getDimensionsByName());
			}
			writer.create();
			return new NetcdfFormatWriter(writer);
		}

		private org.lanvivio.stubs.nj4.ucar.nc2.jni.netcdf.Nc4Chunking chunking() {
			return chunker == null ? null : chunker.getDelegate();
		}
	}
}
