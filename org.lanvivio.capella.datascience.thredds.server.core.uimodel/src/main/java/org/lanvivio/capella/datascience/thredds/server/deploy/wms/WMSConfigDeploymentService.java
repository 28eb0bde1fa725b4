/*
 * Deploys the drawn geometries of WMS map configurations to a THREDDS server and reads them back.
 * Each public deployToThredds works on a copy of the model and calls publish once per
 * configuration. publish writes a NetCDF-3 dataset with writeDataset, which rasterises each
 * geometry through NetcdfGeometryRasterizer. It uploads the dataset with ThreddsSftpClient, swaps
 * the configuration's geometries for a layer on the dataset's WMS URL and records a published
 * resource on the server. Only after every configuration is published is the deployed copy saved
 * and the server registry notified. restoreGeometries and extractGeometries reverse this: they map
 * a layer's WMS URL to the server's file URL, download the dataset to a temporary file and rebuild
 * the items with readGeometries.
 */
package org.lanvivio.capella.datascience.thredds.server.deploy.wms;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfigBook;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigPackage;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * Deploys WMS map configurations with their drawn geometries to a THREDDS server, and restores the
 * geometries from what it deployed.
 * <p>
 * Each configuration's geometries become a NetCDF "WKT-WMS" dataset uploaded into the chosen
 * datasetScan subspace (over SFTP, or through the Docker engine): the variable geometry_mask on a
 * latitude/longitude grid, which the server's WMS draws (each cell the 1-based number of the last
 * geometry covering it, NaN elsewhere), and the manifest, a text variable geometry_&lt;field&gt;(geometry)
 * for each field of the geometries. The deployed .wmsconfig is the configuration with, instead of its
 * geometries, a wkt_wms layer on that dataset's WMS; they are read back from the dataset.
 */
public class WMSConfigDeploymentService {
	/**
	 * Nature of the layers that show deployed geometries; extractGeometries matches it ignoring
	 * case.
	 */
	public static final String NATURE = "wkt_wms";
	public static final String MASK = "geometry_mask";
	/**
	 * Manifest variables are named with this prefix followed by the attribute's name;
	 * readGeometries strips it to find the attribute again.
	 */
	private static final String PREFIX = "geometry_";
	/**
	 * Cells along the longer side of the extent. An extent 24 degrees wide and 14 high gives a
	 * step of 24/360 degrees, so about 360 by 210 cells.
	 */
	private static final int MAX_CELLS = 360;
	/**
	 * The attributes of this class are the manifest's fields.
	 */
	private static final EClass GEOMETRY = (EClass) WmsconfigPackage.eINSTANCE.getEClassifier("GeometryQueryItem");
	private static final WMSConfigDeploymentService INSTANCE = new WMSConfigDeploymentService();

	public static WMSConfigDeploymentService getInstance() {
		return INSTANCE;
	}

	/** Deploys every configuration of the book that has geometries; the deployed book goes to destFile. */
	public void deployToThredds(ImageVisualizationConfigBook book, ThreddsServer server, DatasetScanSubspace subspace,
			File destFile, IProgressMonitor monitor) throws IOException {
		// The copy keeps the caller's book intact, since publish clears each published
		// configuration's geometries.
		ImageVisualizationConfigBook deployed = EcoreUtil.copy(book);
		// One unit of work per configuration, split off in the loop.
		SubMonitor progress = SubMonitor.convert(monitor, "Deploying " + destFile.getName(), deployed.getConfigurations().size());
		int published = 0;
		for (ImageVisualizationConfig config : deployed.getConfigurations()) {
			// Datasets are numbered by 1-based position: the second configuration of
			// "a_deployed.wmsconfig" is named "a_deployed_2".
			String name = datasetName(destFile) + "_" + (deployed.getConfigurations().indexOf(config) + 1);
			// A configuration without geometries is skipped and adds nothing to the count.
			published += publish(config, server, subspace, destFile, name, progress.split(1)) ? 1 : 0;
		}
		// Reached only when no configuration had geometries; in that case publish uploaded
		// nothing.
		if (published == 0) {
			throw new IllegalStateException("No configuration of the book holds drawn geometries to deploy.");
		}
		// Saved only after every upload succeeded; an IOException from publish leaves destFile
		// unwritten.
		WMSConfigResourceUtils.saveConfigBook(deployed, destFile);
		ThreddsServerRegistry.getInstance().notifyServerChanged(server);
	}

