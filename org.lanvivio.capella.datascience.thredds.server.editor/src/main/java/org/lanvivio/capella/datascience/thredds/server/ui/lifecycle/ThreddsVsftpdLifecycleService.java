package org.lanvivio.capella.datascience.thredds.server.ui.lifecycle;

import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.VsftpdStatus;

/**
 * Centralized Lifecycle Controller for vsftpd / sshd Daemons.
 * Implements true daemon status querying to avoid showing false "STOPPED" when vsftpd is missing.
 */
public class ThreddsVsftpdLifecycleService {

	/**
	 * Created eagerly, so every caller of getInstance() shares one stateless instance.
	 */
	private static final ThreddsVsftpdLifecycleService INSTANCE = new ThreddsVsftpdLifecycleService();

	private ThreddsVsftpdLifecycleService() {
	}

	public static ThreddsVsftpdLifecycleService getInstance() {
		return INSTANCE;
	}

	/**
	 * Truly verifies the vsftpd/sshd daemon status of a given server.
	 */
	public VsftpdStatus queryVsftpdStatus(ThreddsServer server) {
		// A null server is answered with UNKNOWN and nothing is recorded; every other path also
		// stores the result on the server before returning it.
		if (server == null) {
			return VsftpdStatus.UNKNOWN;
		}

		try {
			// A null or empty host is treated as localhost for both the locality test and the TCP
			// fallback.
			String host = (server.getHost() != null && !server.getHost().isEmpty()) ? server.getHost() : "localhost"; //$NON-NLS-1$
			// Locality only decides whether a REMOTE_SFTP server may also be probed through the
			// Docker bridge.
			boolean isLocal = "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || //$NON-NLS-1$ //$NON-NLS-2$
					"::1".equals(host) || "0.0.0.0".equals(host); //$NON-NLS-1$ //$NON-NLS-2$

			// 1. If server is a Remote SFTP server, execute remote SSH verify script
			if (server.getServerType() == ServerType.REMOTE_SFTP) {
				// If neither vsftpd nor sshd is installed, report NOT_INSTALLED; otherwise probe init.d, pgrep and ps
				String cmd = "sh -c \"if ! command -v vsftpd >/dev/null 2>&1 && ! command -v sshd >/dev/null 2>&1; then " //$NON-NLS-1$
						+ "echo NOT_INSTALLED; elif /etc/init.d/vsftpd status >/dev/null 2>&1 || pgrep vsftpd >/dev/null 2>&1 || pgrep sshd >/dev/null 2>&1 || " //$NON-NLS-1$
						+ "ps -ef | grep -v NOT_INSTALLED | grep -E -q '([v]sftpd|[s]shd)'; then echo RUNNING; else echo STOPPED; fi\""; //$NON-NLS-1$
				
				// An SSH failure, null output or output with no known marker falls through to the
				// Docker and TCP checks instead of returning.
				try {
					String out = org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient.getInstance().executeRemoteCommand(server, cmd);
					if (out != null) {
						out = out.trim();
						if (out.contains("RUNNING")) { //$NON-NLS-1$
							server.setVsftpdStatus(VsftpdStatus.RUNNING);
							ThreddsLogUtil.info("ThreddsVsftpdLifecycleService", "Detected vsftpd/sshd daemon RUNNING via SSH for server: " + server.getName()); //$NON-NLS-1$ //$NON-NLS-2$
							return VsftpdStatus.RUNNING;
						}
						if (out.contains("NOT_INSTALLED")) { //$NON-NLS-1$
							server.setVsftpdStatus(VsftpdStatus.NOT_INSTALLED);
							ThreddsLogUtil.info("ThreddsVsftpdLifecycleService", "Detected vsftpd/sshd NOT INSTALLED via SSH for server: " + server.getName()); //$NON-NLS-1$ //$NON-NLS-2$
							return VsftpdStatus.NOT_INSTALLED;
						}
						if (out.contains("STOPPED")) { //$NON-NLS-1$
							server.setVsftpdStatus(VsftpdStatus.STOPPED);
							ThreddsLogUtil.info("ThreddsVsftpdLifecycleService", "Detected vsftpd/sshd daemon STOPPED via SSH for server: " + server.getName()); //$NON-NLS-1$ //$NON-NLS-2$
							return VsftpdStatus.STOPPED;
						}
					}
				} catch (Throwable t) {
					ThreddsLogUtil.warn("ThreddsVsftpdLifecycleService", "Could not execute SSH probe command on " + server.getName() + ": " + t.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			// 2. Query via Docker execution bridge for Docker servers or local SFTP servers
			if ((server.getServerType() == ServerType.DOCKER || (server.getServerType() == ServerType.REMOTE_SFTP && isLocal))
					&& org.eclipse.docker.core.edit.utils.DockerDoctor.instance.isDockerAvailable()) {
				
				org.lanvivio.capella.datascience.thredds.server.ui.docker.ThreddsDockerFileBridgeImpl bridge = 
						new org.lanvivio.capella.datascience.thredds.server.ui.docker.ThreddsDockerFileBridgeImpl();
				
				String cmd = "sh -c \"if ! command -v vsftpd >/dev/null 2>&1 && ! command -v sshd >/dev/null 2>&1; then " //$NON-NLS-1$
						+ "echo NOT_INSTALLED; elif /etc/init.d/vsftpd status >/dev/null 2>&1 || pgrep vsftpd >/dev/null 2>&1 || pgrep sshd >/dev/null 2>&1 || " //$NON-NLS-1$
						+ "ps -ef | grep -v NOT_INSTALLED | grep -E -q '([v]sftpd|[s]shd)'; then echo RUNNING; else echo STOPPED; fi\""; //$NON-NLS-1$
				
				String out = bridge.executeCommand(server, cmd);
				if (out != null) {
					out = out.trim();
					if (out.contains("RUNNING")) { //$NON-NLS-1$
						server.setVsftpdStatus(VsftpdStatus.RUNNING);
						ThreddsLogUtil.info("ThreddsVsftpdLifecycleService", "Detected vsftpd/sshd daemon RUNNING in container for server: " + server.getName()); //$NON-NLS-1$ //$NON-NLS-2$
						return VsftpdStatus.RUNNING;
					}
					if (out.contains("NOT_INSTALLED")) { //$NON-NLS-1$
						server.setVsftpdStatus(VsftpdStatus.NOT_INSTALLED);
						ThreddsLogUtil.info("ThreddsVsftpdLifecycleService", "Detected vsftpd/sshd NOT INSTALLED in container for server: " + server.getName()); //$NON-NLS-1$ //$NON-NLS-2$
						return VsftpdStatus.NOT_INSTALLED;
					}
					if (out.contains("STOPPED")) { //$NON-NLS-1$
						server.setVsftpdStatus(VsftpdStatus.STOPPED);
						ThreddsLogUtil.info("ThreddsVsftpdLifecycleService", "Detected vsftpd/sshd daemon STOPPED in container for server: " + server.getName()); //$NON-NLS-1$ //$NON-NLS-2$
						return VsftpdStatus.STOPPED;
					}
				} else {
					// Null output settles STOPPED only for DOCKER servers; a local REMOTE_SFTP
					// server falls through to the TCP probe.
					if (server.getServerType() == ServerType.DOCKER) {
						// No output from the container command -> mark as STOPPED
						server.setVsftpdStatus(VsftpdStatus.STOPPED);
						return VsftpdStatus.STOPPED;
					}
				}
			}

			// 3. Fallback to raw TCP socket check
			int sftpPort = (server.getSftpPort() > 0) ? server.getSftpPort() : (server.getServerType() == ServerType.REMOTE_SFTP ? 22 : 2222);
			// The port defaults when the configured one is zero or negative: REMOTE_SFTP uses 22,
			// others 2222. Any connect failure within 1000 ms, including an unresolvable host,
			// counts as STOPPED.
			try (java.net.Socket socket = new java.net.Socket()) {
				socket.connect(new java.net.InetSocketAddress(host, sftpPort), 1000);
				server.setVsftpdStatus(VsftpdStatus.RUNNING);
				return VsftpdStatus.RUNNING;
			} catch (Exception e) {
				server.setVsftpdStatus(VsftpdStatus.STOPPED);
				return VsftpdStatus.STOPPED;
			}

		} catch (Throwable t) {
			// Only failures outside the inner SSH catch and the socket catch reach here; server is
			// non-null at this point.
			ThreddsLogUtil.error("ThreddsVsftpdLifecycleService", "Error querying vsftpd status: " + t.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			server.setVsftpdStatus(VsftpdStatus.UNKNOWN);
			return VsftpdStatus.UNKNOWN;
		}
	}
}
