/*
 * Shrinks the active plot by lowering its zoom factor 0.2 per call, down to about 0.2, and hands
 * the configuration back to the view.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

public class ZoomOutHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		
		if (part instanceof INetCDFPlotPart) {
			INetCDFPlotPart view = (INetCDFPlotPart) part;

			view.getVisualizationInfo();

			VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig();

			float scale = visualizationConfiguration.getZoomFactor();

			// Steps only while the factor is at least 0.4: 1.0 goes to 0.8, 0.4 goes to about 0.2,
			// and anything below 0.4 is kept as it is.
			scale = scale >= .4f ? scale - .2f : scale;
			visualizationConfiguration.setZoomFactor(scale);

			view.setVisualizationConfiguration(visualizationConfiguration);
		}

		return null;
	}

}
