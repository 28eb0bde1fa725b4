/*
 * Holds the attribute keys for generic THREDDS server launch configurations, all under the prefix
 * "...thredds.server.launch.", together with the configuration type id. The keys cover server
 * identity and type, host and ports, SFTP login, Docker image and container, Conda environment,
 * remote content and data paths, and two UI switches. Values are matched as exact strings when
 * saved configurations are read, so editing one leaves older configurations without that setting.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

/**
 * Constants for THREDDS Generic Server Launch configuration attributes.
 */
public interface IThreddsLaunchConstants {

    /**
     * Shares its field name with the harvester constants but holds a different id, so the two
     * configuration types stay distinct.
     */
    String CONFIG_TYPE_ID = "org.lanvivio.capella.datascience.thredds.server.launch.ConfigurationType";

    // Configuration attributes
    String ATTR_SERVER_ID = "org.lanvivio.capella.datascience.thredds.server.launch.serverId";
    String ATTR_SERVER_NAME = "org.lanvivio.capella.datascience.thredds.server.launch.serverName";
    String ATTR_SERVER_TYPE = "org.lanvivio.capella.datascience.thredds.server.launch.serverType";

    String ATTR_HOST = "org.lanvivio.capella.datascience.thredds.server.launch.host";
    String ATTR_HTTP_PORT = "org.lanvivio.capella.datascience.thredds.server.launch.httpPort";
    String ATTR_SFTP_PORT = "org.lanvivio.capella.datascience.thredds.server.launch.sftpPort";
    String ATTR_SFTP_USER = "org.lanvivio.capella.datascience.thredds.server.launch.sftpUser";
    String ATTR_SFTP_PASSWORD = "org.lanvivio.capella.datascience.thredds.server.launch.sftpPassword";

    String ATTR_DOCKER_IMAGE = "org.lanvivio.capella.datascience.thredds.server.launch.dockerImage";
    String ATTR_DOCKER_CONTAINER = "org.lanvivio.capella.datascience.thredds.server.launch.dockerContainer";

    String ATTR_CONDA_ENV = "org.lanvivio.capella.datascience.thredds.server.launch.condaEnv";

    String ATTR_REMOTE_CONTENT_PATH = "org.lanvivio.capella.datascience.thredds.server.launch.remoteContentPath";
    String ATTR_REMOTE_DATA_PATH = "org.lanvivio.capella.datascience.thredds.server.launch.remoteDataPath";

    // UI controls
    String ATTR_AUTO_OPEN_EDITOR = "org.lanvivio.capella.datascience.thredds.server.launch.autoOpenEditor";
    String ATTR_OPEN_BROWSER = "org.lanvivio.capella.datascience.thredds.server.launch.openBrowser";
}
