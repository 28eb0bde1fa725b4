package org.lanvivio.capella.datascience.netcdf.ui.utils;

import org.lanvivio.capella.datascience.netcdf.ui.views.NetCDFPlotView;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

/** Told when a plot part closes, with the configuration it showed (the view is null for the NC editor). */
public interface INetCDFViewDisposeListener {

	void disposeView(VariableVisualizationConfiguration config, NetCDFPlotView view);

	String getId();
}
