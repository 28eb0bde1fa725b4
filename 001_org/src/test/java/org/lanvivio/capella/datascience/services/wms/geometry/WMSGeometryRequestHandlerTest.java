package org.lanvivio.capella.datascience.services.wms.geometry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeometryType;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.WMSQueryType;
import org.lanvivio.stubs.servers.SampleData;
import org.lanvivio.stubs.servers.StandInServers;

/** The ncWMS queries of drawn geometries, sent to the WMS stand-in. */
class WMSGeometryRequestHandlerTest {

	@Test
	void aTransectAndAPointProbeAreAnswered(@TempDir Path content) throws Exception {
		SampleData.main(new String[] { content.toString() });
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		StandInServers.main(new String[] { "--port", String.valueOf(port), "--content", content.toString() });
		WMSGeometryRequestHandler handler = new WMSGeometryRequestHandler("http://127.0.0.1:" + port + "/wms");

		WMSGeometryQuery transect = new WMSGeometryQuery("transect", GeometryType.LINESTRING, WMSQueryType.GET_TRANSECT);
		transect.setLayerName("sst.nc/sst");
		transect.setFormat("text/csv");
		transect.addCoordinate(0, 40);
		transect.addCoordinate(20, 55);
		WMSGeometryQuery probe = new WMSGeometryQuery("probe", GeometryType.POINT, WMSQueryType.GET_TIMESERIES);
		probe.setFormat("text/xml");
		probe.setLayerName("ocean/temperature.nc/temp");
		probe.addCoordinate(5, 45);

		assertTrue(handler.executeQuery(transect), transect.getLastResponseStatus());
		assertTrue(transect.getLastQueryUrl().contains("LINESTRING=0.000000+40.000000%2C20.000000+55.000000"), transect.getLastQueryUrl());
		assertTrue(transect.getLastResponseData().contains("sst"), transect.getLastResponseData());
		assertTrue(handler.executeQuery(probe), probe.getLastResponseStatus());
		assertTrue(probe.getLastResponseData().contains("<timeseries"), probe.getLastResponseData());
	}
}
