/*
 * Stand-in for the Overpass API (overpass-api.de/api/interpreter): answers the region queries the
 * geometry queries send ([out:json]; node/way by bounding box or polygon, tag filters, unions, ">",
 * "out body|skel") from a small OSM data file in Overpass JSON form, by default the module's
 * overpass-sample.json. The basemap layer of the WMS stand-in draws the same data.
 */
package org.lanvivio.stubs.servers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Overpass {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Pattern FILTER = Pattern.compile("\\[([^\\]]*)\\]|\\(([^)]*)\\)");

	private final List<ObjectNode> elements = new ArrayList<>();
	private final Map<Long, ObjectNode> nodes = new LinkedHashMap<>();

	/** Reads an OSM data file in Overpass JSON form: {"elements": [nodes with lat/lon, ways with nodes]}. */
	Overpass(InputStream json) throws IOException {
		for (JsonNode element : MAPPER.readTree(json).path("elements")) {
			elements.add((ObjectNode) element);
			if (element.path("type").asText().equals("node")) {
				nodes.put(element.path("id").asLong(), (ObjectNode) element);
			}
		}
	}

	static Overpass sample() throws IOException {
		try (InputStream in = Overpass.class.getResourceAsStream("overpass-sample.json")) {
			return new Overpass(in);
		}
	}

	/** A way: its [lon, lat] points, and whether it is tagged as water. */
	record Way(List<double[]> points, boolean water) {
	}

	List<Way> ways() {
		List<Way> ways = new ArrayList<>();
		for (ObjectNode way : elements) {
			if (way.path("type").asText().equals("way")) {
				List<double[]> points = new ArrayList<>();
				for (JsonNode id : way.path("nodes")) {
					ObjectNode node = nodes.get(id.asLong());
					points.add(new double[] { node.path("lon").asDouble(), node.path("lat").asDouble() });
				}
				ways.add(new Way(points, way.path("tags").path("natural").asText().equals("water")));
			}
		}
		return ways;
	}

	/** The [lon, lat] of the nodes with tags (points of interest). */
	List<double[]> taggedNodes() {
		List<double[]> points = new ArrayList<>();
		for (ObjectNode node : nodes.values()) {
			if (node.has("tags")) {
				points.add(new double[] { node.path("lon").asDouble(), node.path("lat").asDouble() });
			}
		}
		return points;
	}

	/** The answer to an Overpass QL query, in Overpass JSON output form. */
	String answer(String query) throws IOException {
		Run run = new Run(query);
		run.block(new LinkedHashSet<>(), false);
		ObjectNode answer = MAPPER.createObjectNode();
		answer.put("version", 0.6);
		answer.put("generator", "Overpass API stand-in");
		answer.putArray("elements").addAll(run.out);
		return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(answer);
	}

	/** One run of a query: statements separated by ";", unions in parentheses. */
	private final class Run {
		final String q;
		final List<JsonNode> out = new ArrayList<>();
		int pos;
		boolean json;
		double[] bbox; // [bbox:s,w,n,e] of the settings

		Run(String q) {
			this.q = q;
		}

		/** Runs statements up to the end (or the ")" of a union); answers the last set (or the union). */
		Set<ObjectNode> block(Set<ObjectNode> set, boolean union) {
			Set<ObjectNode> all = new LinkedHashSet<>();
			while (true) {
				while (pos < q.length() && (Character.isWhitespace(q.charAt(pos)) || q.charAt(pos) == ';')) {
					pos++;
				}
				if (pos >= q.length() || q.charAt(pos) == ')') {
					if (union != pos < q.length()) {
						throw new Http.Failure(400, "unbalanced parentheses in " + q);
					}
					pos++;
					return union ? all : set;
				}
				if (q.charAt(pos) == '(') {
					pos++;
					set = block(set, true);
				} else {
					int end = pos;
					for (boolean quoted = false; end < q.length() && (quoted || q.charAt(end) != ';'); end++) {
						quoted ^= q.charAt(end) == '"';
					}
					String statement = q.substring(pos, end).trim();
					pos = end;
					set = statement(statement, set);
				}
				if (union) {
					all.addAll(set);
				}
			}
		}

		private Set<ObjectNode> statement(String statement, Set<ObjectNode> set) {
			if (statement.startsWith("[")) {
				json = statement.contains("out:json");
				Matcher bboxSetting = Pattern.compile("\\[bbox:([^\\]]*)\\]").matcher(statement);
				bbox = bboxSetting.find() ? numbers(bboxSetting.group(1)) : null;
				return set;
			}
			if (statement.startsWith("out")) {
				if (!json) {
					throw new Http.Failure(400, "this stand-in answers [out:json] queries only");
				}
				for (ObjectNode element : set) {
					out.add(statement.contains("skel") ? element.deepCopy().without("tags") : element);
				}
				return set;
			}
			if (statement.equals("._")) {
				return set;
			}
			if (statement.equals(">")) {
				Set<ObjectNode> down = new LinkedHashSet<>();
				for (ObjectNode way : set) {
					way.path("nodes").forEach(id -> down.add(nodes.get(id.asLong())));
				}
				return down;
			}
			Matcher query = Pattern.compile("(node|way|nwr)((?:\\s*(?:\\[[^\\]]*\\]|\\([^)]*\\)))*)").matcher(statement);
			if (!query.matches()) {
				throw new Http.Failure(400, "not answered by this stand-in: " + statement);
			}
			Set<ObjectNode> found = new LinkedHashSet<>();
			for (ObjectNode element : elements) {
				String type = element.path("type").asText();
				if ((query.group(1).equals("nwr") || query.group(1).equals(type)) && matches(element, query.group(2))) {
					found.add(element);
				}
			}
			return found;
		}

		/** Whether an element passes the filters: [key], [key=value], (s,w,n,e), (poly:"lat lon ..."), (id). */
		private boolean matches(ObjectNode element, String filters) {
			boolean spatial = false;
			Matcher filter = FILTER.matcher(filters);
			while (filter.find()) {
				if (filter.group(1) != null) {
					String[] keyValue = filter.group(1).replace("\"", "").split("=", 2);
					JsonNode tag = element.path("tags").path(keyValue[0].trim());
					if (tag.isMissingNode() || keyValue.length == 2 && !tag.asText().equals(keyValue[1].trim())) {
						return false;
					}
				} else {
					String area = filter.group(2).trim();
					spatial = true;
					if (area.matches("\\d+")) {
						if (element.path("id").asLong() != Long.parseLong(area)) {
							return false;
						}
					} else if (!inside(element, area.startsWith("poly:") ? null : numbers(area),
							area.startsWith("poly:") ? numbers(area.substring(5).replace("\"", "")) : null)) {
						return false;
					}
				}
			}
			return spatial || bbox == null || inside(element, bbox, null);
		}

		/** A node inside the box (s,w,n,e) or polygon (lat lon ...); a way with a node inside. */
		private boolean inside(ObjectNode element, double[] box, double[] polygon) {
			if (element.has("nodes")) {
				for (JsonNode id : element.path("nodes")) {
					if (inside(nodes.get(id.asLong()), box, polygon)) {
						return true;
					}
				}
				return false;
			}
			double lat = element.path("lat").asDouble();
			double lon = element.path("lon").asDouble();
			if (box != null) {
				return box.length == 4 && lat >= box[0] && lat <= box[2] && lon >= box[1] && lon <= box[3];
			}
			boolean in = false; // ray casting
			for (int i = 0, j = polygon.length - 2; i < polygon.length - 1; j = i, i += 2) {
				if ((polygon[i] > lat) != (polygon[j] > lat) && lon < (polygon[j + 1] - polygon[i + 1])
						* (lat - polygon[i]) / (polygon[j] - polygon[i]) + polygon[i + 1]) {
					in = !in;
				}
			}
			return in;
		}

		private double[] numbers(String text) {
			String[] parts = text.trim().split("[\\s,]+");
			double[] numbers = new double[parts.length];
			for (int i = 0; i < parts.length; i++) {
				try {
					numbers[i] = Double.parseDouble(parts[i]);
				} catch (NumberFormatException e) {
					throw new Http.Failure(400, "not a number: " + parts[i] + " in " + text);
				}
			}
			return numbers;
		}
	}
}
