/*
 * Part of the netcdf-java 5 stand-in: a small OPeNDAP (DAP2) client, since edu.ucar:netcdf:4.3.22 keeps
 * its own in a jar that Maven Central lacks. It reads the dataset's DDS and DAS into a file of
 * netcdf-java 4.3 (relocated under org.lanvivio.stubs.nj4) and reads data through .dods requests.
 * It knows the atomic types and arrays, and the array of a Grid; structures and sequences are skipped.
 */
package ucar.nc2.dataset;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lanvivio.stubs.nj4.ucar.nc2.Attribute;
import org.lanvivio.stubs.nj4.ucar.nc2.Dimension;
import org.lanvivio.stubs.nj4.ucar.nc2.NetcdfFile;
import org.lanvivio.stubs.nj4.ucar.nc2.Variable;
import org.lanvivio.stubs.nj4.ucar.nc2.iosp.AbstractIOServiceProvider;
import org.lanvivio.stubs.nj4.ucar.nc2.util.CancelTask;
import org.lanvivio.stubs.nj4.ucar.unidata.io.RandomAccessFile;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;
import ucar.ma2.Range;
import ucar.ma2.Section;

class OpendapFiles {

	private OpendapFiles() {
	}

	/** Opens the dataset at an OPeNDAP URL (without .dds or a constraint). */
	static NetcdfFile open(String url) throws IOException {
		Reader reader = new Reader(url);
		DapFile file = new DapFile(reader, url);
		Tokens dds = new Tokens(fetch(url + ".dds"));
		dds.expect("Dataset");
		dds.expect("{");
		Map<String, Dimension> dimensions = new LinkedHashMap<>();
		while (!dds.peek().equals("}")) {
			declaration(dds, file, dimensions);
		}
		Tokens das = new Tokens(fetch(url + ".das"));
		das.expect("Attributes");
		das.expect("{");
		while (!das.peek().equals("}")) {
			String container = das.next();
			das.expect("{");
			Variable variable = file.findVariable(container);
			for (Attribute attribute : attributes(das)) {
				if (variable != null) {
					variable.addAttribute(attribute);
				} else if (container.equals("NC_GLOBAL") || container.equals("GLOBAL")) {
					file.addAttribute(null, attribute);
				}
			}
		}
		file.finish();
		return file;
	}

	private static void declaration(Tokens dds, DapFile file, Map<String, Dimension> dimensions) throws IOException {
		String type = dds.next();
		if (type.equals("Grid")) {
			dds.expect("{");
			dds.expect("ARRAY");
			dds.expect(":");
			Decl array = atomic(dds);
			dds.expect("MAPS");
			dds.expect(":");
			while (!dds.peek().equals("}")) {
				atomic(dds);
			}
			dds.expect("}");
			String name = dds.next();
			dds.expect(";");
			array.name = name;
			array.addTo(file, dimensions);
		} else if (type.equals("Structure") || type.equals("Sequence")) {
			dds.skipBlock();
			dds.next();
			dds.expect(";");
		} else {
			dds.back();
			atomic(dds).addTo(file, dimensions);
		}
	}

	/** An atomic variable, scalar or array: Type name[dim = n]...; */
	private static Decl atomic(Tokens dds) throws IOException {
		Decl decl = new Decl();
		decl.type = dataType(dds.next());
		decl.name = dds.next();
		while (dds.peek().equals("[")) {
			dds.next();
			String first = dds.next();
			String dimension = null;
			if (dds.peek().equals("=")) {
				dds.next();
				dimension = first;
				first = dds.next();
			}
			dds.expect("]");
			decl.dimensions.add(dimension);
			decl.lengths.add(Integer.valueOf(first));
		}
		dds.expect(";");
		return decl;
	}

