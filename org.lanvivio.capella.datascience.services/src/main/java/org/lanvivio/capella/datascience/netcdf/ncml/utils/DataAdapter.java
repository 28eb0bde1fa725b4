package org.lanvivio.capella.datascience.netcdf.ncml.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.DoubleFunction;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;
import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.NetcdfFile;

/**
 * The values of a variable over two of its dimensions (the plot axes), at the indexes the other
 * dimensions show, read from the file the NcML describes, as numbers of one class: Double for double
 * and long variables, Float for the others. Cells holding the variable's _FillValue read as NaN. An
 * axis that is not a dimension of the variable (a 1-D series plotted along a "homogeneous" axis)
 * has length 1.
 */
public class DataAdapter<T extends Number> {

	/** Builds the adapter of a variable's type. */
	public static class Factory {
		@SuppressWarnings("unchecked")
		public static <T extends Number> DataAdapter<T> build(VariableType variable, List<DimensionType> axes,
				ExtraDimensionStateManager states) throws InstantiationException, IllegalAccessException {
			if (variable == null || axes == null || axes.size() < 2) {
				throw new InstantiationException("a variable and two axes are needed");
			}
			String type = variable.getType() == null ? "" : variable.getType().getLiteral();
			if ("double".equals(type) || "long".equals(type)) {
				return (DataAdapter<T>) new DataAdapter<>(variable, axes, states, Double.class, d -> d, Double.NaN,
						-Double.MAX_VALUE, Double.MAX_VALUE);
			}
			return (DataAdapter<T>) new DataAdapter<>(variable, axes, states, Float.class, d -> (float) d, Float.NaN,
					-Float.MAX_VALUE, Float.MAX_VALUE);
		}
	}

	private final VariableType variable;
	private final List<DimensionType> axes;
	private final ExtraDimensionStateManager states;
	private final Class<T> clazz;
	private final DoubleFunction<T> fromDouble;
	private final T nan;
	private final T lowest;
	private final T highest;

	private DataAdapter(VariableType variable, List<DimensionType> axes, ExtraDimensionStateManager states,
			Class<T> clazz, DoubleFunction<T> fromDouble, T nan, T lowest, T highest) {
		this.variable = variable;
		this.axes = axes;
		this.states = states == null ? new ExtraDimensionStateManager(List.of(), null) : states;
		this.clazz = clazz;
		this.fromDouble = fromDouble;
		this.nan = nan;
		this.lowest = lowest;
		this.highest = highest;
	}

	/** The dimension the user steps through. */
	public void setExtraDim(DimensionType dimension) {
		states.setSelected(dimension);
	}

	/** The index shown along a dimension that is not plotted. */
	public void setExtraDimIndexInfo(DimensionType dimension, Integer index) {
		states.setIndex(dimension, index);
	}

	/** The values as T[x][y], x and y running along the first and the second axis. */
	public Object getRawData() {
		DimensionType x = axes.get(0);
		DimensionType y = axes.get(1);
		List<DimensionType> dims = NcmlUtils.instance.resolveDimensionsExt(variable);
		int xPos = dims.indexOf(x);
		int yPos = dims.indexOf(y);
		int nx = xPos < 0 ? 1 : Integer.parseInt(x.getLength());
		int ny = yPos < 0 ? 1 : Integer.parseInt(y.getLength());
		StringBuilder section = new StringBuilder();
		for (int d = 0; d < dims.size(); d++) {
			section.append(d == 0 ? "" : ",").append(d == xPos || d == yPos ? ":" : String.valueOf(states.getIndex(dims.get(d))));
		}
		Array array = read(section.toString());
		double fill = NcmlUtils.instance.getAttributeExt(variable, "_FillValue").map(a -> fromDouble.apply(parse(a.getValue())).doubleValue()).orElse(Double.NaN);
		@SuppressWarnings("unchecked")
		T[][] data = (T[][]) java.lang.reflect.Array.newInstance(clazz, nx, ny);
		Index index = array.getIndex();
		int[] counter = new int[array.getRank()];
		for (int ix = 0; ix < nx; ix++) {
			for (int iy = 0; iy < ny; iy++) {
				if (xPos >= 0) {
					counter[xPos] = ix;
				}
				if (yPos >= 0) {
					counter[yPos] = iy;
				}
				double value = array.getDouble(index.set(counter));
				data[ix][iy] = fromDouble.apply(fromDouble.apply(value).doubleValue() == fill ? Double.NaN : value);
			}
		}
		return data;
	}

	private Array read(String section) {
		try {
			NetcdfFile file = NcmlUtils.instance.getNetcdfNative(variable);
			if (file == null) {
				throw new IOException("cannot open the data of " + variable.getName());
			}
			String name = NcmlUtils.instance.findNativeVariable(variable).getName();
			return section.isEmpty() ? file.readSection(name) : file.readSection(name + "(" + section + ")");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InvalidRangeException e) {
			throw new IllegalArgumentException(section, e);
		}
	}

	private static double parse(String value) {
		try {
			return Double.parseDouble(value.trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	public Class<T> getClazz() {
		return clazz;
	}

	public T valueOf(String value) {
		return fromDouble.apply(parse(value));
	}

	public T getNaN() {
		return nan;
	}

	/** The lowest value of the class. */
	public T getMin() {
		return lowest;
	}

	/** The highest value of the class. */
	public T getMax() {
		return highest;
	}

	/** The smaller of two values, a NaN counting for none. */
	public T min(T a, T b) {
		return Double.isNaN(b.doubleValue()) || a.doubleValue() <= b.doubleValue() ? a : b;
	}

	/** The larger of two values, a NaN counting for none. */
	public T max(T a, T b) {
		return Double.isNaN(b.doubleValue()) || a.doubleValue() >= b.doubleValue() ? a : b;
	}

	/** Where the value lies between min and max, from 0 to 1; NaN for a NaN value. */
	public double computeRatio(T min, T max, T value) {
		double span = max.doubleValue() - min.doubleValue();
		if (span <= 0) {
			return 0;
		}
		return Math.max(0, Math.min(1, (value.doubleValue() - min.doubleValue()) / span));
	}
}
