/*
 * Holds one catalog or dataset entry found on a distant server, with its location, size, time,
 * session and publication state, for display and matching. Path getters fill gaps from other
 * fields: the relative path comes from the explicit value, else the distant path minus the
 * workspace root, else the name. The directory comes from the distant path's last slash.
 * Publication is read either from publishedSubspace or by scanning the server's published
 * resources through matchesPublishedResource. Equality and hashing use only name and distant path.
 */
package org.lanvivio.capella.datascience.thredds.server.harvester;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;

/**
 * Domain entity representing a remote resource (catalog or dataset) discovered on a distant THREDDS server.
 * Encapsulates remote path, relative resolution details, size, timestamps, editor session binding,
 * and publication status (publishedSubspace / mapping configuration).
 */
public class DistantThreddsResource implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * One formatter is shared by every instance; its pattern uses the default locale and time
	 * zone.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String name;
	private String distantPath;
	private String remoteRelativePath;
	private String workspaceLocation;
	private String targetEnvironment;

	private long size;
	private Date lastModified;
	private String summary;
	private String status; // e.g. "Ready", "Harvested / Ready"

	private String containerName;
	private String containerId;
	private String sessionId;

	private DistantHarvestingSession session;

	/**
	 * The THREDDS server where this resource is or will be published.
	 */
	private ThreddsServer server;

	/**
	 * The subspace within the target server where this resource has been published.
	 * Rendered as "✓ Published [subspace]" in the UI.
	 */
	private String publishedSubspace;

	private byte[] cachedContent;

	public DistantThreddsResource() {}

	public DistantThreddsResource(String name, String distantPath, String workspaceLocation, String targetEnvironment, long size, Date lastModified, String summary, String containerName, ThreddsServer server) {
		// Passing null as the relative path makes getRemoteRelativePath derive it later from the
		// distant path and workspace.
		this(name, distantPath, null, workspaceLocation, targetEnvironment, size, lastModified, summary, containerName, server);
	}

	public DistantThreddsResource(String name, String distantPath, String remoteRelativePath, String workspaceLocation, String targetEnvironment, long size, Date lastModified, String summary, String containerName, ThreddsServer server) {
		this.name = name;
		this.distantPath = distantPath;
		this.remoteRelativePath = remoteRelativePath;
		this.workspaceLocation = workspaceLocation;
		this.targetEnvironment = targetEnvironment;
		this.size = size;
		this.lastModified = lastModified;
		// A null summary is stored as "THREDDS Catalog", the same text getSummary falls back to.
		this.summary = summary != null ? summary : "THREDDS Catalog";
		this.containerName = containerName;
		this.server = server;
		// Resources built here start as "Harvested / Ready", while the no-argument constructor
		// leaves status null, so getStatus reports "Ready" for those.
		this.status = "Harvested / Ready";
		// The session id is taken from the distant path, or from the name when the path is null.
		this.sessionId = DistantHarvestingSession.extractSessionId(distantPath != null ? distantPath : name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDistantPath() {
		return distantPath;
	}

	public void setDistantPath(String distantPath) {
		this.distantPath = distantPath;
	}

	/**
	 * Alias for distantPath; setRemotePath writes the same field.
	 */
	public String getRemotePath() {
		return this.distantPath;
	}

	public void setRemotePath(String remotePath) {
		this.distantPath = remotePath;
	}

	/**
	 * An explicit, non-empty relative path always wins over any derived value.
	 */
	public String getRemoteRelativePath() {
		if (this.remoteRelativePath != null && !this.remoteRelativePath.isEmpty()) {
			return this.remoteRelativePath;
		}
		// This check reads the raw workspaceLocation field, not the getter, so the
		// "/usr/local/data" default is never used here. Example: workspace "/data" and path
		// "/data//run1/a.nc" give "run1/a.nc" once the loop strips the leading slashes.
		if (this.distantPath != null && this.workspaceLocation != null && this.distantPath.startsWith(this.workspaceLocation)) {
			String rel = this.distantPath.substring(this.workspaceLocation.length());
			while (rel.startsWith("/")) {
				rel = rel.substring(1);
			}
			// When the path equals the workspace root the remainder is empty, so the name is used
			// instead. The method never returns null.
			if (!rel.isEmpty()) {
				return rel;
			}
		}
		return this.name != null ? this.name : (this.distantPath != null ? this.distantPath : "");
	}

	public void setRemoteRelativePath(String remoteRelativePath) {
		this.remoteRelativePath = remoteRelativePath;
	}

	/**
	 * Examples: "/data/a.nc" gives "/data", "/a.nc" gives "/", and "a.nc", which has no slash,
	 * falls through to the workspace or its default.
	 */
	public String getRemoteDirectory() {
		if (this.distantPath != null) {
			int lastSlash = this.distantPath.lastIndexOf('/');
			if (lastSlash > 0) {
				return this.distantPath.substring(0, lastSlash);
			} else if (lastSlash == 0) {
				return "/";
			}
		}
		return this.workspaceLocation != null ? this.workspaceLocation : "/usr/local/data";
	}

	public String getRemoteWorkspaceRoot() {
		return getWorkspaceLocation();
	}

	public void setRemoteWorkspaceRoot(String remoteWorkspaceRoot) {
		this.setWorkspaceLocation(remoteWorkspaceRoot);
	}

	/**
	 * An unset workspace reads as "/usr/local/data", so getRemoteWorkspaceRoot and
	 * getRemoteDirectory return that too.
	 */
	public String getWorkspaceLocation() {
		return workspaceLocation != null ? workspaceLocation : "/usr/local/data";
	}

	public void setWorkspaceLocation(String workspaceLocation) {
		this.workspaceLocation = workspaceLocation;
	}

	public String getTargetEnvironment() {
		return targetEnvironment != null ? targetEnvironment : "Harvester Remote Target";
	}

	public void setTargetEnvironment(String targetEnvironment) {
		this.targetEnvironment = targetEnvironment;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public String getSummary() {
		return summary != null ? summary : "THREDDS Catalog";
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getStatus() {
		return status != null ? status : "Ready";
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public DistantHarvestingSession getSession() {
		return session;
	}

	public void setSession(DistantHarvestingSession session) {
		this.session = session;
	}

	public ThreddsServer getServer() {
		return server;
	}

	public void setServer(ThreddsServer server) {
		this.server = server;
	}

	public String getPublishedSubspace() {
		return publishedSubspace;
	}

	public void setPublishedSubspace(String publishedSubspace) {
		this.publishedSubspace = publishedSubspace;
	}

	public byte[] getCachedContent() {
		return cachedContent;
	}

	public void setCachedContent(byte[] cachedContent) {
		this.cachedContent = cachedContent;
	}

	/**
	 * An explicit subspace is checked first and needs no server. Otherwise each published resource
	 * of the server is tried until one matches.
	 */
	public boolean isPublished() {
		if (this.publishedSubspace != null && !this.publishedSubspace.isEmpty()) {
			return true;
		}
		if (this.server != null && this.server.getPublishedResources() != null) {
			Iterator<?> iterator = this.server.getPublishedResources().iterator();
			while (iterator.hasNext()) {
				ThreddsPublishedResource pub = (ThreddsPublishedResource) iterator.next();
				if (matchesPublishedResource(pub)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same two-step check as isPublished, so the label and the flag agree for the same
	 * state.
	 */
	public String getPublicationLabel() {
		if (this.publishedSubspace != null && !this.publishedSubspace.isEmpty()) {
			return "✓ Published [" + this.publishedSubspace + "]";
		}
		if (this.server != null && this.server.getPublishedResources() != null) {
			Iterator<?> iterator = this.server.getPublishedResources().iterator();
			while (iterator.hasNext()) {
				ThreddsPublishedResource pub = (ThreddsPublishedResource) iterator.next();
				if (matchesPublishedResource(pub)) {
					// A matched publication with no subspace is labelled "Default".
					String sub = pub.getSubspace() != null ? pub.getSubspace() : "Default";
					return "✓ Published [" + sub + "]";
				}
			}
		}
		return "Not published";
	}

	/**
	 * Match order: absolute path against source or relative path, then relative path exactly or as
	 * a trailing "/" segment, then name. The name checks need an exact match or a whole trailing
	 * "/" segment, so "b.nc" does not match a path ending in "ab.nc".
	 */
	private boolean matchesPublishedResource(ThreddsPublishedResource pub) {
		if (pub == null) return false;
		// Both values come from getters, so the relative path here may already be derived or fall
		// back to the name.
		String rPath = this.getRemotePath();
		String rRel = this.getRemoteRelativePath();
		// The full distant path is compared against both the publication's workspace path and its
		// relative path.
		if (rPath != null && (rPath.equals(pub.getLocalWorkspacePath()) || rPath.equals(pub.getRemoteRelativePath()))) {
			return true;
		}
		if (rRel != null && (rRel.equals(pub.getRemoteRelativePath()) || (pub.getRemoteRelativePath() != null && pub.getRemoteRelativePath().endsWith("/" + rRel)))) {
			return true;
		}
		if (this.name != null) {
			if (this.name.equals(pub.getLocalWorkspacePath())) {
				return true;
			}
			if (pub.getRemoteRelativePath() != null && (pub.getRemoteRelativePath().equals(this.name) || pub.getRemoteRelativePath().endsWith("/" + this.name))) {
				return true;
			}
			if (pub.getLocalWorkspacePath() != null && pub.getLocalWorkspacePath().endsWith("/" + this.name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Binary units with one decimal and a US decimal point. 1536 gives "1.5 KB", 3145728 gives
	 * "3.0 MB", and 0 or a negative size gives "-". There is no larger unit, so 5 GiB reads
	 * "5120.0 MB".
	 */
	public String getFormattedSize() {
		if (this.size <= 0) return "-";
		if (this.size < 1024) return this.size + " B";
		if (this.size < 1024 * 1024) return String.format(Locale.US, "%.1f KB", (double)this.size / 1024.0);
		return String.format(Locale.US, "%.1f MB", (double)this.size / (1024.0 * 1024.0));
	}

	public String getFormattedDate() {
		if (this.lastModified == null) return "-";
		// A missing date shows as "-", the same placeholder used for a missing size.
		return DATE_FORMAT.format(this.lastModified);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		DistantThreddsResource that = (DistantThreddsResource) o;
		// Two resources with the same name and distant path are equal even if their size, status
		// or publication differ.
		return Objects.equals(name, that.name) && Objects.equals(distantPath, that.distantPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, distantPath);
	}

	@Override
	public String toString() {
		// Size is shown formatted, so an unknown or zero size appears as "-".
		return this.name + " (" + this.distantPath + ", " + getFormattedSize() + ")";
	}
}
