/*
 * Enlarges the active plot by raising its zoom factor 0.2 per call, up to about 2, and hands the
 * configuration back to the view.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

public class ZoomInHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchPart part = HandlerUtil.getActivePart(event);

		if (part instanceof INetCDFPlotPart) {
			INetCDFPlotPart view = (INetCDFPlotPart) part;

			VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig();

			float scale = visualizationConfiguration.getZoomFactor();

			// Steps only while the factor is below 2: 1.0 goes to 1.2, 1.9 goes to about 2.1, and
			// further calls keep it there. Float steps are not exact.
			scale = scale < 2.f ? scale + .2f : scale;
			visualizationConfiguration.setZoomFactor(scale);

			view.setVisualizationConfiguration(visualizationConfiguration);
		}
		return null;
	}

}
