/*
 * Saves the WMS view's current visualization configuration under a name the user enters. The
 * handler acts only when the active part of the active page is the WMS view. It proposes a default
 * name, then reports either the saved file's absolute path or the failure message in a dialog.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers.wms;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView;

public class SaveWMSConfigHandler extends AbstractHandler {

	/**
	 * Executes the save action, persisting the configuration.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		if (window != null) {
			IWorkbenchPage page = window.getActivePage();
			if (page != null && page.getActivePart() instanceof WMSView) {
				WMSView view = (WMSView) page.getActivePart();
				ImageVisualizationConfig config = view.getImageVisualizationConfig();
				if (config == null) {
					MessageDialog.openWarning(window.getShell(), "Save Configuration", "No active WMS visualization configuration found to save.");
					return null;
				}

				// The proposed name falls back when the config's name is null, blank or "Default"
				// in any letter case. It falls back first to the layer's name, and otherwise to
				// "WMS_Config_" plus the current milliseconds. Example: a config named "default"
				// on a layer named "temp" proposes "temp".
				String defaultName = config.getName();
				if (defaultName == null || defaultName.isBlank() || defaultName.equalsIgnoreCase("Default")) {
					if (config.getLayerType() != null && config.getLayerType().getName() != null) {
						defaultName = config.getLayerType().getName();
					} else {
						defaultName = "WMS_Config_" + System.currentTimeMillis();
					}
				}

				// A null validator accepts any text, empty text included; cancelling the dialog
				// saves nothing.
				InputDialog dlg = new InputDialog(window.getShell(), "Save WMS Configuration",
					"Enter a name for the rendering configuration:", defaultName, null);

				if (dlg.open() == Window.OK) {
					String name = dlg.getValue();
					try {
						File savedFile = WMSConfigResourceUtils.saveUserConfig(config, name);
						MessageDialog.openInformation(window.getShell(), "Configuration Saved",
							"Saved WMS configuration '" + name + "' to:\n" + savedFile.getAbsolutePath());
					} catch (Exception e) {
						// Any exception from saving is caught and shown with its message, so the
						// command itself still returns normally.
						MessageDialog.openError(window.getShell(), "Save Error", "Failed to save configuration: " + e.getMessage());
					}
				}
			}
		}
		return null;
	}
}
