/*
 * Records one published resource. The three constructors narrow to the four-argument one, which
 * fills in the kind, while the subspace, the remote path and the sync fields (synced flag, size,
 * time, catalog dataset URL) can still be set afterwards. The display name and the formatted size
 * are worked out on each call from the source path and the size. Equality and hash use only the
 * source and remote paths, so publishing the same pair again matches the existing entry whatever
 * its kind or sync state.
 */
package org.lanvivio.capella.datascience.thredds.server.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * A resource published to a THREDDS server: where it comes from (a workspace path, a local file, an
 * S3 URI or a catalog), the remote file it went to, its subspace and its last synchronization.
 * Two entries are the same resource when source and remote path are.
 */
public class ThreddsPublishedResource implements Serializable {

	private static final long serialVersionUID = 1L;

	/** What the source path names. */
	public enum ResourceKind {
		WORKSPACE_RESOURCE("Workspace Resource"),
		LOCAL_FILE("Local File"),
		S3_URL("S3 Object"),
		THREDDS_CATALOG("THREDDS Catalog"),
		DEPLOYED_WMS_CONFIG("WMS Configuration");

		private final String label;

		ResourceKind(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	private final String localWorkspacePath;
	/**
	 * Mutable yet part of equals and hashCode, so changing it on an entry held in a hashed
	 * collection changes that entry's hash.
	 */
	private String remoteRelativePath;
	private final ResourceKind resourceKind;
	private String subspace;
	private boolean synced;
	private long fileSize;
	private Date lastSyncTime;
	private String catalogDatasetUrl;

	public ThreddsPublishedResource(String localWorkspacePath, String remoteRelativePath) {
		this(localWorkspacePath, remoteRelativePath, ResourceKind.WORKSPACE_RESOURCE);
	}

	public ThreddsPublishedResource(String localWorkspacePath, String remoteRelativePath, ResourceKind resourceKind) {
		this(localWorkspacePath, remoteRelativePath, resourceKind, null);
	}

	public ThreddsPublishedResource(String localWorkspacePath, String remoteRelativePath, ResourceKind resourceKind, String subspace) {
		this.localWorkspacePath = localWorkspacePath;
		this.remoteRelativePath = remoteRelativePath;
		// A null kind falls back to WORKSPACE_RESOURCE, so getResourceKind never returns null.
		this.resourceKind = resourceKind != null ? resourceKind : ResourceKind.WORKSPACE_RESOURCE;
		this.subspace = subspace;
	}

	public String getLocalWorkspacePath() {
		return localWorkspacePath;
	}

	public String getRemoteRelativePath() {
		return remoteRelativePath;
	}

	public void setRemoteRelativePath(String remoteRelativePath) {
		this.remoteRelativePath = remoteRelativePath;
	}

	public ResourceKind getResourceKind() {
		return resourceKind;
	}

	public String getSubspace() {
		return subspace;
	}

	public void setSubspace(String subspace) {
		this.subspace = subspace;
	}

	/** The last segment of the source path (or URI). */
	public String getDisplayName() {
		// Backslashes become slashes and trailing slashes are stripped before the last segment is
		// taken. For example, "C:\data\run\" gives "C:/data/run", then "run". A path with no slash
		// is returned whole, and a null path gives "".
		String path = localWorkspacePath != null ? localWorkspacePath.replace('\\', '/') : "";
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public boolean isSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/** The size in B, KB or MB, "-" when unknown. */
	public String getFormattedSize() {
		// Zero or a negative size means unknown. Below 1024 the byte count prints as is, 1536
		// gives "1.5 KB" and 3145728 gives "3.0 MB". Locale.US keeps the decimal point a dot
		// whatever the default locale is.
		if (fileSize <= 0) return "-";
		if (fileSize < 1024) return fileSize + " B";
		if (fileSize < 1024 * 1024) return String.format(Locale.US, "%.1f KB", fileSize / 1024.0);
		return String.format(Locale.US, "%.1f MB", fileSize / (1024.0 * 1024.0));
	}

	public Date getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public String getCatalogDatasetUrl() {
		return catalogDatasetUrl;
	}

	public void setCatalogDatasetUrl(String catalogDatasetUrl) {
		this.catalogDatasetUrl = catalogDatasetUrl;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ThreddsPublishedResource)) return false;
		ThreddsPublishedResource that = (ThreddsPublishedResource) o;
		// Kind, subspace and sync fields are ignored, and Objects.equals lets either path be null.
		return Objects.equals(localWorkspacePath, that.localWorkspacePath) && Objects.equals(remoteRelativePath, that.remoteRelativePath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(localWorkspacePath, remoteRelativePath);
	}

	@Override
	public String toString() {
		return localWorkspacePath + " -> " + remoteRelativePath;
	}
}
