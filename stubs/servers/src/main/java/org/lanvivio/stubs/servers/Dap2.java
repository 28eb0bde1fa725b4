/*
 * Part of the THREDDS data server stand-in (see StandInServers): its OPeNDAP (DAP2) service, dodsC/:
 * the DDS, the DAS and the .dods data (DDS of the projection, "Data:", XDR values) of a NetCDF file,
 * for projections with hyperslabs (var[first:stride:last]). A variable whose dimensions all have
 * coordinate variables is a Grid; 64-bit integers and structures are left out.
 */
package org.lanvivio.stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lanvivio.stubs.nj4.ucar.nc2.Attribute;
import org.lanvivio.stubs.nj4.ucar.nc2.Dimension;
import org.lanvivio.stubs.nj4.ucar.nc2.NetcdfFile;
import org.lanvivio.stubs.nj4.ucar.nc2.Variable;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;

final class Dap2 {
	private static final Pattern ITEM = Pattern.compile("([^\\[]+)((?:\\[[^\\]]*\\])*)");

	private Dap2() {
	}

	/** The DAP2 type of a variable or attribute; null for types DAP2 lacks. */
	private static String type(DataType type) {
		switch (type) {
		case BYTE:
			return "Byte";
		case SHORT:
			return "Int16";
		case INT:
			return "Int32";
		case FLOAT:
			return "Float32";
		case DOUBLE:
			return "Float64";
		case CHAR:
		case STRING:
			return "String";
		default:
			return null;
		}
	}

	private static boolean isText(Variable v) {
		return v.getDataType() == DataType.CHAR || v.getDataType() == DataType.STRING;
	}

	/** The variables DAP2 can carry. */
	private static List<Variable> variables(NetcdfFile nc) {
		List<Variable> variables = new ArrayList<>();
		for (Variable v : nc.getVariables()) {
			if (type(v.getDataType()) != null && (v.getDataType() != DataType.CHAR || v.getRank() > 0)) {
				variables.add(v);
			}
		}
		return variables;
	}

	/** The coordinate variables of a grid variable, one for each dimension; null if it is no grid. */
	private static List<Variable> maps(NetcdfFile nc, Variable v) {
		if (v.getRank() == 0 || v.isCoordinateVariable() || isText(v)) {
			return null;
		}
		List<Variable> maps = new ArrayList<>();
		for (Dimension d : v.getDimensions()) {
			Variable map = d.getShortName() == null ? null : nc.findVariable(d.getShortName());
			if (map == null || !map.isCoordinateVariable() || isText(map) || type(map.getDataType()) == null) {
				return null;
			}
			maps.add(map);
		}
		return maps;
	}

	/** "Type name[dim = n]...;" for the given ranges (a String drops its characters' dimension). */
	private static String declaration(Variable v, List<Range> ranges, String indent) {
		StringBuilder d = new StringBuilder(indent).append(type(v.getDataType())).append(' ').append(v.getShortName());
		int rank = v.getDataType() == DataType.CHAR ? v.getRank() - 1 : v.getRank();
		for (int i = 0; i < rank; i++) {
			String name = v.getDimension(i).getShortName();
			d.append('[').append(name == null ? "" : name + " = ").append(ranges.get(i).length()).append(']');
		}
		return d.append(";\n").toString();
	}

	private static String grid(Variable v, List<Variable> maps, List<Range> ranges, String indent) {
		StringBuilder g = new StringBuilder(indent).append("Grid {\n").append(indent).append(" ARRAY:\n")
				.append(declaration(v, ranges, indent + "    ")).append(indent).append(" MAPS:\n");
		for (int i = 0; i < maps.size(); i++) {
			g.append(declaration(maps.get(i), List.of(ranges.get(i)), indent + "    "));
		}
		return g.append(indent).append("} ").append(v.getShortName()).append(";\n").toString();
	}

	private static String name(NetcdfFile nc) {
		return Paths.get(nc.getLocation()).getFileName().toString();
	}

	/** The DDS of the whole file. */
	static String dds(NetcdfFile nc) {
		StringBuilder dds = new StringBuilder("Dataset {\n");
		for (Variable v : variables(nc)) {
			List<Variable> maps = maps(nc, v);
			List<Range> all = v.getShapeAsSection().getRanges();
			dds.append(maps == null ? declaration(v, all, "    ") : grid(v, maps, all, "    "));
		}
		return dds.append("} ").append(name(nc)).append(";\n").toString();
	}

	/** The DAS: the attributes of each variable, then the file's in NC_GLOBAL. */
	static String das(NetcdfFile nc) {
		StringBuilder das = new StringBuilder("Attributes {\n");
		for (Variable v : variables(nc)) {
			attributes(das, v.getShortName(), v.getAttributes());
		}
		attributes(das, "NC_GLOBAL", nc.getGlobalAttributes());
		return das.append("}\n").toString();
	}

