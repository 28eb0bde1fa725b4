package org.lanvivio.capella.datascience.services.wms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeometryType;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.WMSQueryType;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryRequestHandler;
import org.lanvivio.stubs.servers.SampleData;
import org.lanvivio.stubs.servers.StandInServers;

import net.opengis.wms.LayerType;
import net.opengis.wms.WMSCapabilitiesType;

/** A WMS server's layers and the ncWMS queries of drawn geometries, asked of the WMS stand-in. */
class WmsRequestHandlersTest {
	private static String wms;

	@BeforeAll
	static void standIn() throws Exception {
		Path content = Files.createTempDirectory("content");
		SampleData.main(new String[] { content.toString() });
		// A free port is found by binding port 0, reading the port chosen and releasing the socket
		// before the servers take it.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The tests go on after this call returns, so it starts the servers and does not block.
		StandInServers.main(new String[] { "--port", String.valueOf(port), "--content", content.toString() });
		wms = "http://127.0.0.1:" + port + "/wms";
	}

	@Test
	void theLayersOfAServer() {
		WMSCapabilitiesType capabilities = new OGCWMSRequestHandler(wms, "1.3.0").fetchCapabilities();
		List<String> names = new ArrayList<>();
		List<LayerType> layers = new ArrayList<>();
		// eAllContents walks every layer below the root layer, at any depth, and skips unnamed
		// group layers. names and layers grow together, so an index in names is the same layer's
		// index in layers.
		capabilities.getCapability().getLayer().eAllContents().forEachRemaining(o -> {
			if (o instanceof LayerType layer && layer.getName() != null) {
				names.add(layer.getName());
				layers.add(layer);
			}
		});
		assertEquals("THREDDS stand-in WMS", capabilities.getService().getTitle());
		assertTrue(names.containsAll(List.of("basemap", "sst.nc/sst", "ocean/temperature.nc/temp")), names.toString());

		// a feature info asked of a server that does not answer gives none
		assertNull(new WMSRequestHandler("http://127.0.0.1:1/wms").buildGetFeatureInfo(capabilities.getCapability(),
				layers.get(names.indexOf("sst.nc/sst")), List.of("sst.nc/sst"), new Point(1, 1)));
	}

	@Test
	void aTransectAndAPointProbeAreAnswered() {
		WMSGeometryRequestHandler handler = new WMSGeometryRequestHandler(wms);
		WMSGeometryQuery transect = new WMSGeometryQuery("transect", GeometryType.LINESTRING, WMSQueryType.GET_TRANSECT);
		transect.setLayerName("sst.nc/sst");
		transect.setFormat("text/csv");
		// Coordinates are added as longitude then latitude, as the URL checked below shows.
		transect.addCoordinate(0, 40);
		transect.addCoordinate(20, 55);
		WMSGeometryQuery probe = new WMSGeometryQuery("probe", GeometryType.POINT, WMSQueryType.GET_TIMESERIES);
		probe.setFormat("text/xml");
		probe.setLayerName("ocean/temperature.nc/temp");
		probe.addCoordinate(5, 45);

		// The last response status serves as the failure message.
		assertTrue(handler.executeQuery(transect), transect.getLastResponseStatus());
		// Each coordinate is written with six decimals, longitude and latitude joined by an
		// encoded space ('+') and points by an encoded comma (%2C). So (0, 40) and (20, 55) give
		// "0.000000+40.000000%2C20.000000+55.000000".
		assertTrue(transect.getLastQueryUrl().contains("LINESTRING=0.000000+40.000000%2C20.000000+55.000000"), transect.getLastQueryUrl());
		assertTrue(transect.getLastResponseData().contains("sst"), transect.getLastResponseData());
		assertTrue(handler.executeQuery(probe), probe.getLastResponseStatus());
		assertTrue(probe.getLastResponseData().contains("<timeseries"), probe.getLastResponseData());

		// a feature info probe keeps its default image format, but the server answers in the XML asked for
		WMSGeometryQuery info = new WMSGeometryQuery("info", GeometryType.POINT, WMSQueryType.GET_FEATURE_INFO);
		info.setLayerName("ocean/temperature.nc/temp");
		info.addCoordinate(5, 45);
		assertTrue(handler.executeQuery(info), info.getLastResponseStatus());
		assertTrue(info.getLastResponseData().startsWith("<"), info.getLastResponseData());
	}
}
