package org.lanvivio.stubs.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import thredds.client.catalog.Catalog;
import thredds.client.catalog.CatalogRef;
import thredds.client.catalog.ServiceType;
import thredds.client.catalog.builder.CatalogBuilder;
import ucar.nc2.Variable;
import ucar.nc2.dataset.DatasetUrl;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;

/** Each served job once, on the sample data, through a server on a free local port. */
@Timeout(60)
class StandInServersTest {
	@TempDir
	static Path content;
	static HttpServer server;
	static String base;

	@BeforeAll
	static void start() throws IOException {
		SampleData.write(content);
		server = StandInServers.start(0, content, Overpass.sample());
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		StandInServers.stop(server);
	}

	private static byte[] get(String path) throws IOException {
		try (InputStream in = new URL(base + path).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String text(String path) throws IOException {
		return new String(get(path), StandardCharsets.UTF_8);
	}

	@Test
	void catalogsListTheFolderAndFollowUploads() throws IOException {
		CatalogBuilder builder = new CatalogBuilder();
		Catalog top = builder.buildFromURI(URI.create(base + "/thredds/catalog.xml"));
		assertFalse(builder.hasFatalError(), builder.getErrorMessage());
		assertEquals("WMS", top.getServices().get(0).getNestedServices().get(3).getType().name());
		assertEquals("sst.nc", top.findDatasetByID("sst.nc").getUrlPath());
		CatalogRef ocean = (CatalogRef) top.getDatasets().get(0).getDatasets().get(0);
		assertEquals(URI.create(base + "/thredds/catalog/ocean/catalog.xml"), ocean.getURI());
		Files.copy(content.resolve("sst.nc"), content.resolve("ocean/uploaded.nc"));
		Catalog sub = builder.buildFromURI(ocean.getURI());
		assertEquals("ocean/uploaded.nc", sub.findDatasetByID("ocean/uploaded.nc").getUrlPath());
		assertTrue(text("/thredds/catalog/ocean/catalog.html").contains("/thredds/wms/ocean/temperature.nc?"));
		assertEquals(Files.size(content.resolve("sst.nc")), get("/thredds/fileServer/sst.nc").length);
	}

	@Test
	void ncmlDescribesTheFile() throws IOException {
		String ncml = text("/thredds/ncml/ocean/temperature.nc");
		assertTrue(ncml.contains("location=\"" + base + "/thredds/dodsC/ocean/temperature.nc\""), ncml);
		assertTrue(ncml.contains("<variable name=\"temp\" shape=\"time depth lat lon\" type=\"float\">"), ncml);
	}

	@Test
	void dap2AnswersAreReadByTheProjectsClient() throws Exception {
		assertTrue(text("/thredds/dodsC/ocean/temperature.nc.dds").contains("Float32 temp[time = 3][depth = 4][lat = 26][lon = 41];"));
		assertTrue(text("/thredds/dodsC/ocean/temperature.nc.das").contains("String units \"degC\";"));
		String url = base + "/thredds/dodsC/ocean/temperature.nc";
		NetcdfDataset dataset = NetcdfDatasets.acquireDataset(DatasetUrl.create(ServiceType.OPENDAP, url), null);
		Variable temp = dataset.getVariables().stream().filter(v -> v.getName().equals("temp")).findFirst().get();
		Variable depth = dataset.getVariables().stream().filter(v -> v.getName().equals("depth")).findFirst().get();
		float[] values = (float[]) temp.read().copyTo1DJavaArray(); // temp[t][k][i][j] = 22 - 0.3 i + 0.05 j + t - 2.5 k
		assertEquals(22 - 0.3 * 2 + 0.05 * 3 + 1 - 2.5 * 1, values[((1 * 4 + 1) * 26 + 2) * 41 + 3], 1e-4);
		assertArrayEquals(new float[] { 0, 10, 50, 100 }, (float[]) depth.read().copyTo1DJavaArray());
		dataset.close();
	}

	@Test
	void capabilitiesListTheGridsWithTheirAxes() throws IOException {
		String file = text("/thredds/wms/ocean/temperature.nc?service=WMS&version=1.3.0&request=GetCapabilities");
		assertTrue(file.contains("<Name>temp</Name>"), file);
		assertTrue(file.contains("<Dimension name=\"time\" units=\"ISO8601\" default=\"2024-01-03T00:00:00.000Z\""), file);
		assertTrue(file.contains(">0.0,10.0,50.0,100.0</Dimension>"), file);
		String all = text("/wms?SERVICE=WMS&REQUEST=GetCapabilities");
		assertTrue(all.contains("<Name>basemap</Name>") && all.contains("<Name>ocean/forecast/wind.nc/wind_speed</Name>"), all);
	}

	@Test
	void getMapColoursFollowTheData() throws IOException {
		// sst rises eastwards (blue to red), and is missing (transparent) north of 55N east of 26E
		BufferedImage map = ImageIO.read(new ByteArrayInputStream(get("/thredds/wms/sst.nc?SERVICE=WMS&VERSION=1.3.0"
				+ "&REQUEST=GetMap&LAYERS=sst&STYLES=&CRS=EPSG:4326&BBOX=35,-10,60,30&WIDTH=80&HEIGHT=50"
				+ "&FORMAT=image/png&TRANSPARENT=TRUE")));
		int west = map.getRGB(2, 25);
		int east = map.getRGB(60, 25);
		assertTrue((west & 0xff) > (west >> 16 & 0xff) && (east >> 16 & 0xff) > (east & 0xff));
		assertEquals(0, map.getRGB(78, 2) >>> 24);
		BufferedImage basemap = ImageIO.read(new ByteArrayInputStream(get("/wms?REQUEST=GetMap&LAYERS=basemap"
				+ "&CRS=CRS:84&BBOX=-6,46,-4.5,47&WIDTH=30&HEIGHT=20")));
		assertTrue(basemap.getRGB(15, 10) != basemap.getRGB(2, 2)); // the island over the sea
	}

	@Test
	void ncwmsRequestsAreComputedFromTheData() throws IOException {
		String wms = "/thredds/wms/ocean/temperature.nc?";
		JsonNode details = new ObjectMapper().readTree(get(wms + "request=GetMetadata&item=layerDetails&layerName=temp"));
		assertEquals("degC", details.path("units").asText());
		assertEquals(100, details.path("zaxis").path("values").get(3).asInt());
		assertEquals("[1,2,3]", details.path("datesWithData").path("2024").path("0").toString());
		String series = text(wms + "REQUEST=GetTimeseries&LAYERS=temp&CRS=CRS:84&POINT=-7%2035&ELEVATION=0&FORMAT=text/csv");
		assertTrue(series.endsWith("time,value\n2024-01-01T00:00:00.000Z,22.15\n2024-01-02T00:00:00.000Z,23.15\n"
				+ "2024-01-03T00:00:00.000Z,24.15\n"), series);
		String info = text(wms + "REQUEST=GetFeatureInfo&QUERY_LAYERS=temp&CRS=CRS:84&BBOX=-10,35,30,60&WIDTH=41&HEIGHT=26"
				+ "&I=3&J=25&TIME=2024-01-01&INFO_FORMAT=text/xml");
		assertTrue(info.contains("<value>22.15</value>"), info);
		BufferedImage transect = ImageIO.read(new ByteArrayInputStream(get(wms + "REQUEST=GetTransect&LAYERS=temp"
				+ "&CRS=CRS:84&LINESTRING=-5%2040,10%2050,20%2045&FORMAT=image/png")));
		assertEquals(600, transect.getWidth());
	}

	@Test
	void overpassAnswersTheElementsOfTheBox() throws IOException {
		String query = "[out:json][timeout:25];(node(46.0,-6.0,47.0,-4.4);way(46.0,-6.0,47.0,-4.4););out body;>;out skel qt;";
		JsonNode answer = new ObjectMapper().readTree(get("/api/interpreter?data=" + URLEncoder.encode(query, StandardCharsets.UTF_8)));
		Map<String, Integer> counts = new TreeMap<>();
		for (JsonNode e : answer.path("elements")) {
			counts.merge(e.path("type").asText() + (e.has("tags") ? "+tags" : ""), 1, Integer::sum);
			assertFalse(e.path("id").asLong() >= 1011 && e.path("id").asLong() <= 1015, "the lake lies outside: " + e);
		}
		// body: 8 nodes (2 tagged) and 3 ways; then the skeletons of the ways' 10 nodes, the mainland port among them
		assertEquals(Map.of("node", 6 + 10, "node+tags", 2, "way+tags", 3), counts);
	}
}
