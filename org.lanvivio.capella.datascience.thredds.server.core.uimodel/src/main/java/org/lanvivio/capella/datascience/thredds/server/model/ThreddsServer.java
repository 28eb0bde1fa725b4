/*
 * Models one THREDDS server deployment: its identity, run status, network and SFTP settings,
 * deployment settings and remote paths, plus the resources published to it. The service URLs are
 * derived on each call from host and httpPort. Published resources live in a copy-on-write list,
 * where adding an equal resource updates the stored entry instead of duplicating it. Tree nodes
 * for SFTP browsing and for the published list are built lazily, cached in transient fields and
 * rebuilt after deserialization. The Eclipse Properties view reads and edits the model through the
 * IPropertySource methods. Only edits made through setPropertyValue fire change events, and they
 * reach listeners added with addPropertyChangeListener; the plain setters notify no one.
 */
package org.lanvivio.capella.datascience.thredds.server.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode;

/**
 * THREDDS Server Configuration Model Entity.
 * 
 * Represents a target THREDDS server deployment of one of these types:
 * - Docker container
 * - Conda environment
 * - Remote SFTP server
 * 
 * Also implements IPropertySource to show the configuration in the Eclipse Properties view
 * with grouped categories (General, Network, Deployment, Paths, Endpoints, Publishing).
 * 
 * Derives service URLs (HTTP base, TDS catalog, ncWMS capabilities) and tracks
 * the list of published resources.
 */
public class ThreddsServer implements Serializable, IPropertySource, IAdaptable {

	/**
	 * Kept at 1; changing it makes streams written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	// --- Identity & Core Configuration State ---
	private String id;
	/**
	 * May stay null; getName then returns a label built from the first eight characters of id, so
	 * this field and getName can differ.
	 */
	private String name;
	/**
	 * Defaults to DOCKER for the no-arg constructor. toString and getPropertyValue dereference it
	 * without a null check, so it is expected to be non-null.
	 */
	private ServerType serverType = ServerType.DOCKER;

	// --- Runtime & Operational Status ---
	private ServerStatus serverStatus = ServerStatus.STOPPED;
	/**
	 * May be set to null through the setter; getVsftpdStatus maps null back to UNKNOWN.
	 */
	private VsftpdStatus vsftpdStatus = VsftpdStatus.UNKNOWN;

	// --- Network Connectivity Parameters ---
	private String host = "localhost";
	private int httpPort = 8080;
	private int httpsPort = 8443;
	/**
	 * The SFTP port, user and host are baked into the mount node label when that node is created.
	 */
	private int sftpPort = 2222;
	private String sftpUser = "thredds";
	private String sftpPassword = "thredds";
	private String sftpKeyPath = "";
	/**
	 * Starts equal to the remoteContentPath default; if it is later made blank, getSftpHomeDir
	 * falls back to remoteContentPath.
	 */
	private String sftpHomeDir = "/usr/local/tomcat/content/thredds";

	// --- Deployment Environment Configuration ---
	private String dockerImage = "unidata/thredds-docker:latest";
	private String dockerContainerName = "thredds-server";
	/**
	 * Empty until set through setDockerContainerId. The property sheet shows it read-only, and
	 * setPropertyValue has no branch for it.
	 */
	private String dockerContainerId = "";
	private String condaEnvName = "thredds-env";

	// --- Remote Content directories mapping ---
	private String remoteContentPath = "/usr/local/tomcat/content/thredds";
	/**
	 * Starts under remoteContentPath, but nothing in this class keeps the two paths consistent
	 * when one of them changes.
	 */
	private String remoteDataPath = "/usr/local/tomcat/content/thredds/public/data";
	/**
	 * This and threddsConfigXmlPath hold bare file names that the property descriptions place
	 * inside the remote content directory.
	 */
	private String catalogXmlPath = "catalog.xml";
	private String threddsConfigXmlPath = "threddsConfig.xml";

	// --- Tracked Synced resources container ---
	private final List<ThreddsPublishedResource> publishedResources = new CopyOnWriteArrayList<>();

	// Browse path & transient tree node caching
	private String currentSftpPath;
	/**
	 * Transient, so it is null after deserialization; getSftpMountNode rebuilds it on demand for
	 * the current browse path.
	 */
	private transient ThreddsSftpMountNode sftpMountNode;
	/**
	 * Transient and lazily created by getPublishedResourcesNode; it stays null after
	 * deserialization until that method is called again.
	 */
	private transient ThreddsPublishedResourcesNode publishedResourcesNode;

