/*
 * Shows the layer tree of an OGC WMS server chosen from the preferences list, and lets the user
 * send named layers to the map viewer view or append them to .wmsconfig files in the workspace.
 * Choosing a server in the combo calls loadServerCapabilities, which records it as activeServer,
 * fetches GetCapabilities in a background Job and posts the result back to the UI thread as the
 * tree input. A tree selection runs updateLayerDetails, which sets selectedLayer, and then
 * updateActionStates. The actions, double-click and drag all build a LayerSelectionItem from
 * selectedLayer, activeServer and currentCapabilities. Changes to the shared server list reload
 * the combo and try to keep the current server.
 */
package org.lanvivio.capella.datascience.netcdf.ui.wms;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.opengis.wms.CapabilityType;
import net.opengis.wms.EXGeographicBoundingBoxType;
import net.opengis.wms.LayerType;
import net.opengis.wms.ServiceType;
import net.opengis.wms.StyleType;
import net.opengis.wms.WMSCapabilitiesType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.ecoretools.tabbedproperties.AbstractTabbedPropertySheetPage;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.logging.impl.ILogger;
import org.lanvivio.capella.datascience.logging.impl.Logger;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ui.Activator;
import org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServerEntry;
import org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServerPreferences;
import org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler;

/**
 * Standalone Eclipse View showcasing external OGC WMS Server Management.
 * Includes:
 * - ComboViewer to select from configured WMS servers.
 * - TreeViewer to showcase layers by querying capabilities.
 * - Detail panel for layer properties (title, abstract, styles, CRS, bbox).
 * - Selection dialog to add external OGC WMS layers to .wmsconfig files in the workspace.
 */
public class WMSServersView extends ViewPart implements IPropertyChangeListener, ITabbedPropertySheetPageContributor {

    /**
     * getContributorId returns this string, so the tabbed property sheet page created in
     * getAdapter is keyed by it.
     */
    public static final String ID = "org.lanvivio.capella.datascience.netcdf.ui.wms.WMSServersView";
    private static final ILogger logger = Logger.getLogger(WMSServersView.class);

    /**
     * Its input is the server list from the preferences singleton, and its selection listener
     * starts every capabilities load the user triggers.
     */
    private ComboViewer serverComboViewer;
    private Text filterText;
    /**
     * Its input is the WMSCapabilitiesType of the active server, or null when nothing is loaded;
     * it is also registered as the site's selection provider.
     */
    private TreeViewer layerTreeViewer;
    /**
     * One status line, updated by loads, additions and errors; for loads it is written from
     * UI-thread callbacks.
     */
    private Label statusLabel;

    // Properties panel widgets
    private Group detailsGroup;
    private Label layerTitleLabel;
    private Label layerNameLabel;
    private Label layerAbstractLabel;
    private Label layerCrsLabel;
    private Label layerStylesLabel;
    private Label layerBboxLabel;

    /**
     * loadServerCapabilities writes this before the background fetch starts, and the job callbacks
     * compare their server with it by identity to drop stale results.
     */
    private WMSServerEntry activeServer;
    /**
     * Set only on the UI thread, from the job callbacks or the blank-URL path, and copied into new
     * items as their capability link.
     */
    private WMSCapabilitiesType currentCapabilities;
    /**
     * Set only by updateLayerDetails, and null when the tree selection is empty or not a layer;
     * both add actions read it.
     */
    private LayerType selectedLayer;

    /**
     * The toolbar and the context menu share this instance, so one call in updateActionStates
     * enables or disables it in both places.
     */
    private Action addLayerToViewerAction;
    private Action addAsBackgroundLayerAction;
    private Action openPreferencesAction;
    private Action refreshAction;
    private Action expandAllAction;
    private Action collapseAllAction;

