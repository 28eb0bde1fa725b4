package org.lanvivio.capella.datascience.thredds.server.ui.handlers;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.docker.core.edit.utils.DockerContainerInspectInfo;
import org.eclipse.docker.core.edit.utils.DockerDoctor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.model.VsftpdStatus;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;
import org.lanvivio.capella.datascience.thredds.server.ui.Activator;
import org.lanvivio.capella.datascience.thredds.server.ui.lifecycle.ThreddsVsftpdLifecycleService;

/**
 * Installs and starts vsftpd on a THREDDS server: in a Docker server's running container (inspected
 * through DockerDoctor; the commands run through the engine when its SFTP port does not answer), on a
 * remote server over SSH (sudo, apt-get, systemctl). Then the daemon's status is read again and shown.
 */
public class InstallSftpServerHandler {

	/** In a container, as root and without systemd. */
	static final String DOCKER_INSTALL = "sh -c \"(command -v vsftpd >/dev/null 2>&1 || (apt-get update && apt-get install -y vsftpd))"
			+ " && service vsftpd start && service vsftpd status\"";

	/** On a remote host, as the SSH user. */
	static final String REMOTE_INSTALL = "sudo apt-get update && sudo apt-get install -y vsftpd && sudo systemctl enable --now vsftpd"
			+ " && systemctl is-active vsftpd";

	private InstallSftpServerHandler() {
	}

	/** Asks, then installs in a job; the result is shown in a dialog over the shell. */
	public static void installSftpServer(ThreddsServer server, Shell shell) {
		if (server.getServerType() == ServerType.CONDA) {
			MessageDialog.openInformation(shell, "Deploy vsftpd", server.getName()
					+ " is a local conda server: its files are this machine's, there is no SFTP daemon to deploy.");
			return;
		}
		boolean docker = server.getServerType() == ServerType.DOCKER;
		String target = docker ? "the Docker container " + server.getDockerContainerName() : server.getSftpUser() + "@" + server.getHost();
		if (!MessageDialog.openConfirm(shell, "Deploy vsftpd", "Install and start vsftpd on " + target + "?")) {
			return;
		}
		Job job = new Job("Deploying vsftpd on " + server.getName()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				String output;
				try {
					if (docker) {
						DockerContainerInspectInfo info = DockerDoctor.instance.inspectContainer(container(server));
						if (info == null || !info.isRunning()) {
							return report(shell, new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The container "
									+ container(server) + " is not running: start the server first."));
						}
					}
					output = ThreddsSftpClient.getInstance().executeRemoteCommand(server, docker ? DOCKER_INSTALL : REMOTE_INSTALL);
				} catch (Exception e) {
					return report(shell, new Status(IStatus.ERROR, Activator.PLUGIN_ID, "vsftpd could not be deployed on "
							+ target + ": " + e.getMessage(), e));
				}
				VsftpdStatus status = ThreddsVsftpdLifecycleService.getInstance().queryVsftpdStatus(server);
				ThreddsServerRegistry.getInstance().notifyServerChanged(server);
				ThreddsLogUtil.info("InstallSftpServerHandler", "vsftpd on " + target + ": " + output);
				return report(shell, new Status(output != null && status == VsftpdStatus.RUNNING ? IStatus.OK : IStatus.ERROR,
						Activator.PLUGIN_ID, "vsftpd on " + target + ": " + status.getLabel() + "\n\n" + (output != null ? output.trim() : "the commands failed")));
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/** Shows the result (asynchronously) and returns OK, since the dialog already tells of an error. */
	private static IStatus report(Shell shell, IStatus result) {
		Display.getDefault().asyncExec(() -> {
			Shell parent = shell != null && !shell.isDisposed() ? shell : null;
			if (result.isOK()) {
				MessageDialog.openInformation(parent, "Deploy vsftpd", result.getMessage());
			} else {
				MessageDialog.openError(parent, "Deploy vsftpd", result.getMessage());
			}
		});
		return Status.OK_STATUS;
	}

	private static String container(ThreddsServer server) {
		String id = server.getDockerContainerId();
		return id != null && !id.isEmpty() ? id : server.getDockerContainerName();
	}
}
