/*
 * Offers the saved WMS visualization configurations in a toolbar combo and applies a picked one to
 * the WMS view. The book of configurations is loaded at construction. It is loaded again on every
 * window selection change, on the UI thread, and the combo then follows the name of the view's
 * current config. The following flag marks that programmatic selection so it is not applied back.
 * A pick opens the view if needed and gives it what copyConfig returns for the entry under the
 * entry's name.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers.wms;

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
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfigBook;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView;

public class WMSConfigurationComboToolbarContribution extends WorkbenchWindowControlContribution {

	private ComboViewer configComboViewer;
	/**
	 * Never null after refreshBook, which replaces a null load result with a new empty book;
	 * createControl relies on this when it sets the input.
	 */
	private ImageVisualizationConfigBook configBook;

	private ISelectionListener listener;

	/** True while the combo follows the view: that selection is no pick and applies nothing. */
	private boolean following;

	/**
	 * Loads the book before any control exists so createControl can set the combo's input; the
	 * listener is only built here and is registered in createControl.
	 */
	public WMSConfigurationComboToolbarContribution() {
		refreshBook();
		listener = new ISelectionListener() {
			@Override
			public void selectionChanged(IWorkbenchPart part, ISelection selection) {
				// Deferred to the display thread. A combo not yet created or already disposed
				// skips the refresh, and exceptions are dropped.
				Display.getDefault().asyncExec(() -> {
					try {
						if (configComboViewer != null && !configComboViewer.getControl().isDisposed()) {
							// Reloaded on each event so the combo lists configurations saved since
							// the last refresh.
							refreshBook();
							if (configBook != null) {
								configComboViewer.setInput(configBook.getConfigurations());
							}
							// For other parts the list is only refreshed; the selection follows
							// the view only when the changed part is the WMS view.
							if (part instanceof WMSView) {
								ImageVisualizationConfig currentConfig = ((WMSView) part).getImageVisualizationConfig();
								if (currentConfig != null && currentConfig.getName() != null) {
									// The first entry whose name equals the view's config name is
									// selected, and no match leaves the selection as it was.
									for (ImageVisualizationConfig cfg : configBook.getConfigurations()) {
										if (currentConfig.getName().equals(cfg.getName())) {
											following = true;
											configComboViewer.setSelection(new StructuredSelection(cfg));
											following = false;
											break;
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// ignore
					}
				});
			}
		};
	}

	private void refreshBook() {
		configBook = WMSConfigResourceUtils.loadAllUserConfigs();
		if (configBook == null) {
			configBook = WmsconfigFactory.eINSTANCE.createImageVisualizationConfigBook();
		}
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
		glReader.widthHint = 130;

		configComboViewer = new ComboViewer(container, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		configComboViewer.getControl().setLayoutData(glReader);
		configComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		configComboViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ImageVisualizationConfig) {
					ImageVisualizationConfig cfg = (ImageVisualizationConfig) element;
					// Configurations without a name show as "Config"; other elements get the
					// default label text.
					return cfg.getName() != null ? cfg.getName() : "Config";
				}
				return super.getText(element);
			}
		});
		configComboViewer.setInput(configBook.getConfigurations());

		// Update active WMSView configuration when selected
		configComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				// Skips the refresh's own selections, empty selections and elements that are not
				// configurations.
				if (!following && !sel.isEmpty() && sel.getFirstElement() instanceof ImageVisualizationConfig) {
					ImageVisualizationConfig selected = (ImageVisualizationConfig) sel.getFirstElement();
					// Find and update the WMSView
					if (getWorkbenchWindow() != null) {
						IWorkbenchPage page = getWorkbenchWindow().getActivePage();
						if (page != null) {
							WMSView wmsView = (WMSView) page.findView(WMSView.ID);
							if (wmsView == null) {
								try {
									// Opens the view when it is not on the page yet. If opening
									// fails, the exception is dropped and the pick is not applied.
									wmsView = (WMSView) page.showView(WMSView.ID);
								} catch (Exception e) {
									// ignore
								}
							}
							if (wmsView != null) {
								// The view receives the result of copyConfig named like the entry,
								// not the book's entry object itself.
								wmsView.setVisualizationConfig(
									WMSConfigResourceUtils.copyConfig(selected, selected.getName())
								);
							}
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
		// Matches the combo's 130-pixel width hint; change both together.
		return 130;
	}

	@Override
	public void dispose() {
		if (getWorkbenchWindow() != null && getWorkbenchWindow().getSelectionService() != null) {
			getWorkbenchWindow().getSelectionService().removeSelectionListener(listener);
		}
		super.dispose();
	}
}