	public void deployToThredds(ImageVisualizationConfig config, ThreddsServer server, DatasetScanSubspace subspace,
			File destFile, IProgressMonitor monitor) throws IOException {
		ImageVisualizationConfig deployed = EcoreUtil.copy(config);
		// A single configuration's dataset takes the file's name with no position suffix.
		if (!publish(deployed, server, subspace, destFile, datasetName(destFile), SubMonitor.convert(monitor))) {
			throw new IllegalStateException("The configuration holds no drawn geometries to deploy.");
		}
		WMSConfigResourceUtils.saveConfigToFile(deployed, destFile);
		ThreddsServerRegistry.getInstance().notifyServerChanged(server);
	}

	/** Deploys a .wmsconfig file, a book or a single configuration. */
	public void deployToThredds(File source, ThreddsServer server, DatasetScanSubspace subspace, File destFile,
			IProgressMonitor monitor) throws IOException {
		// A book is tried first; only when none loads is the file read as a single configuration,
		// and an IOException follows if neither loads.
		ImageVisualizationConfigBook book = WMSConfigResourceUtils.loadConfigBook(source);
		if (book != null) {
			deployToThredds(book, server, subspace, destFile, monitor);
			return;
		}
		ImageVisualizationConfig config = WMSConfigResourceUtils.loadConfigFromFile(source);
		if (config == null) {
			throw new IOException(source + " holds no WMS configuration");
		}
		deployToThredds(config, server, subspace, destFile, monitor);
	}

	/**
	 * Adds to the configuration the geometries of its deployed datasets (its wkt_wms layers) that it
	 * does not hold yet; file is the configuration's own file, if any. Returns how many were added.
	 */
	public int restoreGeometries(ImageVisualizationConfig config, File file) throws IOException {
		Set<String> present = new HashSet<>();
		// Ids already held. Set.add returns false for a repeated id, so a geometry whose id is
		// already present is skipped, while geometries without an id are always added.
		config.getGeometryQueries().forEach(g -> present.add(g.getId()));
		int restored = 0;
		for (LayerSelectionItem item : new ArrayList<>(config.getLayerSelectionItems())) {
			for (GeometryQueryItem geometry : extractGeometries(item, file)) {
				if (geometry.getId() == null || present.add(geometry.getId())) {
					config.getGeometryQueries().add(geometry);
					restored++;
				}
			}
		}
		return restored;
	}

