/*
 * Part of the THREDDS data server stand-in (see StandInServers): its WMS 1.3.0 with the ncWMS
 * extensions, standing in for THREDDS's /thredds/wms/ and, with the basemap layer, for the public
 * WMS servers. GetCapabilities, GetMap, GetLegendGraphic, GetFeatureInfo, GetMetadata
 * (item=layerDetails), GetTransect, GetTimeseries and GetVerticalProfile, all computed from the data.
 * Served for one file (/thredds/wms/<urlPath>, layers named by variable) or for the whole content
 * folder (/thredds/wms and /wms, layers named <urlPath>/<variable>, and "basemap").
 */
package org.lanvivio.stubs.servers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;

/**
 * Answers WMS requests by reading NetCDF grids through Grid and drawing or tabulating them with
 * Pictures, reopening each file on every request so that nothing but the content path and the
 * Overpass source outlives a call. Each layer name goes through layer to a file and variable, or
 * to the basemap, which only GetMap draws. Map, legend and metadata answers come straight from the
 * grid. Feature info and the three profile requests build a Table that send writes as a PNG chart,
 * JSON, XML or CSV, chosen by the requested format. Failures and unparsable numbers become a
 * ServiceExceptionReport carrying the failure's status, or 400.
 */
final class Wms {
	static final String BASEMAP = "basemap";
	private static final String CRS = "<CRS>CRS:84</CRS><CRS>EPSG:4326</CRS><CRS>EPSG:3857</CRS>\n";
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
			.withZone(ZoneOffset.UTC);
	private static final ObjectMapper JSON = new ObjectMapper();

	private final Path content;
	private final Overpass osm;

	Wms(Path content, Overpass osm) {
		this.content = content;
		this.osm = osm;
	}

	/** Answers a request to the WMS of one file (urlPath), or of the whole content folder (urlPath null). */
	void answer(HttpExchange exchange, String urlPath) throws IOException {
		Map<String, String> p = Http.parameters(exchange);
		String url = Http.base(exchange) + exchange.getRequestURI().getRawPath();
		try {
			String request = p.getOrDefault("REQUEST", "GetCapabilities").toLowerCase(Locale.ROOT);
			switch (request) {
			case "getcapabilities":
				Http.send(exchange, 200, "text/xml; charset=UTF-8", capabilities(urlPath, url));
				break;
			case "getmap":
				Http.send(exchange, 200, "image/png", Pictures.png(map(urlPath, p)));
				break;
			case "getlegendgraphic":
				Http.send(exchange, 200, "image/png", Pictures.png(legend(urlPath, p)));
				break;
			case "getmetadata":
				Http.send(exchange, 200, "application/json", metadata(urlPath, p));
				break;
			case "getfeatureinfo":
				send(exchange, featureInfo(urlPath, p), p.getOrDefault("INFO_FORMAT", "text/xml"), p);
				break;
			case "gettransect":
			case "gettimeseries":
			case "getverticalprofile":
				send(exchange, profile(urlPath, request, p), p.getOrDefault("FORMAT", "image/png"), p);
				break;
			default:
				throw new Http.Failure(400, "request not served here: " + request);
			}
		} catch (Http.Failure | NumberFormatException f) {
			int status = f instanceof Http.Failure ? ((Http.Failure) f).status : 400;
			Http.send(exchange, status, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<ServiceExceptionReport version=\"1.3.0\" xmlns=\"http://www.opengis.net/ogc\"><ServiceException>"
					+ Http.xml(f.getMessage()) + "</ServiceException></ServiceExceptionReport>\n");
		}
	}

	/** The NetCDF files of the content folder, by urlPath. */
	private Map<String, Path> files(String urlPath) throws IOException {
		Map<String, Path> files = new TreeMap<>();
		if (urlPath != null) {
			files.put(urlPath, Thredds.file(content, urlPath));
			return files;
		}
		try (Stream<Path> walk = Files.walk(content)) {
			for (Path f : walk.filter(f -> Files.isRegularFile(f) && Catalogs.isNetcdf(f)).collect(Collectors.toList())) {
				String path = content.relativize(f).toString().replace('\\', '/');
				if (!path.startsWith(".") && !path.contains("/.")) {
					files.put(path, f);
				}
			}
		}
		return files;
	}

	private static NetcdfFile open(Path file) throws IOException {
		return NetcdfFiles.open(file.toString());
	}

