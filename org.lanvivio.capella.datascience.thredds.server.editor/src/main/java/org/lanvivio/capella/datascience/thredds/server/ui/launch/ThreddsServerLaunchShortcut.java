/*
 * Starts THREDDS servers from a selection or from the server editor. Each entry point resolves a
 * ThreddsServer and passes it to launchServer. launchServer maps the server to a saved launch
 * configuration of the THREDDS type and hands that to DebugUITools.launch. A configuration is
 * matched by stored server id, then by stored name, and otherwise created and saved from the
 * server's current settings. When nothing is selected and no server is registered, the launch
 * dialog opens instead. The ILaunchShortcut2 lookup methods return null.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut2;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditor;

public class ThreddsServerLaunchShortcut implements ILaunchShortcut2 {

    @Override
    public void launch(ISelection selection, String mode) {
        if (selection instanceof IStructuredSelection) {
            // Only the first element of a structured selection is looked at; any other elements
            // are ignored.
            Object first = ((IStructuredSelection) selection).getFirstElement();
            if (first instanceof ThreddsServer) {
                launchServer((ThreddsServer) first, mode);
                return;
            }
        }
        // Fall back to the first registered server
        List<ThreddsServer> servers = ThreddsServerRegistry.getInstance().getServers();
        // With no server selected, the first server in registry order is launched, whatever else
        // the selection held.
        if (!servers.isEmpty()) {
            launchServer(servers.get(0), mode);
        } else {
            // Open launch configuration dialog to create/select one
            IStructuredSelection strucSelection = (selection instanceof IStructuredSelection) ? (IStructuredSelection) selection : StructuredSelection.EMPTY;
            // The group id is built from the mode, so mode run gives
            // org.eclipse.debug.ui.launchGroup.run.
            DebugUITools.openLaunchConfigurationDialogOnGroup(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                strucSelection,
                "org.eclipse.debug.ui.launchGroup." + mode //$NON-NLS-1$
            );
        }
    }

    @Override
    public void launch(IEditorPart editor, String mode) {
        // Any other editor, or an editor that returns no server, makes this a silent no-op.
        if (editor instanceof ThreddsServerEditor) {
            ThreddsServer server = ((ThreddsServerEditor) editor).getServer();
            if (server != null) {
                launchServer(server, mode);
            }
        }
    }

    private void launchServer(ThreddsServer server, String mode) {
        try {
            ILaunchConfiguration config = findOrCreateLaunchConfiguration(server);
            if (config != null) {
                DebugUITools.launch(config, mode);
            }
        } catch (CoreException e) {
            // Failures are printed to stderr and reported to the user in an error dialog.
            e.printStackTrace();
            // Any CoreException from the lookup, the save or the launch ends here. The dialog
            // shows the exception's status under the active shell.
            ErrorDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                "THREDDS", "Could not launch server " + server.getName(), e.getStatus()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private ILaunchConfiguration findOrCreateLaunchConfiguration(ThreddsServer server) throws CoreException {
        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationType type = manager.getLaunchConfigurationType("org.lanvivio.capella.datascience.thredds.server.launch.ConfigurationType"); //$NON-NLS-1$
        // Only configurations of the THREDDS type are searched, in the order the launch manager
        // returns them.
        ILaunchConfiguration[] configs = manager.getLaunchConfigurations(type);
        // All configurations are checked for an id match first; a name match is only used when no
        // configuration matches by id.
        for (ILaunchConfiguration config : configs) {
            String serverId = config.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverId", ""); //$NON-NLS-1$ //$NON-NLS-2$
            if (server.getId().equals(serverId)) {
                return config;
            }
        }
        for (ILaunchConfiguration config : configs) {
            String name = config.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverName", ""); //$NON-NLS-1$ //$NON-NLS-2$
            // The first configuration whose stored name equals the server name exactly is reused,
            // without checking its stored type or settings.
            if (server.getName().equals(name)) {
                return config;
            }
        }

        // Create new configuration
        String configName = manager.generateLaunchConfigurationName("THREDDS - " + server.getName()); //$NON-NLS-1$
        // A null container makes this a local configuration held in workspace metadata rather than
        // a file in a project.
        ILaunchConfigurationWorkingCopy wc = type.newInstance(null, configName);
        // These keys must match the ones the launch delegate reads. A key renamed on one side only
        // makes the delegate fall back to its default for that setting.
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverId", server.getId()); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverName", server.getName()); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverType", server.getServerType().name()); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.host", server.getHost()); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.httpPort", server.getHttpPort()); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpPort", server.getSftpPort()); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpUser", server.getSftpUser()); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpPassword", server.getSftpPassword()); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.dockerImage", server.getDockerImage()); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.dockerContainer", server.getDockerContainerName()); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.condaEnv", server.getCondaEnvName()); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.remoteContentPath", server.getRemoteContentPath()); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.remoteDataPath", server.getRemoteDataPath()); //$NON-NLS-1$
        // Both UI flags start out true for a new configuration, matching the delegate's defaults.
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.autoOpenEditor", true); //$NON-NLS-1$
        wc.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.openBrowser", true); //$NON-NLS-1$

        // doSave persists the working copy and returns the saved configuration, which later
        // launches of this server find by id.
        return wc.doSave();
    }

    @Override
    public ILaunchConfiguration[] getLaunchConfigurations(ISelection selection) {
        // Returning null means the shortcut offers no configurations of its own for this context.
        return null;
    }

    @Override
    public ILaunchConfiguration[] getLaunchConfigurations(IEditorPart editorpart) {
        return null;
    }

    @Override
    public IResource getLaunchableResource(ISelection selection) {
        // No resource is tied to a launch, so null is returned.
        return null;
    }

    @Override
    public IResource getLaunchableResource(IEditorPart editorpart) {
        return null;
    }
}
