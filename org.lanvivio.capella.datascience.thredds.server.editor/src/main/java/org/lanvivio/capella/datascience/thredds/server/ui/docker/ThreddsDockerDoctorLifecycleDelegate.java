/*
 * Drives the Docker container behind a THREDDS server: pulling its image, starting an existing
 * container or creating a new one, stopping, restarting, refreshing status and discovering THREDDS
 * containers, all through the DockerDoctor singleton and its docker-java client. The lifecycle
 * methods write status, container id or name and ports onto the ThreddsServer and then call
 * notifyServerChanged on the registry so listeners see each transition. startServer calls
 * pullImage when the image is not found locally, so one start can pass through STARTING, PULLING,
 * STOPPED and then RUNNING. Failures are caught as Throwable. pullImage, startServer, stopServer
 * and restartServer log the failure, set ERROR and return an error IStatus instead of throwing.
 * refreshStatus and discoverServers only log a warning. Containers are looked up by stored id
 * first, then by name, then by the fixed names "thredds" and, during refresh, "thredds-server".
 */
package org.lanvivio.capella.datascience.thredds.server.ui.docker;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.PullImageResultCallback;
import com.github.dockerjava.api.exception.NotModifiedException;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.api.model.Image;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.PullResponseItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.docker.core.edit.utils.DockerContainerInspectInfo;
import org.eclipse.docker.core.edit.utils.DockerDoctor;
import org.eclipse.docker.toolkit.emf.docker.DockerContainer;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.IThreddsDockerLifecycleDelegate;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;

/**
 * Implementation of Docker lifecycle control using Docker Doctor and docker-java.
 */
public class ThreddsDockerDoctorLifecycleDelegate implements IThreddsDockerLifecycleDelegate {

	/**
	 * Plugin id placed in every error Status these methods return.
	 */
	private static final String PLUGIN_ID = "org.lanvivio.capella.datascience.thredds.server.editor";

	@Override
	public boolean isDockerAvailable() {
		// discoverServers checks this first and returns an empty list when it is false.
		return DockerDoctor.instance.isDockerAvailable();
	}

	@Override
	public IStatus pullImage(ThreddsServer server, IProgressMonitor monitor) {
		String image = server.getDockerImage();
		// A null or whitespace-only image falls back to the default tag, while a non-blank image
		// is used as given, untrimmed.
		if (image == null || image.trim().isEmpty()) {
			image = "unidata/thredds-docker:5.9";
		}

		// PULLING is published before any Docker call, so listeners see it even when the client
		// turns out to be missing. A successful pull ends in STOPPED because no container is
		// started here.
		server.setServerStatus(ServerStatus.PULLING);
		ThreddsServerRegistry.getInstance().notifyServerChanged(server);

		try {
			if (monitor != null) {
				// The total work is UNKNOWN because the pull only streams free-form status lines
				// and gives no countable total.
				monitor.beginTask("Pulling THREDDS Docker image " + image, IProgressMonitor.UNKNOWN);
			}
			ThreddsLogUtil.info("DockerDoctor", "Pulling THREDDS image: " + image);

			DockerClient client = DockerDoctor.instance.getClient();
			if (client == null) {
				// Thrown inside the try so the catch below turns a missing client into ERROR
				// status and an error IStatus.
				throw new IllegalStateException("Docker client is unavailable");
			}
			PullImageResultCallback callback = new PullImageResultCallback() {
				@Override
				public void onNext(PullResponseItem item) {
					super.onNext(item);
					String status = item.getStatus();
					String progress = item.getProgress();
					// Example: status "Downloading" with progress "[==>  ] 12MB/50MB" becomes
					// "Downloading [==>  ] 12MB/50MB". When both are null the text is empty and
					// the sub-task is left unchanged.
					String msg = (status != null ? status : "") + (progress != null ? " " + progress : "");
					if (monitor != null && !msg.isEmpty()) {
						monitor.subTask(msg);
					}
				}
			};

			// awaitCompletion blocks the calling thread until the pull stream ends, so the success
			// log and the STOPPED status come only after the whole image is present.
			client.pullImageCmd(image).exec(callback).awaitCompletion();
			ThreddsLogUtil.info("DockerDoctor", "Successfully pulled image: " + image);
			
			server.setServerStatus(ServerStatus.STOPPED);
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
			return Status.OK_STATUS;
		} catch (Throwable t) {
			// Catching Throwable also covers an interruption while waiting on the pull, so nothing
			// escapes to the caller.
			ThreddsLogUtil.error("DockerDoctor", "Failed to pull image " + image + ": " + t.getMessage(), t);
			server.setServerStatus(ServerStatus.ERROR);
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
			return new Status(IStatus.ERROR, PLUGIN_ID, "Failed to pull image " + image + ": " + t.getMessage(), t);
		} finally {
			if (monitor != null) {
				// Runs on both the success and failure paths, so the monitor is always closed.
				monitor.done();
			}
		}
	}

