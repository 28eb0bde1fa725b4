/*
 * Lets the user pick a colour palette for the active plot with ColorPaletteSelectionDialog and
 * stores the chosen id in the plot's configuration, which is then handed back to the view.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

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
import org.lanvivio.capella.datascience.netcdf.ui.dialogs.ColorPaletteSelectionDialog;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

public class SelectColorPaletteHandler extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

    	IWorkbenchPart part = HandlerUtil.getActivePart(event);
		
		if (part instanceof INetCDFPlotPart) {

			INetCDFPlotPart view = (INetCDFPlotPart) part;
			
			VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig();
			
            // The dialog starts on the configured palette, or on "Spectral" when there is no
            // configuration or no palette id yet.
            String paletteId = visualizationConfiguration != null && visualizationConfiguration.getPaletteId() != null ? 
            		visualizationConfiguration.getPaletteId() : "Spectral";

            ColorPaletteSelectionDialog dlg = new ColorPaletteSelectionDialog(Display.getDefault().getActiveShell(), SWT.NONE, paletteId);
            int status = dlg.open();

            if (status == Window.OK) {
                List<?> res = Arrays.asList(dlg.getResult());

                // Only a result of exactly one String is applied; an empty result or several
                // entries are ignored.
                if (res.size() == 1 && res.get(0) instanceof String) {
                    String newPalette = (String) res.get(0);

                    // Without a configuration the dialog is still shown, but the choice is
                    // discarded.
                    if(visualizationConfiguration!=null) {
                    	visualizationConfiguration.setPaletteId(newPalette);
                    	view.setVisualizationConfiguration(visualizationConfiguration);
                    }
                }
            }
		}
        return null;
    }


}
