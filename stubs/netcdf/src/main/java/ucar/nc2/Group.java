/*
 * Stand-in for netcdf-java 5's ucar.nc2.Group (not on Maven Central): only its builder, with which a
 * file being written is declared.
 */
package ucar.nc2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Group {

	private Group() {
	}

	/** The dimensions and variables of a group of a file being written. */
	public static class Builder {
		final List<Dimension> dimensions = new ArrayList<>();
		final List<Variable.Builder> variables = new ArrayList<>();

		public Iterable<Dimension> getDimensions() {
			return Collections.unmodifiableList(dimensions);
		}

		public List<Variable.Builder> getVariables() {
			return Collections.unmodifiableList(variables);
		}

		public Builder addDimension(Dimension dimension) {
			dimensions.add(dimension);
			return this;
		}

		public Builder addVariable(Variable.Builder variable) {
			variables.add(variable);
			return this;
		}
	}
}
