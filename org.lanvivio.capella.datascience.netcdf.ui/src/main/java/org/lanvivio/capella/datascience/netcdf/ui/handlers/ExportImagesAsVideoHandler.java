package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import com.google.common.collect.Maps;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.UIJob;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.AWTUtil;
import org.lanvivio.capella.datascience.netcdf.ui.image.ImageUtils;
import org.lanvivio.capella.datascience.netcdf.ui.jobs.ThreddsJobsUtils;
import org.lanvivio.capella.datascience.netcdf.ui.utils.INetCDFViewDisposeListener;
import org.lanvivio.capella.datascience.netcdf.ui.views.NetCDFPlotView;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

/**
 * Handler for exporting images to video.
 * Implements a UI job that will export each variable data time step into frames 
 * (an image). All images will be finally encoded into a video format.
 */
public class ExportImagesAsVideoHandler extends AbstractHandler{
	/**
	 * Hold the id of the viewer at the origin of the job.
	 * The Id is build from the viewer + the concerned variables.
	 * Be careful, a change in viewer or var id computation could generate
	 * task duplication.
	 */
	static Map<String,VideoGenerationUiJob> animationJobUiMap = Maps.newHashMap();
 
	/**
	 * Dispose lister. 
	 * Will stop running job in case of rendering view disposed 
	 */
	public class ViewerDisposeListener implements INetCDFViewDisposeListener {
		@Override
		public void disposeView(VariableVisualizationConfiguration visualizationConfig, NetCDFPlotView plotView) {
			final String id = buildId(plotView, visualizationConfig);
			if(animationJobUiMap.containsKey(id)) {
				VideoGenerationUiJob job= animationJobUiMap.remove(id);
				job.cancel();
				job.finishEncoder();
				job.done(Status.CANCEL_STATUS);
				job = null;
			}
		}
		@Override
		public String getId() {
			return null;
		}
	}
	private ViewerDisposeListener disposeListener= new ViewerDisposeListener();

	/**
	 * Internal job implementation used to perform
	 * variable steams exporting as images, then generate video encoding
	 */
	class VideoGenerationUiJob extends UIJob {
		private VariableVisualizationConfiguration visualizationConfiguration;
		private File output;
		private SequenceEncoder enc;

