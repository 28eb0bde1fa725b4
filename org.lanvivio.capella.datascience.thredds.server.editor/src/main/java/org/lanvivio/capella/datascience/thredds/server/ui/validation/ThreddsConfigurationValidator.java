/*
 * Checks THREDDS configuration for duplicate identifiers and a few structural errors. It can check
 * an EMF CatalogType model, raw catalog XML read through W3C DOM, or raw threddsConfig XML. Each
 * entry point builds a fresh ValidationResult and passes it down through recursive helpers, which
 * add messages rather than stop at the first problem. Service names, dataset IDs, datasetScan
 * paths and datasetRoot paths are shared maps, so each must be unique across a whole traversal.
 * Dataset and property names are checked only among siblings. Names and IDs are trimmed and paths
 * go through normalizePath before they are compared.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.validation;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.CatalogType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetRootType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetScanType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.PropertyType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.ServiceType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stateless holder of static entry points; each call owns its own maps and result, so separate
 * calls share nothing.
 */
public class ThreddsConfigurationValidator {

	/**
	 * Collects messages from one validation run; only errors affect isValid.
	 */
	public static class ValidationResult {
		private final List<String> errors = new ArrayList<>();
		private final List<String> warnings = new ArrayList<>();

		public boolean isValid() {
			return errors.isEmpty();
		}

		public void addError(String message) {
			// Null or whitespace-only messages are silently dropped, so they can never make a
			// result invalid.
			if (message != null && !message.trim().isEmpty()) {
				errors.add(message);
			}
		}

		public void addWarning(String message) {
			if (message != null && !message.trim().isEmpty()) {
				warnings.add(message);
			}
		}

		public List<String> getErrors() {
			// Returns a read-only view backed by the live list, so errors added later show up in a
			// list obtained earlier.
			return Collections.unmodifiableList(errors);
		}

		public List<String> getWarnings() {
			return Collections.unmodifiableList(warnings);
		}

		/**
		 * With errors "A" and "B" this yields the heading line, a blank line, then " • A" and " •
		 * B", each ending in a newline; with no errors it yields an empty string.
		 */
		public String getFormattedErrorMessage() {
			if (errors.isEmpty()) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			sb.append("The configuration contains the following validation errors:\n\n");
			for (String err : errors) {
				sb.append(" • ").append(err).append("\n");
			}
			return sb.toString();
		}
	}

	/**
	 * Validates the CatalogType EMF model for duplicates.
	 */
	public static ValidationResult validateCatalog(CatalogType catalog) {
		// A null model gets one error and an early return, so no traversal is attempted.
		ValidationResult result = new ValidationResult();
		if (catalog == null) {
			result.addError("Catalog model is null");
			return result;
		}

		// 1. Validate services recursively
		Map<String, ServiceType> serviceNames = new HashMap<>();
		// Top-level services and all their nested services fill one shared map, so a nested
		// service reusing a top-level name is reported.
		for (ServiceType service : catalog.getService()) {
			collectServices(service, serviceNames, result);
		}

		// 2. Validate datasets and scans recursively
		Map<String, EObject> datasetIds = new HashMap<>();
		Map<String, DatasetScanType> scanPaths = new HashMap<>();
		Map<String, DatasetRootType> rootPaths = new HashMap<>();

		// Check top level datasetRoot paths
		for (DatasetRootType root : catalog.getDatasetRoot()) {
			// Only datasetRoot entries directly under the catalog are checked. Paths "/data/" and
			// "data" both normalize to "data" and collide; the first one seen is kept and each
			// later one is reported.
			String path = root.getPath();
			if (path != null && !path.trim().isEmpty()) {
				path = normalizePath(path);
				if (rootPaths.containsKey(path)) {
					result.addError("Duplicate datasetRoot path: '" + path + "' (location: " + root.getLocation() + ")");
				} else {
					rootPaths.put(path, root);
				}
			}
		}
		
		// Check catalog properties
		validatePropertyNames(catalog.getProperty(), "catalog '" + (catalog.getName() != null ? catalog.getName() : "root") + "'", result);
		
		// Check root datasets
		validateSiblingDatasets(catalog.getDataset(), "catalog root", result);

		// Recursively traverse all instances in the catalog EMF model
		TreeIterator<EObject> it = catalog.eAllContents();
		// eAllContents visits every descendant but not the catalog itself, which is why the
		// catalog's own properties and its direct datasets are checked before this loop.
		while (it.hasNext()) {
			EObject obj = it.next();

			if (obj instanceof DatasetType) {
				DatasetType ds = (DatasetType) obj;
				String id = ds.getID();
				if (id != null && !id.trim().isEmpty()) {
					// IDs are trimmed first, so " a" and "a" count as the same ID; the first
					// dataset keeps the ID and each later holder is reported.
					id = id.trim();
					if (datasetIds.containsKey(id)) {
						result.addError("Duplicate dataset/datasetScan ID: '" + id + "' (dataset name: '" + ds.getName() + "')");
					} else {
						datasetIds.put(id, ds);
					}
				}
				
				// Check sibling dataset names of children
				if (!ds.getDataset().isEmpty()) {
					// Each dataset checks its own direct children, so together with the root-level
					// call every container in the tree is covered exactly once.
					validateSiblingDatasets(ds.getDataset(), "dataset '" + (ds.getName() != null ? ds.getName() : id) + "'", result);
				}
				
				// Check property name collisions
				if (!ds.getProperty().isEmpty()) {
					validatePropertyNames(ds.getProperty(), "dataset '" + (ds.getName() != null ? ds.getName() : id) + "'", result);
				}
			}

			// Checked with its own if rather than an else, so an object that is both a DatasetType
			// and a DatasetScanType gets the ID, sibling and property checks as well as the path
			// check.
			if (obj instanceof DatasetScanType) {
				DatasetScanType scan = (DatasetScanType) obj;
				String path = scan.getPath();
				if (path != null && !path.trim().isEmpty()) {
					path = normalizePath(path);
					if (scanPaths.containsKey(path)) {
						result.addError("Duplicate datasetScan path: '" + path + "' (scan name: '" + scan.getName() + "')");
					} else {
						scanPaths.put(path, scan);
					}
				}
			}
		}

		return result;
	}

