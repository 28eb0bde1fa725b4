/*
 * Holds one WMS server's settings as a mutable bean whose id is set only at construction, so
 * copies and edits of an entry keep the same id.
 */
package org.lanvivio.capella.datascience.netcdf.ui.preferences;

import java.util.UUID;

/** A WMS server of the preferences: name, URL, description, WMS version, enabled. */
public class WMSServerEntry {
	private String id;
	private String name;
	private String url;
	private String description;
	/**
	 * Only the no-argument constructor keeps these defaults; the other constructors take version
	 * and enabled from their arguments.
	 */
	private String version = "1.3.0"; //$NON-NLS-1$
	private boolean enabled = true;

	public WMSServerEntry() {
		this.id = UUID.randomUUID().toString();
	}

	public WMSServerEntry(String name, String url, String description, String version, boolean enabled) {
		this(UUID.randomUUID().toString(), name, url, description, version, enabled);
	}

	public WMSServerEntry(String id, String name, String url, String description, String version, boolean enabled) {
		// A null or empty id is replaced by a fresh random UUID, so every entry has a non-empty
		// id.
		this.id = id == null || id.isEmpty() ? UUID.randomUUID().toString() : id;
		this.name = name;
		this.url = url;
		this.description = description;
		this.version = version;
		this.enabled = enabled;
	}

	/**
	 * The copy keeps the id, so after edits on either object it can still be matched back to its
	 * original.
	 */
	public WMSServerEntry copy() {
		return new WMSServerEntry(id, name, url, description, version, enabled);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
