/*
 * Resets the active plot's visualization settings and passes the same configuration back to the
 * view.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

public class ResetPlotSettingsHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        
        IWorkbenchPart part = HandlerUtil.getActivePart(event);

		if (part instanceof INetCDFPlotPart) {
			INetCDFPlotPart view = (INetCDFPlotPart) part;

			// The plot part must already have a configuration; a null one throws
			// NullPointerException on the next call.
			VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig();
			visualizationConfiguration.resetVisualizationSettings();

			// The reset object is handed back to the view, the same last step the other plot
			// handlers take.
			view.setVisualizationConfiguration(visualizationConfiguration);
		}
		
        return null;
    }

}