    @Override
    public void createPartControl(Composite parent) {
        // One column, so the top row, the sash and the status label stack vertically.
        GridLayout parentLayout = new GridLayout(1, false);
        parentLayout.marginWidth = 4;
        parentLayout.marginHeight = 4;
        parent.setLayout(parentLayout);

        // Top area (server combo & filter)
        Composite topComp = new Composite(parent, SWT.NONE);
        // Four columns hold caption, combo, caption and filter box in one row; only the combo
        // grabs the extra width.
        GridLayout topLayout = new GridLayout(4, false);
        topLayout.marginWidth = 0;
        topLayout.marginHeight = 0;
        topLayout.horizontalSpacing = 6;
        topComp.setLayout(topLayout);
        topComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label serverLabel = new Label(topComp, SWT.NONE);
        serverLabel.setText("WMS Server:");

        serverComboViewer = new ComboViewer(topComp, SWT.BORDER | SWT.READ_ONLY);
        serverComboViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        serverComboViewer.setContentProvider(ArrayContentProvider.getInstance());
        serverComboViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                // Example: a server named Ocean with version 1.3.0 is listed as "Ocean [1.3.0]".
                if (element instanceof WMSServerEntry s) {
                    return s.getName() + " [" + s.getVersion() + "]";
                }
                return super.getText(element);
            }
        });

        Label filterLabel = new Label(topComp, SWT.NONE);
        filterLabel.setText("Filter:");

        // SEARCH and CANCEL give a search-style box whose clear icon empties the text, which fires
        // the modify listener with an empty filter.
        filterText = new Text(topComp, SWT.BORDER | SWT.SEARCH | SWT.CANCEL);
        GridData filterData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        filterData.widthHint = 180;
        filterText.setLayoutData(filterData);
        filterText.setMessage("Filter layers...");

        // Main SashForm splitting Tree (top) and properties panel (bottom)
        SashForm sash = new SashForm(parent, SWT.VERTICAL);
        // The sash takes all remaining vertical space between the top row and the status label.
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Tree viewer
        layerTreeViewer = new TreeViewer(sash, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        layerTreeViewer.setContentProvider(new WMSServerTreeContentProvider());
        layerTreeViewer.setLabelProvider(new WMSServerTreeLabelProvider());

        // Drag source support for OGC WMS layers
        int dndOps = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT;
        Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };
        layerTreeViewer.addDragSupport(dndOps, transfers, new DragSourceAdapter() {
            @Override
            public void dragStart(DragSourceEvent event) {
                // LocalSelectionTransfer keeps the selection object in-process, so drop targets in
                // the same workbench receive the LayerType instances themselves.
                IStructuredSelection sel = (IStructuredSelection) layerTreeViewer.getSelection();
                if (!sel.isEmpty() && sel.getFirstElement() instanceof LayerType layer) {
                    // Only named layers can be dragged; unnamed container layers cannot
                    if (layer.getName() != null && !layer.getName().isBlank()) {
                        LocalSelectionTransfer.getTransfer().setSelection(sel);
                        // Drop targets read the layers from the transfer's stored selection, so it
                        // is set here before the drag is allowed to proceed.
                        event.doit = true;
                        return;
                    }
                }
                // An empty selection, a non-layer element or an unnamed layer cancels the drag.
                event.doit = false;
            }
            @Override
            public void dragSetData(DragSourceEvent event) {
                if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
                    // Hands over the live viewer selection only when the requested type is the
                    // local selection transfer.
                    event.data = layerTreeViewer.getSelection();
                }
            }
            @Override
            public void dragFinished(DragSourceEvent event) {
                // Clearing the stored selection after every drag, whether it succeeded or not,
                // stops a later drop from picking up these layers again.
                LocalSelectionTransfer.getTransfer().setSelection(null);
            }
        });

        // Detail properties panel
        detailsGroup = new Group(sash, SWT.NONE);
        detailsGroup.setText("Selected Layer Details");
        GridLayout detailsLayout = new GridLayout(2, false);
        detailsLayout.marginWidth = 8;
        detailsLayout.marginHeight = 6;
        detailsLayout.verticalSpacing = 4;
        detailsGroup.setLayout(detailsLayout);

        // Each value label is created as the argument before createDetailRow adds its caption,
        // which is why that method reorders them.
        createDetailRow(detailsGroup, "Title:", layerTitleLabel = new Label(detailsGroup, SWT.WRAP));
        createDetailRow(detailsGroup, "Name:", layerNameLabel = new Label(detailsGroup, SWT.NONE));
        createDetailRow(detailsGroup, "Abstract:", layerAbstractLabel = new Label(detailsGroup, SWT.WRAP));
        createDetailRow(detailsGroup, "Supported CRS:", layerCrsLabel = new Label(detailsGroup, SWT.WRAP));
        createDetailRow(detailsGroup, "Styles:", layerStylesLabel = new Label(detailsGroup, SWT.WRAP));
        createDetailRow(detailsGroup, "BBox (Lon/Lat):", layerBboxLabel = new Label(detailsGroup, SWT.NONE));

        // The tree gets 70 percent of the sash height and the details group 30 percent.
        sash.setWeights(new int[] { 70, 30 });

        // Status bar
        statusLabel = new Label(parent, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // This text stays until a load starts or the server list turns out empty.
        statusLabel.setText("Ready.");

        // Attach Listeners
        serverComboViewer.addSelectionChangedListener(event -> {
            IStructuredSelection sel = (IStructuredSelection) event.getSelection();
            if (!sel.isEmpty()) {
                WMSServerEntry server = (WMSServerEntry) sel.getFirstElement();
                loadServerCapabilities(server);
            }
        });

        filterText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Lower-cased once here, while layerMatchesFilter lower-cases the layer texts, so
                // matching ignores case; example: typing " SST " becomes "sst" and matches a layer
                // named "sst_day".
                String filter = filterText.getText().trim().toLowerCase();
                if (filter.isEmpty()) {
                    // An empty array removes the filter, so the whole tree shows again.
                    layerTreeViewer.setFilters(new ViewerFilter[0]);
                } else {
                    // Each keystroke installs a new filter instance holding that keystroke's text,
                    // which makes the viewer filter again.
                    layerTreeViewer.setFilters(new ViewerFilter[] {
                        new ViewerFilter() {
                            @Override
                            public boolean select(Viewer viewer, Object parentElement, Object element) {
                                return layerMatchesFilter(element, filter);
                            }
                        }
                    });
                    // Expanding reveals matches inside collapsed branches.
                    layerTreeViewer.expandAll();
                }
            }
        });

        layerTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection sel = (IStructuredSelection) event.getSelection();
                // The two calls run in this order because updateActionStates reads selectedLayer,
                // which updateLayerDetails has just set.
                if (!sel.isEmpty() && sel.getFirstElement() instanceof LayerType) {
                    updateLayerDetails((LayerType) sel.getFirstElement());
                } else {
                    updateLayerDetails(null);
                }
                updateActionStates();
            }
        });

        layerTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                IStructuredSelection sel = (IStructuredSelection) event.getSelection();
                if (!sel.isEmpty() && sel.getFirstElement() instanceof LayerType layer) {
                    // Unnamed container layers are ignored, the same rule the drag source applies.
                    if (layer.getName() != null && !layer.getName().isBlank()) {
                        openWmsConfigSelectionDialog(layer);
                    }
                }
            }
        });

        // Wire selection provider to view site so properties tabbed view works
        getViewSite().setSelectionProvider(layerTreeViewer);

        // Register on preference changes
        WMSServerPreferences.INSTANCE.addPreferenceChangeListener(this);

        // Actions
        createActions();
        // Actions are created first because the toolbar and the menu only add existing instances.
        createToolbar();
        createContextMenu();

        // Initial list load
        reloadServerList(true);
    }

    /**
     * Caption and value together form one row of the two-column details grid, and moving the value
     * after the caption keeps the caption in the first column.
     */
    private void createDetailRow(Group parent, String labelText, Label valueLabel) {
        Label l = new Label(parent, SWT.NONE);
        l.setText(labelText);
        // The value label was created before the caption; place it after so the caption comes first
        valueLabel.moveBelow(l);
        // Value labels grab horizontal space, so wrapping text such as the abstract uses the
        // remaining width.
        valueLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        valueLabel.setText("-");
    }

    /**
     * An element passes if its title, name or abstract contains the filter, or if any descendant
     * does, so ancestors of a match stay visible; example with "temp": root "Ocean" with children
     * "Sea Temperature" and "Salinity" keeps the root and "Sea Temperature" and hides "Salinity",
     * and children of a matching layer are hidden unless they match themselves.
     */
    private boolean layerMatchesFilter(Object element, String filter) {
        if (element instanceof LayerType layer) {
            String title = layer.getTitle();
            String name = layer.getName();
            String abs = layer.getAbstract();
            if (title != null && title.toLowerCase().contains(filter)) return true;
            if (name != null && name.toLowerCase().contains(filter)) return true;
            if (abs != null && abs.toLowerCase().contains(filter)) return true;
            
            // Check sub-layers recursively
            for (LayerType child : layer.getLayer()) {
                // Walks descendants depth-first and stops at the first match.
                if (layerMatchesFilter(child, filter)) {
                    return true;
                }
            }
            return false;
        }
        // Non-layer elements never match, so only LayerType nodes can survive a filter.
        return false;
    }

    private void createActions() {
        addLayerToViewerAction = new Action("Add to WMS Map Viewer", Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/plus.png")) {
            @Override
            public void run() {
                // false adds an ordinary overlay; the background action goes through the same path
                // with true.
                addSelectedLayerToViewer(false);
            }
        };
        addLayerToViewerAction.setToolTipText("Add selected OGC WMS layer to the active WMS Map Viewer");
        addLayerToViewerAction.setEnabled(false);

        addAsBackgroundLayerAction = new Action("Add as Background Layer", Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/map_board.png")) {
            @Override
            public void run() {
                addSelectedLayerToViewer(true);
            }
        };
        addAsBackgroundLayerAction.setToolTipText("Add selected OGC WMS layer as a background layer");
        addAsBackgroundLayerAction.setEnabled(false);

        openPreferencesAction = new Action("Configure WMS Servers...", Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/preferences.png")) {
            @Override
            public void run() {
                // Opens the preference dialog limited to the single WMS servers page; saved edits
                // reach this view through propertyChange, and the null check covers the case where
                // no dialog could be created.
                PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
                    getViewSite().getShell(), 
                    "org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServersPreferencePage", 
                    new String[]{"org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServersPreferencePage"}, 
                    null
                );
                if (dialog != null) {
                    dialog.open();
                }
            }
        };
        openPreferencesAction.setToolTipText("Open WMS Servers Preferences to add, edit, or delete WMS servers");

        refreshAction = new Action("Refresh Capabilities", Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/reload.png")) {
            @Override
            public void run() {
                // Does nothing until a server has been chosen; otherwise it reloads the same entry
                // object, so the stale-result check still accepts the result.
                if (activeServer != null) {
                    loadServerCapabilities(activeServer);
                }
            }
        };
        refreshAction.setToolTipText("Refetch OGC WMS GetCapabilities for current server");

        expandAllAction = new Action("Expand All", Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/plus.png")) {
            @Override
            public void run() {
                layerTreeViewer.expandAll();
            }
        };
        expandAllAction.setToolTipText("Expand All Layers");

        collapseAllAction = new Action("Collapse All", Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/minus.png")) {
            @Override
            public void run() {
                layerTreeViewer.collapseAll();
            }
        };
        collapseAllAction.setToolTipText("Collapse All Layers");
    }

    private void createToolbar() {
        // Toolbar order is the two add actions, then tree navigation, then preferences.
        IActionBars bars = getViewSite().getActionBars();
        IToolBarManager mgr = bars.getToolBarManager();
        
        mgr.add(addLayerToViewerAction);
        mgr.add(addAsBackgroundLayerAction);
        mgr.add(new Separator());
        mgr.add(refreshAction);
        mgr.add(expandAllAction);
        mgr.add(collapseAllAction);
        mgr.add(new Separator());
        mgr.add(openPreferencesAction);
    }

    private void createContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu is emptied before each display and refilled by the listener, so the shared
        // actions show their current enabled state.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                manager.add(addLayerToViewerAction);
                manager.add(addAsBackgroundLayerAction);
                manager.add(new Separator());
                manager.add(refreshAction);
                manager.add(new Separator());
                manager.add(openPreferencesAction);
                // The additions separator is the slot where other plug-ins insert items through
                // the registration below.
                manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
            }
        });
        Menu menu = menuMgr.createContextMenu(layerTreeViewer.getControl());
        layerTreeViewer.getControl().setMenu(menu);
        // Registering with the tree as selection provider lets object contributions target the
        // selected layers.
        getSite().registerContextMenu(menuMgr, layerTreeViewer);
    }

    private void updateActionStates() {
        // Same rule as for drag and double-click: a layer with a null or blank name, such as a
        // pure grouping layer, cannot be added.
        boolean hasLayer = (selectedLayer != null && selectedLayer.getName() != null && !selectedLayer.getName().isBlank());
        // The null checks cover selection events before createActions has run, since the listeners
        // are attached earlier in createPartControl.
        if (addLayerToViewerAction != null) {
            addLayerToViewerAction.setEnabled(hasLayer);
        }
        if (addAsBackgroundLayerAction != null) {
            addAsBackgroundLayerAction.setEnabled(hasLayer);
        }
    }

    private void addSelectedLayerToViewer(boolean isBackground) {
        // Both fields are needed: the item takes the layer, and the server's URL and version.
        if (selectedLayer == null || activeServer == null) return;
        
        try {
            // A null window or page throws here and ends in the catch below.
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            // showView opens the map viewer or brings an existing one forward, with the class name
            // as view id; if the returned part is not a WMSView, nothing is added and no message
            // appears.
            IViewPart viewPart = page.showView(WMSView.class.getName());
            if (viewPart instanceof WMSView wmsView) {
                // Instantiate layer selection item
                LayerSelectionItem item = WmsconfigFactory.eINSTANCE.createLayerSelectionItem();
                item.setLayer(selectedLayer);
                item.setLayerName(selectedLayer.getName());
                // A layer without a title falls back to its name, which is non-null here because
                // only named layers enable the actions.
                item.setLayerTitle(selectedLayer.getTitle() != null ? selectedLayer.getTitle() : selectedLayer.getName());
                item.setWmsUrl(activeServer.getUrl());
                // The nature string marks the item as an external OGC WMS layer;
                // addLayerToWmsConfigFile sets the same value.
                item.setNature("ogc_wms");
                item.setIsBackground(isBackground);
                item.setVersion(activeServer.getVersion());
                item.setFormat("image/png");
                item.setVisible(true);
                
                // Link capability
                if (currentCapabilities != null && currentCapabilities.getCapability() != null) {
                    item.setCapability(currentCapabilities.getCapability());
                }

                // Populate available CRS from layer
                if (selectedLayer.getCRS() != null) {
                    // Only the CRS codes declared directly on this layer are copied; codes a WMS
                    // layer inherits from its parents are not added.
                    item.getAvailableCrs().addAll(selectedLayer.getCRS());
                }
                
                // Populate available styles from layer
                if (selectedLayer.getStyle() != null) {
                    // Unnamed styles are skipped here, whereas the details panel lists them as
                    // "default".
                    for (StyleType st : selectedLayer.getStyle()) {
                        if (st.getName() != null) {
                            item.getAvailableStyles().add(st.getName());
                        }
                    }
                }
                
                // Added to the viewer's layers, as a drop adds them
                wmsView.handleDropSelection(new StructuredSelection(item));
                // The status only changes when the call returned without throwing.
                statusLabel.setText("Added layer '" + item.getLayerTitle() + "' to WMS Map Viewer.");
            }
        } catch (Exception e) {
            // Any failure, such as a view that cannot open, is logged and shown to the user
            // instead of leaving the action with an exception.
            logger.error("Error adding layer to viewer: " + e.getMessage());
            MessageDialog.openError(getViewSite().getShell(), "Error", "Could not add layer to viewer: " + e.getMessage());
        }
    }

    private void openWmsConfigSelectionDialog(LayerType layer) {
        if (layer == null) return;

        // Filled by the resource proxy visitor below.
        List<IFile> wmsConfigFiles = new ArrayList<>();
        try {
            // Search entire workspace for .wmsconfig files
            ResourcesPlugin.getWorkspace().getRoot().accept(proxy -> {
                // The extension check ignores case, so "Map.WMSCONFIG" also qualifies; returning
                // true keeps the visitor descending into every project and folder.
                if (proxy.getType() == IResource.FILE && proxy.getName().toLowerCase().endsWith(".wmsconfig")) {
                    wmsConfigFiles.add((IFile) proxy.requestResource());
                }
                return true;
            }, IResource.NONE);
        } catch (Exception e) {
            // A failed visit is only logged, and files found before the failure are still offered.
            logger.error("Error searching for .wmsconfig files in workspace: " + e.getMessage());
        }

        // With no target files the user is offered the viewer instead; that path goes through
        // addSelectedLayerToViewer, which uses selectedLayer rather than the layer argument.
        if (wmsConfigFiles.isEmpty()) {
            boolean addToViewer = MessageDialog.openQuestion(
                getViewSite().getShell(),
                "No .wmsconfig Files Found",
                "No .wmsconfig files were found in the workspace.\n\nWould you like to add layer '" 
                + (layer.getTitle() != null ? layer.getTitle() : layer.getName()) 
                + "' to the active WMS Map Viewer instead?"
            );
            if (addToViewer) {
                addSelectedLayerToViewer(false);
            }
            return;
        }

        // WorkbenchLabelProvider shows each file with its workbench name and icon.
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(getViewSite().getShell(), new WorkbenchLabelProvider());
        dialog.setTitle("Select .wmsconfig Files");
        String layerTitle = layer.getTitle() != null ? layer.getTitle() : layer.getName();
        dialog.setMessage("Select .wmsconfig configuration files in workspace to add [OGC WMS] layer '" + layerTitle + "':");
        dialog.setElements(wmsConfigFiles.toArray(new IFile[0]));
        // Several files can be chosen, and each gets its own LayerSelectionItem.
        dialog.setMultipleSelection(true);
        
        // Select first element by default
        dialog.setInitialElementSelections(List.of(wmsConfigFiles.get(0)));

        // 0 is Window.OK; cancelling leaves every file untouched.
        if (dialog.open() == 0) {
            Object[] result = dialog.getResult();
            if (result == null || result.length == 0) return;

            // Counts only the files for which addLayerToWmsConfigFile returned true; example:
            // choosing three files where one fails to save reports 2.
            int addedCount = 0;
            for (Object obj : result) {
                if (obj instanceof IFile file) {
                    boolean success = addLayerToWmsConfigFile(file, layer);
                    if (success) addedCount++;
                }
            }

            // Shown whenever the dialog was confirmed, even when the count is 0.
            statusLabel.setText("Added layer '" + layerTitle + "' to " + addedCount + " .wmsconfig file(s).");
            MessageDialog.openInformation(
                getViewSite().getShell(),
                "Layer Added",
                "Successfully added [OGC WMS] layer '" + layerTitle + "' to " + addedCount + " .wmsconfig configuration file(s)."
            );
        }
    }

    private boolean addLayerToWmsConfigFile(IFile file, LayerType layer) {
        try {
            // getLocation gives the local file-system path, so the file is read and written
            // directly rather than through workspace streams.
            File osFile = file.getLocation().toFile();
            ImageVisualizationConfig config = WMSConfigResourceUtils.loadConfigFromFile(osFile);
            // When nothing can be loaded, the layer goes into a fresh configuration named after
            // the file, and that configuration is what gets saved.
            if (config == null) {
                // No configuration could be loaded from the file
                config = WmsconfigFactory.eINSTANCE.createImageVisualizationConfig();
                config.setName(file.getName());
            }

            LayerSelectionItem item = WmsconfigFactory.eINSTANCE.createLayerSelectionItem();
            item.setLayer(layer);
            item.setLayerName(layer.getName());
            item.setLayerTitle(layer.getTitle() != null ? layer.getTitle() : layer.getName());
            // Without an active server the URL is empty and the version falls back to "1.3.0".
            item.setWmsUrl(activeServer != null ? activeServer.getUrl() : "");
            item.setNature("ogc_wms");
            item.setIsBackground(false);
            item.setVersion(activeServer != null ? activeServer.getVersion() : "1.3.0");
            item.setFormat("image/png");
            item.setVisible(true);
            // Items written to files start with transparency 0, while the viewer path leaves it
            // unset.
            item.setTransparency(0);
            
            // Link capability
            if (currentCapabilities != null && currentCapabilities.getCapability() != null) {
                item.setCapability(currentCapabilities.getCapability());
            }

            // Copy CRS and styles from layer
            if (layer.getCRS() != null && !layer.getCRS().isEmpty()) {
                item.getAvailableCrs().addAll(layer.getCRS());
                // The first declared CRS becomes the selected one; example: ["EPSG:3857",
                // "CRS:84"] selects "EPSG:3857", and a layer declaring none gets "EPSG:4326", the
                // WGS 84 longitude/latitude code.
                item.setCrs(layer.getCRS().get(0));
            } else {
                item.setCrs("EPSG:4326");
            }

            if (layer.getStyle() != null && !layer.getStyle().isEmpty()) {
                for (StyleType st : layer.getStyle()) {
                    if (st.getName() != null) {
                        item.getAvailableStyles().add(st.getName());
                    }
                }
                // The first style's name becomes the selected style even when that name is null,
                // while the available list holds only named styles; a layer with no styles gets an
                // empty style name.
                item.setStyleName(layer.getStyle().get(0).getName());
            } else {
                item.setStyleName("");
            }

            // Add to configuration items
            config.getLayerSelectionItems().add(item);

            // Save synchronously to disk
            WMSConfigResourceUtils.saveConfigToFile(config, osFile);

            // Refresh workspace resource representation
            file.refreshLocal(IResource.DEPTH_ZERO, null);

            // Notify open editors of this file
            notifyOpenWmsEditors(file, item);

            // Reaching this point means load, save and refresh all succeeded; notifyOpenWmsEditors
            // runs later, so its outcome does not affect this result.
            return true;

        } catch (Exception e) {
            // Any load, save or refresh failure counts this file as not updated, and the caller
            // goes on with the next file.
            logger.error("Failed to add layer to .wmsconfig file: " + e.getMessage());
            return false;
        }
    }

    private void notifyOpenWmsEditors(IFile file, LayerSelectionItem item) {
        // Runs later on the UI thread because it touches editor parts, and the caller does not
        // wait for it.
        Display.getDefault().asyncExec(() -> {
            try {
                // Only editors of the active window's active page are checked; a null window
                // throws and is absorbed by the outer catch.
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                if (page != null) {
                    for (IEditorReference ref : page.getEditorReferences()) {
                        // false returns only editors that are already instantiated and does not
                        // restore the others.
                        IEditorPart part = ref.getEditor(false);
                        if (part != null) {
                            IEditorInput input = part.getEditorInput();
                            if (input instanceof IFileEditorInput) {
                                IFile editorFile = ((IFileEditorInput) input).getFile();
                                // IFile equality compares workspace paths, so only editors on this
                                // exact file are updated.
                                if (file.equals(editorFile)) {
                                    // Reflectively call methods on the editor to sync model and UI
                                    try {
                                        // 1. Get model
                                        Method getCfg = part.getClass().getMethod("getImageVisualizationConfig");
                                        // The methods are looked up by name on the editor's
                                        // runtime class; an editor lacking one throws and skips
                                        // the steps after it, but any earlier steps have already
                                        // taken effect.
                                        Object cfgObj = getCfg.invoke(part);
                                        if (cfgObj instanceof ImageVisualizationConfig) {
                                            ImageVisualizationConfig cfg = (ImageVisualizationConfig) cfgObj;
                                            // The item object just saved to disk is added to the
                                            // editor's in-memory model, so the editor holds the
                                            // new layer without reloading the file.
                                            cfg.getLayerSelectionItems().add(item);
                                        }

                                        // 2. Mark dirty
                                        Method markDirty = part.getClass().getMethod("markDirty", boolean.class);
                                        markDirty.invoke(part, true);

                                        // 3. Refresh outline
                                        Method getOutline = part.getClass().getMethod("getOutlinePage");
                                        Object outline = getOutline.invoke(part);
                                        if (outline != null) {
                                            Method refresh = outline.getClass().getMethod("refresh");
                                            refresh.invoke(outline);
                                        }

                                        // 4. Trigger re-render of image
                                        Method sched = part.getClass().getMethod("scheduleDebouncedBuildImage", int.class);
                                        // Passes 50 to the editor's scheduling method; it comes
                                        // last so the image is rebuilt from a model that already
                                        // holds the new item.
                                        sched.invoke(part, 50);
                                    } catch (Exception editorEx) {
                                        // Silent failover if reflections fail
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Ignore page failures
            }
        });
    }

    /**
     * Asynchronous, so it can be called from any thread, including preference listeners; the
     * disposed check covers a view closed before the runnable runs.
     */
    public void reloadServerList(final boolean selectFirst) {
        Display.getDefault().asyncExec(() -> {
            if (serverComboViewer == null || serverComboViewer.getControl().isDisposed()) return;
            
            List<WMSServerEntry> servers = WMSServerPreferences.INSTANCE.getServers();
            serverComboViewer.setInput(servers);
            
            if (!servers.isEmpty()) {
                WMSServerEntry target = null;
                if (activeServer != null) {
                    for (WMSServerEntry s : servers) {
                        // Matching by id or URL rather than object identity keeps the current
                        // choice across a reloaded list; example: renaming the active server keeps
                        // its id, so it stays selected and reloads.
                        if (s.getId().equals(activeServer.getId()) || s.getUrl().equals(activeServer.getUrl())) {
                            target = s;
                            break;
                        }
                    }
                }
                // If the active server is gone and selectFirst is false, no server gets selected
                // and the tree keeps the layers already loaded.
                if (target == null && selectFirst) {
                    target = servers.get(0);
                }
                if (target != null) {
                    // setSelection also notifies the combo's selection listener, which starts a
                    // load of its own besides the explicit call below.
                    serverComboViewer.setSelection(new StructuredSelection(target));
                    loadServerCapabilities(target);
                }
            } else {
                // An empty list clears the tree and the details, which also sets selectedLayer
                // back to null.
                layerTreeViewer.setInput(null);
                updateLayerDetails(null);
                statusLabel.setText("No WMS servers configured in preferences.");
            }
        });
    }

    public void loadServerCapabilities(WMSServerEntry server) {
        // Set before anything else, including the early return, so callbacks still running for an
        // earlier server see a mismatch and drop their results.
        this.activeServer = server;
        
        // A missing or blank URL clears the tree without touching the status line or starting a
        // job.
        if (server == null || server.getUrl() == null || server.getUrl().isBlank()) {
            currentCapabilities = null;
            layerTreeViewer.setInput(null);
            return;
        }

        // This method must run on the UI thread because it writes widgets before scheduling the
        // job.
        statusLabel.setText("Connecting to " + server.getName() + " (" + server.getUrl() + ")...");

        // The fetch runs in a Job so that the network call does not block the UI thread.
        Job loadJob = new Job("Querying OGC WMS Capabilities: " + server.getName()) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                monitor.beginTask("Fetching GetCapabilities", IProgressMonitor.UNKNOWN);
                try {
                    OGCWMSRequestHandler handler = new OGCWMSRequestHandler(server.getUrl(), server.getVersion());
                    WMSCapabilitiesType caps = handler.fetchCapabilities();
                    
                    // The result is passed to the UI thread; a null caps, or one without a
                    // capability section, shows the failure message.
                    Display.getDefault().asyncExec(() -> {
                        // Results for a server that is no longer the active one are dropped.
                        if (server != activeServer) return;
                        // Set on the UI thread together with the tree input.
                        currentCapabilities = caps;
                        if (layerTreeViewer != null && !layerTreeViewer.getControl().isDisposed()) {
                            if (caps != null && caps.getCapability() != null) {
                                layerTreeViewer.setInput(caps);
                                // Level 2 shows the root layer and its direct children.
                                layerTreeViewer.expandToLevel(2);
                                ServiceType svc = caps.getService();
                                String svcTitle = (svc != null && svc.getTitle() != null) ? svc.getTitle() : server.getName();
                                // Example: service title "Ocean Data", no version in the
                                // capabilities and server version 1.1.1 gives "Loaded capabilities
                                // from: Ocean Data [WMS 1.1.1]".
                                statusLabel.setText("Loaded capabilities from: " + svcTitle + " [WMS " + (caps.getVersion() != null ? caps.getVersion() : server.getVersion()) + "]");
                            } else {
                                layerTreeViewer.setInput(null);
                                statusLabel.setText("Failed to retrieve capabilities from " + server.getUrl());
                            }
                        }
                    });

                } catch (Exception e) {
                    // An exception from the fetch clears the tree and shows its message; the Job
                    // still returns OK, so the platform records no job error.
                    logger.error("Error fetching capabilities: " + e.getMessage());
                    Display.getDefault().asyncExec(() -> {
                        if (server != activeServer) return;
                        currentCapabilities = null;
                        if (layerTreeViewer != null && !layerTreeViewer.getControl().isDisposed()) {
                            layerTreeViewer.setInput(null);
                        }
                        if (statusLabel != null && !statusLabel.isDisposed()) {
                            statusLabel.setText("Error loading " + server.getName() + ": " + e.getMessage());
                        }
                    });
                } finally {
                    monitor.done();
                }
                return Status.OK_STATUS;
            }
        };
        // Marked as not user-initiated, so no progress dialog opens for it.
        loadJob.setUser(false);
        loadJob.schedule();
    }

    private void updateLayerDetails(LayerType layer) {
        // Stored first so that updateActionStates, which the tree listener calls next, sees the
        // same value, including null.
        this.selectedLayer = layer;
        if (layer == null) {
            layerTitleLabel.setText("-");
            layerNameLabel.setText("-");
            layerAbstractLabel.setText("-");
            layerCrsLabel.setText("-");
            layerStylesLabel.setText("-");
            layerBboxLabel.setText("-");
            detailsGroup.setText("Selected Layer Details");
            return;
        }

        String title = layer.getTitle() != null ? layer.getTitle() : "-";
        // A null name marks a grouping layer that cannot be requested on its own.
        String name = layer.getName() != null ? layer.getName() : "(Container Layer)";
        String abs = layer.getAbstract() != null && !layer.getAbstract().isBlank() ? layer.getAbstract() : "-";
        
        detailsGroup.setText("Layer: " + title);
        layerTitleLabel.setText(title);
        layerNameLabel.setText(name);
        layerAbstractLabel.setText(abs);
        
        if (layer.getCRS() != null && !layer.getCRS().isEmpty()) {
            layerCrsLabel.setText(String.join(", ", layer.getCRS()));
        } else {
            // In WMS a child layer inherits CRS from its parent, so a layer with no CRS of its own
            // shows this text.
            layerCrsLabel.setText("Inherited from parent");
        }
        
        if (layer.getStyle() != null && !layer.getStyle().isEmpty()) {
            List<String> styles = new ArrayList<>();
            for (StyleType st : layer.getStyle()) {
                // An unnamed style is shown as "default", so the list keeps one entry per declared
                // style.
                styles.add(st.getName() != null ? st.getName() : "default");
            }
            layerStylesLabel.setText(String.join(", ", styles));
        } else {
            layerStylesLabel.setText("Default");
        }
        
        EXGeographicBoundingBoxType bbox = layer.getEXGeographicBoundingBox();
        if (bbox != null) {
            // Locale.US keeps the dot as decimal separator on every system, and values are rounded
            // to two decimals; example: west -180 and north 89.999 show "W: -180.00°" and "N:
            // 90.00°".
            layerBboxLabel.setText(String.format(Locale.US, "W: %.2f°, S: %.2f°, E: %.2f°, N: %.2f°",
                bbox.getWestBoundLongitude(), bbox.getSouthBoundLatitude(),
                bbox.getEastBoundLongitude(), bbox.getNorthBoundLatitude()));
        } else {
            layerBboxLabel.setText("Global / Not Specified");
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only server-list changes cause a reload, and false keeps the current selection without
        // picking the first server.
        if ("wmsServers".equals(event.getProperty())) {
            reloadServerList(false);
        }
    }

    @Override
    public void setFocus() {
        // The guard covers focus requests that arrive after the tree was disposed.
        if (layerTreeViewer != null && !layerTreeViewer.getControl().isDisposed()) {
            layerTreeViewer.getControl().setFocus();
        }
    }

    @Override
    public void dispose() {
        // Removed before super.dispose so that the shared preferences object stops calling
        // reloadServerList on this view.
        WMSServerPreferences.INSTANCE.removePreferenceChangeListener(this);
        super.dispose();
    }

    /**
     * Tree Content Provider for OGC WMS Capabilities.
     */
    public static class WMSServerTreeContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            // The capability section's single top-level layer becomes the only root, and a
            // capability without a layer gives an empty tree.
            if (inputElement instanceof WMSCapabilitiesType) {
                CapabilityType cap = ((WMSCapabilitiesType) inputElement).getCapability();
                if (cap != null && cap.getLayer() != null) {
                    return new Object[] { cap.getLayer() };
                }
            }
            if (inputElement instanceof LayerType) {
                // A LayerType input shows its sub-layers as the roots.
                return ((LayerType) inputElement).getLayer().toArray();
            }
            return new Object[0];
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof LayerType) {
                return ((LayerType) parentElement).getLayer().toArray();
            }
            return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof LayerType) {
                // eContainer is the parent layer for nested layers; for the top layer it is the
                // model object that contains it, not a layer.
                return ((LayerType) element).eContainer();
            }
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            if (element instanceof LayerType) {
                // A layer with an empty sub-layer list shows no expand arrow.
                return !((LayerType) element).getLayer().isEmpty();
            }
            return false;
        }
    }

    /**
     * Tree Label Provider for OGC WMS Capabilities Layers.
     */
    public static class WMSServerTreeLabelProvider implements ILabelProvider {
        @Override
        public String getText(Object element) {
            if (element instanceof LayerType layer) {
                String title = layer.getTitle();
                String name = layer.getName();
                // Example: a named queryable layer titled "Sea Temp" with name "sst" reads "[OGC
                // WMS] Sea Temp (sst) [Queryable]", and an untitled unnamed layer reads "Group
                // Layer".
                String queryable = layer.isQueryable() ? " [Queryable]" : "";
                if (name != null && !name.isBlank()) {
                    return "[OGC WMS] " + (title != null ? title : name) + " (" + name + ")" + queryable;
                } else {
                    return (title != null ? title : "Group Layer") + queryable;
                }
            }
            // Non-layer elements fall back to toString, and null gives an empty label.
            return element != null ? element.toString() : "";
        }

        @Override
        public Image getImage(Object element) {
            if (element instanceof LayerType layer) {
                // Layers with sub-layers get the globe icon and leaf layers the map icon; the
                // images come from the Activator, and this provider's dispose frees nothing.
                if (layer.getLayer() != null && !layer.getLayer().isEmpty()) {
                    return Activator.getImage("icons/globe_grid.png");
                }
                return Activator.getImage("icons/map_board.png");
            }
            return null;
        }

        @Override
        public void addListener(ILabelProviderListener listener) {}
        @Override
        public void removeListener(ILabelProviderListener listener) {}
        @Override
        public boolean isLabelProperty(Object element, String property) { return false; }
        @Override
        public void dispose() {}
    }

    @Override
    public String getContributorId() {
        return ID;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (IPropertySheetPage.class.equals(adapter)) {
            // A new tabbed page is created on each request, with this view as contributor, so its
            // tabs are looked up under ID.
            return adapter.cast(new AbstractTabbedPropertySheetPage(this));
        }
        return super.getAdapter(adapter);
    }
}