	private static void collectServices(ServiceType service, Map<String, ServiceType> serviceNames, ValidationResult result) {
		// Null entries in the service lists are skipped without an error.
		if (service == null) return;
		
		String name = service.getName();
		// A named service is registered under its trimmed name; an unnamed one gets an error but
		// its properties and nested services are still checked.
		if (name != null && !name.trim().isEmpty()) {
			name = name.trim();
			if (serviceNames.containsKey(name)) {
				result.addError("Duplicate service name: '" + name + "' (serviceType: " + service.getServiceType() + ")");
			} else {
				serviceNames.put(name, service);
			}
		} else {
			// A missing service name is reported as an error
			result.addError("Service has missing or empty name (serviceType: " + service.getServiceType() + ")");
		}
		
		// Check naming collisions of properties inside service
		validatePropertyNames(service.getProperty(), "service '" + name + "'", result);
		
		// Recurse nested services
		for (ServiceType nested : service.getService()) {
			// Passing the same map down makes service names unique across all nesting depths, not
			// just among siblings.
			collectServices(nested, serviceNames, result);
		}
	}

	private static void validateSiblingDatasets(List<DatasetType> datasets, String containerDesc, ValidationResult result) {
		// A fresh set per call limits uniqueness to one parent's direct children; Set.add returns
		// false on a repeat, and that triggers the error. Blank names are ignored.
		Set<String> siblingNames = new HashSet<>();
		for (DatasetType child : datasets) {
			String name = child.getName();
			if (name != null && !name.trim().isEmpty()) {
				name = name.trim();
				if (!siblingNames.add(name)) {
					result.addError("Duplicate sibling dataset name '" + name + "' under " + containerDesc);
				}
			}
		}
	}

	private static void validatePropertyNames(List<PropertyType> properties, String containerDesc, ValidationResult result) {
		// Same sibling-only scheme as dataset names: each repeat after the first is reported, and
		// blank names are skipped.
		Set<String> propNames = new HashSet<>();
		for (PropertyType prop : properties) {
			String name = prop.getName();
			if (name != null && !name.trim().isEmpty()) {
				name = name.trim();
				if (!propNames.add(name)) {
					result.addError("Duplicate property name '" + name + "' under " + containerDesc);
				}
			}
		}
	}

