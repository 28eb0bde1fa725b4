/*
 * Puts a read-only CRS drop-down in a workbench toolbar and keeps it in step with the WMS view's
 * visualization config in both directions. A workbench selection listener, registered in
 * createControl and removed in dispose, pushes the config's resolved CRS list and current CRS into
 * the combo on the UI thread. Choosing an entry writes that CRS back to the config of the view
 * found by its ID and asks the view to rebuild its image. Both paths share the combo viewer field,
 * which is only usable between createControl and disposal.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers.wms;

import java.util.List;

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
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView;

public class CRSComboToolbarContribution extends WorkbenchWindowControlContribution {

	private ComboViewer crsComboViewer;

	/**
	 * Held in a field so that dispose can remove this same instance; a listener created inline at
	 * registration would leave nothing to unregister.
	 */
	private ISelectionListener listener = new ISelectionListener() {
		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			updateComboFromView(part, selection);
		}
	};

	/**
	 * The update runs later through asyncExec, so the combo is touched on the UI thread once the
	 * selection event is done. The early return covers a call that arrives before createControl or
	 * after the control is disposed.
	 */
	private void updateComboFromView(IWorkbenchPart part, ISelection selection) {
		Display.getDefault().asyncExec(() -> {
			try {
				if (crsComboViewer == null || crsComboViewer.getControl().isDisposed()) {
					return;
				}

				WMSView wmsView = null;
				// When the part whose selection changed is the WMS view itself it is used
				// directly; otherwise the view is looked up by ID, so selections in other parts
				// still refresh the combo.
				if (part instanceof WMSView) {
					wmsView = (WMSView) part;
				} else if (getWorkbenchWindow() != null && getWorkbenchWindow().getActivePage() != null) {
					wmsView = (WMSView) getWorkbenchWindow().getActivePage().findView(WMSView.ID);
				}
				if (wmsView != null) {
					ImageVisualizationConfig config = wmsView.getImageVisualizationConfig();
					if (config != null) {
						List<String> crsList = WMSConfigHelper.getResolvedAvailableCrs(config, null);
						// With no CRS set on the config, "CRS:84" is shown as the current value.
						String currentCrs = config.getCrs() != null ? config.getCrs() : "CRS:84";

						// A current CRS missing from the resolved list is put at the front so
						// setSelection below can match it; for example [EPSG:4326] with current
						// CRS:84 becomes [CRS:84, EPSG:4326].
						if (!crsList.contains(currentCrs)) {
							crsList.add(0, currentCrs);
						}

						crsComboViewer.setInput(crsList);
						// Setting the selection here reaches the combo's own listener, whose
						// equality check stops a rebuild when the CRS is already the config's.
						crsComboViewer.setSelection(new StructuredSelection(currentCrs));
					}
				}
			} catch (Exception ex) {
				// Ignore UI state sync issues
			}
		});
	}

	@Override
	protected Control createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout glContainer = new GridLayout(1, false);
		glContainer.marginTop = -1;
		glContainer.marginHeight = 0;
		glContainer.marginWidth = 0;
		container.setLayout(glContainer);

		GridData glReader = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		glReader.widthHint = 100;

		// READ_ONLY lets the user pick only CRS values that are in the list.
		crsComboViewer = new ComboViewer(container, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		crsComboViewer.getControl().setLayoutData(glReader);
		crsComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		crsComboViewer.setLabelProvider(new LabelProvider());

		// The config is written and the image rebuilt only when the chosen CRS differs from the
		// config's current one, so picking the same entry again, or the sync from
		// updateComboFromView, causes no rebuild.
		crsComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (!sel.isEmpty() && sel.getFirstElement() instanceof String) {
					String newCrs = (String) sel.getFirstElement();

					// Update the ImageVisualizationConfig and refresh
					if (getWorkbenchWindow() != null && getWorkbenchWindow().getActivePage() != null) {
						WMSView wmsView = (WMSView) getWorkbenchWindow().getActivePage().findView(WMSView.ID);
						if (wmsView != null && wmsView.getImageVisualizationConfig() != null
								&& !newCrs.equals(wmsView.getImageVisualizationConfig().getCrs())) {
							wmsView.getImageVisualizationConfig().setCrs(newCrs);
							wmsView.buildImage();
						}
					}
				}
			}
		});

		// The listener is registered only once the combo exists, because its callback writes into
		// that combo.
		if (getWorkbenchWindow() != null && getWorkbenchWindow().getSelectionService() != null) {
			getWorkbenchWindow().getSelectionService().addSelectionListener(listener);
		}

		return container;
	}

	@Override
	protected int computeWidth(Control control) {
		// Matches the 100 pixel widthHint given to the combo.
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
