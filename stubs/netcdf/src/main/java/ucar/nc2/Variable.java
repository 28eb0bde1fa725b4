/*
 * Stand-in for netcdf-java 5's ucar.nc2.Variable (not on Maven Central): reading hands on to
 * edu.ucar:netcdf:4.3.22 (relocated under org.lanvivio.stubs.nj4); the builder only collects what a
 * ucar.nc2.write.NetcdfFormatWriter declares.
 */
package ucar.nc2;

import java.io.IOException;

import ucar.ma2.Array;
import ucar.ma2.DataType;

/** A variable of an open file. */
public class Variable {
	final org.lanvivio.stubs.nj4.ucar.nc2.Variable variable;

	Variable(org.lanvivio.stubs.nj4.ucar.nc2.Variable variable) {
		this.variable = variable;
	}

	/** The full name, with the names of its groups. */
	public String getName() {
		return variable.getFullName();
	}

	public String getShortName() {
		return variable.getShortName();
	}

	/** One-dimensional, with the name of its dimension. */
	public boolean isCoordinateVariable() {
		return variable.isCoordinateVariable();
	}

	/** All of its data. */
	public Array read() throws IOException {
		return variable.read();
	}

	public static Builder builder() {
		return new Builder();
	}

	/** A variable to declare in a file being written. */
	public static class Builder {
		String name;
		DataType dataType;
		String dimensions = "";
		Array cachedData;
		Group.Builder parent;

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setDataType(DataType dataType) {
			this.dataType = dataType;
			return this;
		}

		/** The names of its dimensions, separated by blanks; empty for a scalar. */
		public Builder setDimensionsByName(String dimensions) {
			this.dimensions = dimensions == null ? "" : dimensions;
			return this;
		}

		/** Data kept with the declaration; a writer writes data only through its write methods. */
		public Builder setCachedData(Array cachedData, boolean isMetadata) {
			this.cachedData = cachedData;
			return this;
		}

		public Builder setParentGroupBuilder(Group.Builder parent) {
			this.parent = parent;
			return this;
		}

		public String getName() {
			return name;
		}

		public DataType getDataType() {
			return dataType;
		}

		public String getDimensionsByName() {
			return dimensions;
		}
	}
}
