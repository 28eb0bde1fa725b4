/*
 * Adds Start and Stop harvesting buttons to console pages judged to belong to the THREDDS
 * harvester, and keeps their enabled state in step with HarvestingRunnerService. init() registers
 * this object as a state listener on the service. Every service notification through
 * stateChanged(), and every page activation, recomputes the enabled flags on the UI thread.
 * dispose() removes the listener. Button clicks schedule background user Jobs, so starting or
 * stopping harvesting does not block the console. Consoles that fail the name and process checks
 * get no buttons and no listener.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.part.IPageBookViewPage;
import org.lanvivio.capella.datascience.thredds.server.harvester.HarvestingRunnerService;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration;

/**
 * Console page participant for THREDDS Harvester which decorates the Console view
 * with Start and Stop toolbar buttons.
 */
public class ThreddsHarvesterConsolePageParticipant implements IConsolePageParticipant, HarvestingRunnerService.IDistantHarvestStateListener {

    /**
     * Both actions stay null for consoles that are not harvester consoles; updateActionStates
     * checks for that.
     */
    private Action startHarvesterAction;
    private Action stopHarvesterAction;
    /**
     * Kept for every console, and cleared in dispose() so queued async updates skip the toolbar
     * refresh afterwards.
     */
    private IPageBookViewPage page;

    @Override
    public void init(IPageBookViewPage page, IConsole console) {
        this.page = page;
        if (isHarvesterConsole(console)) {
            createActions();
            IToolBarManager toolbar = page.getSite().getActionBars().getToolBarManager();
            toolbar.add(new Separator("thredds-harvester-separator"));
            toolbar.add(startHarvesterAction);
            toolbar.add(stopHarvesterAction);

            // Register listener and set initial action enabled states
            HarvestingRunnerService.getInstance().addStateListener(this);
            // The listener is registered before the running flag is read, so a change in between
            // still arrives through stateChanged().
            updateActionStates(HarvestingRunnerService.getInstance().isHarvestingRunning());
        }
    }

    private boolean isHarvesterConsole(IConsole console) {
        if (console == null) return false;
        String name = console.getName();
        if (name != null) {
            String lowerName = name.toLowerCase();
            // The match is a case-insensitive substring test; a console named "My Harvester Log"
            // is decorated even if no harvester process runs in it.
            if (lowerName.contains("thredds") || lowerName.contains("harvester")) {
                return true;
            }
        }
        // This fallback covers debug consoles whose names do not match but whose process is a
        // ThreddsHarvesterLaunchProcess.
        if (console instanceof org.eclipse.debug.ui.console.IConsole) {
            org.eclipse.debug.ui.console.IConsole debugConsole = (org.eclipse.debug.ui.console.IConsole) console;
            if (debugConsole.getProcess() instanceof ThreddsHarvesterLaunchProcess) {
                return true;
            }
        }
        return false;
    }

    private void createActions() {
        ImageDescriptor runDesc = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD);
        ImageDescriptor stopDesc = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ELCL_STOP);

        startHarvesterAction = new Action("Start Harvesting Application", runDesc) {
            @Override
            public void run() {
                Job job = new Job("Starting THREDDS Harvester") {
                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        HarvestingConfiguration config = 
                                HarvestingRunnerService.getInstance().getLastOrActiveConfiguration();
                        // Only DISTANT_DOCKER goes to the distant path; a null configuration or
                        // any other mode is passed unchanged to runLocalHarvest.
                        if (config != null && config.getExecutionMode() == HarvestingConfiguration.ExecutionMode.DISTANT_DOCKER) {
                            return HarvestingRunnerService.getInstance().startDistantDockerHarvest(config, monitor);
                        } else {
                            return HarvestingRunnerService.getInstance().runLocalHarvest(config, monitor);
                        }
                    }
                };
                // Marks the job as user-initiated so the workbench shows its progress to the user.
                job.setUser(true);
                job.schedule();
            }
        };
        startHarvesterAction.setToolTipText("Start THREDDS Harvester application (Local or Distant Docker)");
        startHarvesterAction.setId("org.lanvivio.capella.datascience.thredds.server.ui.actions.startHarvester");

        stopHarvesterAction = new Action("Stop Harvesting Application", stopDesc) {
            @Override
            public void run() {
                Job job = new Job("Stopping THREDDS Harvester") {
                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        // Stops all harvesting the service tracks, not just a particular
                        // configuration.
                        return HarvestingRunnerService.getInstance().stopAllHarvesting(monitor);
                    }
                };
                job.setUser(true);
                job.schedule();
            }
        };
        stopHarvesterAction.setToolTipText("Stop running THREDDS Harvester application (Local or Distant Docker)");
        stopHarvesterAction.setId("org.lanvivio.capella.datascience.thredds.server.ui.actions.stopHarvester");

        // Initial enabled states
        boolean running = HarvestingRunnerService.getInstance().isHarvestingRunning();
        startHarvesterAction.setEnabled(!running);
        stopHarvesterAction.setEnabled(running);
    }

    private void updateActionStates(boolean running) {
        // State notifications may come from non-UI threads; asyncExec moves the widget changes
        // onto the UI thread.
        Display display = Display.getDefault();
        if (display != null && !display.isDisposed()) {
            display.asyncExec(() -> {
                // activated() also calls this for consoles that never got actions, and then this
                // check makes the update do nothing.
                if (startHarvesterAction != null && stopHarvesterAction != null) {
                    startHarvesterAction.setEnabled(!running);
                    stopHarvesterAction.setEnabled(running);
                    // dispose() may null the page before this queued runnable runs, so the page is
                    // checked at run time.
                    if (page != null && page.getSite() != null && page.getSite().getActionBars() != null) {
                        // update(true) forces the toolbar to redraw so the new enabled states show
                        // at once.
                        page.getSite().getActionBars().getToolBarManager().update(true);
                        page.getSite().getActionBars().updateActionBars();
                    }
                }
            });
        }
    }

    @Override
    public void stateChanged(boolean running) {
        updateActionStates(running);
    }

    @Override
    public void dispose() {
        HarvestingRunnerService.getInstance().removeStateListener(this);
        this.page = null;
    }

    @Override
    public void activated() {
        // Re-reads the service state when the page comes to the front, not relying on
        // notifications alone.
        updateActionStates(HarvestingRunnerService.getInstance().isHarvestingRunning());
    }

    @Override
    public void deactivated() {
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }
}