	/**
	 * Created only when the first listener is added. Being transient, it is null after
	 * deserialization, and events fired before a listener is re-added are dropped.
	 */
	private transient PropertyChangeSupport propertyChangeSupport;

	// Property IDs
	public static final String PROP_ID = "server.id";
	/**
	 * These keys are what the Properties view passes back to getPropertyValue and
	 * setPropertyValue, and they also name the fired events. Each key must be distinct, because
	 * lookup runs through a chain of equals checks.
	 */
	public static final String PROP_NAME = "server.name";
	public static final String PROP_SERVER_TYPE = "server.serverType";
	public static final String PROP_SERVER_STATUS = "server.serverStatus";
	public static final String PROP_VSFTPD_STATUS = "server.vsftpdStatus";
	public static final String PROP_HOST = "server.host";
	public static final String PROP_HTTP_PORT = "server.httpPort";
	public static final String PROP_HTTPS_PORT = "server.httpsPort";
	public static final String PROP_SFTP_PORT = "server.sftpPort";
	public static final String PROP_SFTP_USER = "server.sftpUser";
	public static final String PROP_SFTP_PASSWORD = "server.sftpPassword";
	public static final String PROP_SFTP_KEY_PATH = "server.sftpKeyPath";
	public static final String PROP_SFTP_HOME_DIR = "server.sftpHomeDir";
	public static final String PROP_DOCKER_IMAGE = "server.dockerImage";
	public static final String PROP_DOCKER_CONTAINER = "server.dockerContainerName";
	public static final String PROP_DOCKER_CONTAINER_ID = "server.dockerContainerId";
	public static final String PROP_CONDA_ENV = "server.condaEnvName";
	public static final String PROP_REMOTE_CONTENT_PATH = "server.remoteContentPath";
	public static final String PROP_REMOTE_DATA_PATH = "server.remoteDataPath";
	public static final String PROP_CATALOG_XML_PATH = "server.catalogXmlPath";
	public static final String PROP_THREDDS_CONFIG_XML_PATH = "server.threddsConfigXmlPath";
	/**
	 * These last five ids are display-only: they use plain PropertyDescriptors, and
	 * setPropertyValue has no branch for them.
	 */
	public static final String PROP_HTTP_BASE_URL = "server.httpBaseUrl";
	public static final String PROP_CATALOG_URL = "server.catalogUrl";
	public static final String PROP_CATALOG_XML_URL = "server.catalogXmlUrl";
	public static final String PROP_WMS_URL = "server.wmsCapabilitiesUrl";
	public static final String PROP_PUBLISHED_COUNT = "server.publishedResourcesCount";

	// Property Sheet Category Labels
	private static final String CAT_GENERAL = "General";
	private static final String CAT_NETWORK = "Network & SFTP";
	private static final String CAT_DEPLOYMENT = "Deployment & Environment";
	private static final String CAT_PATHS = "Server Paths";
	private static final String CAT_ENDPOINTS = "Service Endpoints";
	private static final String CAT_PUBLISHING = "Publishing";

	public ThreddsServer() {
		// A random UUID string; getName's fallback label takes its first eight characters.
		this.id = UUID.randomUUID().toString();
	}

	public ThreddsServer(String name, ServerType serverType) {
		// Runs the no-arg constructor first so the id exists before name and type are set; the
		// serverType argument replaces the DOCKER default as given.
		this();
		this.name = name;
		this.serverType = serverType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		// For an id beginning "1a2b3c4d-", an unnamed server reads "THREDDS Server (1a2b3c4d)".
		// Only null triggers the fallback, so an empty name is returned as "".
		return name != null ? name : "THREDDS Server (" + id.substring(0, 8) + ")";
	}

	public void setName(String name) {
		this.name = name;
	}

	public ServerType getServerType() {
		return serverType;
	}

	public void setServerType(ServerType serverType) {
		this.serverType = serverType;
	}

	public ServerStatus getServerStatus() {
		return serverStatus;
	}

	public void setServerStatus(ServerStatus serverStatus) {
		this.serverStatus = serverStatus;
	}

	public VsftpdStatus getVsftpdStatus() {
		// Mapping null to UNKNOWN lets getPropertyValue call getLabel on the result without a null
		// check.
		return vsftpdStatus != null ? vsftpdStatus : VsftpdStatus.UNKNOWN;
	}

