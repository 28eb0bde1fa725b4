/*
 * A serializable value that keeps its strings non-null: the initializers start them at "", and
 * every setter, the constructor included, turns null into "". Each instance gets a random id, but
 * equality and hashing leave the id out. Two mappings with the same item, target, file name and
 * kind therefore count as one in sets and maps.
 */
package org.lanvivio.capella.datascience.thredds.server.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * A publishing rule of a harvesting configuration: which harvested item (a catalog or a data file)
 * goes to which subspace or section of the target server, under which file name. Two mappings are
 * equal when they say the same, whatever their ids.
 */
public class HarvestingPublishMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A new UUID per instance. setId(null) stores "", so the id is never null either.
	 */
	private String id = UUID.randomUUID().toString();
	private String sourceItem = "";
	private String targetSubspaceOrSection = "";
	private String targetFileName = "";
	private boolean catalog;

	public HarvestingPublishMapping() {
	}

	/**
	 * Goes through the setters so null arguments become "".
	 */
	public HarvestingPublishMapping(String sourceItem, String targetSubspaceOrSection, String targetFileName, boolean isCatalog) {
		setSourceItem(sourceItem);
		setTargetSubspaceOrSection(targetSubspaceOrSection);
		setTargetFileName(targetFileName);
		this.catalog = isCatalog;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id != null ? id : "";
	}

	public String getSourceItem() {
		return sourceItem;
	}

	public void setSourceItem(String sourceItem) {
		this.sourceItem = sourceItem != null ? sourceItem : "";
	}

	public String getTargetSubspaceOrSection() {
		return targetSubspaceOrSection;
	}

	public void setTargetSubspaceOrSection(String targetSubspaceOrSection) {
		this.targetSubspaceOrSection = targetSubspaceOrSection != null ? targetSubspaceOrSection : "";
	}

	public String getTargetFileName() {
		return targetFileName;
	}

	public void setTargetFileName(String targetFileName) {
		this.targetFileName = targetFileName != null ? targetFileName : "";
	}

	public boolean isCatalog() {
		return catalog;
	}

	public void setCatalog(boolean catalog) {
		this.catalog = catalog;
	}

	public String getMappingTypeLabel() {
		return catalog ? "Catalog" : "Dataset";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof HarvestingPublishMapping)) return false;
		HarvestingPublishMapping that = (HarvestingPublishMapping) o;
		// No field can be null, so equals is called on them directly. For example, ("a.xml",
		// "sub", "a.xml", true) with two different ids are equal.
		return catalog == that.catalog && sourceItem.equals(that.sourceItem)
				&& targetSubspaceOrSection.equals(that.targetSubspaceOrSection) && targetFileName.equals(that.targetFileName);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals and leaves out the id, keeping the two consistent.
		return Objects.hash(sourceItem, targetSubspaceOrSection, targetFileName, catalog);
	}
}
