/*
 * Groups the harvesting sessions found in one place and rolls their figures up into catalog and
 * fragment totals, a combined size and the latest modification date. Callers fill the session list
 * through getSessions, which returns the live list and not a copy. Every total is recomputed on
 * each call, so the totals follow any change to that list.
 */
package org.lanvivio.capella.datascience.thredds.server.harvester;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Where distant harvesting sessions were found: a Docker container, or the host of a remote
 * server, with its status.
 */
public class DistantHarvestingContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String containerName;
	private final String containerId;
	private final String status;
	private final List<DistantHarvestingSession> sessions = new ArrayList<>();

	public DistantHarvestingContainer(String containerName, String containerId, String status) {
		this.containerName = containerName;
		this.containerId = containerId;
		this.status = status;
	}

	public String getContainerName() {
		return containerName;
	}

	public String getContainerId() {
		// A null id becomes an empty string, so getShortContainerId and the views never have to
		// check for null.
		return containerId != null ? containerId : "";
	}

	public String getShortContainerId() {
		String id = getContainerId();
		// Keeps the first 12 characters. An id of 12 characters or fewer is returned whole.
		return id.length() > 12 ? id.substring(0, 12) : id;
	}

	public String getStatus() {
		return status;
	}

	public List<DistantHarvestingSession> getSessions() {
		return sessions;
	}

	public int getTotalCatalogs() {
		return sessions.stream().mapToInt(s -> s.getCatalogs().size()).sum();
	}

	public int getTotalFragments() {
		return sessions.stream().mapToInt(DistantHarvestingSession::getTotalFragmentsCount).sum();
	}

	public String getFormattedTotalSize() {
		// Sums the raw bytes first and formats only once. For example, sessions of 614400 and
		// 614400 bytes give 1228800 bytes, which divided by 1048576 is 1.17, shown as "1.2 MB".
		return DistantHarvestingSession.formatSize(sessions.stream().mapToLong(DistantHarvestingSession::getTotalSize).sum());
	}

	public String getFormattedLastModified() {
		// Starts at null so that a container with no sessions, or with no dated content, formats
		// as "-".
		Date last = null;
		for (DistantHarvestingSession s : sessions) {
			last = DistantHarvestingSession.later(last, s.getLastModified());
		}
		return DistantHarvestingSession.formatDate(last);
	}

	@Override
	public String toString() {
		return containerName + " [" + status + "]";
	}
}