	@Override
	public IStatus startServer(ThreddsServer server, IProgressMonitor monitor) {
		// If a pull is needed below, pullImage overwrites this STARTING with PULLING and then
		// STOPPED before RUNNING is finally set.
		server.setServerStatus(ServerStatus.STARTING);
		ThreddsServerRegistry.getInstance().notifyServerChanged(server);

		try {
			DockerClient client = DockerDoctor.instance.getClient();
			if (client == null) {
				throw new IllegalStateException("Docker client is unavailable");
			}

			String containerName = server.getDockerContainerName();
			if (containerName == null || containerName.isEmpty()) {
				containerName = "thredds";
			}

			DockerContainerInspectInfo existingContainer = null;

			// The stored id is tried first. If it is absent or inspection returns null, the
			// container is looked up by name.
			String configuredId = server.getDockerContainerId();
			if (configuredId != null && !configuredId.isEmpty()) {
				existingContainer = DockerDoctor.instance.inspectContainer(configuredId);
			}

			if (existingContainer == null) {
				existingContainer = DockerDoctor.instance.inspectContainer(containerName);
			}

			// When no running container was found and the name is not "thredds" (compared ignoring
			// case), a running container named "thredds" is adopted. Example: if "my-thredds" is
			// stopped while "thredds" runs, the server is bound to "thredds" and reported RUNNING.
			if ((existingContainer == null || !existingContainer.isRunning())
					&& !"thredds".equalsIgnoreCase(containerName)) {
				DockerContainerInspectInfo fallback = DockerDoctor.instance.inspectContainer("thredds");
				if (fallback != null && fallback.isRunning()) {
					existingContainer = fallback;
					containerName = existingContainer.getCleanName();
				}
			}

			if (existingContainer != null) {
				String cid = existingContainer.getContainerId();
				// The inspected id and clean name overwrite the stored values, so later stop and
				// restart calls, which go by name, reach this same container.
				server.setDockerContainerId(cid);
				server.setDockerContainerName(existingContainer.getCleanName());

				if (existingContainer.isRunning()) {
					// Logs the first 12 characters of the id. Ids shorter than that are shown
					// whole, and a null id logs as empty.
					String nameToLog = (cid != null ? cid.substring(0, Math.min(12, cid.length())) : "");
					ThreddsLogUtil.info("DockerDoctor", "Container " + containerName + " (" + nameToLog + ") is already running.");
					server.setServerStatus(ServerStatus.RUNNING);
					
					// Host ports published for container ports 8080 (HTTP) and 22 (SFTP) replace
					// the configured ports only when a positive mapping exists.
					Integer mappedHttp = existingContainer.getPublicHostPort(8080);
					if (mappedHttp != null && mappedHttp > 0) {
						server.setHttpPort(mappedHttp);
					}
					Integer mappedSftp = existingContainer.getPublicHostPort(22);
					if (mappedSftp != null && mappedSftp > 0) {
						server.setSftpPort(mappedSftp);
					}
					
					ThreddsServerRegistry.getInstance().notifyServerChanged(server);
					return Status.OK_STATUS;
				}

				ThreddsLogUtil.info("DockerDoctor", "Starting existing container " + containerName + " (" + cid + ")");
				try {
					// docker-java raises NotModifiedException when the daemon reports that the
					// container was already started, so that case is treated as success.
					client.startContainerCmd(cid).exec();
				} catch (NotModifiedException nme) {
					// Ignore
				}
				
				// RUNNING is set as soon as the start command returns. Port mappings are not
				// re-read on this path.
				server.setServerStatus(ServerStatus.RUNNING);
				ThreddsServerRegistry.getInstance().notifyServerChanged(server);
				return Status.OK_STATUS;
			}

			String image = server.getDockerImage();
			if (image == null || image.trim().isEmpty()) {
				image = "unidata/thredds-docker:5.9";
			}

			// Any failure while listing images leaves imageExists false, so a pull is attempted
			// rather than failing the start.
			boolean imageExists = false;
			try {
				List<Image> imgList = client.listImagesCmd().exec();
				if (imgList != null) {
					for (Image img : imgList) {
						if (img.getRepoTags() != null) {
							for (String tag : img.getRepoTags()) {
								// A tag matches if it equals the image ignoring case, or the image
								// with ":latest" appended. For example, image
								// "unidata/thredds-docker" matches the tag "unidata/thredds-docker:latest".
								if (tag != null && (tag.equalsIgnoreCase(image) || tag.equalsIgnoreCase(image + ":latest"))) {
									imageExists = true;
									break;
								}
							}
						}
					}
				}
			} catch (Throwable t) {
				// ignore
			}

			if (!imageExists) {
				ThreddsLogUtil.info("DockerDoctor", "Image " + image + " not found locally. Pulling image...");
				// pullImage has already set ERROR and notified listeners on failure, so its status
				// is returned unchanged.
				IStatus pullStatus = pullImage(server, monitor);
				if (!pullStatus.isOK()) {
					return pullStatus;
				}
			}

			// Non-positive configured ports fall back to host ports 8080 and 2222. The container
			// side is fixed at 8080 and 22.
			int httpPort = server.getHttpPort() > 0 ? server.getHttpPort() : 8080;
			int sftpPort = server.getSftpPort() > 0 ? server.getSftpPort() : 2222;

			ThreddsLogUtil.info("DockerDoctor", "Creating container " + containerName + " from " + image + " (ports: 8080->" + httpPort + ", 22->" + sftpPort + ")");

			ExposedPort expHttp = ExposedPort.tcp(8080);
			ExposedPort expSftp = ExposedPort.tcp(22);

			// Example: with httpPort 0 and sftpPort 2022, the bindings are container 8080 to host
			// 8080 and container 22 to host 2022.
			Ports ports = new Ports();
			ports.bind(expHttp, Ports.Binding.bindPort(httpPort));
			ports.bind(expSftp, Ports.Binding.bindPort(sftpPort));

			HostConfig hostConfig = HostConfig.newHostConfig().withPortBindings(ports);

			CreateContainerResponse resp = client.createContainerCmd(image)
					.withName(containerName)
					.withExposedPorts(expHttp, expSftp)
					.withHostConfig(hostConfig)
					.exec();

			String newCid = resp.getId();
			ThreddsLogUtil.info("DockerDoctor", "Starting newly created container " + containerName + " (" + newCid + ")");
			client.startContainerCmd(newCid).exec();

			// The id and name are stored only after the start succeeds. If the start throws, the
			// catch reports ERROR without recording the new container.
			server.setDockerContainerId(newCid);
			server.setDockerContainerName(containerName);
			
			server.setServerStatus(ServerStatus.RUNNING);
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
			return Status.OK_STATUS;
		} catch (Throwable t) {
			ThreddsLogUtil.error("DockerDoctor", "Failed to start container for " + server.getName() + ": " + t.getMessage(), t);
			server.setServerStatus(ServerStatus.ERROR);
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
			return new Status(IStatus.ERROR, PLUGIN_ID, "Failed to start THREDDS container: " + t.getMessage(), t);
		}
	}

