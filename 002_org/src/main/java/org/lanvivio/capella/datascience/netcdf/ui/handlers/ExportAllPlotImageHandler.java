package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.EList;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.jobs.ThreddsJobsUtils;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSImageMerger;

/**
 * Command handler that writes the current plot canvas of the active NetCDF plot part as GIF files
 * into a project chosen from a dialog.
 */
public class ExportAllPlotImageHandler extends AbstractHandler {
  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    final IWorkbenchPart part = HandlerUtil.getActivePart(event);
    if ((part instanceof INetCDFPlotPart)) {
      final INetCDFPlotPart view = ((INetCDFPlotPart)part);
      final VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig();
      // Nothing is exported when the configuration has no extra dimension.
      boolean _isEmpty = visualizationConfiguration.getCurreExtraDims().isEmpty();
      boolean _not = (!_isEmpty);
      if (_not) {
        final DimensionType dt = visualizationConfiguration.getSelectedExtraDim();
        String _length = dt.getLength();
        // The loop runs once per index of the selected extra dimension, which it sets before the
        // canvas is drawn and copied. Its length string is parsed as a decimal int, so a
        // non-numeric length throws NumberFormatException.
        Integer _valueOf = Integer.valueOf(_length);
        int _intValue = _valueOf.intValue();
        final IProject project = ThreddsJobsUtils.selectIProjectFromDialog(part.getSite().getShell());
        if (project == null) {
          return null;
        }
        for (int i = 0; (i < _intValue); i++) {
          {
            visualizationConfiguration.getCurreExtraDimsMap().put(dt, Integer.valueOf(i));
            view.setVisualizationConfiguration(visualizationConfiguration);
            final Canvas plotCanvas = view.getPlotCanvas();
            plotCanvas.update();
            final Point tableSize = plotCanvas.getSize();
            // The canvas draws the step into the image (the screen may still hold the previous step,
            // or the dialog just closed).
            final Image image = new Image(Display.getDefault(), tableSize.x, tableSize.y);
            final GC gc = new GC(image);
            plotCanvas.print(gc);
            gc.dispose();
            // The name is "<variable>_<axis0>-<axis1>_<index>", e.g. "temp_lon-lat_0", which needs
            // at least two axes. ".gif" is appended to the path below.
            String _name = visualizationConfiguration.getVariable().getName();
            String _plus = (_name + "_");
            EList<DimensionType> _axis = visualizationConfiguration.getAxis();
            DimensionType _get = _axis.get(0);
            String _name_1 = _get.getName();
            String _plus_1 = (_plus + _name_1);
            String _plus_2 = (_plus_1 + "-");
            EList<DimensionType> _axis_1 = visualizationConfiguration.getAxis();
            DimensionType _get_1 = _axis_1.get(1);
            String _name_2 = _get_1.getName();
            final String syntheticFilename = (_plus_2 + _name_2) + "_" + i;
            final IFile f = project.getFile(syntheticFilename);
            final URI imageLocationUri = f.getRawLocationURI();
            String _rawPath = imageLocationUri.getPath();
            String _plus_3 = (_rawPath + ".gif");
            // The image is saved straight to the file system path, so the workspace refresh is
            // needed for the file to show up. SWT's GIF writer takes indexed colours only, AWT's
            // makes the palette.
            try {
              ImageIO.write(WMSImageMerger.convertToAWT(image, false), "gif", new File(_plus_3));
              final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
              root.refreshLocal(IResource.DEPTH_INFINITE, null);
            } catch (final CoreException | IOException e) {
              e.printStackTrace();
            }
            // The image holds a native resource, so it is released on each pass.
            image.dispose();
          }
        }
        return null;
      }
    }
    return null;
  }
}
