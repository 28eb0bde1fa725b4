/*
 * Lets the user pick a color palette for the WMS view in a selection dialog. It stores the chosen
 * palette id in the view's configuration and then hands that same configuration back to the view.
 * Nothing happens unless the active part is the WMS view.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers.wms;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.ui.dialogs.ColorPaletteSelectionDialog;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView;

public class SelectColorPaletteHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (part instanceof WMSView view) {
			ImageVisualizationConfig visualizationConfiguration = view.getImageVisualizationConfig();
			// The dialog starts on "Spectral" when the view has no configuration or no palette id
			// set.
			String initialPalette = "Spectral";
			if (visualizationConfiguration != null && visualizationConfiguration.getPaletteId() != null) {
				initialPalette = visualizationConfiguration.getPaletteId();
			}
			ColorPaletteSelectionDialog dlg = new ColorPaletteSelectionDialog(Display.getDefault().getActiveShell(), SWT.NONE, initialPalette);
			int status = dlg.open();
			if (status == Window.OK) {
				List<?> res = Arrays.asList(dlg.getResult());
				Object o;
				// The change applies only when the dialog returns exactly one String and a
				// configuration exists. Any other result, or a cancel, leaves the palette as it
				// was.
				if (res.size() == 1 && (o = res.get(0)) instanceof String newPalette) {
					if (visualizationConfiguration != null) {
						visualizationConfiguration.setPaletteId(newPalette);
						view.setVisualizationConfig(visualizationConfiguration);
					}
				}
			}
		}
		return null;
	}
}