	private static void attributes(StringBuilder das, String container, List<Attribute> attributes) {
		das.append("    ").append(container).append(" {\n");
		for (Attribute a : attributes) {
			String type = type(a.getDataType());
			if (type == null) {
				continue;
			}
			das.append("        ").append(type).append(' ').append(a.getShortName()).append(' ');
			for (int i = 0; i < a.getLength(); i++) {
				das.append(i > 0 ? ", " : "");
				if (a.isString()) {
					das.append('"').append(a.getStringValue(i).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				} else {
					das.append(a.getNumericValue(i));
				}
			}
			das.append(";\n");
		}
		das.append("    }\n");
	}

	/** The .dods answer to a constraint ("a[0:1:2],b" or empty for all variables). */
	static byte[] dods(NetcdfFile nc, String constraint) throws IOException {
		String projection = constraint == null ? "" : constraint.split("&", 2)[0].trim();
		List<String> items = new ArrayList<>();
		if (projection.isEmpty()) {
			variables(nc).forEach(v -> items.add(v.getShortName()));
		} else {
			items.addAll(List.of(projection.split(",")));
		}
		StringBuilder dds = new StringBuilder("Dataset {\n");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream xdr = new DataOutputStream(data);
		for (String item : items) {
			Matcher m = ITEM.matcher(item.trim());
			if (!m.matches()) {
				throw new Http.Failure(400, "not a DAP2 projection: " + item);
			}
			String name = m.group(1).substring(m.group(1).lastIndexOf('.') + 1);
			Variable v = nc.findVariable(name);
			if (v == null || !variables(nc).contains(v)) {
				throw new Http.Failure(404, "no variable " + name + " in " + name(nc));
			}
			List<Range> ranges = ranges(v, m.group(2));
			List<Variable> maps = m.group(1).contains(".") ? null : maps(nc, v);
			dds.append(maps == null ? declaration(v, ranges, "    ") : grid(v, maps, ranges, "    "));
			values(xdr, v, ranges);
			for (int i = 0; maps != null && i < maps.size(); i++) {
				values(xdr, maps.get(i), List.of(ranges.get(i)));
			}
		}
		dds.append("} ").append(name(nc)).append(";");
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write((dds + "\nData:\n").getBytes(StandardCharsets.UTF_8));
		data.writeTo(answer);
		return answer.toByteArray();
	}

	/** The ranges of "[i]", "[first:last]" or "[first:stride:last]" hyperslabs; the whole dimension for the rest. */
	private static List<Range> ranges(Variable v, String hyperslabs) {
		List<Range> ranges = new ArrayList<>(v.getShapeAsSection().getRanges());
		Matcher slab = Pattern.compile("\\[([^\\]]*)\\]").matcher(hyperslabs);
		try {
			for (int i = 0; slab.find(); i++) {
				String[] p = slab.group(1).split(":");
				int first = Integer.parseInt(p[0].trim());
				int last = Integer.parseInt(p[p.length - 1].trim());
				int stride = p.length == 3 ? Integer.parseInt(p[1].trim()) : 1;
				if (i >= ranges.size() || last >= v.getShape(i)) {
					throw new InvalidRangeException("hyperslab beyond " + v.getShortName() + v.getDimensionsString());
				}
				ranges.set(i, new Range(first, last, stride));
			}
		} catch (InvalidRangeException | NumberFormatException e) {
			throw new Http.Failure(400, e.getMessage());
		}
		return ranges;
	}

	/** XDR values: a scalar alone; an array's length twice then its values (bytes packed; strings length once). */
	private static void values(DataOutputStream xdr, Variable v, List<Range> ranges) throws IOException {
		Array a;
		try {
			a = v.read(ranges);
		} catch (InvalidRangeException e) {
			throw new Http.Failure(400, e.getMessage());
		}
		boolean array = v.getDataType() == DataType.CHAR ? v.getRank() > 1 : v.getRank() > 0;
		if (isText(v)) {
			List<String> strings = new ArrayList<>();
			if (v.getDataType() == DataType.CHAR) {
				ArrayChar.StringIterator it = ((ArrayChar) a).getStringIterator();
				while (it.hasNext()) {
					strings.add(it.next());
				}
			} else {
				for (int i = 0; i < a.getSize(); i++) {
					strings.add(String.valueOf(a.getObject(i)));
				}
			}
			if (array) {
				xdr.writeInt(strings.size());
			}
			for (String s : strings) {
				byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
				xdr.writeInt(bytes.length);
				xdr.write(bytes);
				xdr.write(new byte[(4 - bytes.length % 4) % 4]);
			}
			return;
		}
		int n = (int) a.getSize();
		if (array) {
			xdr.writeInt(n);
			xdr.writeInt(n);
		}
		if (v.getDataType() == DataType.BYTE && array) {
			for (int i = 0; i < n; i++) {
				xdr.writeByte(a.getByte(i));
			}
			xdr.write(new byte[(4 - n % 4) % 4]);
			return;
		}
		for (int i = 0; i < n; i++) {
			switch (v.getDataType()) {
			case FLOAT:
				xdr.writeFloat(a.getFloat(i));
				break;
			case DOUBLE:
				xdr.writeDouble(a.getDouble(i));
				break;
			default: // Byte scalar, Int16 and Int32 take 4 bytes
				xdr.writeInt(a.getInt(i));
			}
		}
	}
}
