/*
 * Provides a multi-page form editor for one THREDDS server taken from a ThreddsServerEditorInput.
 * init registers three listeners: server property changes, which mark the editor dirty;
 * harvesting-state changes; and workspace changes to .thredds files. The last two decide, on the
 * UI thread, whether the optional Harvester tab is added, refreshed or removed. The editor is its
 * own selection provider and republishes the active page's selection, so the tabbed Properties
 * page, built from a composed EMF adapter factory, follows the tabs. Saving only notifies the
 * server registry and clears the dirty flag, and dispose undoes every registration made in init.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.provider.NetCDFItemProviderAdapterFactory;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.provider.V1ItemProviderAdapterFactory;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.provider.EcoreItemProviderAdapterFactory;
import org.eclipse.emf.ecoretools.tabbedproperties.AbstractTabbedPropertySheetPage;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.thredds.server.harvester.HarvestingRunnerService;
import org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvesterUtils;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.w3._1999.xlink.provider.XlinkItemProviderAdapterFactory;
import org.w3.xml._1998.namespace.provider.NamespaceItemProviderAdapterFactory;

public class ThreddsServerEditor extends FormEditor implements ITabbedPropertySheetPageContributor, IEditingDomainProvider, ISelectionProvider {

    public static final String ID = "org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerEditor"; //$NON-NLS-1$

    /** The server being edited. */
    private ThreddsServer server;

    /** Dirty state. */
    private boolean isDirty = false;

    /** Cached Properties view page. */
    private IPropertySheetPage propertySheetPage;

    /** Cached Harvester page. */
    private ThreddsHarvesterPage harvesterPage;

    /** Cached composed adapter factory for EMF label providing. */
    private ComposedAdapterFactory adapterFactory;
    /**
     * Holds the factory last published by getSharedAdapterFactory or by any editor's
     * getAdapterFactory, so label providers created outside an editor can reuse it; with two
     * editors open it points to the one initialized last.
     */
    private static ComposedAdapterFactory sharedAdapterFactory;

    /** Active selection listeners for live workbench integration. */
    private final List<ISelectionChangedListener> selectionChangedListeners = new ArrayList<>();

    /** Currently active selection maintained as editor source selection. */
    private ISelection currentSelection = StructuredSelection.EMPTY;

    /**
     * The running flag is ignored: any state change triggers a refresh, and
     * refreshHarvesterTabVisibility decides what to show.
     */
    private final HarvestingRunnerService.IDistantHarvestStateListener harvestStateListener =
            running -> refreshHarvesterTabVisibility();

    /** Refreshes the Harvester tab when a .thredds file in the workspace changes. */
    private final IResourceChangeListener resourceChangeListener = event -> {
        if (event != null && event.getDelta() != null) {
            // A one-element array, because the visitor lambda cannot assign a local variable of
            // the enclosing lambda.
            final boolean[] affected = new boolean[1];
            try {
                event.getDelta().accept(delta -> {
                    if (delta.getResource() instanceof IFile) {
                        IFile f = (IFile) delta.getResource();
                        if ("thredds".equalsIgnoreCase(f.getFileExtension())) {
                            affected[0] = true;
                            // Returning false only skips this node's children, so sibling deltas
                            // are still visited; any added, removed or changed .thredds file sets
                            // the flag.
                            return false;
                        }
                    }
                    return true;
                });
            } catch (Exception ignore) {}
            // The tab is refreshed at most once per event, however many .thredds files the delta
            // contains.
            if (affected[0]) {
                refreshHarvesterTabVisibility();
            }
        }
    };

    /**
     * Any property change on the server marks the editor dirty and makes each overview page reload
     * its fields; pages is the FormEditor's page list and is null before pages exist.
     */
    private final PropertyChangeListener serverPropertyChangeListener = evt -> {
        setDirty(true);
        if (pages != null) {
            for (Object p : pages) {
                if (p instanceof ThreddsServerOverviewPage) {
                    ((ThreddsServerOverviewPage) p).refreshFields();
                }
            }
        }
    };

    /**
     * Gets or constructs the shared composed adapter factory instance.
     * @return shared adapter factory
     */
    public static ComposedAdapterFactory getSharedAdapterFactory() {
        // Lazy and unsynchronized: the first caller creates the factory, and later calls return
        // that instance until an owning editor's dispose clears it.
        if (sharedAdapterFactory == null) {
            sharedAdapterFactory = createComposedAdapterFactory();
        }
        return sharedAdapterFactory;
    }

    /**
     * Creates a standard composed adapter factory
     * @return composed adapter factory
     */
    public static ComposedAdapterFactory createComposedAdapterFactory() {
        // The descriptor registry lets factories registered by other plug-ins be consulted as well
        // as the listed ones; the reflective factory is added last, so it only serves types that
        // no earlier factory handles.
        ComposedAdapterFactory af = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
        af.addAdapterFactory(new ResourceItemProviderAdapterFactory());
        af.addAdapterFactory(new V1ItemProviderAdapterFactory());
        af.addAdapterFactory(new XlinkItemProviderAdapterFactory());
        af.addAdapterFactory(new NetCDFItemProviderAdapterFactory());
        af.addAdapterFactory(new NamespaceItemProviderAdapterFactory());
        af.addAdapterFactory(new EcoreItemProviderAdapterFactory());
        af.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
        return af;
    }

    /**
     * Gets or constructs the composed adapter factory instance.
     * @return adapter factory
     */
    public ComposedAdapterFactory getAdapterFactory() {
        // Each editor creates its own factory on first use and publishes it as the shared one,
        // replacing any factory another editor published before.
        if (adapterFactory == null) {
            adapterFactory = createComposedAdapterFactory();
            sharedAdapterFactory = adapterFactory;
        }
        return adapterFactory;
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
        getAdapterFactory(); // Initialize adapter factory early
        // With the editor as the site's selection provider, workbench listeners such as the
        // Properties view receive whatever setSelection broadcasts.
        site.setSelectionProvider(this);
        if (input instanceof ThreddsServerEditorInput) {
            this.server = ((ThreddsServerEditorInput) input).getServer();
            setPartName(server != null ? server.getName() : "THREDDS Server"); //$NON-NLS-1$

            if (server != null) {
                setSelection(new StructuredSelection(server));
                // Removed again in dispose, so a closed editor no longer reacts to server edits.
                server.addPropertyChangeListener(serverPropertyChangeListener);
            }
        }
        HarvestingRunnerService.getInstance().addStateListener(harvestStateListener);
        // POST_CHANGE delivers the delta after the workspace change is applied, so
        // shouldShowHarvesterTab sees the new file state.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener, IResourceChangeEvent.POST_CHANGE);
    }

    @Override
    protected void addPages() {
        try {
            // Pages are added in a fixed order: overview 0, XML 1, catalog 2, publishing 3, then
            // the optional harvester. The index check in the catalog listener below relies on 2.
            ThreddsServerOverviewPage overviewPage = new ThreddsServerOverviewPage(this, server);
            ThreddsConfigXmlEditorPage xmlPage = new ThreddsConfigXmlEditorPage(this, server);
            ThreddsCatalogEmfEditorPage catalogPage = new ThreddsCatalogEmfEditorPage(this, server);
            ThreddsDataPublishingPage publishingPage = new ThreddsDataPublishingPage(this, server);
            addPage(overviewPage);
            addPage(xmlPage);
            addPage(catalogPage);
            addPage(publishingPage);
            // If the condition is false here, the tab can still appear later through
            // refreshHarvesterTabVisibility.
            if (ThreddsHarvesterUtils.shouldShowHarvesterTab(server)) {
                harvesterPage = new ThreddsHarvesterPage(this, server);
                addPage(harvesterPage);
            }
            // Attach bridging selection listeners to each page's viewers
            if (catalogPage.getTreeViewer() != null) {
                // Forwarding only while the catalog tab is active keeps tree selections made on a
                // hidden page from replacing the selection of the visible tab.
                catalogPage.getTreeViewer().addSelectionChangedListener(event -> {
                    if (getActivePage() == 2) {
                        setSelection(event.getSelection());
                    }
                });
            }
            // The publishing and harvester pages forward their viewers' selections themselves, once
            // they have made them
            // Fallback broadcast to default selection on initialization
            if (server != null) {
                setSelection(new StructuredSelection(server));
            }
        } catch (PartInitException e) {
            // Pages added before a failing addPage stay in the editor; those after it are not
            // created, and the exception is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Can be called from any thread because the work is posted to the display with asyncExec. For
     * example, if shouldShowHarvesterTab turns false while the page exists, the page is found and
     * removed. If it turns true while none exists, a new page is appended. Otherwise an existing
     * page is only refreshed.
     */
    public void refreshHarvesterTabVisibility() {
        if (getContainer() == null || getContainer().isDisposed()) {
            return;
        }
        getContainer().getDisplay().asyncExec(() -> {
            // Checked again because the editor may close between posting the task and running it.
            if (getContainer() == null || getContainer().isDisposed()) return;
            boolean shouldShow = ThreddsHarvesterUtils.shouldShowHarvesterTab(server);
            if (shouldShow && harvesterPage == null) {
                try {
                    harvesterPage = new ThreddsHarvesterPage(this, server);
                    addPage(harvesterPage);
                } catch (PartInitException e) {
                    ThreddsLogUtil.error(
                            "ThreddsServerEditor", "Failed to dynamically add Harvester page: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else if (!shouldShow && harvesterPage != null) {
                // The page is located by identity, so its removal does not depend on it being the
                // last tab.
                int idx = -1;
                if (pages != null) {
                    for (int i = 0; i < pages.size(); i++) {
                        if (pages.get(i) == harvesterPage) {
                            idx = i;
                            break;
                        }
                    }
                }
                if (idx >= 0) {
                    removePage(idx);
                }
                // Cleared even when the page was not found, so the next time the tab should show,
                // a new page is created.
                harvesterPage = null;
            } else if (harvesterPage != null) {
                harvesterPage.refresh();
            }
        });
    }

    public ThreddsHarvesterPage getHarvesterPage() {
        return harvesterPage;
    }

    @Override
    protected void pageChange(int newPageIndex) {
        super.pageChange(newPageIndex);
        // Republishes a selection on every tab switch, so the Properties view shows the new tab's
        // context instead of the old one's.
        updateSelectionForActivePage();
    }

    /**
     * Updates editor-level selection to match the active page context immediately.
     */
    public void updateSelectionForActivePage() {
        int activeIndex = getActivePage();
        // Guards indexes outside the page list, such as -1 when no page is active yet.
        if (pages == null || activeIndex < 0 || activeIndex >= pages.size()) return;
        Object page = pages.get(activeIndex);
        // The overview and XML pages have no viewer of their own, so the server itself becomes the
        // selection.
        if (page instanceof ThreddsServerOverviewPage || page instanceof ThreddsConfigXmlEditorPage) {
            if (server != null) {
                setSelection(new StructuredSelection(server));
            }
        } else if (page instanceof ThreddsCatalogEmfEditorPage) {
            ThreddsCatalogEmfEditorPage emfPage = (ThreddsCatalogEmfEditorPage) page;
            emfPage.registerGlobalActionHandlers();
            if (emfPage.getTreeViewer() != null) {
                ISelection sel = emfPage.getTreeViewer().getSelection();
                // A non-empty tree selection is reused. Otherwise the catalog root is selected
                // both in the tree, which also fires the tree listener while this is index 2, and
                // at editor level; the server is the last fallback.
                if (sel != null && !sel.isEmpty()) {
                    setSelection(sel);
                } else {
                    Object root = emfPage.getCatalogRoot();
                    if (root != null) {
                        emfPage.getTreeViewer().setSelection(new StructuredSelection(root), true);
                        setSelection(new StructuredSelection(root));
                    } else if (server != null) {
                        setSelection(new StructuredSelection(server));
                    }
                }
            }
        } else if (page instanceof ThreddsDataPublishingPage) {
            ThreddsDataPublishingPage pubPage = (ThreddsDataPublishingPage) page;
            // The publishing and harvester pages report their last selection; if it is null or
            // empty, the server is published instead.
            ISelection sel = pubPage.getCurrentSelection();
            if (sel != null && !sel.isEmpty()) {
                setSelection(sel);
            } else if (server != null) {
                setSelection(new StructuredSelection(server));
            }
        } else if (page instanceof ThreddsHarvesterPage) {
            ThreddsHarvesterPage harvPage = (ThreddsHarvesterPage) page;
            ISelection sel = harvPage.getCurrentSelection();
            if (sel != null && !sel.isEmpty()) {
                setSelection(sel);
            } else if (server != null) {
                setSelection(new StructuredSelection(server));
            }
        }
    }

    // --- ISelectionProvider Implementation ---

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // change.
        if (listener != null && !selectionChangedListeners.contains(listener)) {
            selectionChangedListeners.add(listener);
        }
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        selectionChangedListeners.remove(listener);
    }

    @Override
    public ISelection getSelection() {
        // Never returns null, so callers can use isEmpty directly.
        return currentSelection != null ? currentSelection : StructuredSelection.EMPTY;
    }

    @Override
    public void setSelection(ISelection selection) {
        // Null becomes the empty selection, and an event is sent even when the new selection
        // equals the old one.
        this.currentSelection = selection != null ? selection : StructuredSelection.EMPTY;
        // Fire events to all active listeners
        final SelectionChangedEvent event = 
                new SelectionChangedEvent(this, currentSelection);
        // Iterating a copy lets listeners add or remove listeners during the callback, and the
        // catch keeps one failing listener from stopping the rest.
        for (ISelectionChangedListener l : new ArrayList<>(selectionChangedListeners)) {
            try {
                l.selectionChanged(event);
            } catch (Throwable t) {
                // Ignore errors in listeners from breaking broadcast loops
            }
        }
    }

    @Override
    public String getContributorId() {
        // The tabbed Properties page looks up its tab contributions under this ID.
        return ID;
    }

    @Override
    public EditingDomain getEditingDomain() {
        // Return EditingDomain from CatalogEmf page if available
        for (Object page : pages) {
            // The first catalog page supplies the domain; null means no such page exists.
            if (page instanceof ThreddsCatalogEmfEditorPage) {
                return ((ThreddsCatalogEmfEditorPage) page).getEditingDomain();
            }
        }
        return null;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // isAssignableFrom matches IPropertySheetPage and its subtypes, so the Properties view
        // receives the tabbed page.
        if (IPropertySheetPage.class.isAssignableFrom(adapter)) {
            return adapter.cast(getPropertySheetPage());
        }
        if (adapter.equals(IEditingDomainProvider.class)) {
            return adapter.cast(this);
        }
        // When no catalog page supplies a domain, the request falls through to the superclass.
        if (adapter.equals(EditingDomain.class)) {
            EditingDomain domain = getEditingDomain();
            if (domain != null) {
                return adapter.cast(domain);
            }
        }
        return super.getAdapter(adapter);
    }

    /**
     * Returns the Properties view page, creating it if missing or disposed.
     * @return property sheet page
     */
    public IPropertySheetPage getPropertySheetPage() {
        // A page whose control was disposed is replaced with a new one, while a page without a
        // control yet is reused.
        if (propertySheetPage == null
                || (propertySheetPage.getControl() != null && propertySheetPage.getControl().isDisposed())) {
            propertySheetPage = new AbstractTabbedPropertySheetPage(this, getAdapterFactory());
        }
        return propertySheetPage;
    }

    /**
     * Returns the server object being edited.
     * @return ThreddsServer
     */
    public ThreddsServer getServer() {
        return server;
    }

    /**
     * Sets the dirty state of the editor.
     * @param dirty dirty state
     */
    public void setDirty(boolean dirty) {
        this.isDirty = dirty;
        // Fires the dirty-property event, so the tab's dirty mark and the save actions follow the
        // flag.
        editorDirtyStateChanged();
    }

    @Override
    public boolean isDirty() {
        return isDirty;
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // Notify the registry that the server configuration changed
        if (server != null) {
            ThreddsLogUtil.info("ThreddsServerEditor", //$NON-NLS-1$
                    "Saved configuration for server '" + server.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            // Nothing is written here: registry listeners are told the server changed, and then
            // the flag is cleared; the monitor is not used.
            ThreddsServerRegistry.getInstance().notifyServerChanged(server);
        }
        this.isDirty = false;
        editorDirtyStateChanged();
    }

    @Override
    public void doSaveAs() {
        // Save As is not supported
    }

    @Override
    public boolean isSaveAsAllowed() {
        // Returning false disables Save As, so the empty doSaveAs is not reached through the
        // standard actions.
        return false;
    }

    @Override
    public void dispose() {
        HarvestingRunnerService.getInstance().removeStateListener(harvestStateListener);
        try { ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener); } catch (Exception ignore) {}
        if (server != null) server.removePropertyChangeListener(serverPropertyChangeListener);
        if (adapterFactory != null) {
            // The static field is cleared only if it holds this editor's factory, so another open
            // editor's shared factory stays published.
            if (sharedAdapterFactory == adapterFactory) {
                sharedAdapterFactory = null;
            }
            adapterFactory.dispose();
        }
        selectionChangedListeners.clear();
        super.dispose();
    }
}