	/** The file and variable a layer name stands for; a null file for the basemap. */
	private record Layer(Path file, String variable) {
	}

	private Layer layer(String urlPath, String name) {
		if (urlPath != null) {
			return new Layer(Thredds.file(content, urlPath), name);
		}
		if (name.equals(BASEMAP)) {
			return new Layer(null, null);
		}
		int slash = name.lastIndexOf('/');
		if (slash < 0) {
			throw new Http.Failure(404, "no layer " + name + " (layers are named <urlPath>/<variable>, or basemap)");
		}
		return new Layer(Thredds.file(content, name.substring(0, slash)), name.substring(slash + 1));
	}

	private static String first(Map<String, String> p, String name) {
		return Http.required(p, name).split(",")[0];
	}

	private static String iso(Instant time) {
		return ISO.format(time);
	}

	private String capabilities(String urlPath, String url) throws IOException {
		String href = Http.xml(url);
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		x.append("<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\"")
				.append(" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
		x.append("<Service><Name>WMS</Name><Title>THREDDS stand-in WMS</Title><Abstract>")
				.append(urlPath == null ? "The data of the content folder and a basemap" : Http.xml(urlPath))
				.append("</Abstract><OnlineResource xlink:type=\"simple\" xlink:href=\"").append(href)
				.append("\"/><MaxWidth>4096</MaxWidth><MaxHeight>4096</MaxHeight></Service>\n<Capability><Request>\n");
		String online = "<DCPType><HTTP><Get><OnlineResource xlink:type=\"simple\" xlink:href=\"" + href
				+ "\"/></Get></HTTP></DCPType>";
		x.append("<GetCapabilities><Format>text/xml</Format>").append(online).append("</GetCapabilities>\n");
		x.append("<GetMap><Format>image/png</Format>").append(online).append("</GetMap>\n");
		x.append("<GetFeatureInfo><Format>text/xml</Format><Format>text/plain</Format><Format>application/json</Format>")
				.append(online).append("</GetFeatureInfo>\n</Request>\n<Exception><Format>XML</Format></Exception>\n");
		x.append("<Layer><Title>THREDDS stand-in</Title>\n").append(CRS).append(geographic(new double[] { -180, -90, 180, 90 }));
		if (urlPath == null) {
			x.append("<Layer queryable=\"0\" opaque=\"1\"><Name>").append(BASEMAP)
					.append("</Name><Title>Basemap: graticule and the ways of the Overpass data</Title>\n").append(CRS)
					.append(geographic(new double[] { -180, -90, 180, 90 }))
					.append("<Style><Name>default</Name><Title>default</Title></Style></Layer>\n");
		}
		for (Map.Entry<String, Path> file : files(urlPath).entrySet()) {
			try (NetcdfFile nc = open(file.getValue())) {
				StringBuilder layers = new StringBuilder();
				for (Grid grid : Grid.of(nc.getDelegate())) {
					layers.append(layer(grid, urlPath == null ? file.getKey() + "/" + grid.name() : grid.name(), href));
				}
				if (layers.length() > 0) {
					x.append("<Layer><Title>").append(Http.xml(file.getKey())).append("</Title>\n").append(CRS)
							.append(layers).append("</Layer>\n");
				}
			} catch (IOException e) {
				// a file that does not open as NetCDF has no layers
			}
		}
		return x.append("</Layer>\n</Capability>\n</WMS_Capabilities>\n").toString();
	}

	private static String geographic(double[] b) {
		return String.format(Locale.ROOT, "<EX_GeographicBoundingBox><westBoundLongitude>%s</westBoundLongitude>"
				+ "<eastBoundLongitude>%s</eastBoundLongitude><southBoundLatitude>%s</southBoundLatitude>"
				+ "<northBoundLatitude>%s</northBoundLatitude></EX_GeographicBoundingBox>\n"
				+ "<BoundingBox CRS=\"CRS:84\" minx=\"%1$s\" miny=\"%3$s\" maxx=\"%2$s\" maxy=\"%4$s\"/>\n"
				+ "<BoundingBox CRS=\"EPSG:4326\" minx=\"%3$s\" miny=\"%1$s\" maxx=\"%4$s\" maxy=\"%2$s\"/>\n",
				b[0], b[2], b[1], b[3]);
	}

	private static String layer(Grid grid, String name, String href) {
		StringBuilder x = new StringBuilder("<Layer queryable=\"1\"><Name>").append(Http.xml(name)).append("</Name><Title>")
				.append(Http.xml(grid.title())).append("</Title><Abstract>").append(Http.xml(grid.units()))
				.append("</Abstract>\n").append(CRS).append(geographic(grid.bbox()));
		if (grid.times.length > 0) {
			x.append("<Dimension name=\"time\" units=\"ISO8601\" default=\"").append(iso(grid.times[grid.times.length - 1]))
					.append("\" multipleValues=\"1\" nearestValue=\"1\">");
			x.append(Stream.of(grid.times).map(Wms::iso).collect(Collectors.joining(","))).append("</Dimension>\n");
		}
		if (grid.z.length > 0) {
			x.append("<Dimension name=\"elevation\" units=\"").append(Http.xml(grid.zUnits.isEmpty() ? "none" : grid.zUnits))
					.append("\" default=\"").append(grid.z[0]).append("\" multipleValues=\"1\" nearestValue=\"1\">");
			x.append(Arrays.stream(grid.z).mapToObj(Double::toString).collect(Collectors.joining(",")))
					.append("</Dimension>\n");
		}
		for (String palette : Pictures.PALETTES) {
			x.append("<Style><Name>boxfill/").append(palette).append("</Name><Title>boxfill/").append(palette)
					.append("</Title><LegendURL width=\"110\" height=\"264\"><Format>image/png</Format>")
					.append("<OnlineResource xlink:type=\"simple\" xlink:href=\"").append(href)
					.append("?REQUEST=GetLegendGraphic&amp;LAYER=").append(Http.xml(name)).append("&amp;PALETTE=")
					.append(palette).append("\"/></LegendURL></Style>\n");
		}
		return x.append("</Layer>\n").toString();
	}

	private BufferedImage map(String urlPath, Map<String, String> p) throws IOException {
		Pictures.View view = new Pictures.View(p);
		BufferedImage image = new BufferedImage(view.width, view.height, BufferedImage.TYPE_INT_ARGB);
		if (!"TRUE".equalsIgnoreCase(p.get("TRANSPARENT"))) {
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, view.width, view.height);
			g.dispose();
		}
		String[] names = Http.required(p, "LAYERS").split(",");
		String[] styles = p.getOrDefault("STYLES", "").split(",");
		for (int n = 0; n < names.length; n++) {
			Layer layer = layer(urlPath, names[n]);
			if (layer.file() == null) {
				Pictures.drawBasemap(image, view, osm);
				continue;
			}
			try (NetcdfFile nc = open(layer.file())) {
				Grid grid = Grid.find(nc.getDelegate(), layer.variable());
				double[] field = grid.read(grid.time(p.get("TIME")), grid.level(p.get("ELEVATION")), -1, -1);
				String palette = Pictures.palette(n < styles.length && !styles[n].isEmpty() ? styles[n] : p.get("PALETTE"));
				Pictures.drawField(image, view, grid, field, grid.range(), palette);
			}
		}
		return image;
	}

