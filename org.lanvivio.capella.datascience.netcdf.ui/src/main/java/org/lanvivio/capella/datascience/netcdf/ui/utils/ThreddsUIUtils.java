package org.lanvivio.capella.datascience.netcdf.ui.utils;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ui.views.NetCDFPlotView;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFFactory;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

/** Opens the plot views of NetCDF variables, one view per variable, axes and dataset. */
public final class ThreddsUIUtils {

	private ThreddsUIUtils() {
	}

	/**
	 * The plot view of a variable over two axes: its view id, its secondary id (variable, axes and
	 * dataset) and the part when such a view is open in the active page, else null.
	 */
	public static Triple<String, String, IViewPart> findParts(String viewId, VariableType variable, List<DimensionType> axes) {
		NetcdfType netcdf = NcmlUtils.instance.getNetCDF(variable);
		String location = netcdf == null ? "" : String.valueOf(netcdf.getLocation());
		String secondaryId = (variable.getName() + "_" + axes.stream().map(DimensionType::getName).collect(Collectors.joining("-"))
				+ "_" + Integer.toHexString(location.hashCode())).replaceAll("[^A-Za-z0-9_.-]", "_");
		IViewPart part = null;
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null ? null
				: PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewReference reference = page == null ? null : page.findViewReference(viewId, secondaryId);
		if (reference != null) {
			part = reference.getView(false);
		}
		return Triple.of(viewId, secondaryId, part);
	}

	/** Opens (or brings to the front) the plot view of the variable over the axes and plots it there. */
	public static NetCDFPlotView openPlotView(VariableType variable, List<DimensionType> axes, String paletteId)
			throws PartInitException {
		Triple<String, String, IViewPart> parts = findParts(NetCDFPlotView.ID, variable, axes);
		VariableVisualizationConfiguration config = new VariableVisualizationConfiguration(variable, axes, paletteId);
		config.setViewId(parts.getLeft());
		config.setSecondaryId(parts.getMiddle());
		NetCDFPlotView view = (NetCDFPlotView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(parts.getLeft(), parts.getMiddle(), IWorkbenchPage.VIEW_ACTIVATE);
		view.setVisualizationConfiguration(config);
		return view;
	}

	/**
	 * The axes a variable is plotted over when the user picks none: its last dimension along X and
	 * the one before along Y; a variable of one dimension is a series over its steps (a
	 * "homogeneous" axis of length 1 along X); null for a scalar.
	 */
	public static List<DimensionType> defaultAxes(VariableType variable) {
		List<DimensionType> dimensions = NcmlUtils.instance.resolveDimensionsExt(variable);
		if (dimensions.size() >= 2) {
			return List.of(dimensions.get(dimensions.size() - 1), dimensions.get(dimensions.size() - 2));
		}
		if (dimensions.size() == 1) {
			DimensionType steps = (DimensionType) SchemaModel.create(NetCDFFactory.eINSTANCE, "DimensionType");
			SchemaModel.set(steps, "name", "homogeneous");
			SchemaModel.set(steps, "length", BigInteger.ONE);
			return List.of(steps, dimensions.get(0));
		}
		return null;
	}
}
