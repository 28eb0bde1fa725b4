/*
 * Imports one or more .wmsconfig files chosen from disk into a workspace container the user picks,
 * also stores each as a user configuration, and shows the last one loaded in the WMS view. Files
 * are loaded and saved one at a time, so a file that fails shows an error and the loop moves on to
 * the next. The container is refreshed after the loop. The view is updated and a summary shown
 * only when at least one file loaded and a WMS view was found. Cancelling the file or the
 * container dialog ends with no change.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers.wms;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView;

public class ImportWMSConfigHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		if (window == null || window.getActivePage() == null) {
			return null;
		}

		IWorkbenchPage page = window.getActivePage();
		// The view stays null when none is open; the import still runs, but nothing is shown
		// afterwards.
		WMSView view = null;
		if (page.getActivePart() instanceof WMSView) {
			view = (WMSView) page.getActivePart();
		} else {
			view = (WMSView) page.findView(WMSView.ID);
		}

		FileDialog dlg = new FileDialog(window.getShell(), SWT.OPEN | SWT.MULTI);
		dlg.setFilterExtensions(new String[] { "*.wmsconfig", "*.*" });
		dlg.setFilterNames(new String[] { "WMS Configuration (*.wmsconfig)", "All Files (*.*)" });
		// open returns only the first chosen path, or null on cancel; the full list comes later
		// from getFileNames joined with getFilterPath.
		String firstPath = dlg.open();
		
		if (firstPath != null) {
			// Prompt to select destination project/folder in Workspace
			org.eclipse.ui.dialogs.ContainerSelectionDialog containerDlg = new org.eclipse.ui.dialogs.ContainerSelectionDialog(
					window.getShell(),
					org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot(),
					true,
					"Select destination project or directory in workspace for imported configuration(s):");

			if (containerDlg.open() == org.eclipse.ui.dialogs.ContainerSelectionDialog.OK) {
				Object[] res = containerDlg.getResult();
				if (res != null && res.length == 1 && res[0] instanceof org.eclipse.core.runtime.IPath) {
					org.eclipse.core.runtime.IPath containerPath = (org.eclipse.core.runtime.IPath) res[0];
					org.eclipse.core.resources.IContainer targetContainer = (org.eclipse.core.resources.IContainer) org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot()
							.findMember(containerPath);

					if (targetContainer != null) {
						// The names are relative to the filter path and are joined with it below.
						String[] fileNames = dlg.getFileNames();
						String filterPath = dlg.getFilterPath();
						
						ImageVisualizationConfig lastLoaded = null;
						int loadedCount = 0;
						for (String name : fileNames) {
							File f = new File(filterPath, name);
							try {
								// A null result is skipped without an error and is not counted.
								ImageVisualizationConfig cfg = WMSConfigResourceUtils.loadConfigFromFile(f);
								if (cfg != null) {
									// Save/Copy file into the workspace destination container
									String targetFileName = f.getName();
									// The suffix test ignores case, so "a.WMSCONFIG" keeps its
									// name while "a.xml" becomes "a.xml.wmsconfig".
									if (!targetFileName.toLowerCase().endsWith(".wmsconfig")) {
										targetFileName += ".wmsconfig";
									}
									File destFile = new File(targetContainer.getLocation().toFile(), targetFileName);
									WMSConfigResourceUtils.saveConfigToFile(cfg, destFile);

									// Also store it as a user configuration
									WMSConfigResourceUtils.saveUserConfig(cfg, cfg.getName() != null ? cfg.getName() : f.getName());
									
									// Only the last successful load is kept, so with several files
									// the view shows the one loaded last in the dialog's order.
									lastLoaded = cfg;
									loadedCount++;
								}
							} catch (Exception e) {
								MessageDialog.openError(
										window.getShell(),
										"Import Error",
										"Failed to import configuration from '" + f.getName() + "': " + e.getMessage());
							}
						}

						// Refresh workspace container to make the new files visible
						try {
							// A failed refresh is ignored; the files are already on disk.
							targetContainer.refreshLocal(org.eclipse.core.resources.IResource.DEPTH_INFINITE, null);
						} catch (Exception ignore) {}

						// Nothing loaded means no summary, since each failure has already shown
						// its own error. When no view was found, files still imported produce no
						// summary either.
						if (loadedCount > 0 && view != null && lastLoaded != null) {
							view.setVisualizationConfig(lastLoaded);
							MessageDialog.openInformation(
									window.getShell(),
									"Import Complete",
									"Successfully imported " + loadedCount + " WMS configuration(s) to '" + targetContainer.getFullPath().toString() + "'.");
						}
					}
				}
			}
		}
		return null;
	}
}