	private static List<Attribute> attributes(Tokens das) throws IOException {
		List<Attribute> attributes = new ArrayList<>();
		while (!das.peek().equals("}")) {
			String type = das.next();
			if (das.peek().equals("{")) { // a nested container: not mapped
				das.skipBlock();
				continue;
			}
			String name = das.next();
			List<String> values = new ArrayList<>();
			do {
				values.add(das.next());
			} while (das.peek().equals(",") && das.next() != null);
			das.expect(";");
			DataType dataType = dataType(type);
			if (dataType == DataType.STRING) {
				attributes.add(new Attribute(name, String.join("\n", values)));
			} else {
				Array array = Array.factory(dataType, new int[] { values.size() });
				IndexIterator it = array.getIndexIterator();
				for (String value : values) {
					it.setObjectNext(parse(dataType, value));
				}
				attributes.add(new Attribute(name, array));
			}
		}
		das.expect("}");
		return attributes;
	}

	private static Object parse(DataType type, String value) {
		switch (type) {
		case BYTE:
			return (byte) Integer.parseInt(value);
		case SHORT:
			return (short) Integer.parseInt(value);
		case INT:
			return (int) Long.parseLong(value);
		case FLOAT:
			return Float.parseFloat(value);
		default:
			return Double.parseDouble(value);
		}
	}

	/**
	 * DAP2 defines Byte, UInt16 and UInt32 as unsigned, but here they take the signed type of
	 * their width, with nothing marking them unsigned. So a Byte of 200 reads as -56, a UInt16 of
	 * 40000 as -25536, and a UInt32 attribute of 4294967295, parsed as a long and cast, as -1.
	 */
	private static DataType dataType(String dapType) throws IOException {
		switch (dapType.toLowerCase()) {
		case "byte":
			return DataType.BYTE;
		case "int16":
		case "uint16":
			return DataType.SHORT;
		case "int32":
		case "uint32":
			return DataType.INT;
		case "float32":
			return DataType.FLOAT;
		case "float64":
			return DataType.DOUBLE;
		case "string":
		case "url":
			return DataType.STRING;
		default:
			throw new IOException("DAP2 type not read here: " + dapType);
		}
	}

