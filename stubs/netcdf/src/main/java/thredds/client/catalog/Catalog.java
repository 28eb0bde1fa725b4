/*
 * Stand-in for netcdf-java 5's thredds.client.catalog.Catalog (not on Maven Central), over a catalog of
 * edu.ucar:netcdf:4.3.22 (relocated under org.lanvivio.stubs.nj4); made by builder.CatalogBuilder.
 */
package thredds.client.catalog;

import java.util.List;

import org.lanvivio.stubs.nj4.thredds.catalog.InvCatalogImpl;
import org.lanvivio.stubs.nj4.thredds.catalog.InvDataset;

/** A THREDDS catalog: its services and its tree of datasets. */
public class Catalog {
	private final InvCatalogImpl catalog;

	public Catalog(InvCatalogImpl catalog) {
		this.catalog = catalog;
	}

	public String getName() {
		return catalog.getName();
	}

	/** The URI the catalog was read from. */
	public String getUriString() {
		return catalog.getUriString();
	}

	public List<Service> getServices() {
		return Service.wrap(catalog.getServices());
	}

	public List<Dataset> getDatasets() {
		return Dataset.wrap(catalog.getDatasets(), this);
	}

	/** The dataset of this catalog with that ID, at any depth; null if none. */
	public Dataset findDatasetByID(String id) {
		InvDataset dataset = catalog.findDatasetByID(id);
		return dataset == null ? null : Dataset.wrap(List.of(dataset), this).get(0);
	}
}