	private BufferedImage legend(String urlPath, Map<String, String> p) throws IOException {
		Layer layer = layer(urlPath, p.containsKey("LAYER") ? first(p, "LAYER") : first(p, "LAYERS"));
		if (layer.file() == null) {
			throw new Http.Failure(400, "the basemap has no legend");
		}
		try (NetcdfFile nc = open(layer.file())) {
			Grid grid = Grid.find(nc.getDelegate(), layer.variable());
			String palette = Pictures.palette(p.containsKey("PALETTE") ? p.get("PALETTE") : p.get("STYLE"));
			boolean barOnly = "TRUE".equalsIgnoreCase(p.get("COLORBARONLY"));
			return Pictures.legend(grid.range(), grid.units(), palette, Integer.parseInt(p.getOrDefault("WIDTH", "110")),
					Integer.parseInt(p.getOrDefault("HEIGHT", "264")), barOnly);
		}
	}

	/** ncWMS layerDetails, with the keys its JSON has (and no other). */
	private byte[] metadata(String urlPath, Map<String, String> p) throws IOException {
		// Only item=layerDetails is served; ncWMS also answers other GetMetadata items such as
		// menu, timesteps and minmax, which fail here with 400.
		if (!"layerDetails".equalsIgnoreCase(p.get("ITEM"))) {
			throw new Http.Failure(400, "GetMetadata serves item=layerDetails only");
		}
		Layer layer = layer(urlPath, Http.required(p, "LAYERNAME"));
		if (layer.file() == null) {
			throw new Http.Failure(400, "the basemap has no data");
		}
		try (NetcdfFile nc = open(layer.file())) {
			Grid grid = Grid.find(nc.getDelegate(), layer.variable());
			double[] range = grid.range();
			double[] bbox = grid.bbox();
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("units", grid.units());
			m.put("bbox", List.of((float) bbox[0], (float) bbox[1], (float) bbox[2], (float) bbox[3]));
			m.put("scaleRange", List.of((int) Math.floor(range[0]), (int) Math.ceil(range[1])));
			m.put("numColorBands", 254);
			m.put("supportedStyles", List.of("boxfill"));
			m.put("palettes", List.of(Pictures.PALETTES));
			m.put("defaultPalette", Pictures.PALETTES[0]);
			m.put("noPaletteStyles", List.of());
			m.put("logScaling", false);
			m.put("categorical", false);
			m.put("queryable", true);
			m.put("downloadable", false);
			m.put("aboveMaxColor", "extend");
			m.put("belowMinColor", "extend");
			m.put("noDataColor", "transparent");
			m.put("supportsTransects", true);
			m.put("supportsTimeseries", grid.times.length > 0);
			m.put("supportsProfiles", grid.z.length > 0);
			if (grid.z.length > 0) {
				m.put("zaxis", Map.of("units", grid.zUnits, "positive", !grid.zDown, "values", grid.z));
				m.put("continuousZ", false);
			}
			if (grid.times.length > 0) {
				Map<String, Map<String, List<Integer>>> dates = new TreeMap<>();
				for (Instant time : grid.times) {
					ZonedDateTime t = time.atZone(ZoneOffset.UTC);
					List<Integer> days = dates.computeIfAbsent(String.valueOf(t.getYear()), y -> new TreeMap<>())
							.computeIfAbsent(String.valueOf(t.getMonthValue() - 1), month -> new ArrayList<>());
					if (!days.contains(t.getDayOfMonth())) {
						days.add(t.getDayOfMonth());
					}
				}
				m.put("datesWithData", dates);
				m.put("nearestTimeIso", iso(grid.times[grid.time(p.get("TIME"))]));
				m.put("timeAxisUnits", "ISO8601");
				m.put("continuousT", false);
			}
			return JSON.writeValueAsBytes(m);
		}
	}

