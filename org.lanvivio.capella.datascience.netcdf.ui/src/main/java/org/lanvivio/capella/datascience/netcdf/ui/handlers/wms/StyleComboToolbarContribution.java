/*
 * Keeps a read-only toolbar combo of the style names available for the WMS view's configuration. A
 * user's pick is written back into that configuration and the view's image is rebuilt. A window
 * selection listener, registered when the control is built and removed on dispose, schedules each
 * refresh on the UI thread. The refresh and the pick handler share the following flag, so the
 * selection the refresh sets is not taken for a user choice and applied back.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers.wms;

import java.util.List;

import net.opengis.wms.StyleType;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView;

/**
 * Combo Toolbar Contribution that synchronizes its available style list 
 * from the active layer configuration of the WMSView, and rebuilds the
 * WMSView's image when a style is selected.
 */
public class StyleComboToolbarContribution extends WorkbenchWindowControlContribution {

	/**
	 * Null until createControl runs; the refresh returns early while it is null or disposed.
	 */
	private ComboViewer styleComboViewer;

	/** True while the combo follows the view: that selection is no pick and applies nothing. */
	private boolean following;

	private ISelectionListener listener = new ISelectionListener() {
		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			updateComboFromView(part, selection);
		}
	};

	/**
	 * Runs later on the display thread, where the combo may already be disposed. The view is the
	 * changed part if that part is a WMSView; otherwise it is whatever the active page finds by
	 * ID. Exceptions are caught and dropped. An empty style list clears the combo and sets no
	 * selection.
	 */
	private void updateComboFromView(IWorkbenchPart part, ISelection selection) {
		Display.getDefault().asyncExec(() -> {
			try {
				if (styleComboViewer == null || styleComboViewer.getControl().isDisposed()) {
					return;
				}
				WMSView wmsView = null;
				if (part instanceof WMSView) {
					wmsView = (WMSView) part;
				} else if (getWorkbenchWindow() != null && getWorkbenchWindow().getActivePage() != null) {
					wmsView = (WMSView) getWorkbenchWindow().getActivePage().findView(WMSView.ID);
				}
				if (wmsView != null) {
					ImageVisualizationConfig config = wmsView.getImageVisualizationConfig();
					if (config != null) {
						// The combo shows the style of the first layer whose style it lists, else its
						// first style.
						List<String> styleList = WMSConfigHelper.getResolvedAvailableStyles(config, null);
						styleComboViewer.setInput(styleList);
						if (!styleList.isEmpty()) {
							following = true;
							// Selects the style of the first layer selection item whose style name
							// appears in the list, else the list's first entry. Example: item
							// styles "x" then "boxfill" with list ["boxfill", "contour"] select
							// "boxfill".
							styleComboViewer.setSelection(new StructuredSelection(config.getLayerSelectionItems().stream()
									.map(LayerSelectionItem::getStyleName).filter(styleList::contains).findFirst().orElse(styleList.get(0))));
							// JFace fires the selection listeners synchronously inside
							// setSelection, so the flag covers that event. Resetting it at once
							// makes later events count as user picks again.
							following = false;
						}
					}
				}
			} catch (Exception e) {
				// ignore
			}
		});
	}

	@Override
	protected Control createControl(Composite parent) {
		// Container with SWT layout
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout glContainer = new GridLayout(1, false);
		glContainer.marginTop = -1;
		glContainer.marginHeight = 0;
		glContainer.marginWidth = 0;
		container.setLayout(glContainer);
		GridData glReader = new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1);
		glReader.widthHint = 100;

		styleComboViewer = new ComboViewer(container, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		styleComboViewer.getControl().setLayoutData(glReader);
		styleComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		// StyleType entries show their name, other entries their toString, and a null name or
		// element shows as "default".
		styleComboViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof StyleType) {
					StyleType st = (StyleType) element;
					return st.getName() != null ? st.getName() : "default";
				}
				return element != null ? element.toString() : "default";
			}
		});

		// Update layer configuration style type and rebuild image when selected
		styleComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				// Ignores the refresh's own selections and empty selections.
				if (!following && !sel.isEmpty()) {
					Object selectedObj = sel.getFirstElement();
					if (getWorkbenchWindow() != null && getWorkbenchWindow().getActivePage() != null) {
						// The view is looked up on the active page at pick time rather than kept
						// in a field.
						WMSView wmsView = (WMSView) getWorkbenchWindow().getActivePage().findView(WMSView.ID);
						if (wmsView != null && wmsView.getImageVisualizationConfig() != null) {
							// A StyleType becomes the config's style type. A String becomes the
							// style name of every layer selection item, so all layers share one
							// style. Either way the image is rebuilt at once.
							if (selectedObj instanceof StyleType) {
								wmsView.getImageVisualizationConfig().setStyleType((StyleType) selectedObj);
							} else if (selectedObj instanceof String) {
								String styleName = (String) selectedObj;
								for (LayerSelectionItem item : wmsView.getImageVisualizationConfig().getLayerSelectionItems()) {
									item.setStyleName(styleName);
								}
							}
							wmsView.buildImage();
						}
					}
				}
			}
		});

		// Register selection listener
		if (getWorkbenchWindow() != null && getWorkbenchWindow().getSelectionService() != null) {
			getWorkbenchWindow().getSelectionService().addSelectionListener(listener);
		}
		return container;
	}

	@Override
	protected int computeWidth(Control control) {
		// Matches the combo's 100-pixel width hint; change both together.
		return 100;
	}

	@Override
	public void dispose() {
		if (getWorkbenchWindow() != null && getWorkbenchWindow().getSelectionService() != null) {
			getWorkbenchWindow().getSelectionService().removeSelectionListener(listener);
		}
		super.dispose();
	}
}
