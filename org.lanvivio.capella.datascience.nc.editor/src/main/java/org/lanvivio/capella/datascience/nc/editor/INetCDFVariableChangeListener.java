package org.lanvivio.capella.datascience.nc.editor;

import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

/**
 * A single method, so listeners can be lambdas, as the combo toolbar contribution registers them.
 */
@FunctionalInterface
public interface INetCDFVariableChangeListener {
	/**
	 * Called when a new NetCDF variable has been selected.
	 * 
	 * @param newVarName Name of the selected variable.
	 * @param config     Current chart configuration.
	 */
	void variableChanged(String newVarName, VariableVisualizationConfiguration config);
}