		public VideoGenerationUiJob(VariableVisualizationConfiguration visualizationConfiguration, String outputVideoFile) {
			super("");
			this.visualizationConfiguration= visualizationConfiguration;
			output= new File(outputVideoFile);
			try {
				// The rate is one frame per second, so a dimension of 24 steps gives a video of
				// about 24 seconds.
				enc = SequenceEncoder.createWithFps(NIOUtils.writableChannel(output), new Rational(1,1));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/** Finishes the video file when its encoder was opened. */
		void finishEncoder() {
			if(enc != null) {
				try {
					enc.finish();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			if(enc == null) {
				animationJobUiMap.values().remove(this);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						"Video Generation", "Video file cannot be written: " + output.getPath());
				return Status.CANCEL_STATUS;
			}
			// Without extra dimensions no frame is encoded, and the job is not rescheduled.
			if(!visualizationConfiguration.getCurreExtraDims().isEmpty()) {
				Pair<DimensionType, Integer> dimInfo= visualizationConfiguration.getSelectedExtraDimInfo();
				Map<DimensionType, Integer> dimMap = visualizationConfiguration.getCurreExtraDimsMap();
				monitor.setTaskName("Generate video");
				monitor.beginTask("Generate video", Integer.valueOf(dimInfo.getLeft().getLength()));
				try {
					BufferedImage image = ImageUtils.instance.computeGeoImageFromVariableVisualizationConfiguration(visualizationConfiguration);
					// The encoder (YUV 4:2:0) takes even sizes only: an odd width or height loses its last line.
					image = image.getSubimage(0, 0, image.getWidth() & ~1, image.getHeight() & ~1);
					// Each run encodes one frame, then moves the selected extra dimension one step
					// forward, so the next scheduled run renders the next step.
					dimMap.put(dimInfo.getLeft(),dimInfo.getRight()+1);
					// The step shown is the index from before the increment above.
					monitor.setTaskName("Step #" + dimInfo.getRight() + "/" + dimInfo.getLeft().getLength());
					monitor.worked(dimMap.get(dimInfo.getLeft()));
					enc.encodeNativeFrame(AWTUtil.fromBufferedImage(image, ColorSpace.RGB));
				}catch(Exception e) {
					// Encoding has complete ? The plot goes back to the first step, past the last one.
					boolean ended = dimInfo.getRight() >= Integer.valueOf(dimInfo.getLeft().getLength());
					animationJobUiMap.values().remove(this);
					dimMap.put(dimInfo.getLeft(), 0);
					visualizationConfiguration.notifyAllListeners();
					try {
						enc.finish();
						if(ended) {
							MessageDialog.open(MessageDialog.INFORMATION, 
									Display.getDefault().getActiveShell(),
									"Video Generation", "Video Generation Ended Sucessfully", SWT.NONE);
						} else {
							MessageDialog.openError(Display.getDefault().getActiveShell(),
									"Video Generation", "Video Generation Failed: " + e.getMessage());
						}
					}catch(IOException e1) {
						e1.printStackTrace();
					}
					return Status.OK_STATUS;
				}
			} else {
				animationJobUiMap.values().remove(this);
				finishEncoder();
				return Status.OK_STATUS;
			}// end condition - has more data steps to compute ? 

			// If the job run here - schedule the job again.
			schedule();
			return Status.OK_STATUS; 
		}// end method 
	}//end inner class 

	/**
	 * Util function for building the id map. The map is updated with launched job scheduler 
	 * producing video output. 
	 * @param v : The current viewer
	 * @param varVisuConf : visu configuration of the viewer  
	 */
	private static String buildId(NetCDFPlotView v, VariableVisualizationConfiguration varVisuConf) {
		// The id depends only on the configuration's part id, secondary id and variable name. Two
		// views with equal values share one map entry.
		return varVisuConf.getPartId() + "__" + varVisuConf.getSecondaryId() + "__" + varVisuConf.getVariable().getName();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if(part instanceof NetCDFPlotView) {
			NetCDFPlotView view=(NetCDFPlotView)part;
			VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig(); 
			String id=buildId(view, visualizationConfiguration); 
			// The first call for an id starts a job, and the next call for the same id removes and
			// cancels it.
			if(!animationJobUiMap.containsKey(id)) {
				// Build synthetic name associated with current visualization configuration
				String syntheticFilename=visualizationConfiguration.getVariable().getName()+
						"_"+visualizationConfiguration.getAxis().get(0).getName() +
						"-"+visualizationConfiguration.getAxis().get(1).getName();

				// Select project - ask user
				IProject project = ThreddsJobsUtils.selectIProjectFromDialog(part.getSite().getShell());
				if (project == null) {
					return null;
				}

				// Get File URI for image details region 
				URI imageLocationUri = project.getFile(syntheticFilename).getRawLocationURI(); 

				// Build output video file
				String fileVideoOutput = imageLocationUri.getPath()+".mp4";

				// Launch job 
				VideoGenerationUiJob job = new VideoGenerationUiJob(visualizationConfiguration,fileVideoOutput);

				// Add job change listener => refresh project at completion
				job.addJobChangeListener(new IJobChangeListener() { 
					public void sleeping(IJobChangeEvent event) {}
					public void scheduled(IJobChangeEvent event) {}
					public void running(IJobChangeEvent event) {}
					@Override
					public void done(IJobChangeEvent event) {
						try {
							project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
						} catch (CoreException e) {}
					}
					public void awake(IJobChangeEvent event) {}
					public void aboutToRun(IJobChangeEvent event) {}
				});

				// Update the list of running animation with current viewer
				animationJobUiMap.put(id, job);
				job.schedule();
			}
			else {// already inserted in the job map, this can be seen as "stop" signal.
				VideoGenerationUiJob uiJob=animationJobUiMap.remove(id);
				uiJob.cancel();
				uiJob.finishEncoder();
			}
			// add viewer listener in order to remove/stop animation job scheduled in case of 
			// closed part. 
			view.addDisposeListener(this.disposeListener);
		}
		return null;
	}//end method 
}//end class
