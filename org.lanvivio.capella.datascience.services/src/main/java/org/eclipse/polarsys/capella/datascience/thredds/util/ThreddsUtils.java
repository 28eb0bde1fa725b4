package org.eclipse.polarsys.capella.datascience.thredds.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.polarsys.capella.datascience.thredds.TDSBookmarkEntry;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.eclipse.polarsys.capella.datascience.thredds.TDSService;
import org.eclipse.polarsys.capella.datascience.thredds.threddsFactory;

import thredds.client.catalog.Catalog;
import thredds.client.catalog.CatalogRef;
import thredds.client.catalog.Dataset;
import thredds.client.catalog.Service;
import thredds.client.catalog.builder.CatalogBuilder;

/**
 * Reads THREDDS catalogs into the elements of .thredds files, and loads and saves those files.
 * A dataset's service URLs are keyed by service type (ServiceType names: HTTPServer, OPENDAP, NCML,
 * WMS ...): the service's base, resolved against the catalog, followed by the dataset's urlPath.
 */
public class ThreddsUtils {

	private ThreddsUtils() {
	}

	/** Reads the catalog at a URL; fails when it cannot be read. */
	public static Catalog readCatalog(String catalogXmlUrl) {
		CatalogBuilder builder = new CatalogBuilder();
		Catalog catalog = builder.buildFromURI(URI.create(catalogXmlUrl));
		if (catalog == null) {
			throw new UncheckedIOException(new IOException("cannot read catalog " + catalogXmlUrl + ": " + builder.getErrorMessage()));
		}
		return catalog;
	}

	/** A catalog element read from its URL, holding the read catalog, its services and datasets. */
	public static TDSCatalog createTDSCatalog(String catalogXmlUrl) {
		Catalog catalog = readCatalog(catalogXmlUrl);
		TDSCatalog tdsCatalog = threddsFactory.eINSTANCE.createTDSCatalog();
		tdsCatalog.setCatlogXmlUrl(catalogXmlUrl);
		tdsCatalog.setUrl(catalogXmlUrl);
		tdsCatalog.setName(catalog.getName() != null ? catalog.getName() : catalogXmlUrl);
		tdsCatalog.setCatalog(catalog);
		tdsCatalog.getElements().addAll(createElements(catalog));
		return tdsCatalog;
	}

	/** The elements of a catalog: its services, then its datasets. */
	public static List<TDSElement> createElements(Catalog catalog) {
		List<TDSElement> elements = new ArrayList<>();
		for (Service service : catalog.getServices()) {
			elements.add(createTDSService(service, catalog));
		}
		for (Dataset dataset : catalog.getDatasets()) {
			elements.add(createTDSObject(dataset));
		}
		return elements;
	}

	public static TDSService createTDSService(Service service, Catalog catalog) {
		TDSService tdsService = threddsFactory.eINSTANCE.createTDSService();
		tdsService.setName(service.getName());
		tdsService.setType(service.getServiceTypeName());
		tdsService.setBase(service.getBase());
		tdsService.setUrl(resolve(catalog, service.getBase()));
		for (Service nested : service.getNestedServices()) {
			tdsService.getChildren().add(createTDSService(nested, catalog));
		}
		return tdsService;
	}

	/** The element of a dataset (with its nested datasets) or of a catalog reference. */
	public static TDSElement createTDSObject(Dataset dataset) {
		Catalog catalog = dataset.getParentCatalog();
		if (dataset instanceof CatalogRef) {
			TDSCatalogRef ref = threddsFactory.eINSTANCE.createTDSCatalogRef();
			ref.setName(dataset.getName());
			ref.setUrl(((CatalogRef) dataset).getURI().toString());
			ref.setTdsCatalogRef(dataset);
			return ref;
		}
		TDSDataset tdsDataset = threddsFactory.eINSTANCE.createTDSDataset();
		tdsDataset.setName(dataset.getName());
		tdsDataset.setTdsElementId(dataset.getID());
		tdsDataset.setTdsDataset(dataset);
		if (dataset.getID() != null) {
			tdsDataset.setUrl(catalog.getUriString().replaceFirst("\\.xml$", ".html") + "?dataset=" + dataset.getID());
		}
		Map<String, String> urls = new LinkedHashMap<>(); // none for a dataset that only holds others
		if (dataset.getUrlPath() != null) {
			buildDatasetServiceAccessUrls(catalog).forEach((type, base) -> urls.put(type, base + dataset.getUrlPath()));
			if (tdsDataset.getUrl() != null) {
				urls.put("catalog", tdsDataset.getUrl()); // the dataset's services page, as the handlers read it
			}
		}
		tdsDataset.setServiceUrls(urls);
		for (Dataset nested : dataset.getDatasets()) {
			tdsDataset.getChildren().add(createTDSObject(nested));
		}
		return tdsDataset;
	}

