/*
 * Turns the active plot a quarter turn to the right by raising its rotation factor by 90 and
 * handing the configuration back to the view.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

public class RotatePlotToRightHandler extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        final IWorkbenchPart part = HandlerUtil.getActivePart(event);

		if (part instanceof INetCDFPlotPart) {
			INetCDFPlotPart view = (INetCDFPlotPart) part;

			VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig();

			// The factor is not wrapped: starting from 0, repeated calls give 90, 180, 270, 360
			// and so on. A null configuration throws here.
			visualizationConfiguration.setRotationFactor(visualizationConfiguration.getRotationFactor() + 90);
			view.setVisualizationConfiguration(visualizationConfiguration);
		}
		
        return null;
    }
}
