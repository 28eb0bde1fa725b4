/*
 * Part of the THREDDS data server stand-in (see StandInServers): the catalogs (InvCatalog 1.0 XML and
 * an HTML page) of a folder of the content folder, read again at every request, so that files put
 * there (by SFTP, for instance) appear at once. Sub-folders are catalogRefs to their own catalogs.
 */
package org.lanvivio.stubs.servers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Catalogs {

	private Catalogs() {
	}

	/**
	 * A THREDDS server's own files in its content folder (its home), as a new server has them:
	 * catalog.xml with datasetScans testdata, reanalysis and data over the folders of location (where
	 * the server sees home/public), and threddsConfig.xml. Files already there are kept.
	 */
	static void serverFiles(Path home, String location) throws IOException {
		Files.createDirectories(home);
		if (!Files.exists(home.resolve("catalog.xml"))) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog name=\"THREDDS Server Default Catalog\""
					+ " xmlns=\"http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0\" version=\"1.0.1\">\n"
					+ "  <service name=\"all\" serviceType=\"Compound\" base=\"\">\n"
					+ "    <service name=\"odap\" serviceType=\"OpenDAP\" base=\"/thredds/dodsC/\"/>\n"
					+ "    <service name=\"http\" serviceType=\"HTTPServer\" base=\"/thredds/fileServer/\"/>\n"
					+ "    <service name=\"ncml\" serviceType=\"NCML\" base=\"/thredds/ncml/\"/>\n"
					+ "    <service name=\"wms\" serviceType=\"WMS\" base=\"/thredds/wms/\"/>\n  </service>\n");
			for (String scan : new String[] { "testdata", "reanalysis", "data" }) {
				xml.append("  <datasetScan name=\"").append(scan).append("\" ID=\"").append(scan).append("\" path=\"").append(scan)
						.append("\" location=\"").append(location).append('/').append(scan).append("\">\n")
						.append("    <metadata inherited=\"true\"><serviceName>all</serviceName></metadata>\n  </datasetScan>\n");
			}
			Files.writeString(home.resolve("catalog.xml"), xml.append("</catalog>\n").toString());
		}
		if (!Files.exists(home.resolve("threddsConfig.xml"))) {
			Files.writeString(home.resolve("threddsConfig.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<threddsConfig>\n"
					+ "  <serverInformation><name>THREDDS Data Server</name></serverInformation>\n"
					+ "  <catalogRoot>catalog.xml</catalogRoot>\n  <WMS><allow>true</allow></WMS>\n</threddsConfig>\n");
		}
	}

	/** Whether the OPeNDAP, NcML and WMS services apply: NetCDF and HDF5 files, by their extension. */
	static boolean isNetcdf(Path file) {
		String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
		return name.matches(".*\\.(nc|nc3|nc4|cdf|netcdf|h5|hdf5)");
	}

	/** The files and folders of a folder, without hidden ones, folders first, by name. */
	static List<Path> entries(Path folder) throws IOException {
		try (Stream<Path> list = Files.list(folder)) {
			return list.filter(p -> !p.getFileName().toString().startsWith("."))
					.sorted((a, b) -> Files.isDirectory(a) != Files.isDirectory(b) ? (Files.isDirectory(a) ? -1 : 1)
							: a.getFileName().compareTo(b.getFileName()))
					.collect(Collectors.toList());
		}
	}

	private static Instant modified(Path file) throws IOException {
		return Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS);
	}

	/** The catalog of a folder, given by its path in the content folder ("" for the top). */
	static String xml(Path content, String folder) throws IOException {
		String title = folder.isEmpty() ? "THREDDS stand-in" : folder;
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		x.append("<catalog xmlns=\"http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0\"")
				.append(" xmlns:xlink=\"http://www.w3.org/1999/xlink\" name=\"").append(Http.xml(title))
				.append("\" version=\"1.0.1\">\n");
		x.append("  <service name=\"all\" serviceType=\"Compound\" base=\"\">\n");
		x.append("    <service name=\"http\" serviceType=\"HTTPServer\" base=\"/thredds/fileServer/\"/>\n");
		x.append("    <service name=\"odap\" serviceType=\"OPENDAP\" base=\"/thredds/dodsC/\"/>\n");
		x.append("    <service name=\"ncml\" serviceType=\"NCML\" base=\"/thredds/ncml/\"/>\n");
		x.append("    <service name=\"wms\" serviceType=\"WMS\" base=\"/thredds/wms/\"/>\n");
		x.append("  </service>\n");
		x.append("  <service name=\"file\" serviceType=\"HTTPServer\" base=\"/thredds/fileServer/\"/>\n");
		x.append("  <dataset name=\"").append(Http.xml(title)).append("\" ID=\"")
				.append(Http.xml(folder.isEmpty() ? "top" : folder)).append("\">\n");
		x.append("    <metadata inherited=\"true\"><serviceName>all</serviceName></metadata>\n");
		for (Path entry : entries(content.resolve(folder))) {
			String name = entry.getFileName().toString();
			String path = Http.xml(folder.isEmpty() ? name : folder + "/" + name);
			if (Files.isDirectory(entry)) {
				x.append("    <catalogRef xlink:href=\"/thredds/catalog/").append(path).append("/catalog.xml\" xlink:title=\"")
						.append(Http.xml(name)).append("\" ID=\"").append(path).append("\" name=\"\"/>\n");
			} else {
				x.append("    <dataset name=\"").append(Http.xml(name)).append("\" ID=\"").append(path)
						.append("\" urlPath=\"").append(path).append("\">");
				if (!isNetcdf(entry)) {
					x.append("<serviceName>file</serviceName>");
				}
				x.append("<dataSize units=\"bytes\">").append(Files.size(entry)).append("</dataSize>");
				x.append("<date type=\"modified\">").append(modified(entry))
						.append("</date></dataset>\n");
			}
		}
		return x.append("  </dataset>\n</catalog>\n").toString();
	}

	/**
	 * The same catalog as a web page, with links to the sub-folders and to the services of each file;
	 * with a dataset ID (catalog.html?dataset=ID), the services page of that dataset alone.
	 */
	static String html(Path content, String folder, String dataset) throws IOException {
		String title = dataset != null ? "Dataset " + dataset : folder.isEmpty() ? "THREDDS stand-in" : folder;
		StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
				.append(Http.xml(title)).append("</title></head><body>\n<h1>Catalog ").append(Http.xml(title))
				.append("</h1>\n<table>\n<tr><th>Dataset</th><th>Size</th><th>Last modified</th><th>Access</th></tr>\n");
		for (Path entry : entries(content.resolve(folder))) {
			String name = entry.getFileName().toString();
			String path = Http.xml(folder.isEmpty() ? name : folder + "/" + name);
			if (dataset != null && !path.equals(Http.xml(dataset))) {
				continue;
			}
			if (Files.isDirectory(entry)) {
				h.append("<tr><td><a href=\"/thredds/catalog/").append(path).append("/catalog.html\">")
						.append(Http.xml(name)).append("/</a></td><td></td><td></td><td></td></tr>\n");
				continue;
			}
			h.append("<tr><td>").append(Http.xml(name)).append("</td><td>").append(Files.size(entry))
					.append("</td><td>").append(modified(entry)).append("</td><td>")
					.append("<a href=\"/thredds/fileServer/").append(path).append("\">HTTPServer</a>");
			if (isNetcdf(entry)) {
				h.append(" <a href=\"/thredds/dodsC/").append(path).append(".dds\">OPENDAP</a>")
						.append(" <a href=\"/thredds/ncml/").append(path).append("\">NCML</a>")
						.append(" <a href=\"/thredds/wms/").append(path)
						.append("?service=WMS&amp;version=1.3.0&amp;request=GetCapabilities\">WMS</a>");
			}
			h.append("</td></tr>\n");
		}
		h.append("</table>\n<p><a href=\"/thredds/catalog").append(folder.isEmpty() ? "" : "/" + Http.xml(folder))
				.append("/catalog.xml\">catalog.xml</a></p>\n</body></html>\n");
		return h.toString();
	}
}
