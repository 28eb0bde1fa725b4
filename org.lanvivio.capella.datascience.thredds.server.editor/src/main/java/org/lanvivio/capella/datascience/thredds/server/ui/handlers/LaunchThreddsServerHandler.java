/*
 * Chooses between harvesting a selected .thredds file and starting the first registered THREDDS
 * server. The selection comes from the command event, or from the Project Explorer when the
 * event's selection is not a resource. An existing file with extension "thredds" is harvested with
 * the "odap" resolution. Otherwise the first server in ThreddsServerRegistry is started through
 * the lifecycle manager that matches its ServerType. With no file and no server, an information
 * dialog asks the user to pick or configure one.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.handlers;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvesterUtils;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsCondaLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsRemoteSftpLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;

/**
 * Handler for launching the default OPeNDAP Harvester or generic THREDDS servers.
 */
public class LaunchThreddsServerHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        // Also true when the selection is not structured or its first element is null or not a
        // resource; only then is the Project Explorer's selection used.
        if (!(selection instanceof IStructuredSelection current && current.getFirstElement() instanceof IResource)) {
            // From the THREDDS Servers view's button the view's own selection (a server) is current:
            // the workspace's file is the one selected in the Project Explorer
            selection = HandlerUtil.getActiveWorkbenchWindow(event).getSelectionService().getSelection(IPageLayout.ID_PROJECT_EXPLORER);
        }
        IFile targetFile = null;

        // The rest of the resolution matches the NcML and OpenDAP handlers: first element only,
        // FILE resources cast to IFile.
        if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
            Object elem = ((IStructuredSelection) selection).getFirstElement();
            if (elem instanceof IFile) {
                targetFile = (IFile) elem;
            } else if (elem instanceof IResource res && res.getType() == IResource.FILE) {
                targetFile = (IFile) res;
            }
        }

        // The extension comparison is exact and case-sensitive, so "catalog.THREDDS" or a file
        // without an extension (null) goes to the server branch instead.
        if (targetFile != null && targetFile.exists() && "thredds".equals(targetFile.getFileExtension())) {
            ThreddsLogUtil.info("LaunchThreddsServerHandler", "Launching THREDDS Harvester on file: " + targetFile.getFullPath());
            ThreddsHarvesterUtils.launch(targetFile, List.of("odap"));
        } else {
            // Reached both when no usable file is selected and when the selected file is not a
            // .thredds file.
            List<ThreddsServer> servers = ThreddsServerRegistry.getInstance().getServers();
            if (!servers.isEmpty()) {
                // Only index 0 is started, so the registry's order decides which server counts as
                // the default.
                ThreddsServer first = servers.get(0);
                ThreddsLogUtil.info("LaunchThreddsServerHandler", "Starting default THREDDS server: " + first.getName());
                // Any type other than DOCKER or CONDA, including a null type, falls through to the
                // remote SFTP manager.
                if (first.getServerType() == ServerType.DOCKER) {
                    ThreddsDockerLifecycleManager.getInstance().startServer(first, null);
                } else if (first.getServerType() == ServerType.CONDA) {
                    ThreddsCondaLifecycleManager.getInstance().startServer(first, null);
                } else {
                    ThreddsRemoteSftpLifecycleManager.getInstance().startServer(first, null);
                }
            } else {
                MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "THREDDS Harvester",
                        "Please select a .thredds catalog file or configure a THREDDS server in THREDDS Servers view.");
            }
        }
        return null;
    }
}
