package org.lanvivio.capella.datascience.thredds.server.model;

/**
 * Where the SFTP service of a Docker THREDDS server is reached from this machine: the host (or
 * container IP) and the host port published for the container's port 22 (0 when none).
 */
public class ThreddsDockerEndpoint {

	private final String hostOrIp;
	private final int sftpPort;

	public ThreddsDockerEndpoint(String hostOrIp, int sftpPort) {
		this.hostOrIp = hostOrIp;
		this.sftpPort = sftpPort;
	}

	public String getHostOrIp() {
		return hostOrIp;
	}

	public int getSftpPort() {
		return sftpPort;
	}
}
