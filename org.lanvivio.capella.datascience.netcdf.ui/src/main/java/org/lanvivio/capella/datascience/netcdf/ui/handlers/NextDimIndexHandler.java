/*
 * Moves the plot's selected extra dimension forward by one index and refreshes the view and its
 * listeners. Nothing happens unless the active part is a NetCDF plot with a configuration, an
 * extra-dimension map and a selected dimension.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

public class NextDimIndexHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		
		if (part instanceof INetCDFPlotPart) {

			INetCDFPlotPart view = (INetCDFPlotPart) part;
			
			VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig();
			
			if(visualizationConfiguration!=null && visualizationConfiguration.getCurreExtraDimsMap()!=null) {
				Pair<DimensionType, Integer> dimInfo = visualizationConfiguration.getSelectedExtraDimInfo();

				if(dimInfo!=null && dimInfo.getLeft()!=null) {
					DimensionType dim = dimInfo.getLeft();
					
					// The dimension length is stored as text; a value that does not parse throws
					// NumberFormatException out of execute.
					int extraDimLength = Integer.parseInt(dim.getLength());
					
					// A missing index counts as 0.
					int idx = dimInfo.getRight()!=null ? dimInfo.getRight() : 0; 
					
					// Stops at the last index: with length 5, index 3 becomes 4 and index 4 stays
					// where it is.
					if(idx<extraDimLength-1) {
						Map<DimensionType, Integer> dimMap = visualizationConfiguration.getCurreExtraDimsMap();
						
						dimMap.put(dim, idx+1);

						// The updated configuration is handed back to the view before listeners
						// are notified.
						view.setVisualizationConfiguration(visualizationConfiguration);
						visualizationConfiguration.notifyAllListeners();
					}
				}
			}
		}
		
		return null;
	}

}