	@Override
	public IStatus stopServer(ThreddsServer server, IProgressMonitor monitor) {
		try {
			// Stops by name, not id, defaulting to "thredds" as startServer does.
			String containerName = server.getDockerContainerName();
			if (containerName == null || containerName.isEmpty()) {
				containerName = "thredds";
			}
			ThreddsLogUtil.info("DockerDoctor", "Stopping container " + containerName);
			try {
				DockerDoctor.instance.stopContainer(containerName);
			} catch (NotModifiedException nme) {
				// Already-stopped is logged and treated as success, so the status still becomes
				// STOPPED.
				ThreddsLogUtil.info("DockerDoctor", "Container " + containerName + " is already stopped.");
			}
			
			server.setServerStatus(ServerStatus.STOPPED);
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
			return Status.OK_STATUS;
		} catch (Throwable t) {
			ThreddsLogUtil.error("DockerDoctor", "Failed to stop container " + server.getName() + ": " + t.getMessage(), t);
			server.setServerStatus(ServerStatus.ERROR);
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
			return new Status(IStatus.ERROR, PLUGIN_ID, "Failed to stop THREDDS container: " + t.getMessage(), t);
		}
	}

	@Override
	public IStatus restartServer(ThreddsServer server, IProgressMonitor monitor) {
		try {
			String containerName = server.getDockerContainerName();
			if (containerName == null || containerName.isEmpty()) {
				containerName = "thredds";
			}
			ThreddsLogUtil.info("DockerDoctor", "Restarting container " + containerName);
			// Restarts by name. RUNNING is set once the call returns, with no inspection or port
			// refresh.
			DockerDoctor.instance.restartContainer(containerName);
			
			server.setServerStatus(ServerStatus.RUNNING);
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
			return Status.OK_STATUS;
		} catch (Throwable t) {
			ThreddsLogUtil.error("DockerDoctor", "Failed to restart container " + server.getName() + ": " + t.getMessage(), t);
			server.setServerStatus(ServerStatus.ERROR);
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
			return new Status(IStatus.ERROR, PLUGIN_ID, "Failed to restart THREDDS container: " + t.getMessage(), t);
		}
	}

