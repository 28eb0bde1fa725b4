package org.lanvivio.capella.datascience.tests;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeometryType;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.WMSQueryType;
import org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalActivityManager;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.perspective.WMSTacticalPerspective;

/**
 * The WMS map jobs: the tactical perspective and its activity, the deployment of a map's drawn
 * geometries to the THREDDS servers of the stand-ins (after ServerChecks started the Docker one) and
 * their restoration.
 */
class WmsChecks {
	private final UiChecks checks;
	private final IWorkbenchPage page;

	WmsChecks(UiChecks checks, IWorkbenchPage page) {
		this.checks = checks;
		this.page = page;
	}

	void run() throws Exception {
		tacticalPerspective();
		for (ServerType type : new ServerType[] { ServerType.DOCKER, ServerType.REMOTE_SFTP }) {
			deployAndRestore(ThreddsServerRegistry.getInstance().getServers().stream().filter(s -> s.getServerType() == type).findFirst().get());
		}
	}

	private void tacticalPerspective() {
		String before = page.getPerspective().getId();
		page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(WMSTacticalPerspective.ID));
		boolean on = TacticalActivityManager.isTacticalActivityEnabled()
				&& PlatformUI.getWorkbench().getActivitySupport().getActivityManager().getEnabledActivityIds().contains(TacticalActivityManager.TACTICAL_ACTIVITY_ID);
		page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(before));
		// closed again (Window > Close Perspective), so that its views are disposed when hidden elsewhere
		page.closePerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(WMSTacticalPerspective.ID), false, false);
		checks.check("Tactical: the activity follows the tactical perspective", on && !TacticalActivityManager.isTacticalActivityEnabled());
	}

	/** A map with two drawn geometries deployed to the server, its deployed file read, the geometries restored. */
	private void deployAndRestore(ThreddsServer server) throws Exception {
		ImageVisualizationConfig config = WmsconfigFactory.eINSTANCE.createImageVisualizationConfig();
		config.setName("drawn");
		WMSGeometryQuery area = new WMSGeometryQuery("area", GeometryType.POLYGON, WMSQueryType.OVERPASS_ROI);
		for (double[] c : new double[][] { { 0, 40 }, { 10, 40 }, { 10, 50 }, { 0, 50 } }) {
			area.addCoordinate(c[0], c[1]);
		}
		WMSGeometryQuery probe = new WMSGeometryQuery("probe", GeometryType.POINT, WMSQueryType.GET_TIMESERIES);
		probe.addCoordinate(5, 45);
		config.getGeometryQueries().add(area.toGeometryQueryItem(WmsconfigFactory.eINSTANCE));
		config.getGeometryQueries().add(probe.toGeometryQueryItem(WmsconfigFactory.eINSTANCE));
		// the Docker image's testdata scan; on the remote server (content elsewhere) its data folder
		DatasetScanSubspace subspace = DatasetScanSubspace.extractSubspaces(server).stream()
				.filter(s -> s.getName().equals(server.getServerType() == ServerType.DOCKER ? "Testdata" : "Data")).findFirst().get();
		File dest = new File(Files.createTempDirectory("deploy").toFile(), "drawn_deployed.wmsconfig");
		WMSConfigDeploymentService.getInstance().deployToThredds(config, server, subspace, dest, null);
		ImageVisualizationConfig deployed = WMSConfigResourceUtils.loadConfigFromFile(dest);
		String wms = deployed.getLayerSelectionItems().get(0).getWmsUrl();
		boolean served = get(wms + "?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetCapabilities").contains("<Name>geometry_mask</Name>");
		int restored = WMSConfigDeploymentService.getInstance().restoreGeometries(deployed, dest);
		checks.check("Deploy: a map's drawn geometries to the " + server.getServerType() + " server, restored from it",
				served && restored == 2 && "probe".equals(deployed.getGeometryQueries().get(1).getName()));
	}

	/** The body of a GET, "" when it fails. */
	static String get(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(10000);
			return connection.getResponseCode() == 200 ? new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			return "";
		}
	}
}
