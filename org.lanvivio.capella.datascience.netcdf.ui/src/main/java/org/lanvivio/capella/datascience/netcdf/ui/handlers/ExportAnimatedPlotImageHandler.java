/*
 * Toggles an animation of a NetCDF plot view through the indices of its selected extra dimension.
 * execute keys jobs by buildId in a static map: the first call for an id creates and schedules an
 * AnimationUiJob, and the next call removes and cancels it. The job runs on the UI thread,
 * advances the index by one, redraws the plot and reschedules itself every 1000 ms.
 * ViewerDisposeListener cancels the job when its view is disposed.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import com.google.common.collect.Maps;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.UIJob;
import org.lanvivio.capella.datascience.netcdf.ui.utils.INetCDFViewDisposeListener;
import org.lanvivio.capella.datascience.netcdf.ui.views.NetCDFPlotView;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

@SuppressWarnings("all")
public class ExportAnimatedPlotImageHandler extends AbstractHandler {
  /**
   * Shared by all handler instances and holds the running jobs. Entries are removed when the
   * animation is toggled off or its view is disposed.
   */
  static Map<String, AnimationUiJob> animationJobUiMap = Maps.<String, AnimationUiJob>newHashMap();
  
  private static AnimationUiJob animationUiJob;
  
  /**
   * Registered on the plot view at every execute call, whether the animation starts or stops.
   */
  private ExportAnimatedPlotImageHandler.ViewerDisposeListener disposeListener = new ExportAnimatedPlotImageHandler.ViewerDisposeListener();
  
  public class ViewerDisposeListener implements INetCDFViewDisposeListener {
    @Override
    public void disposeView(final VariableVisualizationConfiguration vc, final NetCDFPlotView view) {
      final String id = ExportAnimatedPlotImageHandler.buildId(view, vc);
      if (ExportAnimatedPlotImageHandler.animationJobUiMap.containsKey(id)) {
        // The id is removed first, so a later execute for the same view and variable starts a new
        // job.
        ExportAnimatedPlotImageHandler.AnimationUiJob job = ExportAnimatedPlotImageHandler.animationJobUiMap.remove(id);
        job.cancel();
        job.done(Status.CANCEL_STATUS);
        job = null;
      }
    }
    
    @Override
    public String getId() {
      return null;
    }
  }
  
  @SuppressWarnings("restriction")
  class AnimationUiJob extends UIJob {
    private VariableVisualizationConfiguration vc;
    
    private NetCDFPlotView view;
    
    public AnimationUiJob(final NetCDFPlotView view, final VariableVisualizationConfiguration visualizationConfiguration) {
      super("");
      this.view = view;
      this.vc = visualizationConfiguration;
    }
    
    @Override
    public IStatus runInUIThread(final IProgressMonitor monitor) {
      if (this.vc.getCurreExtraDims() != null) {
        final Pair<DimensionType, Integer> dimInfo = this.vc.getSelectedExtraDimInfo();
        final Map<DimensionType, Integer> dimMap = this.vc.getCurreExtraDimsMap();
        try {
          // A new index past the dimension's range is expected to fail during redraw; the catch
          // draws the first one instead.
          final int nextIndex = dimInfo.getRight().intValue() + 1;
          dimMap.put(dimInfo.getLeft(), Integer.valueOf(nextIndex));
          this.view.setVisualizationConfiguration(this.vc);
          this.vc.notifyAllListeners();
        } catch (final Exception e) {
          // Past the last index: restart from the first one, drawn on this pass
          dimMap.put(dimInfo.getLeft(), Integer.valueOf(0));
          this.view.setVisualizationConfiguration(this.vc);
          this.vc.notifyAllListeners();
        }
      }
      // Rescheduling happens on every pass, so the loop continues until cancel stops the pending
      // run.
      this.schedule(1000);
      return Status.OK_STATUS;
    }
  }
  
  private static String buildId(final NetCDFPlotView view, final VariableVisualizationConfiguration vc) {
    // The id combines part id, secondary id and variable name, for example plot__2__temp. Two
    // views that show the same variable but have different secondary ids therefore get separate
    // jobs.
    return vc.getPartId() + "__" + vc.getSecondaryId() + "__" + vc.getVariable().getName();
  }
  
  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    final IWorkbenchPart part = HandlerUtil.getActivePart(event);
    if (part instanceof NetCDFPlotView) {
      final NetCDFPlotView view = (NetCDFPlotView) part;
      final VariableVisualizationConfiguration vc = view.getVisualizationConfig();
      final String id = ExportAnimatedPlotImageHandler.buildId(view, vc);
      // An unknown id starts an animation and a known id stops it.
      if (!ExportAnimatedPlotImageHandler.animationJobUiMap.containsKey(id)) {
        final ExportAnimatedPlotImageHandler.AnimationUiJob job = new ExportAnimatedPlotImageHandler.AnimationUiJob(view, vc);
        ExportAnimatedPlotImageHandler.animationJobUiMap.put(id, job);
        job.schedule();
      } else {
        final ExportAnimatedPlotImageHandler.AnimationUiJob uiJob = ExportAnimatedPlotImageHandler.animationJobUiMap.remove(id);
        uiJob.cancel();
      }
      view.addDisposeListener(this.disposeListener);
    }
    return null;
  }
}