	@Override
	public void refreshStatus(ThreddsServer server) {
		try {
			// Resolution order is stored id, stored name, "thredds", then "thredds-server". A
			// later candidate replaces an earlier one only if it is running, except as noted
			// below.
			String cid = server.getDockerContainerId();
			String cname = server.getDockerContainerName();

			DockerContainerInspectInfo info = null;
			if (cid != null && !cid.isEmpty()) {
				info = DockerDoctor.instance.inspectContainer(cid);
			}

			// A running container found by name wins. If the id lookup found nothing, the stopped
			// name result is kept so its details are still recorded and STOPPED is reported.
			if ((info == null || !info.isRunning()) && cname != null && !cname.isEmpty()) {
				DockerContainerInspectInfo nameInfo = DockerDoctor.instance.inspectContainer(cname);
				if (nameInfo != null && nameInfo.isRunning()) {
					info = nameInfo;
				} else if (info == null) {
					info = nameInfo;
				}
			}

			if (info == null || !info.isRunning()) {
				DockerContainerInspectInfo fb = DockerDoctor.instance.inspectContainer("thredds");
				if (fb != null && fb.isRunning()) {
					info = fb;
				}
			}

			if (info == null || !info.isRunning()) {
				DockerContainerInspectInfo fb2 = DockerDoctor.instance.inspectContainer("thredds-server");
				if (fb2 != null && fb2.isRunning()) {
					info = fb2;
				}
			}

			// info may describe a stopped container. Its id, name and ports are still copied
			// before the status is set to STOPPED.
			if (info != null) {
				// Only non-empty values overwrite, so a partial inspection result does not blank
				// the stored id or name.
				if (info.getContainerId() != null && !info.getContainerId().isEmpty()) {
					server.setDockerContainerId(info.getContainerId());
				}
				if (info.getCleanName() != null && !info.getCleanName().isEmpty()) {
					server.setDockerContainerName(info.getCleanName());
				}

				Integer mappedHttp = info.getPublicHostPort(8080);
				if (mappedHttp != null && mappedHttp > 0) {
					server.setHttpPort(mappedHttp);
				}

				Integer mappedSftp = info.getPublicHostPort(22);
				if (mappedSftp != null && mappedSftp > 0) {
					server.setSftpPort(mappedSftp);
				}

				server.setServerStatus(info.isRunning() ? ServerStatus.RUNNING : ServerStatus.STOPPED);
				ThreddsLogUtil.info("DockerDoctor", "Refreshed status for '" + server.getName() + "': " + (info.isRunning() ? "RUNNING" : "STOPPED") + " (http: " + server.getHttpPort() + ", sftp: " + server.getSftpPort() + ")");
			} else {
				// No container found: only the status changes, and the stored id, name and ports
				// are left as they were.
				server.setServerStatus(ServerStatus.STOPPED);
				ThreddsLogUtil.info("DockerDoctor", "Refreshed status for '" + server.getName() + "': STOPPED (container not found)");
			}
			
			// An exception before this point skips the notification. The catch only logs, leaving
			// whatever fields were already set.
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
		} catch (Throwable t) {
			ThreddsLogUtil.warn("DockerDoctor", "Error refreshing status for '" + server.getName() + "': " + t.getMessage());
		}
	}

