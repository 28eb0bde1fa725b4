/*
 * Lets the user choose the map projection of the active plot view. The projection dialog opens
 * preset with the current EPSG projection. On OK with a non-empty result, the first result becomes
 * the new projection and the configuration is handed back to the view.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.dialogs.GridProjectionSelectionDialog;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

public class GridProjectionSelectionHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		IWorkbenchPart part = HandlerUtil.getActivePart(event);

		if(part instanceof INetCDFPlotPart) {
			INetCDFPlotPart view = (INetCDFPlotPart) part;
			VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig();
			
			GridProjectionSelectionDialog colorPaletteSelectionDialog = new GridProjectionSelectionDialog(window.getShell(), 0, visualizationConfiguration.getEpsgProjection());
			int status = colorPaletteSelectionDialog.open();
			// Cancelling or closing the dialog leaves the projection unchanged.
			if(status == Window.OK) {
				Object[] res = colorPaletteSelectionDialog.getResult();
				// An empty result also keeps the old projection.
				if(res.length > 0) {
					// Only the first result is used, and it must be a String projection id, or
					// this cast throws.
					String projectionId = (String)res[0];
					visualizationConfiguration.setEpsgProjection(projectionId);
					view.setVisualizationConfiguration(visualizationConfiguration);
				}
			}
		}
		
		return null;
	}

}