	/** A table of values, answered as CSV, XML, JSON or a PNG chart of its last column. */
	private record Table(String title, String units, String root, String row, String[] columns, List<Object[]> rows) {
	}

	private Table featureInfo(String urlPath, Map<String, String> p) throws IOException {
		Pictures.View view = new Pictures.View(p);
		double x = Double.parseDouble(p.containsKey("I") ? p.get("I") : Http.required(p, "X")) + 0.5;
		double y = Double.parseDouble(p.containsKey("J") ? p.get("J") : Http.required(p, "Y")) + 0.5;
		double lon = view.lon(x);
		double lat = view.lat(y);
		List<Object[]> rows = new ArrayList<>();
		for (String name : (p.containsKey("QUERY_LAYERS") ? p.get("QUERY_LAYERS") : Http.required(p, "LAYERS")).split(",")) {
			Layer layer = layer(urlPath, name);
			if (layer.file() == null) {
				continue;
			}
			try (NetcdfFile nc = open(layer.file())) {
				Grid grid = Grid.find(nc.getDelegate(), layer.variable());
				int t = grid.time(p.get("TIME"));
				int k = grid.level(p.get("ELEVATION"));
				int row = grid.row(lat);
				int column = grid.column(lon);
				double value = row < 0 || column < 0 ? Double.NaN : grid.read(t, k, row, column)[0];
				rows.add(new Object[] { name, lon, lat, grid.times.length > 0 ? iso(grid.times[t]) : "",
						grid.z.length > 0 ? grid.z[k] : "", value });
			}
		}
		return new Table("GetFeatureInfo", "", "FeatureInfoResponse", "FeatureInfo",
				new String[] { "layer", "longitude", "latitude", "time", "elevation", "value" }, rows);
	}

