/*
 * Saves the WMS view's current visualization config to a .wmsconfig file in a workspace container
 * the user picks. Without a view or config only a warning is shown. A default file name is derived
 * from the config, the user may edit it, and the file is written through WMSConfigResourceUtils.
 * The container is then refreshed and a success message shown.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers.wms;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView;

public class ExportWMSConfigHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		if (window == null) {
			return null;
		}
		
		IWorkbenchPage page = window.getActivePage();
		WMSView view = null;
		// The active part is preferred when it is the WMS view; otherwise the view is looked up by
		// ID on the page.
		if (page != null && page.getActivePart() instanceof WMSView) {
			view = (WMSView) page.getActivePart();
		} else if (page != null) {
			view = (WMSView) page.findView(WMSView.ID);
		}

		if (view == null || view.getImageVisualizationConfig() == null) {
			MessageDialog.openWarning(
					window.getShell(),
					"Export WMS Configuration",
					"No active WMS visualization configuration found to export.");
			return null;
		}

		ImageVisualizationConfig config = view.getImageVisualizationConfig();

		// Prompt to select destination project/folder in Workspace
		ContainerSelectionDialog containerDlg = new ContainerSelectionDialog(
				window.getShell(),
				ResourcesPlugin.getWorkspace().getRoot(),
				true,
				"Select destination project or directory in workspace:");

		if (containerDlg.open() == ContainerSelectionDialog.OK) {
			Object[] res = containerDlg.getResult();
			if (res != null && res.length == 1 && res[0] instanceof IPath) {
				IPath containerPath = (IPath) res[0];
				IContainer targetContainer = (IContainer) ResourcesPlugin.getWorkspace().getRoot()
						.findMember(containerPath);

				if (targetContainer != null) {
					// Compute default name
					String defaultName = config.getName();
					// The config name is kept unless it is null, blank or "Default" in any letter
					// case. It is then replaced by the layer name, or else by "WMS_Config_"
					// followed by the current time in milliseconds.
					if (defaultName == null || defaultName.isBlank() || defaultName.equalsIgnoreCase("Default")) {
						if (config.getLayerType() != null && config.getLayerType().getName() != null) {
							defaultName = config.getLayerType().getName();
						} else {
							defaultName = "WMS_Config_" + System.currentTimeMillis();
						}
					}

					// The suffix is not doubled when the default name already ends with
					// .wmsconfig.
					InputDialog dlg = new InputDialog(
							window.getShell(),
							"Export WMS Configuration",
							"Enter configuration file name:",
							defaultName.endsWith(".wmsconfig") ? defaultName : defaultName + ".wmsconfig",
							null);

					if (dlg.open() == InputDialog.OK) {
						String fileName = dlg.getValue();
						// A name typed without the suffix gets it appended, so "ocean" is saved as
						// "ocean.wmsconfig".
						if (!fileName.endsWith(".wmsconfig")) {
							fileName += ".wmsconfig";
						}

						// The file is written straight to disk at the container's location, so the
						// refresh below is needed before the workspace lists it.
						File targetFile = new File(targetContainer.getLocation().toFile(), fileName);
						try {
							WMSConfigResourceUtils.saveConfigToFile(config, targetFile);
							// Refresh workspace container to make the new file visible
							targetContainer.refreshLocal(IResource.DEPTH_INFINITE, null);
							MessageDialog.openInformation(
									window.getShell(),
									"Export Successful",
									"Successfully exported WMS configuration to '" + targetContainer.getFullPath().toString() + "':\n" + targetFile.getName());
						} catch (Exception e) {
							// A failure while saving or refreshing is shown with its message, and
							// no success message follows.
							MessageDialog.openError(
									window.getShell(),
									"Export Error",
									"Failed to export WMS configuration: " + e.getMessage());
						}
					}
				}
			}
		}

		return null;
	}
}
