/*
 * Stand-in for netcdf-java 5's thredds.client.catalog.CatalogRef (not on Maven Central), over a
 * catalogRef of edu.ucar:netcdf:4.3.22's catalog model (relocated under org.lanvivio.stubs.nj4).
 */
package thredds.client.catalog;

import java.net.URI;

import org.lanvivio.stubs.nj4.thredds.catalog.InvCatalogRef;

/** A reference to another catalog; its datasets are those of the referenced catalog, read when asked for. */
public class CatalogRef extends Dataset {

	CatalogRef(InvCatalogRef ref, Catalog catalog) {
		super(ref, catalog);
	}

	/** The referenced catalog's URI, resolved against the catalog holding the reference. */
	public URI getURI() {
		return ((InvCatalogRef) dataset).getURI();
	}
}
