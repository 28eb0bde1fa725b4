/*
 * Handles a command by taking the first element of the current selection and, if it is an existing
 * workspace file, logging and launching the THREDDS harvester on it with the single resolution
 * "ncml". Without such a file it shows an information dialog. Any further selected elements are
 * ignored. The handler always returns null.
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
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvesterUtils;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;

/**
 * Handler for "Launch THREDDS NcML Server" command — launches the THREDDS harvester
 * on the selected file with the NcML resolution strategy.
 */
public class LaunchThreddsNcmlServerHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        IFile targetFile = null;

        // A selection that is not structured, or is empty, leaves targetFile null and leads to the
        // information dialog.
        if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
            Object elem = ((IStructuredSelection) selection).getFirstElement();
            if (elem instanceof IFile) {
                targetFile = (IFile) elem;
            } else if (elem instanceof IResource && ((IResource) elem).getType() == IResource.FILE) {
                targetFile = (IFile) elem;
            }
        }

        // exists() rejects a selection that points at a deleted file. The extension is not
        // checked, so any existing file is passed to the harvester.
        if (targetFile != null && targetFile.exists()) {
            ThreddsLogUtil.info("LaunchThreddsNcmlServerHandler", "Launching THREDDS NcML Harvester on: " + targetFile.getFullPath());
            ThreddsHarvesterUtils.launch(targetFile, List.of("ncml"));
        } else {
            MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "THREDDS NcML Harvester",
                    "Please select a .thredds catalog file to harvest with NcML resolution.");
        }
        return null;
    }
}
