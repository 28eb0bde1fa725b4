package org.lanvivio.capella.datascience.thredds.server.model;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Represents a subspace deployment group of a THREDDS server.
 * Each subspace maps to a specific <datasetScan> element inside catalog.xml.
 */
public class DatasetScanSubspace implements Serializable, IPropertySource, IAdaptable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String path;
	private String location;
	private String remoteDestinationPath; // Resolved server destination path

	// Property IDs
	public static final String PROP_SUBSPACE_ID = "subspace.id"; //$NON-NLS-1$
	public static final String PROP_SUBSPACE_NAME = "subspace.name"; //$NON-NLS-1$
	public static final String PROP_SUBSPACE_PATH = "subspace.path"; //$NON-NLS-1$
	public static final String PROP_SUBSPACE_LOCATION = "subspace.location"; //$NON-NLS-1$
	public static final String PROP_SUBSPACE_REMOTE_DEST = "subspace.remoteDestinationPath"; //$NON-NLS-1$

	private static final String CAT_SUBSPACE = "DatasetScan Subspace"; //$NON-NLS-1$

	/**
	 * Creates an empty DatasetScanSubspace
	 */
	public DatasetScanSubspace() {
	}

	/**
	 * Creates a new DatasetScanSubspace
	 * @param id ID attribute from catalog
	 * @param name Formatted capitalized name label
	 * @param path Path attribute from catalog
	 * @param location Server folder location from catalog
	 * @param remoteDestinationPath Resolved remote destination path on the server
	 */
	public DatasetScanSubspace(String id, String name, String path, String location, String remoteDestinationPath) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.location = location;
		this.remoteDestinationPath = remoteDestinationPath;
	}

	/**
	 * Formats the name of a datasetScan based on location path or path attribute.
	 * 1. If location exists, parse final segment (e.g. "/usr/local/tomcat/content/thredds/public/testdata" -> "Testdata")
	 * 2. If path exists, parse final segment (e.g. "testdata" -> "Testdata")
	 * 3. If name exists, use capitalize(name)
	 * 4. Otherwise "Default"
	 */
	public static String formatSubspaceName(String rawName, String rawPath, String rawLocation) {
		// Location takes precedence over path, and the name attribute is used only when neither
		// yields a segment.
		if (rawLocation != null && !rawLocation.trim().isEmpty()) {
			String loc = rawLocation.trim().replace('\\', '/');
			// Only one trailing slash is removed, so "a/b//" gives an empty segment and falls
			// through to the path.
			if (loc.endsWith("/")) {
				loc = loc.substring(0, loc.length() - 1);
			}
			int slash = loc.lastIndexOf('/');
			String segment = slash >= 0 ? loc.substring(slash + 1) : loc;
			if (!segment.isEmpty()) {
				return capitalize(segment);
			}
		}
		if (rawPath != null && !rawPath.trim().isEmpty()) {
			String p = rawPath.trim().replace('\\', '/');
			if (p.endsWith("/")) {
				p = p.substring(0, p.length() - 1);
			}
			int slash = p.lastIndexOf('/');
			String segment = slash >= 0 ? p.substring(slash + 1) : p;
			if (!segment.isEmpty()) {
				return capitalize(segment);
			}
		}
		if (rawName != null && !rawName.trim().isEmpty()) {
			return capitalize(rawName.trim());
		}
		return "Default"; //$NON-NLS-1$
	}

	/**
	 * Turns dashes and underscores into spaces and upper-cases the first char of each word.
	 */
	public static String capitalize(String str) {
		if (str == null || str.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		// Replace dashes/underscores with spaces
		String clean = str.replaceAll("[-_]+", " ").trim(); //$NON-NLS-1$ //$NON-NLS-2$
		if (clean.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder();
		for (String word : clean.split("\\s+")) { //$NON-NLS-1$
			if (!word.isEmpty()) {
				if (sb.length() > 0) sb.append(" "); //$NON-NLS-1$
				sb.append(Character.toUpperCase(word.charAt(0)));
				if (word.length() > 1) {
					sb.append(word.substring(1));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Resolves remote destination path based on datasetScan location/path and server configuration.
	 */
	public static String resolveRemoteDestination(ThreddsServer server, String location, String path) {
		// The emptiness check is on the untrimmed value, so a blank-only content path yields an
		// empty root.
		String rootContent = (server != null && server.getRemoteContentPath() != null && !server.getRemoteContentPath().isEmpty())
				? server.getRemoteContentPath().trim()
				: "/usr/local/tomcat/content/thredds"; //$NON-NLS-1$

		if (location != null && !location.trim().isEmpty()) {
			String loc = location.trim().replace('\\', '/');
			if (loc.startsWith("/")) { //$NON-NLS-1$
				// Absolute locations are used verbatim and the server content root is ignored.
				return loc; // Already absolute remote path
			}
			// remove content/thredds/ prefix if present, then prepend rootContent
			if (loc.startsWith("content/thredds/")) { //$NON-NLS-1$
				// For example, "content/thredds/public/x" with the default root gives
				// "/usr/local/tomcat/content/thredds/public/x".
				return rootContent + "/" + loc.substring("content/thredds/".length()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return rootContent + "/" + loc; //$NON-NLS-1$
		}
		
		if (path != null && !path.trim().isEmpty()) {
			String p = path.trim().replace('\\', '/');
			if (p.startsWith("/")) { //$NON-NLS-1$
				// For example, path "/foo" gives root + "/public/foo".
				p = p.substring(1);
			}
			return rootContent + "/public/" + p; //$NON-NLS-1$
		}
		
		// Default public fallback
		return rootContent + "/public/data"; //$NON-NLS-1$
	}

	/**
	 * Extracts DatasetScanSubspaces from the default catalog and the published catalogs of the ThreddsServer.
	 * Always ensures testdata, reanalysis, and data exist, even if the server is null or has no catalogs.
	 */
	public static List<DatasetScanSubspace> extractSubspaces(ThreddsServer server) {
		Map<String, DatasetScanSubspace> map = new LinkedHashMap<>();

		if (server != null) {
			try {
				List<String> catalogXmls = new ArrayList<>();
				// Seed with our default catalog template
				String defaultXml = "<catalog xmlns=\"http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0\">\n" + //$NON-NLS-1$
					"  <datasetScan name=\"Public Datasets\" ID=\"publicData\" path=\"testdata\" location=\"/usr/local/tomcat/content/thredds/public/testdata\" />\n" + //$NON-NLS-1$
					"  <datasetScan name=\"Reanalysis Data\" ID=\"reanalysisData\" path=\"reanalysis\" location=\"/usr/local/tomcat/content/thredds/public/reanalysis\" />\n" + //$NON-NLS-1$
					"</catalog>"; //$NON-NLS-1$
				// The default template goes in first so that a published catalog whose datasetScan
				// formats to the same name replaces the default entry; LinkedHashMap keeps the
				// first insertion position for that key.
				catalogXmls.add(defaultXml);

				// Read the local workspace copies of published catalogs
				for (ThreddsPublishedResource pub : server.getPublishedResources()) {
					if (pub.getResourceKind() == ThreddsPublishedResource.ResourceKind.THREDDS_CATALOG) {
						String catPath = pub.getLocalWorkspacePath();
						if (catPath != null) {
							File f = new File(catPath);
							if (f.exists() && f.isFile()) {
								try {
									// A catalog that cannot be read is skipped and the remaining
									// catalogs are still parsed.
									String content = Files.readString(f.toPath());
									catalogXmls.add(content);
								} catch (Throwable e) {
									// ignore read failures
								}
							}
						}
					}
				}

				// Parse datasetScan elements in all collected catalog contents
				for (String xml : catalogXmls) {
					parseDatasetScansFromXml(server, xml, map);
				}
			} catch (Throwable t) {
				// Fallback
			}
		}

		// Ensure at least the 3 core subspaces exist if not configured
		if (!map.containsKey("Testdata")) { //$NON-NLS-1$
			String dest = resolveRemoteDestination(server, "/usr/local/tomcat/content/thredds/public/testdata", "testdata"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("Testdata", new DatasetScanSubspace("testdata", "Testdata", "testdata", "/usr/local/tomcat/content/thredds/public/testdata", dest)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		if (!map.containsKey("Reanalysis")) { //$NON-NLS-1$
			String dest = resolveRemoteDestination(server, "/usr/local/tomcat/content/thredds/public/reanalysis", "reanalysis"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("Reanalysis", new DatasetScanSubspace("reanalysis", "Reanalysis", "reanalysis", "/usr/local/tomcat/content/thredds/public/reanalysis", dest)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		if (!map.containsKey("Data")) { //$NON-NLS-1$
			// Unlike the other core entries, this destination comes from the server's data path
			// rather than resolveRemoteDestination, and its location is relative.
			String dest = (server != null && server.getRemoteDataPath() != null) ? server.getRemoteDataPath() : "/usr/local/tomcat/content/thredds/public/data"; //$NON-NLS-1$
			map.put("Data", new DatasetScanSubspace("data", "Data", "data", "content/thredds/public/data", dest)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		return new ArrayList<>(map.values());
	}

	private static void parseDatasetScansFromXml(ThreddsServer server, String xml, Map<String, DatasetScanSubspace> map) {
		if (xml == null || xml.isEmpty()) return;
		try {
			// The attribute group also captures a trailing "/" of a self-closing tag; getAttr only
			// reads quoted values, so it is harmless there.
			Pattern p = Pattern.compile("<datasetScan\\s+([^>]+)>", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
			Matcher m = p.matcher(xml);
			while (m.find()) {
				String attrs = m.group(1);
				String name = getAttr(attrs, "name"); //$NON-NLS-1$
				String id = getAttr(attrs, "ID"); //$NON-NLS-1$
				String path = getAttr(attrs, "path"); //$NON-NLS-1$
				String location = getAttr(attrs, "location"); //$NON-NLS-1$

				String subName = formatSubspaceName(name, path, location);
				String dest = resolveRemoteDestination(server, location, path);

				DatasetScanSubspace sub = new DatasetScanSubspace(
					id != null ? id : subName.toLowerCase(),
					subName,
					path,
					location,
					dest);
				// Add or replace an entry with the same formatted name
				map.put(subName, sub);
			}
		} catch (Throwable t) {
			// Ignore parsing exceptions
		}
	}

	private static String getAttr(String attrs, String name) {
		// Only double-quoted values are matched, and the attribute name is matched
		// case-insensitively.
		Pattern p = Pattern.compile(name + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		Matcher m = p.matcher(attrs);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public String getLocation() { return location; }
	public void setLocation(String location) { this.location = location; }
	public String getRemoteDestinationPath() { return remoteDestinationPath; }
	public void setRemoteDestinationPath(String remoteDestinationPath) { this.remoteDestinationPath = remoteDestinationPath; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		DatasetScanSubspace that = (DatasetScanSubspace) o;
		// Identity depends only on name and destination; changing either through a setter changes
		// the hash code, so do not mutate instances held in hash-based collections.
		return Objects.equals(name, that.name) && Objects.equals(remoteDestinationPath, that.remoteDestinationPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, remoteDestinationPath);
	}

	@Override
	public String toString() {
		return name + " (" + remoteDestinationPath + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	// --- IAdaptable and IPropertySource Implementation ---

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Only IPropertySource is adapted; every other type gives null.
		if (adapter == IPropertySource.class) {
			return adapter.cast(this);
		}
		return null;
	}

	@Override
	public Object getEditableValue() {
		return this;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		List<IPropertyDescriptor> descriptors = new ArrayList<>();

		TextPropertyDescriptor nameDesc = new TextPropertyDescriptor(PROP_SUBSPACE_NAME, "Subspace Name"); //$NON-NLS-1$
		nameDesc.setCategory(CAT_SUBSPACE);
		nameDesc.setDescription("Name of the datasetScan subspace deployment group"); //$NON-NLS-1$
		descriptors.add(nameDesc);

		TextPropertyDescriptor idDesc = new TextPropertyDescriptor(PROP_SUBSPACE_ID, "Subspace ID"); //$NON-NLS-1$
		idDesc.setCategory(CAT_SUBSPACE);
		idDesc.setDescription("DatasetScan ID attribute in catalog.xml"); //$NON-NLS-1$
		descriptors.add(idDesc);

		TextPropertyDescriptor pathDesc = new TextPropertyDescriptor(PROP_SUBSPACE_PATH, "DatasetScan Path"); //$NON-NLS-1$
		pathDesc.setCategory(CAT_SUBSPACE);
		pathDesc.setDescription("Path attribute URL segment under /thredds/"); //$NON-NLS-1$
		descriptors.add(pathDesc);

		TextPropertyDescriptor locDesc = new TextPropertyDescriptor(PROP_SUBSPACE_LOCATION, "Server Location"); //$NON-NLS-1$
		locDesc.setCategory(CAT_SUBSPACE);
		locDesc.setDescription("File system location directory path on server"); //$NON-NLS-1$
		descriptors.add(locDesc);

		TextPropertyDescriptor destDesc = new TextPropertyDescriptor(PROP_SUBSPACE_REMOTE_DEST, "Remote Destination"); //$NON-NLS-1$
		destDesc.setCategory(CAT_SUBSPACE);
		destDesc.setDescription("Resolved remote SFTP file destination path on the server"); //$NON-NLS-1$
		descriptors.add(destDesc);

		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	@Override
	public Object getPropertyValue(Object id) {
		// Null fields are shown as empty strings so the property sheet never shows null.
		if (PROP_SUBSPACE_NAME.equals(id)) return getName() != null ? getName() : ""; //$NON-NLS-1$
		if (PROP_SUBSPACE_ID.equals(id)) return getId() != null ? getId() : ""; //$NON-NLS-1$
		if (PROP_SUBSPACE_PATH.equals(id)) return getPath() != null ? getPath() : ""; //$NON-NLS-1$
		if (PROP_SUBSPACE_LOCATION.equals(id)) return getLocation() != null ? getLocation() : ""; //$NON-NLS-1$
		if (PROP_SUBSPACE_REMOTE_DEST.equals(id)) return getRemoteDestinationPath() != null ? getRemoteDestinationPath() : ""; //$NON-NLS-1$
		return null;
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
		// A null value is ignored and leaves the field unchanged. Other values are stored trimmed.
		if (value == null) return;
		String strVal = value.toString().trim();
		if (PROP_SUBSPACE_NAME.equals(id)) {
			setName(strVal);
		} else if (PROP_SUBSPACE_ID.equals(id)) {
			setId(strVal);
		} else if (PROP_SUBSPACE_PATH.equals(id)) {
			setPath(strVal);
		} else if (PROP_SUBSPACE_LOCATION.equals(id)) {
			setLocation(strVal);
		} else if (PROP_SUBSPACE_REMOTE_DEST.equals(id)) {
			setRemoteDestinationPath(strVal);
		}
	}

	@Override
	public boolean isPropertySet(Object id) {
		// Properties are never reported as set, and reset does nothing.
		return false;
	}

	@Override
	public void resetPropertyValue(Object id) {
	}
}
