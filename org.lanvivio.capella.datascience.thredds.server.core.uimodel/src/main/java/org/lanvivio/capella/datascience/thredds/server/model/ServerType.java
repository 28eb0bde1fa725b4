package org.lanvivio.capella.datascience.thredds.server.model;

/**
 * Where a THREDDS server runs. The order is the index of the server type combos and of the
 * property sheet (ThreddsServer.SERVER_TYPE_LABELS): keep it.
 */
public enum ServerType {
	DOCKER("Docker"),
	CONDA("Local Desktop Conda"),
	REMOTE_SFTP("Remote SFTP");

	private final String label;

	ServerType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
