/*
 * Keeps a read-only toolbar combo of coordinate reference systems in step with the active WMS
 * editor and writes the user's pick back into it. A part listener, added in createControl and
 * removed on dispose, queues a UI-thread refresh whenever a part is activated or brought to top. A
 * user choice sets the CRS on the active editor's config, marks the editor dirty and rebuilds its
 * image. The shared updating flag keeps the refresh from being taken for a user choice.
 */
package org.lanvivio.capella.datascience.wms.editor.handlers;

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
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.wms.editor.WMSEditor;

/**
 * A toolbar contribution to select the active CRS.
 * Uses IPartListener2 to update from the active editor when a part is activated or brought to top.
 */
public class EditorCRSComboContribution extends WorkbenchWindowControlContribution {

	/**
	 * Null until createControl runs; the queued refresh returns early while it is null or
	 * disposed.
	 */
	private ComboViewer crsComboViewer;

	/**
	 * True only while the refresh fills the combo; read by the selection listener on the same UI
	 * thread.
	 */
	private boolean updating;

	/**
	 * The editor and its contributor add it to their tool bars themselves, so it takes the window it
	 * is made in (the menu service, which gives the others theirs, plays no part).
	 */
	public EditorCRSComboContribution() {
		setWorkbenchWindow(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
	}

	private IPartListener2 partListener = new IPartListener2() {
		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
			// getPart(false) does not create a part that is not yet instantiated, so it may pass
			// null; the refresh then falls back to the page's active editor.
			updateComboFromEditor(partRef.getPart(false));
		}

		@Override
		public void partBroughtToTop(IWorkbenchPartReference partRef) {
			updateComboFromEditor(partRef.getPart(false));
		}

		@Override public void partClosed(IWorkbenchPartReference partRef) {}
		@Override public void partDeactivated(IWorkbenchPartReference partRef) {}
		@Override public void partOpened(IWorkbenchPartReference partRef) {}
		@Override public void partHidden(IWorkbenchPartReference partRef) {}
		@Override public void partVisible(IWorkbenchPartReference partRef) {}
		@Override public void partInputChanged(IWorkbenchPartReference partRef) {}
	};

	private void updateComboFromEditor(IWorkbenchPart part) {
		// Runs later on the UI thread, so by then the combo may be disposed, hence the check just
		// below.
		Display.getDefault().asyncExec(() -> {
			try {
				if (crsComboViewer == null || crsComboViewer.getControl().isDisposed()) {
					return;
				}

				// A part that is not a WMSEditor, such as a view, falls back to the active editor,
				// so the combo keeps that editor's values; with no WMS editor the combo is left
				// unchanged.
				WMSEditor wmsEditor = null;
				if (part instanceof WMSEditor) {
					wmsEditor = (WMSEditor) part;
				} else if (getWorkbenchWindow() != null && getWorkbenchWindow().getActivePage() != null
						&& getWorkbenchWindow().getActivePage().getActiveEditor() instanceof WMSEditor) {
					wmsEditor = (WMSEditor) getWorkbenchWindow().getActivePage().getActiveEditor();
				}

				if (wmsEditor != null) {
					ImageVisualizationConfig config = wmsEditor.getImageVisualizationConfig();
					if (config != null) {
						List<String> crsList = WMSConfigHelper.getResolvedAvailableCrs(config, null);
						String selectedCRS = config.getCrs();
						// Example: with a resolved list of EPSG:4326 and EPSG:3857 and a null or
						// empty CRS, EPSG:4326 is selected; with an empty list, CRS:84.
						if (selectedCRS == null || selectedCRS.isEmpty()) {
							selectedCRS = crsList.isEmpty() ? "CRS:84" : crsList.get(0);
						}
						// The input is set before the selection so the selected CRS can match an
						// element of the new list.
						// filling the combo is no choice of the user's: its listener leaves the editor alone
						updating = true;
						try {
							crsComboViewer.setInput(crsList);
							crsComboViewer.setSelection(new StructuredSelection(selectedCRS));
						} finally {
							// Reset in finally so a throwing setInput or setSelection cannot leave
							// later user choices ignored.
							updating = false;
						}
					}
				}
			} catch (Exception e) {
				// Errors while refreshing the combo are ignored
			}
		});
	}

	@Override
	protected Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		composite.setLayout(gl);

		crsComboViewer = new ComboViewer(composite, SWT.BORDER | SWT.READ_ONLY);
		crsComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		crsComboViewer.setLabelProvider(new LabelProvider());

		crsComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Set by the refresh, so its setSelection does not mark the editor dirty or
				// rebuild the image.
				if (updating) {
					return;
				}
				ISelection sel = event.getSelection();
				if (sel instanceof IStructuredSelection && !sel.isEmpty()) {
					Object element = ((IStructuredSelection) sel).getFirstElement();
					if (element instanceof String) {
						// The target editor is looked up from the active page at the moment of the
						// choice, not kept from the last refresh.
						WMSEditor wmsEditor = null;
						if (getWorkbenchWindow() != null && getWorkbenchWindow().getActivePage() != null
								&& getWorkbenchWindow().getActivePage().getActiveEditor() instanceof WMSEditor) {
							wmsEditor = (WMSEditor) getWorkbenchWindow().getActivePage().getActiveEditor();
						}
						if (wmsEditor != null) {
							ImageVisualizationConfig config = wmsEditor.getImageVisualizationConfig();
							if (config != null) {
								config.setCrs((String) element);
								// The editor is flagged as changed and its image rebuilt from the
								// config that now holds the new CRS.
								wmsEditor.markDirty(true);
								wmsEditor.buildImage();
							}
						}
					}
				}
			}
		});

		// Register listener and read selection
		if (getWorkbenchWindow() != null && getWorkbenchWindow().getPartService() != null) {
			getWorkbenchWindow().getPartService().addPartListener(partListener);
		}
		// Fills the combo at once from the currently active editor instead of waiting for the next
		// part event.
		updateComboFromEditor(getWorkbenchWindow() != null && getWorkbenchWindow().getActivePage() != null
				? getWorkbenchWindow().getActivePage().getActiveEditor() : null);

		return composite;
	}

	@Override
	public void dispose() {
		// Pairs with the registration in createControl so the part service stops notifying this
		// disposed contribution.
		if (getWorkbenchWindow() != null && getWorkbenchWindow().getPartService() != null) {
			getWorkbenchWindow().getPartService().removePartListener(partListener);
		}
		super.dispose();
	}
}