	public void setVsftpdStatus(VsftpdStatus vsftpdStatus) {
		this.vsftpdStatus = vsftpdStatus;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(int httpsPort) {
		this.httpsPort = httpsPort;
	}

	public int getSftpPort() {
		return sftpPort;
	}

	public void setSftpPort(int sftpPort) {
		this.sftpPort = sftpPort;
	}

	public String getSftpUser() {
		return sftpUser;
	}

	public void setSftpUser(String sftpUser) {
		this.sftpUser = sftpUser;
	}

	public String getSftpPassword() {
		return sftpPassword;
	}

	public void setSftpPassword(String sftpPassword) {
		this.sftpPassword = sftpPassword;
	}

	public String getSftpKeyPath() {
		return sftpKeyPath;
	}

	public void setSftpKeyPath(String sftpKeyPath) {
		this.sftpKeyPath = sftpKeyPath;
	}

	public String getSftpHomeDir() {
		// A null or blank home directory falls back to the trimmed remoteContentPath, or to the
		// fixed default if that is blank too. For example, "  " with remoteContentPath " /data/tds
		// " yields "/data/tds". A non-blank value is returned trimmed.
		if (sftpHomeDir == null || sftpHomeDir.trim().isEmpty()) {
			if (remoteContentPath != null && !remoteContentPath.trim().isEmpty()) {
				return remoteContentPath.trim();
			}
			return "/usr/local/tomcat/content/thredds";
		}
		return sftpHomeDir.trim();
	}

	public void setSftpHomeDir(String sftpHomeDir) {
		this.sftpHomeDir = sftpHomeDir;
	}

	public String getCurrentSftpPath() {
		// An unset or blank browse path starts from the SFTP home directory. A path that is set is
		// returned without trimming.
		if (currentSftpPath == null || currentSftpPath.trim().isEmpty()) {
			return (getSftpHomeDir() != null && !getSftpHomeDir().trim().isEmpty()) ? getSftpHomeDir() : "/usr/local/tomcat/content/thredds";
		}
		return currentSftpPath;
	}

	public void setCurrentSftpPath(String currentSftpPath) {
		this.currentSftpPath = currentSftpPath;
		// Clearing the cache makes the next getSftpMountNode call build a fresh node for the new
		// path.
		this.sftpMountNode = null; // Reset memoized mount tree root
	}

	public ThreddsSftpMountNode getSftpMountNode() {
		String mountPath = getCurrentSftpPath();
		// With the defaults this is "Remote File System
		// [thredds@localhost:2222/usr/local/tomcat/content/thredds]"; the port and path join
		// without a separator because the path starts with "/".
		String label = "Remote File System [" + getSftpUser() + "@" + getHost() + ":" + getSftpPort() + mountPath + "]";
		// The cached node is kept while its mount path equals the current one; Objects.equals also
		// covers a null mount path. The label is recomputed on every call but used only when a new
		// node is built, so later changes to user, host or port do not reach an existing node.
		if (sftpMountNode == null || !Objects.equals(sftpMountNode.getMountPath(), mountPath)) {
			sftpMountNode = new ThreddsSftpMountNode(this, mountPath, label);
		}
		return sftpMountNode;
	}

	/**
	 * Returns/creates the node listing this server's published resources.
	 * @return ThreddsPublishedResourcesNode representing this server's published resource list
	 */
	public ThreddsPublishedResourcesNode getPublishedResourcesNode() {
		// Created once and then returned for the life of the object.
		if (publishedResourcesNode == null) {
			publishedResourcesNode = new ThreddsPublishedResourcesNode(this);
		}
		return publishedResourcesNode;
	}

	// --- Docker runtime properties ---
	public String getDockerImage() {
		return dockerImage;
	}

	public void setDockerImage(String dockerImage) {
		this.dockerImage = dockerImage;
	}

	public String getDockerContainerName() {
		return dockerContainerName;
	}

	public void setDockerContainerName(String dockerContainerName) {
		this.dockerContainerName = dockerContainerName;
	}

	public String getDockerContainerId() {
		return dockerContainerId;
	}

	public void setDockerContainerId(String dockerContainerId) {
		this.dockerContainerId = dockerContainerId;
	}

	public String getCondaEnvName() {
		return condaEnvName;
	}

	public void setCondaEnvName(String condaEnvName) {
		this.condaEnvName = condaEnvName;
	}

	// --- Content path getters/setters ---
	public String getRemoteContentPath() {
		return remoteContentPath;
	}

	public void setRemoteContentPath(String remoteContentPath) {
		this.remoteContentPath = remoteContentPath;
	}

	public String getRemoteDataPath() {
		return remoteDataPath;
	}

	public void setRemoteDataPath(String remoteDataPath) {
		this.remoteDataPath = remoteDataPath;
	}

	public String getCatalogXmlPath() {
		return catalogXmlPath;
	}

	public void setCatalogXmlPath(String catalogXmlPath) {
		this.catalogXmlPath = catalogXmlPath;
	}

	public String getThreddsConfigXmlPath() {
		return threddsConfigXmlPath;
	}

	public void setThreddsConfigXmlPath(String threddsConfigXmlPath) {
		this.threddsConfigXmlPath = threddsConfigXmlPath;
	}

	// --- Published Resources management ---
	public List<ThreddsPublishedResource> getPublishedResources() {
		// Returns an unmodifiable snapshot copy. Callers cannot alter the internal list, and later
		// adds or removes do not show in a list already returned.
		return Collections.unmodifiableList(new ArrayList<>(publishedResources));
	}

	public void addPublishedResource(ThreddsPublishedResource resource) {
		// A null resource is ignored.
		if (resource != null) {
			// Matching uses ThreddsPublishedResource.equals. On a match, the stored object keeps
			// its identity and only its file size, sync time, synced flag and catalog dataset URL
			// are copied from the argument, so the list holds one entry per equal resource.
			int idx = this.publishedResources.indexOf(resource);
			if (idx >= 0) {
				ThreddsPublishedResource existing = this.publishedResources.get(idx);
				existing.setFileSize(resource.getFileSize());
				existing.setLastSyncTime(resource.getLastSyncTime());
				existing.setSynced(resource.isSynced());
				existing.setCatalogDatasetUrl(resource.getCatalogDatasetUrl());
			} else {
				this.publishedResources.add(resource);
			}
		}
	}

	public void removePublishedResource(ThreddsPublishedResource resource) {
		// Removes the first equal entry; nothing happens if there is no match.
		this.publishedResources.remove(resource);
	}

	// --- Dynamic Derived Service URLs ---
	public String getHttpBaseUrl() {
		return "http://" + host + ":" + httpPort + "/thredds";
	}

	public String getCatalogUrl() {
		// Every endpoint is built from getHttpBaseUrl, so changing host or httpPort moves all four
		// URLs at once.
		return getHttpBaseUrl() + "/catalog/catalog.html";
	}

	public String getCatalogXmlUrl() {
		return getHttpBaseUrl() + "/catalog/catalog.xml";
	}

	public String getWmsCapabilitiesUrl() {
		// Appends a fixed WMS 1.3.0 GetCapabilities query to the base URL.
		return getHttpBaseUrl() + "/wms?service=WMS&version=1.3.0&request=GetCapabilities";
	}

	@Override
	public String toString() {
		// Produces something like "My TDS [<type label> - <status label>]", and relies on
		// serverType and serverStatus being non-null.
		return getName() + " [" + serverType.getLabel() + " - " + serverStatus.getLabel() + "]";
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Lazy creation means a server with no listeners carries no support object.
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		// Removing a listener before any was added is a no-op.
		if (propertyChangeSupport != null) {
			propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}

	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// Does nothing until a listener has been added. PropertyChangeSupport also skips the event
		// when old and new are equal and non-null.
		if (propertyChangeSupport != null) {
			propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Only an exact IPropertySource request is answered, with this object; every other class
		// gets null.
		if (adapter == IPropertySource.class) {
			return adapter.cast(this);
		}
		return null;
	}

	// --- IPropertySource Implementation ---

	private static final String[] SERVER_TYPE_LABELS = { ServerType.DOCKER.getLabel(), ServerType.CONDA.getLabel(),
			ServerType.REMOTE_SFTP.getLabel() };

	@Override
	public Object getEditableValue() {
		// The Properties view edits this object directly, not a copy.
		return this;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Rebuilt on every call. TextPropertyDescriptor entries get a text cell editor, while
		// plain PropertyDescriptor entries have none and so are read-only in the view.
		List<IPropertyDescriptor> descriptors = new ArrayList<>();

		// General Category
		PropertyDescriptor idDesc = new PropertyDescriptor(PROP_ID, "Server ID");
		idDesc.setCategory(CAT_GENERAL);
		idDesc.setDescription("Unique identifier for this THREDDS server configuration");
		descriptors.add(idDesc);

		TextPropertyDescriptor nameDesc = new TextPropertyDescriptor(PROP_NAME, "Server Name");
		nameDesc.setCategory(CAT_GENERAL);
		nameDesc.setDescription("Display name of the THREDDS server");
		descriptors.add(nameDesc);

		// The combo works with Integer indexes. getPropertyValue returns the enum ordinal, and
		// setPropertyValue maps the index back through ServerType.values(), so the label array
		// must follow the enum's declaration order.
		ComboBoxPropertyDescriptor typeDesc = new ComboBoxPropertyDescriptor(PROP_SERVER_TYPE, "Server Type", SERVER_TYPE_LABELS);
		typeDesc.setCategory(CAT_GENERAL);
		typeDesc.setDescription("Runtime deployment architecture (Docker container, Conda local env, or Remote SFTP)");
		descriptors.add(typeDesc);

		PropertyDescriptor statusDesc = new PropertyDescriptor(PROP_SERVER_STATUS, "TDS Status");
		statusDesc.setCategory(CAT_GENERAL);
		statusDesc.setDescription("Current runtime status of the THREDDS Data Server daemon");
		descriptors.add(statusDesc);

		PropertyDescriptor vsftpdDesc = new PropertyDescriptor(PROP_VSFTPD_STATUS, "vsftpd Daemon Status");
		vsftpdDesc.setCategory(CAT_GENERAL);
		vsftpdDesc.setDescription("Current status of the vsftpd SFTP file transfer service");
		descriptors.add(vsftpdDesc);

		// Network & SFTP Category
		TextPropertyDescriptor hostDesc = new TextPropertyDescriptor(PROP_HOST, "Host / IP Address");
		hostDesc.setCategory(CAT_NETWORK);
		hostDesc.setDescription("Target hostname or IP address of the THREDDS server");
		descriptors.add(hostDesc);

		TextPropertyDescriptor httpPortDesc = new TextPropertyDescriptor(PROP_HTTP_PORT, "HTTP Port");
		httpPortDesc.setCategory(CAT_NETWORK);
		httpPortDesc.setDescription("TCP port for HTTP web services (ncWMS, TDS catalog, OPENDAP, DAP4)");
		descriptors.add(httpPortDesc);

		TextPropertyDescriptor httpsPortDesc = new TextPropertyDescriptor(PROP_HTTPS_PORT, "HTTPS Port");
		httpsPortDesc.setCategory(CAT_NETWORK);
		httpsPortDesc.setDescription("TCP port for secure HTTPS web services");
		descriptors.add(httpsPortDesc);

		TextPropertyDescriptor sftpPortDesc = new TextPropertyDescriptor(PROP_SFTP_PORT, "SFTP Port");
		sftpPortDesc.setCategory(CAT_NETWORK);
		sftpPortDesc.setDescription("TCP port for SSH/SFTP data and catalog deployment");
		descriptors.add(sftpPortDesc);

		TextPropertyDescriptor sftpUserDesc = new TextPropertyDescriptor(PROP_SFTP_USER, "SFTP Username");
		sftpUserDesc.setCategory(CAT_NETWORK);
		sftpUserDesc.setDescription("Username for SFTP authentication");
		descriptors.add(sftpUserDesc);

		TextPropertyDescriptor sftpPassDesc = new TextPropertyDescriptor(PROP_SFTP_PASSWORD, "SFTP Password");
		sftpPassDesc.setCategory(CAT_NETWORK);
		sftpPassDesc.setDescription("Password for SFTP authentication");
		descriptors.add(sftpPassDesc);

		TextPropertyDescriptor sftpKeyDesc = new TextPropertyDescriptor(PROP_SFTP_KEY_PATH, "SFTP Key Path");
		sftpKeyDesc.setCategory(CAT_NETWORK);
		sftpKeyDesc.setDescription("Local file path to private SSH key for key-based authentication");
		descriptors.add(sftpKeyDesc);

		TextPropertyDescriptor sftpHomeDesc = new TextPropertyDescriptor(PROP_SFTP_HOME_DIR, "SFTP Home Directory");
		sftpHomeDesc.setCategory(CAT_NETWORK);
		sftpHomeDesc.setDescription("Root home directory for SFTP uploads");
		descriptors.add(sftpHomeDesc);

		// Deployment & Environment Category
		TextPropertyDescriptor imageDesc = new TextPropertyDescriptor(PROP_DOCKER_IMAGE, "Docker Image");
		imageDesc.setCategory(CAT_DEPLOYMENT);
		imageDesc.setDescription("Docker container image repository and tag");
		descriptors.add(imageDesc);

		TextPropertyDescriptor containerDesc = new TextPropertyDescriptor(PROP_DOCKER_CONTAINER, "Container Name");
		containerDesc.setCategory(CAT_DEPLOYMENT);
		containerDesc.setDescription("Local Docker container instance name");
		descriptors.add(containerDesc);

		// Read-only here; the container id can be changed only by code calling
		// setDockerContainerId.
		PropertyDescriptor containerIdDesc = new PropertyDescriptor(PROP_DOCKER_CONTAINER_ID, "Container ID");
		containerIdDesc.setCategory(CAT_DEPLOYMENT);
		containerIdDesc.setDescription("Active Docker container ID hash");
		descriptors.add(containerIdDesc);

		TextPropertyDescriptor condaEnvDesc = new TextPropertyDescriptor(PROP_CONDA_ENV, "Conda Environment");
		condaEnvDesc.setCategory(CAT_DEPLOYMENT);
		condaEnvDesc.setDescription("Named Conda environment running local THREDDS runtime");
		descriptors.add(condaEnvDesc);

		// Server Paths Category
		TextPropertyDescriptor contentPathDesc = new TextPropertyDescriptor(PROP_REMOTE_CONTENT_PATH, "Remote Content Root");
		contentPathDesc.setCategory(CAT_PATHS);
		contentPathDesc.setDescription("Absolute directory on server hosting content/thredds directory");
		descriptors.add(contentPathDesc);

		TextPropertyDescriptor dataPathDesc = new TextPropertyDescriptor(PROP_REMOTE_DATA_PATH, "Remote Data Path");
		dataPathDesc.setCategory(CAT_PATHS);
		dataPathDesc.setDescription("Directory on server where NetCDF datasets are published");
		descriptors.add(dataPathDesc);

		TextPropertyDescriptor catXmlPathDesc = new TextPropertyDescriptor(PROP_CATALOG_XML_PATH, "Catalog XML Path");
		catXmlPathDesc.setCategory(CAT_PATHS);
		catXmlPathDesc.setDescription("Relative path to primary catalog.xml within remote content directory");
		descriptors.add(catXmlPathDesc);

		TextPropertyDescriptor cfgXmlPathDesc = new TextPropertyDescriptor(PROP_THREDDS_CONFIG_XML_PATH, "threddsConfig.xml Path");
		cfgXmlPathDesc.setCategory(CAT_PATHS);
		cfgXmlPathDesc.setDescription("Relative path to threddsConfig.xml within remote content directory");
		descriptors.add(cfgXmlPathDesc);

		// Service URLs Category
		PropertyDescriptor httpBaseDesc = new PropertyDescriptor(PROP_HTTP_BASE_URL, "HTTP Base URL");
		httpBaseDesc.setCategory(CAT_ENDPOINTS);
		httpBaseDesc.setDescription("Base URL for THREDDS web services");
		descriptors.add(httpBaseDesc);

		PropertyDescriptor catUrlDesc = new PropertyDescriptor(PROP_CATALOG_URL, "Catalog HTML URL");
		catUrlDesc.setCategory(CAT_ENDPOINTS);
		catUrlDesc.setDescription("Browser HTML catalog URL");
		descriptors.add(catUrlDesc);

		PropertyDescriptor catXmlUrlDesc = new PropertyDescriptor(PROP_CATALOG_XML_URL, "Catalog XML URL");
		catXmlUrlDesc.setCategory(CAT_ENDPOINTS);
		catXmlUrlDesc.setDescription("Direct XML service endpoint for catalog");
		descriptors.add(catXmlUrlDesc);

		PropertyDescriptor wmsUrlDesc = new PropertyDescriptor(PROP_WMS_URL, "ncWMS Capabilities URL");
		wmsUrlDesc.setCategory(CAT_ENDPOINTS);
		wmsUrlDesc.setDescription("WMS 1.3.0 GetCapabilities endpoint for geospatial layers");
		descriptors.add(wmsUrlDesc);

		// Publishing Category
		PropertyDescriptor pubCountDesc = new PropertyDescriptor(PROP_PUBLISHED_COUNT, "Published Resources Count");
		pubCountDesc.setCategory(CAT_PUBLISHING);
		pubCountDesc.setDescription("Total number of data resources, catalogs, and WMS configurations published to this server");
		descriptors.add(pubCountDesc);

		// The descriptor order decides the order in which the view receives the properties.
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	@Override
	public Object getPropertyValue(Object id) {
		// String properties return "" in place of null so text cell editors always get a string.
		if (PROP_ID.equals(id)) return getId() != null ? getId() : "";
		if (PROP_NAME.equals(id)) return getName() != null ? getName() : "";
		// Returns the ordinal, not the label, because the combo descriptor expects an index.
		if (PROP_SERVER_TYPE.equals(id)) return getServerType().ordinal();
		if (PROP_SERVER_STATUS.equals(id)) return getServerStatus().getLabel();
		if (PROP_VSFTPD_STATUS.equals(id)) return getVsftpdStatus().getLabel();
		if (PROP_HOST.equals(id)) return getHost() != null ? getHost() : "";
		// Ports are returned as strings because text cell editors edit strings; setPropertyValue
		// parses them back.
		if (PROP_HTTP_PORT.equals(id)) return String.valueOf(getHttpPort());
		if (PROP_HTTPS_PORT.equals(id)) return String.valueOf(getHttpsPort());
		if (PROP_SFTP_PORT.equals(id)) return String.valueOf(getSftpPort());
		if (PROP_SFTP_USER.equals(id)) return getSftpUser() != null ? getSftpUser() : "";
		if (PROP_SFTP_PASSWORD.equals(id)) return getSftpPassword() != null ? getSftpPassword() : "";
		if (PROP_SFTP_KEY_PATH.equals(id)) return getSftpKeyPath() != null ? getSftpKeyPath() : "";
		if (PROP_SFTP_HOME_DIR.equals(id)) return getSftpHomeDir() != null ? getSftpHomeDir() : "";
		if (PROP_DOCKER_IMAGE.equals(id)) return getDockerImage() != null ? getDockerImage() : "";
		if (PROP_DOCKER_CONTAINER.equals(id)) return getDockerContainerName() != null ? getDockerContainerName() : "";
		if (PROP_DOCKER_CONTAINER_ID.equals(id)) return getDockerContainerId() != null ? getDockerContainerId() : "";
		if (PROP_CONDA_ENV.equals(id)) return getCondaEnvName() != null ? getCondaEnvName() : "";
		if (PROP_REMOTE_CONTENT_PATH.equals(id)) return getRemoteContentPath() != null ? getRemoteContentPath() : "";
		if (PROP_REMOTE_DATA_PATH.equals(id)) return getRemoteDataPath() != null ? getRemoteDataPath() : "";
		if (PROP_CATALOG_XML_PATH.equals(id)) return getCatalogXmlPath() != null ? getCatalogXmlPath() : "";
		if (PROP_THREDDS_CONFIG_XML_PATH.equals(id)) return getThreddsConfigXmlPath() != null ? getThreddsConfigXmlPath() : "";
		if (PROP_HTTP_BASE_URL.equals(id)) return getHttpBaseUrl();
		if (PROP_CATALOG_URL.equals(id)) return getCatalogUrl();
		if (PROP_CATALOG_XML_URL.equals(id)) return getCatalogXmlUrl();
		if (PROP_WMS_URL.equals(id)) return getWmsCapabilitiesUrl();
		// Counts a fresh snapshot, so three published resources display as "3".
		if (PROP_PUBLISHED_COUNT.equals(id)) return String.valueOf(getPublishedResources().size());
		// Unknown ids get null.
		return null;
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
		// Null values are ignored. Every other value is turned into a trimmed string, which most
		// branches below store.
		if (value == null) return;
		String strVal = value.toString().trim();

		// Ids with no branch here, such as the id, statuses, container id, URLs and count, fall
		// through and change nothing.
		if (PROP_NAME.equals(id)) {
			// The old value comes from getName, so for an unnamed server the event carries the
			// generated fallback label rather than null. Blank input is stored as "".
			String old = getName();
			setName(strVal);
			firePropertyChange(PROP_NAME, old, strVal);
		} else if (PROP_SERVER_TYPE.equals(id)) {
			// A non-Integer value is treated as index 0, the first enum constant. A negative or
			// too-large index leaves the type unchanged and fires nothing.
			int idx = (value instanceof Integer) ? (Integer) value : 0;
			if (idx >= 0 && idx < ServerType.values().length) {
				ServerType old = getServerType();
				setServerType(ServerType.values()[idx]);
				firePropertyChange(PROP_SERVER_TYPE, old, getServerType());
			}
		} else if (PROP_HOST.equals(id)) {
			String old = getHost();
			setHost(strVal);
			firePropertyChange(PROP_HOST, old, strVal);
		} else if (PROP_HTTP_PORT.equals(id)) {
			// The old value is read and the input parsed before the setter runs, so input such as
			// "80a" or "" throws before anything is stored and no event fires. Any value
			// Integer.parseInt accepts is stored, for example "70000".
			try {
				int old = getHttpPort();
				int p = Integer.parseInt(strVal);
				setHttpPort(p);
				firePropertyChange(PROP_HTTP_PORT, old, p);
			} catch (Exception e) { /* Ignore non-integer values */ }
		} else if (PROP_HTTPS_PORT.equals(id)) {
			try {
				int old = getHttpsPort();
				int p = Integer.parseInt(strVal);
				setHttpsPort(p);
				firePropertyChange(PROP_HTTPS_PORT, old, p);
			} catch (Exception e) { /* Ignore non-integer values */ }
		} else if (PROP_SFTP_PORT.equals(id)) {
			try {
				int old = getSftpPort();
				int p = Integer.parseInt(strVal);
				setSftpPort(p);
				firePropertyChange(PROP_SFTP_PORT, old, p);
			} catch (Exception e) { /* Ignore non-integer values */ }
		} else if (PROP_SFTP_USER.equals(id)) {
			String old = getSftpUser();
			setSftpUser(strVal);
			firePropertyChange(PROP_SFTP_USER, old, strVal);
		} else if (PROP_SFTP_PASSWORD.equals(id)) {
			String old = getSftpPassword();
			// Unlike the other text fields, the password keeps the untrimmed value.toString(), so
			// leading and trailing spaces survive.
			setSftpPassword(value.toString());
			firePropertyChange(PROP_SFTP_PASSWORD, old, value.toString());
		} else if (PROP_SFTP_KEY_PATH.equals(id)) {
			String old = getSftpKeyPath();
			setSftpKeyPath(strVal);
			firePropertyChange(PROP_SFTP_KEY_PATH, old, strVal);
		} else if (PROP_SFTP_HOME_DIR.equals(id)) {
			// The old value goes through getSftpHomeDir's fallback, so the event can report the
			// derived path instead of the stored blank.
			String old = getSftpHomeDir();
			setSftpHomeDir(strVal);
			firePropertyChange(PROP_SFTP_HOME_DIR, old, strVal);
		} else if (PROP_DOCKER_IMAGE.equals(id)) {
			String old = getDockerImage();
			setDockerImage(strVal);
			firePropertyChange(PROP_DOCKER_IMAGE, old, strVal);
		} else if (PROP_DOCKER_CONTAINER.equals(id)) {
			String old = getDockerContainerName();
			setDockerContainerName(strVal);
			firePropertyChange(PROP_DOCKER_CONTAINER, old, strVal);
		} else if (PROP_CONDA_ENV.equals(id)) {
			String old = getCondaEnvName();
			setCondaEnvName(strVal);
			firePropertyChange(PROP_CONDA_ENV, old, strVal);
		} else if (PROP_REMOTE_CONTENT_PATH.equals(id)) {
			String old = getRemoteContentPath();
			// When sftpHomeDir is blank, this also changes what getSftpHomeDir returns, but only
			// the content-path event fires.
			setRemoteContentPath(strVal);
			firePropertyChange(PROP_REMOTE_CONTENT_PATH, old, strVal);
		} else if (PROP_REMOTE_DATA_PATH.equals(id)) {
			String old = getRemoteDataPath();
			setRemoteDataPath(strVal);
			firePropertyChange(PROP_REMOTE_DATA_PATH, old, strVal);
		} else if (PROP_CATALOG_XML_PATH.equals(id)) {
			String old = getCatalogXmlPath();
			setCatalogXmlPath(strVal);
			firePropertyChange(PROP_CATALOG_XML_PATH, old, strVal);
		} else if (PROP_THREDDS_CONFIG_XML_PATH.equals(id)) {
			String old = getThreddsConfigXmlPath();
			setThreddsConfigXmlPath(strVal);
			firePropertyChange(PROP_THREDDS_CONFIG_XML_PATH, old, strVal);
		}
	}

	/**
	 * Returns false for every id, so no property is ever reported as changed from a default.
	 */
	@Override
	public boolean isPropertySet(Object id) {
		return false;
	}

	@Override
	public void resetPropertyValue(Object id) {
	}
}
