package org.lanvivio.capella.datascience.thredds.server.model;

/**
 * Runtime status of a THREDDS server, as the lifecycle managers set it.
 */
public enum ServerStatus {
	STOPPED("Stopped"),
	PULLING("Pulling image"),
	STARTING("Starting"),
	RUNNING("Running"),
	ERROR("Error");

	private final String label;

	ServerStatus(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
