package org.lanvivio.capella.datascience.thredds.server.model;

/**
 * Finds where a Docker THREDDS server's SFTP service is published (ThreddsSftpClient asks it before
 * opening an SSH session to a DOCKER server). Set with ThreddsSftpClient.setDockerEndpointResolver.
 */
public interface IThreddsDockerEndpointResolver {

	/** The endpoint of the server's container, or null when it has none. */
	ThreddsDockerEndpoint resolveEndpoint(ThreddsServer server);
}
