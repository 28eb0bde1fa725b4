/*
 * Binds a Scale in a workbench toolbar to the selected extra dimension of a NetCDF plot part's
 * visualization configuration. It finds one INetCDFPlotPart through PartContributionHelper or part
 * events, takes that part's last configuration and registers a selection listener on it, so that
 * each config change resyncs the scale later on the UI thread. Moving or releasing the scale
 * writes the index into the config's current extra-dims map, reapplies the config to the part and
 * notifies its listeners. The isUpdatingScale flag marks changes made by code so the scale
 * handlers ignore them. dispose unregisters both listeners.
 */
package org.lanvivio.capella.datascience.netcdf.ui.menus;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.lanvivio.capella.datascience.netcdf.ui.utils.PartContributionHelper;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

/**
 * Controlled toolbar contribution showing the extra-dimension cursor scale
 */
public class ExtraDimCursorSashToolbarContribution extends WorkbenchWindowControlContribution {
    /**
     * Null until createControl runs; every method that touches it returns early while it is null
     * or disposed.
     */
    private Scale scale;
    /**
     * The config whose selection listener is currently registered; updateFromOwningPart keeps it
     * equal to the owning part's last configuration.
     */
    private VariableVisualizationConfiguration config;
    /**
     * Built once in the constructor so that the very same object is later passed to both add and
     * remove calls.
     */
    private ISelectionChangedListener listener;
    private INetCDFPlotPart owningPart;
    /**
     * Null until createControl registers it with the window's part service; dispose removes it
     * only when set.
     */
    private IPartListener2 partListener;

    // Flag to prevent circular updates
    private boolean isUpdatingScale = false;

    public ExtraDimCursorSashToolbarContribution() {
        super();
        initListener();
    }

    public ExtraDimCursorSashToolbarContribution(String id) {
        super(id);
        initListener();
    }

