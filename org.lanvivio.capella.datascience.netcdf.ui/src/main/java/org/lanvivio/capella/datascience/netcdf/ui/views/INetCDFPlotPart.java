package org.lanvivio.capella.datascience.netcdf.ui.views;

import org.eclipse.swt.widgets.Canvas;
import org.lanvivio.capella.datascience.netcdf.ui.image.DataVisualizationInfo;

/**
 * A part that plots a variable (the plot view, the NC editor): the plot commands change its
 * configuration and hand it back.
 */
public interface INetCDFPlotPart {

	VariableVisualizationConfiguration getVisualizationConfig();

	VariableVisualizationConfiguration getLastVisualizationConfig();

	/** Takes the configuration, listens to it and draws it again. */
	void setVisualizationConfiguration(VariableVisualizationConfiguration config);

	/** Takes the configuration without drawing. */
	void updateVisualizationConfiguration(VariableVisualizationConfiguration config);

	Canvas getPlotCanvas();

	DataVisualizationInfo<?> getVisualizationInfo();
}