	@Override
	public List<ThreddsServer> discoverServers() {
		// A new list is built on each call. If an error occurs mid-loop, the servers added before
		// it are still returned.
		List<ThreddsServer> discovered = new ArrayList<>();
		try {
			if (!isDockerAvailable()) {
				return discovered;
			}

			List<DockerContainer> containers = DockerDoctor.instance.getAllContainers();
			if (containers == null) {
				return discovered;
			}

			for (DockerContainer dc : containers) {
				String cName = dc.getName() != null ? dc.getName() : "";
				String cImage = dc.getImage() != null ? dc.getImage() : "";
				// Uses getContainerId when present, otherwise getId. Inspection below uses the
				// name only when both are null.
				String cId = dc.getContainerId() != null ? dc.getContainerId() : dc.getId();

				// Case-insensitive substring match on name or image. Example: a container named
				// "web" running image "unidata/thredds-docker:5.9" is included.
				boolean isThredds = cName.toLowerCase().contains("thredds")
						|| cImage.toLowerCase().contains("thredds");

				if (isThredds) {
					DockerContainerInspectInfo info = DockerDoctor.instance.inspectContainer(cId != null ? cId : cName);
					// Containers that cannot be inspected are skipped silently.
					if (info != null) {
						String cleanName = info.getCleanName();
						
						ThreddsServer s = new ThreddsServer("THREDDS (" + cleanName + ")", ServerType.DOCKER);
						s.setDockerContainerName(cleanName);
						s.setDockerContainerId(info.getContainerId());
						s.setDockerImage(info.getImage());

						Integer mappedHttp = info.getPublicHostPort(8080);
						// Without a positive host mapping the ports default to 8080 and 2222, the
						// same defaults startServer binds.
						s.setHttpPort(mappedHttp != null && mappedHttp > 0 ? mappedHttp : 8080);

						Integer mappedSftp = info.getPublicHostPort(22);
						s.setSftpPort(mappedSftp != null && mappedSftp > 0 ? mappedSftp : 2222);

						String ip = info.getPrimaryIpAddress();
						// "localhost" is used when HTTP is published to the host. Otherwise the
						// container's primary IP is used, or "localhost" when that is blank.
						s.setHost(mappedHttp != null && mappedHttp > 0 ? "localhost" : (ip != null && !ip.isEmpty() ? ip : "localhost"));

						// Every discovered server gets the same fixed SFTP user and content paths,
						// regardless of the container's actual configuration.
						s.setSftpUser("thredds");
						s.setRemoteContentPath("/usr/local/tomcat/content/thredds");
						s.setRemoteDataPath("/usr/local/tomcat/content/thredds/public/testdata");
						
						// Discovered servers are not passed to the registry or notified here,
						// unlike the servers changed by the lifecycle methods.
						s.setServerStatus(info.isRunning() ? ServerStatus.RUNNING : ServerStatus.STOPPED);

						discovered.add(s);
						String logCid = info.getContainerId() != null ? info.getContainerId().substring(0, Math.min(12, info.getContainerId().length())) : "";
						ThreddsLogUtil.info("DockerDoctor", "Discovered THREDDS container '" + cleanName + "' (ID: " + logCid + ", running: " + info.isRunning() + ", httpPort: " + s.getHttpPort() + ", sftpPort: " + s.getSftpPort() + ")");
					}
				}
			}
		} catch (Throwable t) {
			ThreddsLogUtil.warn("DockerDoctor", "Error discovering THREDDS containers: " + t.getMessage());
		}
		return discovered;
	}
}