	static byte[] fetchBytes(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String fetch(String url) throws IOException {
		return new String(fetchBytes(url), StandardCharsets.UTF_8);
	}

	private static class Decl {
		DataType type;
		String name;
		final List<String> dimensions = new ArrayList<>();
		final List<Integer> lengths = new ArrayList<>();

		void addTo(DapFile file, Map<String, Dimension> shared) {
			List<Dimension> dims = new ArrayList<>();
			for (int i = 0; i < dimensions.size(); i++) {
				String dimName = dimensions.get(i);
				if (dimName == null) {
					dims.add(new Dimension(null, lengths.get(i), false));
				} else {
					dims.add(shared.computeIfAbsent(dimName, n -> file.addDimension(null, new Dimension(n, lengths.get(dimensions.indexOf(n))))));
				}
			}
			Variable variable = new Variable(file, null, null, name);
			variable.setDataType(type);
			variable.setDimensions(dims);
			file.addVariable(null, variable);
		}
	}

	/** The file: its data is read by the reader below. */
	private static class DapFile extends NetcdfFile {
		DapFile(Reader reader, String url) {
			super(reader, url);
		}
	}

	/** Reads data with .dods requests: the DDS of the answer, "Data:", then XDR values. */
	private static class Reader extends AbstractIOServiceProvider {
		private final String url;

		Reader(String url) {
			this.url = url;
		}

		@Override
		public Array readData(Variable variable, Section section) throws IOException {
			StringBuilder constraint = new StringBuilder(variable.getShortName());
			for (Range range : section.getRanges()) {
				constraint.append('[').append(range.first()).append(':').append(range.stride()).append(':')
						.append(range.last()).append(']');
			}
			byte[] answer = fetchBytes(url + ".dods?" + constraint);
			int start = indexOf(answer, "\nData:\n".getBytes(StandardCharsets.US_ASCII));
			if (start < 0) {
				throw new IOException("no data in the answer of " + url + ".dods?" + constraint + ": "
						+ new String(answer, StandardCharsets.UTF_8));
			}
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(answer, start + 7,
					answer.length - start - 7));
			int[] shape = section.getShape();
			Array array = Array.factory(variable.getDataType(), shape);
			DataType type = variable.getDataType();
			if (shape.length > 0) {
				in.readInt(); // the length: twice, but once before strings
				if (type != DataType.STRING) {
					in.readInt();
				}
			}
			IndexIterator it = array.getIndexIterator();
			if (type == DataType.BYTE) {
				byte[] bytes = new byte[(int) array.getSize()];
				in.readFully(bytes);
				for (byte b : bytes) {
					it.setByteNext(b);
				}
				return array;
			}
			while (it.hasNext()) {
				switch (type) {
				case SHORT:
					it.setShortNext((short) in.readInt());
					break;
				case INT:
					it.setIntNext(in.readInt());
					break;
				case FLOAT:
					it.setFloatNext(in.readFloat());
					break;
				case DOUBLE:
					it.setDoubleNext(in.readDouble());
					break;
				default:
					byte[] text = new byte[in.readInt()];
					in.readFully(text);
					in.skipBytes((4 - text.length % 4) % 4);
					it.setObjectNext(new String(text, StandardCharsets.UTF_8));
				}
			}
			return array;
		}

		private static int indexOf(byte[] data, byte[] part) {
			outer: for (int i = 0; i <= data.length - part.length; i++) {
				for (int j = 0; j < part.length; j++) {
					if (data[i + j] != part[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		@Override
		public boolean isValidFile(RandomAccessFile raf) {
			return false;
		}

		@Override
		public void open(RandomAccessFile raf, NetcdfFile ncfile, CancelTask cancelTask) {
			// the file is made from the DDS and DAS
		}

		@Override
		public void close() {
			// nothing held open
		}

		@Override
		public String getFileTypeId() {
			return "OPeNDAP";
		}

		@Override
		public String getFileTypeDescription() {
			return "OPeNDAP (DAP2)";
		}
	}

	/** The words, numbers, quoted strings and punctuation of a DDS or DAS. */
	private static class Tokens {
		private final List<String> tokens = new ArrayList<>();
		private int position;

		Tokens(String text) {
			int i = 0;
			while (i < text.length()) {
				char c = text.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if ("{}[];=,:".indexOf(c) >= 0) {
					tokens.add(String.valueOf(c));
					i++;
				} else if (c == '"') {
					ByteArrayOutputStream s = new ByteArrayOutputStream();
					i++;
					while (i < text.length() && text.charAt(i) != '"') {
						if (text.charAt(i) == '\\' && i + 1 < text.length()) {
							i++;
						}
						s.writeBytes(String.valueOf(text.charAt(i)).getBytes(StandardCharsets.UTF_8));
						i++;
					}
					tokens.add(s.toString(StandardCharsets.UTF_8));
					i++;
				} else {
					int end = i;
					while (end < text.length() && !Character.isWhitespace(text.charAt(end))
							&& "{}[];=,:\"".indexOf(text.charAt(end)) < 0) {
						end++;
					}
					tokens.add(text.substring(i, end));
					i = end;
				}
			}
		}

		String peek() throws IOException {
			if (position >= tokens.size()) {
				throw new IOException("DAP2 text ends too early");
			}
			return tokens.get(position);
		}

		String next() throws IOException {
			String token = peek();
			position++;
			return token;
		}

		void back() {
			position--;
		}

		void expect(String token) throws IOException {
			String found = next();
			if (!found.equals(token)) {
				throw new IOException("DAP2: expected " + token + ", found " + found);
			}
		}

		/** Skips a { ... } block, from its opening brace. */
		void skipBlock() throws IOException {
			expect("{");
			for (int depth = 1; depth > 0;) {
				String token = next();
				depth += token.equals("{") ? 1 : token.equals("}") ? -1 : 0;
			}
		}
	}
}
