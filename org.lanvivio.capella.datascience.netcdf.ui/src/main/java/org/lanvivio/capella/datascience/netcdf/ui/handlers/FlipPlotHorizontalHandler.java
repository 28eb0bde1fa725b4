/*
 * Mirrors the active plot view horizontally by negating the x direction of its visualization
 * configuration. Parts that are not plot views are ignored.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

public class FlipPlotHorizontalHandler extends AbstractHandler {


	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);

		if (part instanceof INetCDFPlotPart) {
			INetCDFPlotPart view = (INetCDFPlotPart) part;
			VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig();
			// Negating the value flips it, so 1 becomes -1, and running the command twice restores
			// the original direction.
			visualizationConfiguration.setxDirection(visualizationConfiguration.getxDirection() * -1);

			// The configuration is changed in place, then handed back to the view so that the view
			// applies it.
			view.setVisualizationConfiguration(visualizationConfiguration);
		}
		
		return null;
	}

}