	/**
	 * Validates the raw catalog.xml string using direct W3C DOM parsing,
	 * without EMF deserialization.
	 */
	public static ValidationResult validateCatalogXml(String xmlContent) {
		// Empty or whitespace-only input is reported and parsing is skipped.
		ValidationResult result = new ValidationResult();
		if (xmlContent == null || xmlContent.trim().isEmpty()) {
			result.addError("Catalog XML content is empty");
			return result;
		}

		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// This feature makes any DOCTYPE a parse failure. If the parser does not support it,
			// the configuration exception is caught below and reported as a parsing error.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(new InputSource(new StringReader(xmlContent)));
		} catch (Exception e) {
			result.addError("Catalog XML parsing error: " + e.getMessage());
			return result;
		}

		// A wrong root element is reported, but the traversal still runs from that root.
		Element root = doc.getDocumentElement();
		String rootName = getLocalOrTagName(root);
		if (!"catalog".equalsIgnoreCase(rootName)) {
			result.addError("Catalog root element must be <catalog>, but found <" + rootName + ">");
		}

		// 1. Collect and validate services
		Map<String, Element> serviceNames = new HashMap<>();
		// Only direct children of the root named service are entered, and recursion continues only
		// through service elements.
		validateXmlServices(root, serviceNames, result);

		// 2. Collect and validate datasets and scans recursively
		Map<String, Element> datasetIds = new HashMap<>();
		Map<String, Element> scanPaths = new HashMap<>();
		Map<String, Element> rootPaths = new HashMap<>();
		// The three maps are shared across the whole recursive walk, while sibling names get a
		// fresh set at each level inside the walk.
		validateXmlDatasetsAndScans(root, datasetIds, scanPaths, rootPaths, result);

