/*
 * Runs one deployment end to end. Sample data is written to a temporary content folder, and local
 * HTTP servers are started on a free port to serve that folder. ThreddsSftpClient's Docker file
 * bridge is replaced by a record that maps container paths onto the same folder. The configuration
 * is then deployed, the resulting WMS layer is fetched as a PNG with its pixels checked, and the
 * geometries are restored from the deployed file twice.
 */
package org.lanvivio.capella.datascience.thredds.server.deploy.wms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeometryType;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.WMSQueryType;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.IThreddsDockerFileBridge;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;
import org.lanvivio.stubs.servers.SampleData;
import org.lanvivio.stubs.servers.StandInServers;

/**
 * A configuration with drawn geometries deployed to a Docker THREDDS server whose container folder
 * /srv/thredds/public is the THREDDS stand-in's content (the engine's file copy done here), then its
 * geometries restored from the deployed dataset.
 */
class WMSConfigDeploymentServiceTest {

	@Test
	void deployedGeometriesAreServedAsAWmsLayerAndRestored(@TempDir Path content, @TempDir Path work) throws Exception {
		SampleData.main(new String[] { content.toString() });
		int port;
		// Port 0 lets the system pick a free port, and the socket is closed before the servers
		// started next bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		StandInServers.main(new String[] { "--port", String.valueOf(port), "--content", content.toString() });
		// The bridge is set statically, so from here on Docker file operations in this JVM go to
		// ContainerFolder.
		ThreddsSftpClient.setDockerFileBridge(new ContainerFolder(content));
		ThreddsServer server = new ThreddsServer("docker", ServerType.DOCKER);
		server.setHost("127.0.0.1");
		server.setHttpPort(port);
		server.setSftpPort(1);
		server.setRemoteContentPath("/srv/thredds");
		// Both paths lie under /srv/thredds/public, the prefix that ContainerFolder strips, so
		// files deployed to this subspace appear in content/testdata.
		DatasetScanSubspace subspace = new DatasetScanSubspace("testdata", "Test data", "testdata", "/srv/thredds/public/testdata",
				"/srv/thredds/public/testdata");

		ImageVisualizationConfig config = WmsconfigFactory.eINSTANCE.createImageVisualizationConfig();
		config.setName("coast");
		WMSGeometryQuery area = new WMSGeometryQuery("area", GeometryType.POLYGON, WMSQueryType.OVERPASS_ROI);
		area.setFillAlpha(128);
		// A closed square from 0 to 10 degrees longitude and 40 to 50 degrees latitude, filled
		// with alpha 128.
		for (double[] c : new double[][] { { 0, 40 }, { 10, 40 }, { 10, 50 }, { 0, 50 } }) {
			area.addCoordinate(c[0], c[1]);
		}
		WMSGeometryQuery transect = new WMSGeometryQuery("transect", GeometryType.LINESTRING, WMSQueryType.GET_TRANSECT);
		transect.addCoordinate(-5, 55);
		transect.addCoordinate(20, 58);
		config.getGeometryQueries().add(area.toGeometryQueryItem(WmsconfigFactory.eINSTANCE));
		config.getGeometryQueries().add(transect.toGeometryQueryItem(WmsconfigFactory.eINSTANCE));
		File dest = work.resolve(WMSConfigDeploymentService.generateDeployedConfigFileName("coast.wmsconfig")).toFile();

		WMSConfigDeploymentService.getInstance().deployToThredds(config, server, subspace, dest, null);

		ImageVisualizationConfig deployed = WMSConfigResourceUtils.loadConfigFromFile(dest);
		LayerSelectionItem layer = deployed.getLayerSelectionItems().get(0);
		// The deployed copy keeps no geometry queries, and its first layer points at the dataset
		// generated in the testdata subspace.
		assertTrue(deployed.getGeometryQueries().isEmpty());
		assertEquals("http://127.0.0.1:" + port + "/thredds/wms/testdata/coast_deployed_wkt_wms.nc", layer.getWmsUrl());
		BufferedImage map = ImageIO.read(new URL(layer.getWmsUrl() + "?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetMap&LAYERS="
				+ layer.getLayerName() + "&STYLES=&CRS=CRS:84&BBOX=-10,35,30,60&WIDTH=40&HEIGHT=25&FORMAT=image/png&TRANSPARENT=true"));
		// The map spans 40 by 25 degrees in 40 by 25 pixels, so each pixel covers one degree.
		// Pixel (15, 15) is centred near longitude 5.5, latitude 44.5, which is inside the square,
		// so its alpha (the top byte of the ARGB value) must be above zero. Pixel (30, 20) is near
		// longitude 20.5, latitude 39.5, outside the square and far from the transect, so it must
		// be fully transparent.
		assertTrue((map.getRGB(15, 15) >>> 24) > 0, "the area is drawn");
		assertEquals(0, map.getRGB(30, 20) >>> 24, "no geometry there");
		ThreddsPublishedResource published = server.getPublishedResources().get(0);
		// Exactly one resource is published, and its catalog dataset URL is the layer's WMS URL.
		assertEquals(List.of(published), server.getPublishedResources());
		assertEquals(layer.getWmsUrl(), published.getCatalogDatasetUrl());

		assertEquals(2, WMSConfigDeploymentService.getInstance().restoreGeometries(deployed, dest));
		assertEquals(area.toWkt(), WMSGeometryQuery.fromGeometryQueryItem(deployed.getGeometryQueries().get(0)).toWkt());
		assertEquals("transect", deployed.getGeometryQueries().get(1).getName());
		// A second restore on the same configuration returns 0.
		assertEquals(0, WMSConfigDeploymentService.getInstance().restoreGeometries(deployed, dest));
	}

	/** The container's files, a folder here: /srv/thredds/public is the stand-in's content. */
	private record ContainerFolder(Path content) implements IThreddsDockerFileBridge {
		/**
		 * Paths must start with /srv/thredds/public/, or substring throws for shorter ones. For
		 * example, "/srv/thredds/public/testdata/x.nc" maps to content/testdata/x.nc.
		 */
		private Path local(String path) {
			return content.resolve(path.substring("/srv/thredds/public/".length()));
		}

		public boolean createDirectory(ThreddsServer server, String path) {
			// The appended slash lets the root folder map too: "/srv/thredds/public" plus "/"
			// leaves an empty relative path, which resolves to content itself. mkdirs returns
			// false when the folder already exists.
			return local(path + "/").toFile().mkdirs();
		}

		public boolean copyFile(ThreddsServer server, File localFile, String remotePath) throws Exception {
			// With no copy option, Files.copy throws when the target exists, so each remote path
			// can be copied only once per run.
			Files.copy(localFile.toPath(), local(remotePath));
			return true;
		}

		public List<ThreddsRemoteFile> listFiles(ThreddsServer server, String directory) {
			return null;
		}

		public String executeCommand(ThreddsServer server, String command) {
			return null;
		}

		public boolean deleteFile(ThreddsServer server, String path) {
			return false;
		}

		public byte[] readFile(ThreddsServer server, String path) {
			return null;
		}

		public boolean writeFile(ThreddsServer server, String path, byte[] data) {
			return false;
		}
	}
}