	/** GetTransect along LINESTRING, GetTimeseries and GetVerticalProfile at POINT ("x y", in CRS). */
	private Table profile(String urlPath, String request, Map<String, String> p) throws IOException {
		String name = first(p, "LAYERS");
		Layer layer = layer(urlPath, name);
		if (layer.file() == null) {
			throw new Http.Failure(400, "the basemap has no data");
		}
		boolean mercator = p.getOrDefault("CRS", p.getOrDefault("SRS", "")).equalsIgnoreCase("EPSG:3857");
		try (NetcdfFile nc = open(layer.file())) {
			Grid grid = Grid.find(nc.getDelegate(), layer.variable());
			String time = p.get("TIME");
			String elevation = p.get("ELEVATION");
			List<Object[]> rows = new ArrayList<>();
			if (request.equals("gettransect")) {
				List<double[]> line = points(Http.required(p, "LINESTRING"), mercator);
				int t = grid.time(time);
				double[] field = grid.read(t, grid.level(elevation), -1, -1);
				double length = 0;
				for (int n = 1; n < line.size(); n++) {
					length += Math.hypot(line.get(n)[0] - line.get(n - 1)[0], line.get(n)[1] - line.get(n - 1)[1]);
				}
				double km = 0;
				double[] previous = null;
				for (int s = 0; s < 100; s++) {
					double[] at = along(line, length * s / 99);
					km += previous == null ? 0 : kilometres(previous, at);
					previous = at;
					int row = grid.row(at[1]);
					int column = grid.column(at[0]);
					double value = row < 0 || column < 0 ? Double.NaN : field[row * grid.lon.length + column];
					rows.add(new Object[] { Math.round(km * 1000) / 1000.0, at[0], at[1], value });
				}
				String title = "Transect of " + name + (grid.times.length > 0 ? " at " + iso(grid.times[t]) : "");
				return new Table(title, grid.units(), "transect", "point",
						new String[] { "distance_km", "longitude", "latitude", "value" }, rows);
			}
			double[] point = points(Http.required(p, "POINT"), mercator).get(0);
			int row = grid.row(point[1]);
			int column = grid.column(point[0]);
			if (row < 0 || column < 0) {
				throw new Http.Failure(400, "the point lies outside layer " + name);
			}
			if (request.equals("gettimeseries")) {
				if (grid.times.length == 0) {
					throw new Http.Failure(400, "layer " + name + " has no time axis");
				}
				double[] values = grid.read(-1, grid.level(elevation), row, column);
				for (int t = 0; t < values.length; t++) {
					if (within(grid.times[t].toEpochMilli(), time, s -> Grid.parseTime(s).toEpochMilli())) {
						rows.add(new Object[] { iso(grid.times[t]), values[t] });
					}
				}
				return new Table("Time series of " + name + " at " + p.get("POINT"), grid.units(), "timeseries", "point",
						new String[] { "time", "value" }, rows);
			}
			if (grid.z.length == 0) {
				throw new Http.Failure(400, "layer " + name + " has no vertical axis");
			}
			int t = grid.time(time);
			double[] values = grid.read(t, -1, row, column);
			for (int k = 0; k < values.length; k++) {
				if (within(grid.z[k], elevation, Double::parseDouble)) {
					rows.add(new Object[] { grid.z[k], values[k] });
				}
			}
			String title = "Vertical profile of " + name + " at " + p.get("POINT")
					+ (grid.times.length > 0 ? ", " + iso(grid.times[t]) : "");
			return new Table(title, grid.units(), "profile", "point", new String[] { "elevation", "value" }, rows);
		}
	}

	/** Whether a value lies in a range "a/b", is nearest to a single value (within 1e-6 relative), or no range is given. */
	private static boolean within(double value, String range, ToDoubleFunction<String> parse) {
		if (range == null || range.isBlank()) {
			return true;
		}
		String[] ends = range.split("/");
		double a = parse.applyAsDouble(ends[0].trim());
		double b = parse.applyAsDouble(ends[ends.length - 1].trim());
		return ends.length == 1 ? Math.abs(value - a) <= 1e-6 * Math.max(1, Math.abs(a))
				: value >= Math.min(a, b) && value <= Math.max(a, b);
	}