		return result;
	}

	private static void validateXmlServices(Element parent, Map<String, Element> serviceNames, ValidationResult result) {
		// Only element nodes are inspected; text, comments and whitespace between tags are
		// skipped.
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			Element el = (Element) node;
			String localName = getLocalOrTagName(el);

			if ("service".equalsIgnoreCase(localName)) {
				// DOM returns an empty string for an absent attribute, so a missing name falls
				// into the error branch below.
				String name = el.getAttribute("name");
				if (name != null && !name.trim().isEmpty()) {
					name = name.trim();
					if (serviceNames.containsKey(name)) {
						result.addError("Duplicate service name: '" + name + "'");
					} else {
						serviceNames.put(name, el);
					}
				} else {
					result.addError("Service element missing 'name' attribute");
				}
				// Check nested property collisions
				validateXmlSiblingProperties(el, result);
				// Recurse
				validateXmlServices(el, serviceNames, result);
			}
		}
	}

	private static void validateXmlDatasetsAndScans(Element parent, Map<String, Element> datasetIds, Map<String, Element> scanPaths, Map<String, Element> rootPaths, ValidationResult result) {
		NodeList children = parent.getChildNodes();
		// New set per parent element, so a name may repeat under different parents without error.
		Set<String> siblingDatasetNames = new HashSet<>();
		
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			Element el = (Element) node;
			String localName = getLocalOrTagName(el);

			// A datasetRoot is checked at whatever level the walk reaches it, and its path
			// uniqueness is shared with all other datasetRoot elements found.
			if ("datasetRoot".equalsIgnoreCase(localName)) {
				String path = el.getAttribute("path");
				if (path != null && !path.trim().isEmpty()) {
					path = normalizePath(path);
					if (rootPaths.containsKey(path)) {
						result.addError("Duplicate datasetRoot path: '" + path + "'");
					} else {
						rootPaths.put(path, el);
					}
				}
			} else if ("dataset".equalsIgnoreCase(localName) || "datasetScan".equalsIgnoreCase(localName) || "catalogRef".equalsIgnoreCase(localName)) {
				String name = el.getAttribute("name");
				if (name != null && !name.trim().isEmpty()) {
					name = name.trim();
					// The parent is labelled by its name attribute, or else by its tag, such as
					// "catalog" at top level.
					String parentDesc = parent.getAttribute("name");
					if (parentDesc.isEmpty()) {
						parentDesc = getLocalOrTagName(parent);
					}
					if (!siblingDatasetNames.add(name)) {
						result.addError("Duplicate sibling dataset name '" + name + "' under <" + parentDesc + ">");
					}
				}

				// Uppercase "ID" takes precedence; lowercase "id" is read only when "ID" is absent
				// or empty.
				String id = el.getAttribute("ID");
				if (id.isEmpty()) id = el.getAttribute("id");
				if (!id.trim().isEmpty()) {
					id = id.trim();
					if (datasetIds.containsKey(id)) {
						result.addError("Duplicate dataset/datasetScan ID: '" + id + "'");
					} else {
						datasetIds.put(id, el);
					}
				}

				if ("datasetScan".equalsIgnoreCase(localName)) {
					String path = el.getAttribute("path");
					if (path != null && !path.trim().isEmpty()) {
						path = normalizePath(path);
						if (scanPaths.containsKey(path)) {
							result.addError("Duplicate datasetScan path: '" + path + "'");
						} else {
							scanPaths.put(path, el);
						}
					}
				}

				// Check local property name collisions
				validateXmlSiblingProperties(el, result);
				// Recurse
				validateXmlDatasetsAndScans(el, datasetIds, scanPaths, rootPaths, result);
			}
		}
	}

	private static void validateXmlSiblingProperties(Element parent, ValidationResult result) {
		// Only direct property children of this element are compared; properties of nested
		// elements are checked when those elements are visited.
		Set<String> propNames = new HashSet<>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			Element el = (Element) node;
			if ("property".equalsIgnoreCase(getLocalOrTagName(el))) {
				String name = el.getAttribute("name");
				if (name != null && !name.trim().isEmpty()) {
					name = name.trim();
					String parentName = parent.getAttribute("name");
					if (parentName.isEmpty()) parentName = getLocalOrTagName(parent);
					if (!propNames.add(name)) {
						result.addError("Duplicate property name '" + name + "' under <" + parentName + ">");
					}
				}
			}
		}
	}

	/**
	 * Validates the raw threddsConfig.xml string using W3C DOM parsing,
	 * reporting parse errors and duplicate datasetRoot paths.
	 */
	public static ValidationResult validateThreddsConfigXml(String xmlContent) {
		// Mirrors validateCatalogXml: empty input and parse failures each produce one error and an
		// early return.
		ValidationResult result = new ValidationResult();
		if (xmlContent == null || xmlContent.trim().isEmpty()) {
			result.addError("threddsConfig.xml content is empty");
			return result;
		}

		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(new InputSource(new StringReader(xmlContent)));
		} catch (Exception e) {
			result.addError("threddsConfig.xml parsing error: " + e.getMessage());
			return result;
		}

		Element root = doc.getDocumentElement();
		String rootName = getLocalOrTagName(root);
		if (!"threddsConfig".equalsIgnoreCase(rootName)) {
			result.addError("Root element of threddsConfig.xml must be <threddsConfig>, but found <" + rootName + ">");
		}

		// Collect and validate datasetRoot paths
		Map<String, Element> datasetRoots = new HashMap<>();
		// Unlike the local-name matching used elsewhere, this matches the exact, case-sensitive
		// tag name anywhere in the document, so a prefixed tag such as "x:datasetRoot" is not
		// found.
		NodeList roots = doc.getElementsByTagName("datasetRoot");
		for (int i = 0; i < roots.getLength(); i++) {
			Node node = roots.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			Element el = (Element) node;
			String path = el.getAttribute("path");
			if (path != null && !path.trim().isEmpty()) {
				path = normalizePath(path);
				if (datasetRoots.containsKey(path)) {
					// An absent location attribute shows up as an empty string in the message.
					result.addError("Duplicate datasetRoot path in threddsConfig.xml: '" + path + "' (location: " + el.getAttribute("location") + ")");
				} else {
					datasetRoots.put(path, el);
				}
			}
		}

		return result;
	}

	private static String getLocalOrTagName(Element el) {
		// getLocalName can return null for elements built without namespace support; the fallback
		// strips any prefix, so "thredds:service" becomes "service".
		String localName = el.getLocalName();
		if (localName != null && !localName.isEmpty()) {
			return localName;
		}
		String tagName = el.getTagName();
		int idx = tagName.indexOf(':');
		if (idx >= 0) {
			return tagName.substring(idx + 1);
		}
		return tagName;
	}

	private static String normalizePath(String path) {
		// Only the ends are changed: "  /data/nc//  " becomes "data/nc", inner slashes are kept,
		// and "/" becomes an empty string.
		if (path == null) return "";
		path = path.trim();
		// Remove leading slashes
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		// Remove trailing slashes
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
}
