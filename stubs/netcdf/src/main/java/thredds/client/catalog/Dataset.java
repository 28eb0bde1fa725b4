/*
 * Stand-in for netcdf-java 5's thredds.client.catalog.Dataset (not on Maven Central), over a dataset of
 * edu.ucar:netcdf:4.3.22's catalog model (relocated under org.lanvivio.stubs.nj4).
 */
package thredds.client.catalog;

import java.util.ArrayList;
import java.util.List;

import org.lanvivio.stubs.nj4.thredds.catalog.InvCatalogRef;
import org.lanvivio.stubs.nj4.thredds.catalog.InvDataset;
import org.lanvivio.stubs.nj4.thredds.catalog.InvDatasetImpl;

/** A dataset of a catalog, with its nested datasets. */
public class Dataset {
	final InvDataset dataset;
	private final Catalog catalog;

	Dataset(InvDataset dataset, Catalog catalog) {
		this.dataset = dataset;
		this.catalog = catalog;
	}

	public String getName() {
		return dataset.getName();
	}

	public String getID() {
		return dataset.getID();
	}

	public String getUrlPath() {
		return dataset instanceof InvDatasetImpl ? ((InvDatasetImpl) dataset).getUrlPath() : null;
	}

	public Catalog getParentCatalog() {
		return catalog;
	}

	public List<Dataset> getDatasets() {
		return wrap(dataset.getDatasets(), catalog);
	}

	static List<Dataset> wrap(List<InvDataset> datasets, Catalog catalog) {
		List<Dataset> wrapped = new ArrayList<>();
		for (InvDataset d : datasets) {
			wrapped.add(d instanceof InvCatalogRef ? new CatalogRef((InvCatalogRef) d, catalog) : new Dataset(d, catalog));
		}
		return wrapped;
	}
}
