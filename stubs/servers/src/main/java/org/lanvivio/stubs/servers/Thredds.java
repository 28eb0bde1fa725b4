/*
 * Part of the THREDDS data server stand-in (see StandInServers): the /thredds/ paths over the content
 * folder: catalog.xml and catalog.html (top and catalog/<folder>/, ?dataset=ID: a dataset's services), fileServer/, ncml/, dodsC/ (DAP2)
 * and wms/ (for a file, or for the whole folder with the basemap).
 */
package org.lanvivio.stubs.servers;

import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;

import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;

/**
 * Routes each /thredds path to an answer over the content folder: a catalog, raw bytes, NcML, a
 * Dap2 answer or a Wms answer. file and folder turn a path that leaves the folder or names nothing
 * into a 404.
 */
final class Thredds implements Http.Handler {
	private final Path content;
	private final Wms wms;

	Thredds(Path content, Wms wms) {
		this.content = content;
		this.wms = wms;
	}

	@Override
	public void handle(HttpExchange exchange) throws Exception {
		String rest = exchange.getRequestURI().getPath().substring("/thredds".length());
		String html = "text/html; charset=UTF-8";
		String xml = "text/xml; charset=UTF-8";
		if (rest.isEmpty() || rest.equals("/") || rest.equals("/catalog.html")) {
			Http.send(exchange, 200, html, Catalogs.html(content, "", Http.parameters(exchange).get("DATASET")));
		} else if (rest.equals("/catalog.xml")) {
			Http.send(exchange, 200, xml, Catalogs.xml(content, ""));
		} else if (rest.startsWith("/catalog/") && rest.matches(".*/catalog\\.(xml|html)")) {
			String folder = rest.substring("/catalog/".length(), rest.lastIndexOf('/') + 1).replaceAll("^/+|/+$", "");
			folder(content, folder);
			Http.send(exchange, 200, rest.endsWith(".xml") ? xml : html,
					rest.endsWith(".xml") ? Catalogs.xml(content, folder)
							: Catalogs.html(content, folder, Http.parameters(exchange).get("DATASET")));
		} else if (rest.startsWith("/fileServer/")) {
			Path file = file(content, rest.substring("/fileServer/".length()));
			Http.send(exchange, 200, Catalogs.isNetcdf(file) ? "application/x-netcdf" : "application/octet-stream",
					Files.readAllBytes(file));
		} else if (rest.startsWith("/ncml/")) {
			String urlPath = rest.substring("/ncml/".length());
			try (NetcdfFile nc = NetcdfFiles.open(file(content, urlPath).toString())) {
				Http.send(exchange, 200, xml, nc.toNcml(Http.base(exchange) + "/thredds/dodsC/" + urlPath));
			}
		} else if (rest.startsWith("/dodsC/") && rest.matches(".*\\.(dds|das|dods)")) {
			String suffix = rest.substring(rest.lastIndexOf('.') + 1);
			Path file = file(content, rest.substring("/dodsC/".length(), rest.lastIndexOf('.')));
			try (NetcdfFile nc = NetcdfFiles.open(file.toString())) {
				if (suffix.equals("dods")) {
					String query = exchange.getRequestURI().getRawQuery();
					Http.send(exchange, 200, "application/octet-stream",
							Dap2.dods(nc.getDelegate(), query == null ? "" : Http.decode(query.replace("+", "%2B"))));
				} else {
					String text = suffix.equals("dds") ? Dap2.dds(nc.getDelegate()) : Dap2.das(nc.getDelegate());
					Http.send(exchange, 200, "text/plain; charset=UTF-8", text);
				}
			}
		} else if (rest.equals("/wms") || rest.equals("/wms/")) {
			wms.answer(exchange, null);
		} else if (rest.startsWith("/wms/")) {
			wms.answer(exchange, rest.substring("/wms/".length()));
		} else {
			// Other DAP2 suffixes, such as the .ascii and .html forms that the THREDDS OPeNDAP
			// service answers, fall through to this 404.
			throw new Http.Failure(404, "not served here: /thredds" + rest);
		}
	}

	/** The file at a urlPath of the content folder, or a 404 failure. */
	static Path file(Path content, String urlPath) {
		Path file = content.resolve(urlPath).normalize();
		if (!file.startsWith(content) || !Files.isRegularFile(file)) {
			throw new Http.Failure(404, "no file " + urlPath);
		}
		return file;
	}

	/** The folder at a path of the content folder, or a 404 failure. */
	static Path folder(Path content, String folder) {
		Path dir = content.resolve(folder).normalize();
		if (!dir.startsWith(content) || !Files.isDirectory(dir)) {
			throw new Http.Failure(404, "no folder " + folder);
		}
		return dir;
	}
}
