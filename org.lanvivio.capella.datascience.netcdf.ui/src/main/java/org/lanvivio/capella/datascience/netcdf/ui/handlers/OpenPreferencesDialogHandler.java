/*
 * Opens the preference dialog on the NetCDF plot preference page and, once it closes, hands the
 * active plot part its current visualization configuration again.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;

public class OpenPreferencesDialogHandler extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        Shell shell = Display.getDefault().getActiveShell();

        // The id selects the page shown first; a null array of displayed ids leaves every page
        // listed, and no data object is passed.
        PreferenceDialog preferencesDialog = PreferencesUtil.createPreferenceDialogOn(shell, "org.lanvivio.capella.datascience.netcdf.ui.preferences.NetcdfPlotPreferencePage", null,
                null);
        preferencesDialog.open();

        IWorkbenchPart part = HandlerUtil.getActivePart(event);
		
		if (part instanceof INetCDFPlotPart) {

			INetCDFPlotPart view = (INetCDFPlotPart) part;
			// Runs whether the dialog ended with OK or Cancel; the configuration object itself is
			// not changed here.
			view.setVisualizationConfiguration(view.getVisualizationConfig());
		}
        return null;
    }
}
