/*
 * Holds what is known of one fragment folder in a distant session: where it sits, how many
 * fragments it has, its size and its modification date, and which session owns it. The raw size
 * and date getters are package-private so that DistantHarvestingSession can sum the sizes and pick
 * the latest date. The public getters format the size and date through the session's shared
 * helpers, so the values read the same in every view.
 */
package org.lanvivio.capella.datascience.thredds.server.harvester;

import java.io.Serializable;
import java.util.Date;

/**
 * A folder of catalog fragments (*_fragments) beside a harvested catalog of a distant session.
 */
public class DistantFragmentFolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String remotePath;
	private final String remoteRelativePath;
	private final int fragmentCount;
	private final long size;
	private final Date lastModified;
	private final DistantHarvestingSession session;

	public DistantFragmentFolder(String name, String remotePath, String remoteRelativePath, int fragmentCount, long size,
			Date lastModified, DistantHarvestingSession session) {
		this.name = name;
		this.remotePath = remotePath;
		this.remoteRelativePath = remoteRelativePath;
		this.fragmentCount = fragmentCount;
		this.size = size;
		this.lastModified = lastModified;
		this.session = session;
	}

	public String getName() {
		return name;
	}

	public String getRemotePath() {
		return remotePath;
	}

	/** The path under the session folder, e.g. "catalog_harvested_fragments". */
	public String getRemoteRelativePath() {
		return remoteRelativePath;
	}

	public String getSessionId() {
		// The owning session's id wins when a session is set; otherwise the first UUID found
		// anywhere in remotePath is used, and the result is null when neither exists.
		return session != null ? session.getSessionId() : DistantHarvestingSession.extractSessionId(remotePath);
	}

	public DistantHarvestingSession getSession() {
		return session;
	}

	public int getFragmentCount() {
		return fragmentCount;
	}

	/**
	 * Package-private, raw byte count, read by DistantHarvestingSession.getTotalSize.
	 */
	long getSize() {
		return size;
	}

	Date getLastModified() {
		return lastModified;
	}

	/**
	 * A size of zero or less shows as "-", so a folder whose size is unknown stays blank rather
	 * than showing "0 B".
	 */
	public String getFormattedSize() {
		return DistantHarvestingSession.formatSize(size);
	}

	public String getFormattedDate() {
		return DistantHarvestingSession.formatDate(lastModified);
	}

	@Override
	public String toString() {
		return name + " (" + fragmentCount + " fragments)";
	}
}