	/** The base URL of every service of the catalog (compound ones flattened), by service type. */
	public static Map<String, String> buildDatasetServiceAccessUrls(Catalog catalog) {
		Map<String, String> urls = new LinkedHashMap<>();
		addServices(catalog, catalog.getServices(), urls);
		return urls;
	}

	private static void addServices(Catalog catalog, List<Service> services, Map<String, String> urls) {
		for (Service service : services) {
			if (service.getNestedServices().isEmpty()) {
				String type = service.getType() != null ? service.getType().name() : service.getServiceTypeName();
				urls.putIfAbsent(type, resolve(catalog, service.getBase()));
			} else {
				addServices(catalog, service.getNestedServices(), urls);
			}
		}
	}

	private static String resolve(Catalog catalog, String base) {
		return base == null || catalog.getUriString() == null ? base : URI.create(catalog.getUriString()).resolve(base).toString();
	}

	/** The URL of the catalog an element was read from: its catalog's, or its catalog reference's. */
	public static String getCatalogUrl(EObject element) {
		for (EObject o = element; o != null; o = o.eContainer()) {
			if (o instanceof TDSCatalogRef && o != element) {
				return ((TDSCatalogRef) o).getUrl();
			}
			if (o instanceof TDSCatalog) {
				return ((TDSCatalog) o).getCatlogXmlUrl();
			}
		}
		return null;
	}

	/** The name of a catalog (or of another element), else its catalog URL, else "". */
	public static String getTDSElementName(Object element) {
		if (element instanceof TDSElement && ((TDSElement) element).getName() != null) {
			return ((TDSElement) element).getName();
		}
		return element instanceof TDSCatalog && ((TDSCatalog) element).getCatlogXmlUrl() != null ? ((TDSCatalog) element).getCatlogXmlUrl() : "";
	}

	/** "Kind name: URL" of an element, as the harvester logs it (the catalog.xml URL for a catalog). */
	public static String getTDSElementTypedURL(Object element) {
		if (!(element instanceof TDSElement)) {
			return String.valueOf(element);
		}
		TDSElement tds = (TDSElement) element;
		String url = tds instanceof TDSCatalog ? ((TDSCatalog) tds).getCatlogXmlUrl() : tds.getUrl();
		return tds.eClass().getName().replaceFirst("^TDS", "") + " " + getTDSElementName(tds) + ": " + url;
	}

	public static TDSBookmarkEntry createTDSBookmarkEntry(TDSDataset dataset) {
		TDSBookmarkEntry entry = threddsFactory.eINSTANCE.createTDSBookmarkEntry();
		entry.setName(dataset.getName());
		entry.setUrl(dataset.getUrl());
		entry.setCatalog(getCatalogUrl(dataset));
		entry.setTdsElementId(dataset.getTdsElementId());
		return entry;
	}

	public static TDSServersRegistry loadThredds(File file) throws IOException {
		Resource resource = resourceSet().getResource(org.eclipse.emf.common.util.URI.createFileURI(file.getAbsolutePath()), true);
		return (TDSServersRegistry) resource.getContents().get(0);
	}

	public static void saveThredds(TDSServersRegistry registry, File file) throws IOException {
		saveThredds(registry, org.eclipse.emf.common.util.URI.createFileURI(file.getAbsolutePath()));
	}

	public static void saveThredds(TDSServersRegistry registry, org.eclipse.emf.common.util.URI uri) throws IOException {
		save(registry, uri);
	}

	public static void saveThreddsCatalog(TDSCatalog catalog, org.eclipse.emf.common.util.URI uri) throws IOException {
		save(catalog, uri);
	}

	/** Saves a copy of the element under the URI, the element staying where it is. */
	private static void save(EObject root, org.eclipse.emf.common.util.URI uri) throws IOException {
		Resource resource = resourceSet().createResource(uri);
		resource.getContents().add(root.eResource() == null && root.eContainer() == null ? root
				: org.eclipse.emf.ecore.util.EcoreUtil.copy(root));
		resource.save(Collections.emptyMap());
	}

	private static ResourceSet resourceSet() {
		ResourceSet set = new ResourceSetImpl();
		ThreddsPersistenceUtils.registerPackagesAndFactories(set.getResourceFactoryRegistry());
		return set;
	}
}