	/** "x y,x y,..." as [lon, lat] points. */
	private static List<double[]> points(String text, boolean mercator) {
		List<double[]> points = new ArrayList<>();
		for (String pair : text.split(",")) {
			String[] xy = pair.trim().split("\\s+");
			double x = Double.parseDouble(xy[0]);
			double y = Double.parseDouble(xy[1]);
			points.add(mercator ? new double[] { Math.toDegrees(x / 6378137),
					Math.toDegrees(2 * Math.atan(Math.exp(y / 6378137)) - Math.PI / 2) } : new double[] { x, y });
		}
		return points;
	}

	/** The point at a distance (in degrees) along a line. */
	private static double[] along(List<double[]> line, double distance) {
		for (int n = 1; n < line.size(); n++) {
			double[] a = line.get(n - 1);
			double[] b = line.get(n);
			double segment = Math.hypot(b[0] - a[0], b[1] - a[1]);
			if (distance <= segment || n == line.size() - 1) {
				double f = segment == 0 ? 0 : Math.min(1, distance / segment);
				return new double[] { a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]) };
			}
			distance -= segment;
		}
		return line.get(0);
	}

	private static double kilometres(double[] a, double[] b) {
		double dLat = Math.toRadians(b[1] - a[1]);
		double dLon = Math.toRadians(b[0] - a[0]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371.0088 * Math.asin(Math.sqrt(h));
	}

	private static void send(HttpExchange exchange, Table table, String format, Map<String, String> p) throws IOException {
		String f = format.toLowerCase(Locale.ROOT);
		if (f.contains("png")) {
			int rows = table.rows().size();
			double[] values = new double[rows];
			for (int n = 0; n < rows; n++) {
				values[n] = ((Number) table.rows().get(n)[table.columns().length - 1]).doubleValue();
			}
			String firstX = rows == 0 ? "" : String.valueOf(table.rows().get(0)[0]);
			String lastX = rows == 0 ? "" : String.valueOf(table.rows().get(rows - 1)[0]);
			Http.send(exchange, 200, "image/png", Pictures.png(Pictures.chart(table.title(), firstX, lastX, values,
					table.units(), Integer.parseInt(p.getOrDefault("WIDTH", "600")),
					Integer.parseInt(p.getOrDefault("HEIGHT", "400")))));
		} else if (f.contains("json")) {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Object[] row : table.rows()) {
				Map<String, Object> object = new LinkedHashMap<>();
				for (int c = 0; c < row.length; c++) {
					object.put(table.columns()[c], row[c] instanceof Double && ((Double) row[c]).isNaN() ? null : plain(row[c]));
				}
				rows.add(object);
			}
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("title", table.title());
			answer.put("units", table.units());
			answer.put(table.row() + "s", rows);
			Http.send(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
		} else if (f.contains("xml")) {
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(table.root())
					.append(" title=\"").append(Http.xml(table.title())).append("\" units=\"").append(Http.xml(table.units()))
					.append("\">\n");
			for (Object[] row : table.rows()) {
				x.append("  <").append(table.row()).append('>');
				for (int c = 0; c < row.length; c++) {
					x.append('<').append(table.columns()[c]).append('>').append(Http.xml(text(row[c], "none")))
							.append("</").append(table.columns()[c]).append('>');
				}
				x.append("</").append(table.row()).append(">\n");
			}
			Http.send(exchange, 200, "text/xml; charset=UTF-8", x.append("</").append(table.root()).append(">\n").toString());
		} else if (f.contains("csv") || f.contains("text/plain")) {
			StringBuilder csv = new StringBuilder("# ").append(table.title()).append(table.units().isEmpty() ? "" : " (" + table.units() + ")")
					.append('\n').append(String.join(",", table.columns())).append('\n');
			for (Object[] row : table.rows()) {
				csv.append(Stream.of(row).map(v -> text(v, "")).collect(Collectors.joining(","))).append('\n');
			}
			Http.send(exchange, 200, (f.contains("csv") ? "text/csv" : "text/plain") + "; charset=UTF-8",
					csv.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			throw new Http.Failure(400, "format not served: " + format + " (image/png, text/csv, text/plain, text/xml, application/json are)");
		}
	}

	private static String text(Object value, String nan) {
		return value instanceof Double && ((Double) value).isNaN() ? nan : String.valueOf(plain(value));
	}

	/** A double read from a float variable as that float (22.15, not 22.149999618530273). */
	private static Object plain(Object value) {
		return value instanceof Double && (double) (float) (double) (Double) value == (Double) value
				? (Object) (float) (double) (Double) value : value;
	}
}
