/*
 * Runs as a JFace menu action that finds a THREDDS server and a shell, then hands both to
 * InstallSftpServerHandler.installSftpServer. Both come from suppliers read only when run() fires,
 * so one action instance follows whatever the suppliers return at click time. A missing shell is
 * replaced by the active workbench window's shell when there is one. A missing server ends the run
 * with a warning dialog, and the installer is not called.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.handlers;

import java.util.function.Supplier;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;

/**
 * Context menu action that inspects Docker and deploys vsftpd / SFTP.
 * Delegates to {@link InstallSftpServerHandler#installSftpServer(ThreddsServer, Shell)}
 * for the full DockerDoctor + JSch SSH workflow.
 */
public class DeployVsftpdDockerAction extends Action {

    /**
     * Read once per run(); a null supplier counts the same as a supplier that returns no server.
     */
    private final Supplier<ThreddsServer> serverSupplier;
    private final Supplier<Shell> shellSupplier;

    public DeployVsftpdDockerAction(Supplier<ThreddsServer> serverSupplier, Supplier<Shell> shellSupplier) {
        super("Deploy & Configure vsftpd (SFTP)...",
              AbstractUIPlugin.imageDescriptorFromPlugin(
                      "org.lanvivio.capella.datascience.thredds.server.editor", "icons/vsftpd_install.png"));
        this.serverSupplier = serverSupplier;
        this.shellSupplier = shellSupplier;
        setToolTipText("Inspect Docker container via DockerDoctor, bootstrap daemons, and deploy vsftpd/SFTP over JSch SSH");
    }

    public DeployVsftpdDockerAction(ThreddsServer server, Shell shell) {
        // Wraps fixed values in constant suppliers so run() has a single code path for both
        // constructors.
        this(() -> server, () -> shell);
    }

    @Override
    public void run() {
        ThreddsServer server = (serverSupplier != null) ? serverSupplier.get() : null;
        Shell shell = (shellSupplier != null) ? shellSupplier.get() : null;

        // This fallback needs a running workbench and an active window; otherwise shell stays null
        // and is passed on as null to the dialog or installer.
        if (shell == null && PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
            shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        }

        // A null server stops here, so installSftpServer is only ever called with a server.
        if (server == null) {
            MessageDialog.openWarning(shell, "No THREDDS Server Selected",
                    "Please select or add a THREDDS server in the THREDDS Server View before deploying vsftpd.");
            return;
        }

        InstallSftpServerHandler.installSftpServer(server, shell);
    }
}
