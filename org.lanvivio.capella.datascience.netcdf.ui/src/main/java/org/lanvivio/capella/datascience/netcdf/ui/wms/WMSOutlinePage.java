/*
 * Shows the layer selection items of an ImageVisualizationConfig as a flat list of check boxes,
 * where each check mirrors an item's visible flag. The config is read from the WMSView when one is
 * given, otherwise from the config passed to the constructor. Checking a box or using the two
 * toolbar actions sets the flags and then asks the view to rebuild its image. createControl builds
 * the checkbox viewer, makes it the site's selection provider and fills it through refreshInput,
 * which also runs again on every selection event this page receives. The property page adapter is
 * delegated to the view.
 */
package org.lanvivio.capella.datascience.netcdf.ui.wms;

import java.util.ArrayList;
import java.util.List;

import net.opengis.wms.LayerType;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;

/**
 * Outline page listing the layer selection items of the ImageVisualizationConfig,
 * with check boxes toggling the visibility of each layer
 */
public class WMSOutlinePage extends ContentOutlinePage implements ISelectionChangedListener, IAdaptable {

    /**
     * May be null; then visualizationConfig is used and no image is rebuilt after changes.
     */
    private final WMSView wmsView;
    private final ImageVisualizationConfig visualizationConfig;
    /**
     * Null until createControl runs, so every method that uses it checks for null or a disposed
     * control first.
     */
    private CheckboxTreeViewer checkboxTreeViewer;

    public WMSOutlinePage(WMSView wmsView, ImageVisualizationConfig visualizationConfig) {
        super();
        this.wmsView = wmsView;
        this.visualizationConfig = visualizationConfig;
    }

    @Override
    public void init(IPageSite pageSite) {
        // super.init must run first so the page site and its action bars are set up before the
        // toolbar is filled.
        super.init(pageSite);
        
        // Setup Root Toolbar Actions
        IToolBarManager toolBarManager = pageSite.getActionBars().getToolBarManager();
        
        Action selectAllAction = new Action("Select All", IAction.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                selectAllLayers(true);
            }
        };
        selectAllAction.setToolTipText("Select and show all layers");
        // Both icons come from the org.eclipse.ui plug-in's own image set.
        selectAllAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui", "$nl$/icons/full/etool16/select_all.png"));
        