	/** The geometries of the dataset a wkt_wms layer shows (read from the server); none for other layers. */
	public List<GeometryQueryItem> extractGeometries(LayerSelectionItem item, File file) throws IOException {
		String wms = item.getWmsUrl();
		// Only wkt_wms layers whose URL contains "/wms/" lead to a dataset.
		if (!NATURE.equalsIgnoreCase(item.getNature()) || wms == null || !wms.contains("/wms/")) {
			return new ArrayList<>();
		}
		int at = wms.lastIndexOf("/wms/");
		String url = wms.substring(0, at) + "/fileServer/" + wms.substring(at + 5).replaceFirst("\\?.*", "");
		File local = Files.createTempFile("wkt-wms", ".nc").toFile();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(20000);
			// Any status other than 200, redirects included, fails the extraction.
			if (connection.getResponseCode() != 200) {
				throw new IOException("the deployed dataset " + url + " answers " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// readGeometries closes the file before the finally block deletes it.
			return readGeometries(local);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// The download is deleted whether reading succeeded or not.
			local.delete();
		}
	}

	/** "scrapbook.wmsconfig" gives "scrapbook_deployed.wmsconfig". */
	public static String generateDeployedConfigFileName(String sourceFileName) {
		// A null or blank name gives "scrapbook_deployed.wmsconfig". Only a trailing ".wmsconfig"
		// is removed, so "a.xml" gives "a.xml_deployed.wmsconfig".
		String base = sourceFileName == null || sourceFileName.isBlank() ? "scrapbook" : sourceFileName.replaceFirst("\\.wmsconfig$", "");
		return base + "_deployed.wmsconfig";
	}

	/** The deployed file beside its source. */
	public static File computeDeployedConfigFile(File source) {
		return new File(source.getParentFile(), generateDeployedConfigFileName(source.getName()));
	}

	/** The server the deployed file of this source went to before, else the first running server; may be null. */
	public static ThreddsServer proposeDeploymentServer(IFile source) {
		List<ThreddsServer> servers = ThreddsServerRegistry.getInstance().getServers();
		if (source != null && source.getLocation() != null) {
			// publish records destFile's absolute path as the local workspace path, so this
			// matches when the earlier deployment wrote the computed deployed file.
			String deployed = computeDeployedConfigFile(source.getLocation().toFile()).getAbsolutePath();
			for (ThreddsServer server : servers) {
				if (server.getPublishedResources().stream().anyMatch(r -> deployed.equals(r.getLocalWorkspacePath()))) {
					return server;
				}
			}
		}
		// Falls back to the first running server in registry order, or null if none is running.
		return servers.stream().filter(s -> s.getServerStatus() == ServerStatus.RUNNING).findFirst().orElse(null);
	}

	/**
	 * Uploads the dataset of the configuration's geometries and turns them into a wkt_wms layer;
	 * false when it has none.
	 */
	private boolean publish(ImageVisualizationConfig config, ThreddsServer server, DatasetScanSubspace subspace, File destFile,
			String datasetName, SubMonitor monitor) throws IOException {
		// A copy, so the list written to the dataset does not change when the configuration's
		// geometries are cleared below.
		List<GeometryQueryItem> geometries = new ArrayList<>(config.getGeometryQueries());
		if (geometries.isEmpty()) {
			return false;
		}
		String name = datasetName + "_wkt_wms.nc";
		File dir = Files.createTempDirectory("wkt-wms").toFile();
		File dataset = new File(dir, name);
		try {
			writeDataset(geometries, dataset);
			// The subspace's destination when it has one, else the server's data path.
			String remoteDir = subspace != null && subspace.getRemoteDestinationPath() != null ? subspace.getRemoteDestinationPath()
					: server.getRemoteDataPath();
			IStatus status = ThreddsSftpClient.getInstance().uploadExternalFile(server, dataset, remoteDir, monitor);
			if (!status.isOK()) {
				// Thrown before the layer is added, so the configuration keeps its geometries.
				throw new IOException(status.getMessage(), status.getException());
			}
			// Trailing slashes are trimmed: "/srv/content/public/wkt/" gives
			// "/srv/content/public/wkt/<name>".
			String remotePath = remoteDir.replaceFirst("/+$", "") + "/" + name;
			server.getPublishedResources().stream().filter(r -> dataset.getAbsolutePath().equals(r.getLocalWorkspacePath()))
					.forEach(server::removePublishedResource);
			String publicDir = server.getRemoteContentPath() + "/public/";
			// A remote path under the content's public folder keeps its relative part:
			// "/srv/content/public/wkt/a.nc" gives "wkt/a.nc". Any other path gives "testdata/"
			// followed by the name.
			String urlPath = remotePath.startsWith(publicDir) ? remotePath.substring(publicDir.length()) : "testdata/" + name;
			// extractGeometries turns this URL back into the dataset's file URL.
			String wmsUrl = server.getHttpBaseUrl() + "/wms/" + urlPath;

			LayerSelectionItem layer = WmsconfigFactory.eINSTANCE.createLayerSelectionItem();
			layer.setNature(NATURE);
			layer.setLayerName(MASK);
			layer.setLayerTitle(name + " (drawn geometries)");
			layer.setWmsUrl(wmsUrl);
			layer.setVersion("1.3.0");
			layer.setFormat("image/png");
			layer.setVisible(true);
			config.getLayerSelectionItems().add(layer);
			// The geometries now live only in the uploaded dataset, from which restoreGeometries
			// reads them back.
			config.getGeometryQueries().clear();

			ThreddsPublishedResource resource = new ThreddsPublishedResource(destFile.getAbsolutePath(), remotePath,
					ThreddsPublishedResource.ResourceKind.DEPLOYED_WMS_CONFIG, subspace != null ? subspace.getName() : null);
			resource.setCatalogDatasetUrl(wmsUrl);
			// Read before the finally block deletes the dataset.
			resource.setFileSize(dataset.length());
			resource.setLastSyncTime(new Date());
			resource.setSynced(true);
			server.addPublishedResource(resource);
			return true;
		} finally {
			dataset.delete();
			// The directory can be deleted only once empty, so the dataset goes first.
			dir.delete();
		}
	}

	/** The name of the datasets of a deployed file: "a_deployed.wmsconfig" gives a_deployed. */
	private static String datasetName(File destFile) {
		// Characters other than letters, digits, '.', '_' and '-' become '_': "my
		// map_deployed.wmsconfig" gives "my_map_deployed".
		return destFile.getName().replaceFirst("\\.wmsconfig$", "").replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** Writes the dataset (NetCDF-3): the latitude/longitude grid of the geometries and their manifest. */
	static void writeDataset(List<GeometryQueryItem> geometries, File file) throws IOException {
		double[] extent = extent(geometries);
		double step = Math.max(extent[2] - extent[0], extent[3] - extent[1]) / MAX_CELLS;
		// Cell counts are rounded up, so the grid may reach a little past the extent's east and
		// north edges.
		int nlon = Math.max(1, (int) Math.ceil((extent[2] - extent[0]) / step));
		int nlat = Math.max(1, (int) Math.ceil((extent[3] - extent[1]) / step));
		double[] lon = new double[nlon];
		double[] lat = new double[nlat];
		// Coordinates are cell centres, half a step inside each cell.
		Arrays.setAll(lon, j -> extent[0] + (j + 0.5) * step);
		Arrays.setAll(lat, i -> extent[1] + (i + 0.5) * step);
		// Row-major with lat as rows; NaN marks cells no geometry covers.
		float[] mask = new float[nlat * nlon];
		Arrays.fill(mask, Float.NaN);
		for (int g = 0; g < geometries.size(); g++) {
			// Each geometry is drawn alone on an image the size of the grid and spanning the
			// grid's full extent, so each pixel is one cell.
			BufferedImage image = NetcdfGeometryRasterizer.renderGeometriesToImage(List.of(geometries.get(g)), extent[0], extent[1],
					extent[0] + nlon * step, extent[1] + nlat * step, nlon, nlat);
			for (int i = 0; i < nlat; i++) {
				for (int j = 0; j < nlon; j++) {
					// The image's rows run from north down while grid row i runs from the south,
					// hence row nlat-1-i. Any drawn alpha marks the cell, and a later geometry
					// overwrites an earlier one's number g+1.
					if ((image.getRGB(j, nlat - 1 - i) >>> 24) > 0) {
						mask[i * nlon + j] = g + 1;
					}
				}
			}
		}

		// Every attribute, inherited ones included, becomes one manifest variable.
		List<EAttribute> fields = GEOMETRY.getEAllAttributes();
		Group.Builder root = new Group.Builder().addDimension(new Dimension("lat", nlat)).addDimension(new Dimension("lon", nlon))
				.addDimension(new Dimension("geometry", geometries.size()));
		root.addVariable(Variable.builder().setName("lat").setDataType(DataType.DOUBLE).setDimensionsByName("lat"));
		root.addVariable(Variable.builder().setName("lon").setDataType(DataType.DOUBLE).setDimensionsByName("lon"));
		root.addVariable(Variable.builder().setName(MASK).setDataType(DataType.FLOAT).setDimensionsByName("lat lon"));
		List<ArrayChar> texts = new ArrayList<>();
		for (EAttribute field : fields) {
			List<String> values = new ArrayList<>();
			for (GeometryQueryItem geometry : geometries) {
				Object value = geometry.eGet(field);
				// A null value is written as an empty text, which readGeometries leaves unset.
				values.add(value == null ? "" : bytes(EcoreUtil.convertToString(field.getEAttributeType(), value)));
			}
			// The text width is the longest value in bytes, at least 1: values "ab" and "abcd"
			// give 4.
			int length = Math.max(1, values.stream().mapToInt(String::length).max().orElse(1));
			ArrayChar text = new ArrayChar.D2(geometries.size(), length);
			for (int g = 0; g < values.size(); g++) {
				text.setString(g, values.get(g));
			}
			texts.add(text);
			// Each field has its own length dimension, named after the field with "_len".
			root.addDimension(new Dimension(field.getName() + "_len", length));
			root.addVariable(Variable.builder().setName(PREFIX + field.getName()).setDataType(DataType.CHAR)
					.setDimensionsByName("geometry " + field.getName() + "_len"));
		}
		try (NetcdfFormatWriter writer = NetcdfFormatWriter.createNewNetcdf3(file.getAbsolutePath()).setRootGroup(root).build()) {
			writer.write("lat", Array.factory(DataType.DOUBLE, new int[] { nlat }, lat));
			writer.write("lon", Array.factory(DataType.DOUBLE, new int[] { nlon }, lon));
			writer.write(MASK, Array.factory(DataType.FLOAT, new int[] { nlat, nlon }, mask));
			for (int f = 0; f < fields.size(); f++) {
				writer.write(PREFIX + fields.get(f).getName(), texts.get(f));
			}
		} catch (ucar.ma2.InvalidRangeException e) {
			throw new IOException(e);
		}
	}

	/** The geometries of a dataset's manifest. */
	static List<GeometryQueryItem> readGeometries(File file) throws IOException {
		List<GeometryQueryItem> geometries = new ArrayList<>();
		try (NetcdfFile nc = NetcdfFiles.open(file.getAbsolutePath())) {
			for (Variable variable : nc.getVariables()) {
				String name = variable.getShortName();
				// Only variables named with the prefix whose rest names an attribute of
				// GeometryQueryItem are read; lat and lon are skipped.
				EAttribute field = name.startsWith(PREFIX) && GEOMETRY.getEStructuralFeature(name.substring(PREFIX.length())) instanceof EAttribute a
						? a : null;
				if (field == null) {
					continue;
				}
				ArrayChar text = (ArrayChar) variable.read();
				int count = text.getShape()[0];
				// The list grows to the geometry count on the first field read, so later fields
				// set values on the same items by index.
				while (geometries.size() < count) {
					geometries.add(WmsconfigFactory.eINSTANCE.createGeometryQueryItem());
				}
				for (int g = 0; g < count; g++) {
					String value = string(text.getString(g));
					if (!value.isEmpty()) {
						// createFromString reverses the convertToString used when writing.
						geometries.get(g).eSet(field, EcoreUtil.createFromString(field.getEAttributeType(), value));
					}
				}
			}
		}
		return geometries;
	}

	/** The extent of the geometries, a tenth wider on each side (a degree at least), within the globe. */
	private static double[] extent(List<GeometryQueryItem> geometries) {
		// Starts inverted so the first bounding box sets it. If no geometry has coordinates, min
		// stays above max and the whole globe is used.
		double[] e = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (GeometryQueryItem geometry : geometries) {
			WMSGeometryQuery query = WMSGeometryQuery.fromGeometryQueryItem(geometry);
			if (query != null && !query.getCoordinates().isEmpty()) {
				double[] b = query.getBoundingBox();
				e = new double[] { Math.min(e[0], b[0]), Math.min(e[1], b[1]), Math.max(e[2], b[2]), Math.max(e[3], b[3]) };
			}
		}
		if (e[0] > e[2]) {
			return new double[] { -180, -90, 180, 90 };
		}
		// The pad is a tenth of the longer side, at least one degree. A box from 0 to 20 in
		// longitude and 40 to 55 in latitude gives a pad of 2, so -2, 38, 22, 57.
		double pad = Math.max(1, Math.max(e[2] - e[0], e[3] - e[1]) / 10);
		return new double[] { Math.max(-180, e[0] - pad), Math.max(-90, e[1] - pad), Math.min(180, e[2] + pad), Math.min(90, e[3] + pad) };
	}

	/** A text as its UTF-8 bytes, one char each (NetCDF-3 characters are bytes). */
	private static String bytes(String text) {
		// Each UTF-8 byte becomes one char, so "é" takes two chars and counts twice in the text
		// width.
		return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}

	private static String string(String bytes) {
		// Reverses bytes() and trims the space at either end of the value.
		return new String(bytes.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
	}
}
