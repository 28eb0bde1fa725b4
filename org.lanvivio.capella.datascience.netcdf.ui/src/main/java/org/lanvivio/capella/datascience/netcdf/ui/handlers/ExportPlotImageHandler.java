/*
 * Renders the active plot view's canvas into an offscreen image and saves it as a PNG inside a
 * workspace project that the user picks. The canvas prints itself into an SWT Image, and the
 * image's pixel data goes to an ImageLoader. The file name comes from the plotted variable and its
 * first two axes. Cancelling the project dialog frees the image and writes nothing, and parts that
 * are not plot views are ignored.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;


import java.net.URI;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.jobs.ThreddsJobsUtils;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

public class ExportPlotImageHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);

		if (part instanceof INetCDFPlotPart) {
			INetCDFPlotPart view = (INetCDFPlotPart) part;

			VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig();

			Canvas plotCanvas = view.getPlotCanvas();

			Point tableSize = plotCanvas.getSize();
			// The canvas draws itself into the image (a copy of the screen would hold the menu
			// just used), so the image has the canvas's current size and content.
			Image image = new Image(Display.getDefault(), tableSize.x, tableSize.y);
			GC gc = new GC(image);
			plotCanvas.print(gc);
			// The Image itself stays in use until its data has been saved.
			gc.dispose();

			ImageLoader imageLoader = new ImageLoader();
			// The loader saves the frames held in data, which here is the single frame taken from
			// the rendered image.
			imageLoader.data = new ImageData[] { image.getImageData() };
			
			// Needs at least two axes in the configuration. For example, variable "sst" plotted
			// over "lon" and "lat" gives "sst_lon-lat".
			String syntheticFilename = visualizationConfiguration.getVariable().getName() + "_" +
					visualizationConfiguration.getAxis().get(0).getName() + "-" + 
					visualizationConfiguration.getAxis().get(1).getName();
			IProject project = ThreddsJobsUtils
					.selectIProjectFromDialog(part.getSite().getShell());
			// A null project means the dialog was cancelled, so the image is freed before
			// returning because nothing else will free it.
			if (project == null) {
				image.dispose();
				return null;
			}
			URI imageLocationUri = project.getFile(syntheticFilename).getRawLocationURI();
			// The extension is appended to the file system path of the project file, so
			// "sst_lon-lat" is written as "sst_lon-lat.png" in the project's folder.
			imageLoader.save(imageLocationUri.getPath() + ".png", SWT.IMAGE_PNG);
			try {
				// The file was written outside the workspace API, so the whole workspace is
				// refreshed to make it visible, and a refresh failure is only printed.
				ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
			image.dispose();
		}
		return null;

	}

}
