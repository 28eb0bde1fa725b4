package org.lanvivio.capella.datascience.thredds.server.model;

import java.io.File;
import java.util.List;

import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile;

/**
 * File access inside the container of a Docker THREDDS server, through the Docker engine, for when
 * its SFTP port is not reachable. Set with ThreddsSftpClient.setDockerFileBridge.
 */
public interface IThreddsDockerFileBridge {

	/** The entries of a container folder, directories first; null when it cannot be listed. */
	List<ThreddsRemoteFile> listFiles(ThreddsServer server, String directory);

	/** Runs a shell command line in the container and returns its output (null when none). */
	String executeCommand(ThreddsServer server, String command) throws Exception;

	/** Creates a folder and its parents. */
	boolean createDirectory(ThreddsServer server, String path);

	/** Deletes a file, or a folder with all it holds. */
	boolean deleteFile(ThreddsServer server, String path);

	/** The bytes of a container file, or null when there is none. */
	byte[] readFile(ThreddsServer server, String path) throws Exception;

	/** Writes (or replaces) a container file. */
	boolean writeFile(ThreddsServer server, String path, byte[] data) throws Exception;

	/** Copies a local file to a path of the container. */
	boolean copyFile(ThreddsServer server, File localFile, String remotePath) throws Exception;
}
