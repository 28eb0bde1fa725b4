package org.lanvivio.capella.datascience.thredds.server.ui.docker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.eclipse.docker.core.edit.utils.DockerContainerInspectInfo;
import org.eclipse.docker.core.edit.utils.DockerDoctor;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.IThreddsDockerEndpointResolver;
import org.lanvivio.capella.datascience.thredds.server.model.IThreddsDockerFileBridge;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsDockerEndpoint;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.api.model.StreamType;

/**
 * File access inside a Docker THREDDS server's container through the Docker engine (commands run by
 * exec, files written as archives; a stopped container's files read from archives), and where its
 * SFTP port is published.
 */
public class ThreddsDockerFileBridgeImpl implements IThreddsDockerFileBridge, IThreddsDockerEndpointResolver {

	/** The output of a command run in the server's container, null when it failed. */
	private byte[] exec(ThreddsServer server, String... command) throws Exception {
		DockerClient docker = DockerDoctor.instance.getClient();
		String id = docker.execCreateCmd(container(server)).withCmd(command).withAttachStdout(true).withAttachStderr(true).exec().getId();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder errors = new StringBuilder();
		docker.execStartCmd(id).exec(new ResultCallback.Adapter<Frame>() {
			@Override
			public void onNext(Frame frame) {
				if (frame.getStreamType() == StreamType.STDERR) {
					errors.append(new String(frame.getPayload(), StandardCharsets.UTF_8));
				} else {
					out.writeBytes(frame.getPayload());
				}
			}
		}).awaitCompletion();
		Long exit = docker.inspectExecCmd(id).exec().getExitCodeLong();
		if (exit != null && exit != 0) {
			ThreddsLogUtil.warn("DockerFileBridge", String.join(" ", command) + " failed (" + exit + "): " + errors.toString().trim());
			return null;
		}
		return out.toByteArray();
	}

	/** Whether the server's container runs: a stopped one runs no command, its files are read from its archive. */
	private static boolean running(ThreddsServer server) {
		DockerContainerInspectInfo info = DockerDoctor.instance.inspectContainer(container(server));
		return info == null || info.isRunning();
	}

	/** The archive (tar) of a file or folder of the server's container. */
	private static TarArchiveInputStream archive(ThreddsServer server, String path) {
		return new TarArchiveInputStream(DockerDoctor.instance.getClient().copyArchiveFromContainerCmd(container(server), path).exec());
	}

	/** The lines of that find of a folder, from its archive (the folder's entry, then all below it). */
	private static byte[] archiveListing(ThreddsServer server, String dir) throws IOException {
		StringBuilder lines = new StringBuilder();
		try (TarArchiveInputStream tar = archive(server, dir)) {
			for (TarArchiveEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
				String[] names = e.getName().split("/");
				if (names.length == 2) {
					lines.append(e.isDirectory() ? "d " : "f ").append(e.getSize()).append(' ').append(e.getModTime().getTime() / 1000.0).append(' ').append(names[1]).append('\n');
				}
			}
		}
		return lines.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The server's container: its id, else its name. */
	private static String container(ThreddsServer server) {
		String id = server.getDockerContainerId();
		return id != null && !id.isEmpty() ? id : server.getDockerContainerName();
	}

	/** The entries of a container folder, directories first; null when it cannot be listed. */
	@Override
	public List<ThreddsRemoteFile> listFiles(ThreddsServer server, String directory) {
		List<ThreddsRemoteFile> files = new ArrayList<>();
		String dir = directory != null && !directory.isEmpty() ? directory : server.getRemoteDataPath();
		try {
			byte[] listing = running(server) ? exec(server, "find", dir, "-mindepth", "1", "-maxdepth", "1", "-printf", "%y %s %T@ %f\\n")
					: archiveListing(server, dir);
			if (listing == null) {
				return null;
			}
			for (String line : new String(listing, StandardCharsets.UTF_8).split("\n")) {
				String[] f = line.split(" ", 4);
				if (f.length == 4) {
					String path = dir.endsWith("/") ? dir + f[3] : dir + "/" + f[3];
					files.add(new ThreddsRemoteFile(server, f[3], path, f[0].equals("d"), Long.parseLong(f[1]),
							new Date((long) (Double.parseDouble(f[2]) * 1000))));
				}
			}
		} catch (Exception e) {
			ThreddsLogUtil.warn("DockerFileBridge", "Cannot list " + dir + " in " + container(server) + ": " + e.getMessage());
			return null;
		}
		files.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
		return files;
	}

	@Override
	public String executeCommand(ThreddsServer server, String command) throws Exception {
		String line = command.trim();
		if (line.startsWith("sh -c \"") && line.endsWith("\"")) {
			line = line.substring(7, line.length() - 1);
		}
		byte[] out = exec(server, "sh", "-c", line);
		return out != null ? new String(out, StandardCharsets.UTF_8) : null;
	}

	@Override
	public boolean createDirectory(ThreddsServer server, String path) {
		try {
			return exec(server, "mkdir", "-p", path) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean deleteFile(ThreddsServer server, String path) {
		try {
			return exec(server, "rm", "-rf", path) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public byte[] readFile(ThreddsServer server, String path) throws Exception {
		if (!running(server)) {
			try (TarArchiveInputStream tar = archive(server, path)) {
				return tar.getNextEntry() != null ? tar.readAllBytes() : null;
			}
		}
		return exec(server, "cat", path);
	}

	/** Sends the bytes as an archive of one file, extracted in the file's folder. */
	@Override
	public boolean writeFile(ThreddsServer server, String path, byte[] data) throws Exception {
		int slash = path.lastIndexOf('/');
		Path folder = Files.createTempDirectory("docker-bridge");
		Path file = Files.write(folder.resolve(path.substring(slash + 1)), data);
		try {
			DockerDoctor.instance.getClient().copyArchiveToContainerCmd(container(server)).withHostResource(file.toString())
					.withRemotePath(slash > 0 ? path.substring(0, slash) : "/").exec();
			return true;
		} finally {
			Files.delete(file);
			Files.delete(folder);
		}
	}

	@Override
	public boolean copyFile(ThreddsServer server, File localFile, String remotePath) throws Exception {
		return writeFile(server, remotePath, Files.readAllBytes(localFile.toPath()));
	}

	/** The container's address and the host port published for its port 22 (0: none). */
	@Override
	public ThreddsDockerEndpoint resolveEndpoint(ThreddsServer server) {
		DockerContainerInspectInfo info = DockerDoctor.instance.inspectContainer(container(server));
		if (info == null) {
			return null;
		}
		Integer sftp = info.getPublicHostPort(22);
		return new ThreddsDockerEndpoint(info.getPrimaryIpAddress(), sftp != null ? sftp : 0);
	}
}
