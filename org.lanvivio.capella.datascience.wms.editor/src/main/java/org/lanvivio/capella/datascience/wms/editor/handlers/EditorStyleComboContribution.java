/*
 * Keeps a read-only toolbar combo of WMS style names in step with the active WMS editor and
 * applies the user's pick to it. Activation or bring-to-top of a part, seen through a listener
 * added in createControl and removed on dispose, queues a UI-thread refresh that reloads the
 * resolved style list and selects the first layer selection item's style. A user choice writes the
 * style into every layer selection item of the active editor's config, marks the editor dirty and
 * rebuilds its image; the updating flag keeps the refresh from doing so.
 */
package org.lanvivio.capella.datascience.wms.editor.handlers;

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
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.wms.editor.WMSEditor;

/**
 * A toolbar contribution to select the active style for the current WMS editor.
 */
public class EditorStyleComboContribution extends WorkbenchWindowControlContribution {

	/**
	 * Null until createControl runs; the queued refresh returns early while it is null or
	 * disposed.
	 */
	private ComboViewer styleComboViewer;

	/**
	 * True only while the refresh fills the combo, so the selection listener ignores those
	 * changes.
	 */
	private boolean updating;

	private IPartListener2 partListener = new IPartListener2() {
		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
			// getPart(false) may yield null for a part not yet created; the refresh then falls
			// back to the active editor.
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
		// Deferred to the UI thread; the combo may be disposed by the time it runs, hence the
		// check.
		Display.getDefault().asyncExec(() -> {
			try {
				if (styleComboViewer == null || styleComboViewer.getControl().isDisposed()) {
					return;
				}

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
						List<String> styleList = WMSConfigHelper.getResolvedAvailableStyles(config, null);
						// Only the first layer selection item decides the shown style; a missing
						// or empty item list or a blank name leaves default.
						String activeStyleName = "default";
						if (config.getLayerSelectionItems() != null && !config.getLayerSelectionItems().isEmpty()) {
							String sName = config.getLayerSelectionItems().get(0).getStyleName();
							if (sName != null && !sName.isEmpty()) {
								activeStyleName = sName;
							}
						}
						// Example: with list default, boxfill/rainbow and first item style
						// boxfill/rainbow, that is selected; a style absent from the list selects
						// the first entry, default; an empty list gives default.
						String selectedStyle = styleList.contains(activeStyleName) ? activeStyleName
								: (styleList.isEmpty() ? "default" : styleList.get(0));
						// filling the combo is no choice of the user's: its listener leaves the editor alone
						updating = true;
						try {
							styleComboViewer.setInput(styleList);
							styleComboViewer.setSelection(new StructuredSelection(selectedStyle));
						} finally {
							// Reset even if filling the combo throws, so later user choices are
							// not ignored.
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

		styleComboViewer = new ComboViewer(composite, SWT.BORDER | SWT.READ_ONLY);
		styleComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		styleComboViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// A StyleType shows its title, or its name when the title is null or empty;
				// Strings, as the refresh supplies them, show as they are.
				if (element instanceof StyleType) {
					StyleType style = (StyleType) element;
					return style.getTitle() != null && !style.getTitle().isEmpty()
							? style.getTitle() : style.getName();
				} else if (element instanceof String) {
					return (String) element;
				}
				return super.getText(element);
			}
		});

		styleComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (updating) {
					return;
				}
				ISelection sel = event.getSelection();
				if (sel instanceof IStructuredSelection && !sel.isEmpty()) {
					Object element = ((IStructuredSelection) sel).getFirstElement();
					// The editor is looked up from the active page at the moment of the choice.
					WMSEditor wmsEditor = null;
					if (getWorkbenchWindow() != null && getWorkbenchWindow().getActivePage() != null
							&& getWorkbenchWindow().getActivePage().getActiveEditor() instanceof WMSEditor) {
						wmsEditor = (WMSEditor) getWorkbenchWindow().getActivePage().getActiveEditor();
					}
					if (wmsEditor != null) {
						ImageVisualizationConfig config = wmsEditor.getImageVisualizationConfig();
						if (config != null) {
							// A StyleType is also set on the config and its name copied into every
							// layer item; a String only sets the layer items' style names, so all
							// layers end up sharing one style.
							if (element instanceof StyleType) {
								config.setStyleType((StyleType) element);
								if (config.getLayerSelectionItems() != null) {
									for (LayerSelectionItem item : config.getLayerSelectionItems()) {
										item.setStyleName(((StyleType) element).getName());
									}
								}
							} else if (element instanceof String) {
								if (config.getLayerSelectionItems() != null) {
									for (LayerSelectionItem item : config.getLayerSelectionItems()) {
										item.setStyleName((String) element);
									}
								}
							}
							// Runs for any non-null config, even when the element was neither type
							// and nothing was written.
							wmsEditor.markDirty(true);
							wmsEditor.buildImage();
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
		// Pairs with the registration in createControl so the part service no longer notifies this
		// disposed contribution.
		if (getWorkbenchWindow() != null && getWorkbenchWindow().getPartService() != null) {
			getWorkbenchWindow().getPartService().removePartListener(partListener);
		}
		super.dispose();
	}
}
