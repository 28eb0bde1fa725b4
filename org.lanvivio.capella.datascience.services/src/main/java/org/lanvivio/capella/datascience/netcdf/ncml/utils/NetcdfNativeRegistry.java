package org.lanvivio.capella.datascience.netcdf.ncml.utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;

import thredds.client.catalog.ServiceType;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.dataset.DatasetUrl;
import ucar.nc2.dataset.NetcdfDatasets;

/**
 * The native files (or OPeNDAP datasets) already opened, by location; they stay open for later
 * reads of their data.
 */
public class NetcdfNativeRegistry {
	public static NetcdfNativeRegistry instance = new NetcdfNativeRegistry();

	private static final Logger logger = Logger.getLogger(NetcdfNativeRegistry.class);

	private final Map<String, NetcdfFile> opened = new ConcurrentHashMap<>();

	/** The file at that location (a path, a file: URI or an OPeNDAP URL), opened once; null when it cannot be opened. */
	public synchronized NetcdfFile get(String location) {
		if (location == null) {
			return null;
		}
		NetcdfFile file = opened.get(location);
		if (file == null) {
			try {
				file = open(location);
				opened.put(location, file);
			} catch (IOException | RuntimeException e) {
				logger.error("Cannot open " + location, e);
			}
		}
		return file;
	}

	private static NetcdfFile open(String location) throws IOException {
		if (location.startsWith("dods:") || location.matches("https?://.*/dodsC/.*")) {
			return NetcdfDatasets.acquireDataset(DatasetUrl.create(ServiceType.OPENDAP, location), null);
		}
		if (location.startsWith("file:")) {
			return NetcdfFiles.open(URI.createURI(location).toFileString());
		}
		return NetcdfFiles.open(location);
	}
}
