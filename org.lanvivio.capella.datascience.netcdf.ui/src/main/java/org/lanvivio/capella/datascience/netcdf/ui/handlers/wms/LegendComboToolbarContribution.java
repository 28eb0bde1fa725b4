/*
 * Keeps a read-only toolbar combo filled with the legend URLs of the layer configured in the WMS
 * view. A window selection listener is added when the control is built and removed on dispose.
 * Each time it fires, it schedules a refresh on the UI thread. The refresh finds the view,
 * flattens the legend URLs of all the layer's styles into one list, and preselects the first
 * entry. The combo only mirrors the view; no listener reacts to a pick made in it.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers.wms;

import java.util.ArrayList;
import java.util.List;

import net.opengis.wms.LayerType;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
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
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView;

/**
 * Combo Toolbar Contribution that synchronizes its available legend URLs 
 * from the styles of the currently configured layer in the WMSView.
 */
public class LegendComboToolbarContribution extends WorkbenchWindowControlContribution {

	/**
	 * Null until createControl runs, so the refresh checks it before use.
	 */
	private ComboViewer legendComboViewer;
	
	private ISelectionListener listener = new ISelectionListener() {
		
		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			updateComboFromView(part, selection);
		}
	};
	
	/**
	 * Runs later on the display thread, where the combo may already be disposed; that case, a
	 * missing view or a null config leaves the combo untouched. When the changed part is not the
	 * view itself, the view is looked up on the active page by ID. Any exception is caught and
	 * dropped. Example: two styles with one and two legend URLs give a three-entry list, and the
	 * first URL is selected.
	 */
	private void updateComboFromView(IWorkbenchPart part, ISelection selection) {
		Display.getDefault().asyncExec(() -> {
			try {
				if (legendComboViewer == null || legendComboViewer.getControl().isDisposed()) {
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
						List<Object> legends = new ArrayList<>();
						LayerType layer = config.getLayerType();
						// An unresolved EMF proxy layer or a layer without styles yields an empty
						// list, so the combo is cleared and nothing is selected.
						if (layer != null && !layer.eIsProxy() && layer.getStyle() != null) {
							legends.addAll(layer.getStyle().stream()
							.flatMap(s -> s.getLegendURL().stream())
							.toList());
						}
						legendComboViewer.setInput(legends);
						if (!legends.isEmpty()) {
							legendComboViewer.setSelection(new StructuredSelection(legends.get(0)));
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
		
		// The plain LabelProvider shows each legend URL object by its toString.
		legendComboViewer = new ComboViewer(container, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		legendComboViewer.getControl().setLayoutData(glReader);
		legendComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		legendComboViewer.setLabelProvider(new LabelProvider());
		
		// Register selection listener
		if (getWorkbenchWindow() != null && getWorkbenchWindow().getSelectionService() != null) {
			// The listener fires on every selection change in this window, not only on changes in
			// the WMS view.
			getWorkbenchWindow().getSelectionService().addSelectionListener(listener);
		}
		
		return container;
	}
	
	@Override
	protected int computeWidth(Control control) {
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
