/*
 * Handles the reset command when the active part is the WMS view. It resets the view's
 * configuration in place, clears zoom and pan, passes the same configuration object back to the
 * view and schedules a debounced image rebuild. With any other active part the command does
 * nothing.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers.wms;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView;

public class ResetPlotSettingsHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (part instanceof WMSView view) {
			ImageVisualizationConfig visualizationConfiguration = view.getImageVisualizationConfig();
			WMSConfigHelper.resetConfig(visualizationConfiguration);
			view.resetZoomAndPan();
			view.setVisualizationConfig(visualizationConfiguration);
			view.scheduleDebouncedBuildImage();
		}
		return null;
	}
}
