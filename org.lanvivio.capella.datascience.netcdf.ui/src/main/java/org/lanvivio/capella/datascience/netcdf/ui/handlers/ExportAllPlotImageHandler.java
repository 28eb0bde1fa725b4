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
    if (part instanceof INetCDFPlotPart) {
      final INetCDFPlotPart view = (INetCDFPlotPart) part;
      final VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig();
      // Nothing is exported when the configuration has no extra dimension.
      if (!visualizationConfiguration.getCurreExtraDims().isEmpty()) {
        final DimensionType dt = visualizationConfiguration.getSelectedExtraDim();
        // The loop runs once per index of the selected extra dimension, which it sets before the
        // canvas is drawn and copied. Its length string is parsed as a decimal int, so a
        // non-numeric length throws NumberFormatException.
        final int stepCount = Integer.valueOf(dt.getLength()).intValue();
        final IProject project = ThreddsJobsUtils.selectIProjectFromDialog(part.getSite().getShell());
        if (project == null) {
          return null;
        }
        for (int i = 0; i < stepCount; i++) {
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
            final String syntheticFilename = visualizationConfiguration.getVariable().getName() + "_"
              + visualizationConfiguration.getAxis().get(0).getName() + "-"
              + visualizationConfiguration.getAxis().get(1).getName() + "_" + i;
            final IFile f = project.getFile(syntheticFilename);
            final URI imageLocationUri = f.getRawLocationURI();
            final String gifPath = imageLocationUri.getPath() + ".gif";
            // The image is saved straight to the file system path, so the workspace refresh is
            // needed for the file to show up. SWT's GIF writer takes indexed colours only, AWT's
            // makes the palette.
            try {
              ImageIO.write(WMSImageMerger.convertToAWT(image, false), "gif", new File(gifPath));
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
