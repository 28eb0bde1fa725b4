/*
 * Carries out a THREDDS launch configuration. The server is looked up in the registry by the
 * stored id, then by the stored name. Only when neither matches is a new one built from the
 * configuration's attributes and registered. A ThreddsLaunchProcess is then attached to the
 * launch, and a user job calls startServer on the lifecycle manager for the server's type. If that
 * returns OK, the job posts UI work to the display thread that shows the server view and, per two
 * configuration flags, opens the server editor and the catalog URL in a workbench browser.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsCondaLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsRemoteSftpLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditorInput;

public class ThreddsServerLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // An empty default stands for no stored id and sends the lookup straight to the name
        // search.
        String serverId = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverId", ""); //$NON-NLS-1$ //$NON-NLS-2$
        String serverName = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverName", "THREDDS Server"); //$NON-NLS-1$ //$NON-NLS-2$
        String typeName = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverType", ServerType.DOCKER.name()); //$NON-NLS-1$
        // valueOf throws IllegalArgumentException if the stored text is not a ServerType constant
        // name. The DOCKER default applies only when the attribute is absent.
        ServerType type = ServerType.valueOf(typeName);

        // Find or create server instance
        ThreddsServer server = null;
        if (serverId != null && !serverId.isEmpty()) {
            server = ThreddsServerRegistry.getInstance().getServerById(serverId);
        }
        // When a server is found by id or name, the configuration's host, port and path attributes
        // are ignored and the registered server's own settings are used.
        if (server == null) {
            // The first registered server whose name equals serverName exactly is taken, so with
            // duplicate names the registry's order decides.
            for (ThreddsServer s : ThreddsServerRegistry.getInstance().getServers()) {
                if (s.getName().equals(serverName)) {
                    server = s;
                    break;
                }
            }
        }

        if (server == null) {
            server = new ThreddsServer(serverName, type);
            server.setHost(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.host", "localhost")); //$NON-NLS-1$ //$NON-NLS-2$
            // Each setting falls back to its own default when the configuration lacks it, for
            // example HTTP port 8080 and SFTP port 2222.
            server.setHttpPort(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.httpPort", 8080)); //$NON-NLS-1$
            server.setSftpPort(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpPort", 2222)); //$NON-NLS-1$
            server.setSftpUser(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpUser", "thredds")); //$NON-NLS-1$ //$NON-NLS-2$
            server.setSftpPassword(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpPassword", "thredds")); //$NON-NLS-1$ //$NON-NLS-2$
            server.setDockerImage(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.dockerImage", "unidata/thredds-docker:latest")); //$NON-NLS-1$ //$NON-NLS-2$
            server.setDockerContainerName(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.dockerContainer", "thredds-server")); //$NON-NLS-1$ //$NON-NLS-2$
            server.setCondaEnvName(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.condaEnv", "thredds-env")); //$NON-NLS-1$ //$NON-NLS-2$
            server.setRemoteContentPath(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.remoteContentPath", "/usr/local/tomcat/content/thredds")); //$NON-NLS-1$ //$NON-NLS-2$
            server.setRemoteDataPath(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.remoteDataPath", "/usr/local/tomcat/content/thredds/public/data")); //$NON-NLS-1$ //$NON-NLS-2$
            // Registering the new server lets a later launch of a configuration with the same name
            // find it instead of building another one.
            ThreddsServerRegistry.getInstance().addServer(server);
        }
        final ThreddsServer targetServer = server;

        ThreddsLogUtil.info("ThreddsServerLauncher", "Launching THREDDS server '" + targetServer.getName() + "' [" + targetServer.getServerType() + "] in mode: " + mode); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // The process is added before the start job runs, so the launch shows it during start-up.
        // From then on its state changes only through registry events.
        ThreddsLaunchProcess process = new ThreddsLaunchProcess(launch, targetServer);
        launch.addProcess(process);

        // Both flags are read here and captured as finals for the UI callback; each defaults to
        // true.
        final boolean autoOpenEditor = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.autoOpenEditor", true); //$NON-NLS-1$
        final boolean openBrowser = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.openBrowser", true); //$NON-NLS-1$

        Job startJob = new Job("Starting THREDDS Server: " + targetServer.getName()) { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor mon) {
                IStatus status = Status.OK_STATUS;
                // For a type outside these three the status stays OK_STATUS, so the UI steps below
                // still run although nothing was started.
                if (targetServer.getServerType() == ServerType.DOCKER) {
                    status = ThreddsDockerLifecycleManager.getInstance().startServer(targetServer, mon);
                } else if (targetServer.getServerType() == ServerType.CONDA) {
                    status = ThreddsCondaLifecycleManager.getInstance().startServer(targetServer, mon);
                } else if (targetServer.getServerType() == ServerType.REMOTE_SFTP) {
                    status = ThreddsRemoteSftpLifecycleManager.getInstance().startServer(targetServer, mon);
                }

                if (status.isOK()) {
                    // Trigger UI updates on UI thread
                    Display.getDefault().asyncExec(() -> {
                        try {
                            IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                            if (activePage != null) {
                                // Open or show the management view
                                activePage.showView("org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerView"); //$NON-NLS-1$

                                if (autoOpenEditor) {
                                    // Open the server editor
                                    activePage.openEditor(new ThreddsServerEditorInput(targetServer), "org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerEditor"); //$NON-NLS-1$
                                }
                            }

                            if (openBrowser) {
                                // Launch catalog webpage in a browser
                                IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
                                // The browser id includes the server id, giving each server its
                                // own browser identity.
                                IWebBrowser browser = browserSupport.createBrowser(
                                        IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR,
                                        "thredds-catalog-" + targetServer.getId(), //$NON-NLS-1$
                                        targetServer.getName() + " Catalog", //$NON-NLS-1$
                                        "THREDDS Data Server Catalog" //$NON-NLS-1$
                                );
                                browser.openURL(new URL(targetServer.getCatalogUrl()));
                            }
                        } catch (Exception e) {
                            // Failures from showing the view, opening the editor, building the
                            // catalog URL or creating the browser are only logged as warnings. The
                            // job's result stays the start status.
                            ThreddsLogUtil.warn("ThreddsServerLauncher", "Notice opening UI post-launch: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    });
                }
                // A failed start comes back as the job's result and skips the UI steps; the
                // process stays in the launch either way.
                return status;
            }
        };
        startJob.setUser(true);
        startJob.schedule();
    }
}
