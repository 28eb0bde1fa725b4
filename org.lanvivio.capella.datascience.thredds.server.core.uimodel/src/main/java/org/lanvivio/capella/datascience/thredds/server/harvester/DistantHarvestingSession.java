/*
 * Models one session folder and aggregates its harvested catalogs and fragment folders. Callers
 * fill both lists through their getters, and the totals are recomputed on each call. It also holds
 * the static helpers that the fragment folder and container classes reuse: pulling a UUID out of a
 * path, taking the later of two dates, and formatting sizes and dates. Because all three classes
 * share these helpers, they show values the same way.
 */
package org.lanvivio.capella.datascience.thredds.server.harvester;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One harvesting run on a distant workspace: the folder harvest_&lt;session id&gt; that the
 * harvester's default project is, with its harvested catalogs (.thredds) and their fragment
 * folders (*_fragments).
 */
public class DistantHarvestingSession implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Matches the 8-4-4-4-12 hex layout in either case. The pattern is not anchored, so it is
	 * found inside longer paths and names.
	 */
	private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	private final String sessionId;
	private final String remotePath;
	private final DistantHarvestingContainer container;
	private final List<DistantThreddsResource> catalogs = new ArrayList<>();
	private final List<DistantFragmentFolder> fragmentFolders = new ArrayList<>();

	public DistantHarvestingSession(String sessionId, String remotePath, DistantHarvestingContainer container) {
		this.sessionId = sessionId;
		this.remotePath = remotePath;
		this.container = container;
	}

	/** The session id (a UUID) a path or name holds, or null. */
	public static String extractSessionId(String distantPathOrName) {
		if (distantPathOrName == null) {
			return null;
		}
		Matcher m = UUID.matcher(distantPathOrName);
		// find() stops at the first match, so a path holding two UUIDs yields the earlier one.
		return m.find() ? m.group() : null;
	}

	public String getSessionId() {
		return sessionId;
	}

	/** The session's folder on the distant workspace. */
	public String getRemotePath() {
		return remotePath;
	}

	public DistantHarvestingContainer getContainer() {
		return container;
	}

	public String getContainerName() {
		return container != null ? container.getContainerName() : null;
	}

	public List<DistantThreddsResource> getCatalogs() {
		return catalogs;
	}

	public List<DistantFragmentFolder> getFragmentFolders() {
		return fragmentFolders;
	}

	public int getTotalFragmentsCount() {
		return fragmentFolders.stream().mapToInt(DistantFragmentFolder::getFragmentCount).sum();
	}

	public boolean isAnyPublished() {
		return catalogs.stream().anyMatch(DistantThreddsResource::isPublished);
	}

	/**
	 * Package-private raw byte total over catalogs and fragment folders.
	 * DistantHarvestingContainer adds these totals across its sessions before formatting.
	 */
	long getTotalSize() {
		return catalogs.stream().mapToLong(DistantThreddsResource::getSize).sum()
				+ fragmentFolders.stream().mapToLong(DistantFragmentFolder::getSize).sum();
	}

	/**
	 * Stays null when there are no catalogs or folders, or when none of them has a date.
	 */
	Date getLastModified() {
		Date last = null;
		for (DistantThreddsResource c : catalogs) {
			last = later(last, c.getLastModified());
		}
		for (DistantFragmentFolder f : fragmentFolders) {
			last = later(last, f.getLastModified());
		}
		return last;
	}

	public String getFormattedTotalSize() {
		return formatSize(getTotalSize());
	}

	public String getFormattedLastModified() {
		return formatDate(getLastModified());
	}

	static Date later(Date a, Date b) {
		// A null-tolerant maximum: later(null, d) gives d, and later(d, null) gives d. When both
		// dates are equal, a is kept because after() is strict.
		return a == null || (b != null && b.after(a)) ? b : a;
	}

	/** 1024-based units with one decimal, "-" for nothing (as DistantThreddsResource shows sizes). */
	static String formatSize(long size) {
		// For example, 0 gives "-", 1023 gives "1023 B", 1536 gives "1.5 KB" and 1048576 gives
		// "1.0 MB". There is no unit above MB, so sizes of a gigabyte or more stay in MB.
		// Locale.US keeps the decimal separator a dot.
		if (size <= 0) return "-";
		if (size < 1024) return size + " B";
		if (size < 1024 * 1024) return String.format(Locale.US, "%.1f KB", size / 1024.0);
		return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0));
	}

	static String formatDate(Date date) {
		// A new SimpleDateFormat is made on each call because that class is not thread-safe when
		// shared. It formats in the default time zone.
		return date == null ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	@Override
	public String toString() {
		return "Session " + sessionId + " (" + catalogs.size() + " catalog(s), " + fragmentFolders.size() + " fragment folder(s))";
	}
}