    /**
     * Both constructors call this, so listener is never null when setOwningPart,
     * updateFromOwningPart or dispose use it.
     */
    private void initListener() {
        // build listener
        listener = new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // The config may notify inside a scale handler or from another part; asyncExec
                // defers the resync so it runs on the UI thread after the current event finishes.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        updateFromOwningPart();
                    }
                });
            }
        };
    }

    public void setOwningPart(INetCDFPlotPart part) {
        // Compared by identity: passing the already bound part keeps the config and its listener
        // and only resyncs.
        if (owningPart != part) {
            // Detach from previous config
            if (config != null) {
                config.removeSelectionChangedListener(listener);
                // Clearing config makes the next updateFromOwningPart treat the new part's config
                // as changed and attach the listener to it.
                config = null;
            }
            owningPart = part;
        }
        // Try to sync immediately
        updateFromOwningPart();
    }

    public INetCDFPlotPart getOwningPart() {
        return owningPart;
    }

    @Override
    protected Control createControl(Composite parent) {
        // Create GridLayout
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout glContainer = new GridLayout(1, false);
        glContainer.marginTop = -1;
        glContainer.marginHeight = 0;
        glContainer.marginWidth = 0;
        container.setLayout(glContainer);

        // create layout for line
        GridData glReader = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
        // Width the scale asks for in the grid layout; the width reported to the toolbar comes
        // from computeWidth.
        glReader.widthHint = 280;

        scale = new Scale(container, SWT.BORDER);
        scale.setLayoutData(glReader);
        scale.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                // Skips events raised while updateScaleState sets min, max or selection, and input
                // before any config is bound.
                if (isUpdatingScale || config == null)
                    return;
                Pair<DimensionType, Integer> exDimInfo = config.getSelectedExtraDimInfo();
                if (exDimInfo != null && exDimInfo.getLeft() != null) {
                    DimensionType dim = exDimInfo.getLeft();
                    int val = scale.getSelection();
                    // For example, with a dimension of length 10 dragged to tick 4, the map now
                    // holds that dimension mapped to 4; if the map is null, the part is still
                    // reapplied and listeners still notified.
                    if (config.getCurreExtraDimsMap() != null)
                        config.getCurreExtraDimsMap().put(dim, val);
                    // Do apply / get list of remaining extra dims and notify listeners
                    if (owningPart != null) owningPart.setVisualizationConfiguration(config);
                    // This contribution's own listener is among those notified, so a resync of the
                    // scale is queued after the handler returns.
                    config.notifyAllListeners();
                }

            }
        });

        // Only mouseUp acts; it repeats the Selection handler's write, so releasing the mouse
        // applies the current tick once more with the same result.
        scale.addMouseListener(new MouseListener() {

            @Override
            public void mouseDoubleClick(MouseEvent e) {
            }

            @Override
            public void mouseDown(MouseEvent e) {
            }

            @Override
            public void mouseUp(MouseEvent e) {
                if (isUpdatingScale || config == null)
                    return;
                Pair<DimensionType, Integer> exDimInfo = config.getSelectedExtraDimInfo();
                if (exDimInfo != null && exDimInfo.getLeft() != null) {
                    DimensionType dim = exDimInfo.getLeft();
                    int val = scale.getSelection();
                    if (config.getCurreExtraDimsMap() != null)
                        config.getCurreExtraDimsMap().put(dim, val);
                    // Do apply / get list of remaining extra dims and notify listeners
                    if (owningPart != null) owningPart.setVisualizationConfiguration(config);
                    config.notifyAllListeners();
                }

            }
        });

        // Attempt to auto-discover owning part
        if (owningPart == null) {
            // Searches upward from the toolbar's parent composite; anything that is not an
            // INetCDFPlotPart is ignored and the part stays unbound.
            IWorkbenchPart resolved = org.lanvivio.capella.datascience.netcdf.ui.utils.PartContributionHelper.findOwningPart(parent, getWorkbenchWindow(),
                    getId());
            if (resolved instanceof INetCDFPlotPart) {
                owningPart = (INetCDFPlotPart) resolved;
            }
        }
        // Listen to active part changes
        try {
            // The window or its part service may be absent; then no part events are tracked and
            // the binding depends on discovery or setOwningPart.
            if (getWorkbenchWindow() != null && getWorkbenchWindow().getPartService() != null) {
                partListener = new IPartListener2() {
                    @Override
                    public void partActivated(IWorkbenchPartReference partRef) {
                        checkPartRef(partRef);
                    }

                    @Override
                    public void partOpened(IWorkbenchPartReference partRef) {
                        checkPartRef(partRef);
                    }

                    @Override
                    public void partVisible(IWorkbenchPartReference partRef) {
                        checkPartRef(partRef);
                    }

                    @Override
                    public void partBroughtToTop(IWorkbenchPartReference partRef) {
                        checkPartRef(partRef);
                    }

                    @Override
                    public void partDeactivated(IWorkbenchPartReference partRef) {
                        // Don't unbind immediately. Keep last owning part active.
                    }

                    @Override
                    public void partClosed(IWorkbenchPartReference partRef) {
                    }

                    @Override
                    public void partHidden(IWorkbenchPartReference partRef) {
                    }

                    @Override
                    public void partInputChanged(IWorkbenchPartReference partRef) {
                        checkPartRef(partRef);
                    }

                    private void checkPartRef(IWorkbenchPartReference partRef) {
                        if (partRef == null) return;
                        IWorkbenchPart part = partRef.getPart(false);
                        if (part instanceof INetCDFPlotPart) {
                            INetCDFPlotPart plotPart = (INetCDFPlotPart) part;
                            // Binds only when no part is bound yet or when the event is about the
                            // bound part, so activating a second plot part does not take over this
                            // toolbar.
                            if (owningPart == null || owningPart == plotPart) {
                                setOwningPart(plotPart);
                            }
                        }
                    }
                };
                getWorkbenchWindow().getPartService().addPartListener(partListener);
            }
        } catch (Exception e) {
        // ignore
        }

        // Initial state
        updateFromOwningPart();

        return container;
    }

    /**
     * Sync the toolbar with the owning part
     */
    public void updateFromOwningPart() {
        // Called by setOwningPart and the config listener, possibly before createControl or after
        // disposal.
        if (scale == null || scale.isDisposed()) return;

        if (owningPart == null) {
            IWorkbenchPart resolved = org.lanvivio.capella.datascience.netcdf.ui.utils.PartContributionHelper.findOwningPart(scale,
                    getWorkbenchWindow(), getId());
            if (resolved instanceof INetCDFPlotPart) owningPart = (INetCDFPlotPart) resolved;
        }

        if (owningPart != null) {
            // The part's config may be replaced between calls, so it is fetched anew each time and
            // compared by identity.
            VariableVisualizationConfiguration newConfig = owningPart.getLastVisualizationConfig();
            // Attach listener if config changed
            if (newConfig != config) {
                // The old config is unhooked before switching so it stops triggering resyncs here.
                if (config != null) config.removeSelectionChangedListener(listener);
                config = newConfig;
                if (config != null) config.addSelectionChangedListener(listener);
            }
            updateScaleState();
        } else {
            // No owning part, disable controls
            isUpdatingScale = true;
            try {
                scale.setEnabled(false);
            } finally {
                isUpdatingScale = false;
            }
        }
    }

    /**
     * Update the scale state based on the current config and selected extra dimension
     */
    public void updateScaleState() {
        if (scale == null || scale.isDisposed()) return;

        // Check if we have a valid selected extra dimension
        if (config == null || config.getCurreExtraDims() == null || config.getCurreExtraDims().isEmpty()) {
            isUpdatingScale = true;
            try {
                scale.setEnabled(false);
            } finally {
                isUpdatingScale = false;
            }
            return;
        }

        Pair<DimensionType, Integer> exDimInfo = config.getSelectedExtraDimInfo();
        if (exDimInfo == null || exDimInfo.getLeft() == null) {
            isUpdatingScale = true;
            try {
                scale.setEnabled(false);
            } finally {
                isUpdatingScale = false;
            }
            return;
        }

        // Set minimum/maximum and enable
        isUpdatingScale = true;
        try {
            // The dimension length is held as a string: "12" gives ticks 0 to 11; "0" gives -1,
            // which Math.max clamps to 0; a non-numeric value throws and reaches the catch below.
            int maxIndex = Integer.parseInt(exDimInfo.getLeft().getLength()) - 1;
            this.scale.setMinimum(0);
            this.scale.setMaximum(Math.max(0, maxIndex));
            this.scale.setIncrement(1);
            // update selection from the selected extra dimension index
            if (exDimInfo.getRight() != null) this.scale.setSelection(exDimInfo.getRight());
            this.scale.setEnabled(true);
        } catch (Exception e) {
            scale.setEnabled(false);
        } finally {
            isUpdatingScale = false;
        }
    }

    @Override
    public void dispose() {
        // Remove PartListener if registered
        try {
            // Same null checks as at registration, since the window or service may already be
            // gone.
            if (partListener != null && getWorkbenchWindow() != null && getWorkbenchWindow().getPartService() != null) {
                getWorkbenchWindow().getPartService().removePartListener(partListener);
                partListener = null;
            }
        } catch (Exception e) {
        // ignore
        }
        // Remove config listener and clear references
        if (config != null) {
            config.removeSelectionChangedListener(listener);
            config = null;
        }
        // Dropping the part reference leaves a later updateFromOwningPart nothing to bind to,
        // apart from what discovery finds.
        owningPart = null;
        super.dispose();
    }

    @Override
    protected int computeWidth(Control control) {
        // Fixed width reported to the toolbar for this contribution.
        return 100;
    }
}