        Action deselectAllAction = new Action("Deselect All", IAction.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                selectAllLayers(false);
            }
        };
        deselectAllAction.setToolTipText("Deselect and hide all layers");
        deselectAllAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui", "$nl$/icons/full/etool16/deselect_all.png"));
        
        toolBarManager.add(selectAllAction);
        toolBarManager.add(deselectAllAction);
    }
    
    private void selectAllLayers(boolean checked) {
        // The view's config is preferred, as it is the one the view draws from.
        ImageVisualizationConfig config = wmsView != null ? wmsView.getImageVisualizationConfig() : visualizationConfig;
        if (config != null && config.getLayerSelectionItems() != null) {
            for (LayerSelectionItem item : config.getLayerSelectionItems()) {
                item.setVisible(checked);
                // init can run before createControl, so the viewer may be missing or disposed; the
                // model flags are still set in that case.
                if (checkboxTreeViewer != null && !checkboxTreeViewer.getControl().isDisposed()) {
                    checkboxTreeViewer.setChecked(item, checked);
                }
            }
            // The image is rebuilt once after the loop rather than once per item.
            if (wmsView != null) {
                wmsView.buildImage();
            }
        }
    }

    @Override
    public void createControl(Composite parent) {
        // Built directly instead of through super.createControl, which is why getControl and
        // getTreeViewer are overridden.
        checkboxTreeViewer = new CheckboxTreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        checkboxTreeViewer.setContentProvider(new LayerTreeContentProvider());
        checkboxTreeViewer.setLabelProvider(new LayerTreeLabelProvider());
        
        checkboxTreeViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                Object element = event.getElement();
                // Only LayerSelectionItem elements change state; other elements are ignored.
                if (element instanceof LayerSelectionItem) {
                    LayerSelectionItem item = (LayerSelectionItem) element;
                    item.setVisible(event.getChecked());
                    if (wmsView != null) {
                        wmsView.buildImage();
                    }
                }
            }
        });
        
        // Makes selections in the list visible to workbench selection listeners.
        getSite().setSelectionProvider(checkboxTreeViewer);
        
        refreshInput();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (IPropertySheetPage.class.equals(adapter)) {
            // Gives the properties view the same tabbed page the WMSView supplies; without a view,
            // and for every other adapter type, null is returned.
            return wmsView != null ? wmsView.getAdapter(adapter) : null;
        }
        return null;
    }

    @Override
    public Control getControl() {
        // The inherited getControl would not find this viewer, since the superclass's viewer is
        // never created.
        if (checkboxTreeViewer != null) {
            return checkboxTreeViewer.getControl();
        }
        return super.getControl();
    }

    @Override
    public TreeViewer getTreeViewer() {
        return checkboxTreeViewer;
    }

    /**
     * Content provider for the layer tree
     */
    private static class LayerTreeContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            // The input is expected to be a List; any other input shows an empty list.
            if (inputElement instanceof List) {
                return ((List<?>) inputElement).toArray();
            }
            return new Object[0];
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            // Flat hierarchy
            return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return false;
        }
    }

    /**
     * Label provider for the layer tree
     */
    private static class LayerTreeLabelProvider implements ILabelProvider {
        @Override
        public String getText(Object element) {
            if (element instanceof LayerSelectionItem) {
                LayerSelectionItem item = (LayerSelectionItem) element;
                
                // The prefix is chosen by nature, compared without case: "ncwms" gives [ncWMS],
                // "basemap" or a set background flag gives [Background], and anything else gives
                // [OGC WMS]. The ncWMS check comes first, so nature "NcWMS" with background true
                // still shows [ncWMS].
                String natureTag = "[OGC WMS] ";
                if ("ncwms".equalsIgnoreCase(item.getNature())) {
                    natureTag = "[ncWMS] ";
                } else if ("basemap".equalsIgnoreCase(item.getNature()) || item.isBackground()) {
                    natureTag = "[Background] ";
                }
                
                // The title falls back in order to the item title, the item name, then the
                // resolved layer's title and name, with blank strings counting as missing. For
                // example, title "  " and name "temp" give "[OGC WMS] temp", while a null result
                // shows "WMS Layer".
                String title = item.getLayerTitle();
                if (title == null || title.trim().isEmpty()) {
                    title = item.getLayerName();
                }
                if (title == null || title.trim().isEmpty()) {
                    LayerType layer = item.getLayer();
                    if (layer != null && !layer.eIsProxy()) {
                        if (layer.getTitle() != null && !layer.getTitle().trim().isEmpty()) {
                            title = layer.getTitle();
                        } else if (layer.getName() != null && !layer.getName().trim().isEmpty()) {
                            title = layer.getName();
                        }
                    }
                }
                
                return natureTag + (title != null ? title : "WMS Layer");
            }
            // Other elements use toString, and null gives an empty label.
            return element != null ? element.toString() : "";
        }

        @Override
        public Image getImage(Object element) {
            return null;
        }

        /**
         * Labels never change on their own, so listeners are not stored.
         */
        @Override
        public void addListener(ILabelProviderListener listener) {
        }

        @Override
        public void removeListener(ILabelProviderListener listener) {
        }

        @Override
        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        @Override
        public void dispose() {
        }
    }

    /**
     * Refresh the outline page input from the visualization config
     * Runs asynchronously on the UI thread
     */
    public void refreshInput() {
        // Returns before posting when there is no live viewer.
        if (checkboxTreeViewer == null || checkboxTreeViewer.getControl().isDisposed()) {
            return;
        }
        
        Display.getDefault().asyncExec(() -> {
            // Checked again inside the runnable, as the viewer can be disposed before it runs.
            if (checkboxTreeViewer == null || checkboxTreeViewer.getControl().isDisposed()) {
                return;
            }
            
            ImageVisualizationConfig config = wmsView != null ? wmsView.getImageVisualizationConfig() : visualizationConfig;
            // With no config, the viewer gets an empty list.
            List<LayerSelectionItem> items = config != null ? config.getLayerSelectionItems() : new ArrayList<>();
            checkboxTreeViewer.setInput(items);
            checkboxTreeViewer.expandAll();
            
            // Refresh checked states based on item visibility
            for (LayerSelectionItem item : items) {
                // Check states are set after setInput, once the items are in the viewer, so that
                // they show each item's visible flag.
                checkboxTreeViewer.setChecked(item, item.isVisible());
            }
        });
    }
    
    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        // Refresh outline when selection changes
        refreshInput();
    }

    @Override
    public void dispose() {
        super.dispose();
    }
}
