/*
 * Stand-in for netcdf-java 5's thredds.client.catalog.builder.CatalogBuilder (not on Maven Central):
 * reads THREDDS catalog XML with edu.ucar:netcdf:4.3.22's parser (relocated under
 * org.lanvivio.stubs.nj4).
 */
package thredds.client.catalog.builder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.lanvivio.stubs.nj4.thredds.catalog.InvCatalogFactory;
import org.lanvivio.stubs.nj4.thredds.catalog.InvCatalogImpl;

import thredds.client.catalog.Catalog;

/** Reads catalogs; after a call, {@link #hasFatalError()} tells whether the catalog could be read. */
public class CatalogBuilder {
	private String errorMessage = "";
	private boolean fatal;

	/** Reads the catalog at a URI (file: or http:); null, with an error message, if it cannot be read. */
	public Catalog buildFromURI(URI uri) {
		try (InputStream in = uri.toURL().openStream()) {
			return build(in, uri);
		} catch (IOException e) {
			return fail(uri + ": " + e);
		}
	}

	/** Reads a catalog given as text; relative URLs in it are resolved against {@code baseUri}. */
	public Catalog buildFromString(String catalog, URI baseUri) {
		return build(new ByteArrayInputStream(catalog.getBytes(StandardCharsets.UTF_8)), baseUri);
	}

	private Catalog build(InputStream in, URI uri) {
		InvCatalogImpl catalog = InvCatalogFactory.getDefaultFactory(false).readXML(in, uri);
		StringBuilder messages = new StringBuilder();
		catalog.check(messages, false);
		if (catalog.hasFatalError()) {
			return fail(messages.toString());
		}
		errorMessage = messages.toString();
		fatal = false;
		return new Catalog(catalog);
	}

	private Catalog fail(String message) {
		errorMessage = message;
		fatal = true;
		return null;
	}

	public boolean hasFatalError() {
		return fatal;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
