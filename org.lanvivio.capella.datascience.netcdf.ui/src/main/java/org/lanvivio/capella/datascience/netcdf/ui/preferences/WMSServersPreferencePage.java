/*
 * Presents the configured WMS servers in a preference page table and lets the user add, edit,
 * remove, test and reset them. The table shows a working list filled from WMSServerPreferences by
 * calling copy() on each stored entry. The buttons change only that list. performOk writes it
 * back, so nothing is saved until the page is confirmed. Restore Defaults refills the list from
 * the default servers. Test Connection runs a background Job that fetches the selected server's
 * capabilities and reports the result in a dialog posted back to the UI thread. Edit, Remove and
 * Test follow the table selection through updateButtonStates.
 */
package org.lanvivio.capella.datascience.netcdf.ui.preferences;

import java.util.ArrayList;
import java.util.List;

import net.opengis.wms.LayerType;
import net.opengis.wms.WMSCapabilitiesType;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.lanvivio.capella.datascience.netcdf.ui.Activator;
import org.lanvivio.capella.datascience.netcdf.ui.dialogs.WMSServerDialog;
import org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler;

/**
 * Preference page allowing users to manage their list of WMS servers.
 */
public class WMSServersPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	public static final String ID = "org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServersPreferencePage"; //$NON-NLS-1$

	/**
	 * Working list and viewer input at once: each change here appears only after
	 * tableViewer.refresh() and reaches the preferences only through performOk.
	 */
	private final List<WMSServerEntry> serverList = new ArrayList<>();
	private TableViewer tableViewer;
	/**
	 * Held as fields because updateButtonStates toggles them; Add and Restore Defaults never
	 * depend on the selection, so they stay local variables.
	 */
	private Button editButton;
	private Button removeButton;
	private Button testButton;

	public WMSServersPreferencePage() {
		super("WMS Servers"); //$NON-NLS-1$
		setDescription("Manage Web Map Service (WMS) servers for OGC WMS layer discovery and visualization."); //$NON-NLS-1$
	}

	@Override
	public void init(IWorkbench workbench) {
		// The server list itself is not written through this store but through
		// WMSServerPreferences.setServers in performOk.
		setPreferenceStore(WMSServerPreferences.INSTANCE.getPreferenceStore());
	}

	@Override
	protected Control createContents(Composite parent) {
		// Two-column grid: the table fills the left column and the button stack the right, while
		// the info label spans both.
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout mainLayout = new GridLayout(2, false);
		mainLayout.marginWidth = 0;
		mainLayout.marginHeight = 0;
		main.setLayout(mainLayout);
		main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label infoLabel = new Label(main, SWT.WRAP);
		infoLabel.setText("Configured WMS Servers available in WMS Servers View and layer visualization engines:"); //$NON-NLS-1$
		GridData infoData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		infoLabel.setLayoutData(infoData);

		// Create table viewer
		tableViewer = new TableViewer(main, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Column 1: Name
		TableViewerColumn colName = new TableViewerColumn(tableViewer, SWT.LEFT);
		colName.getColumn().setText("Server Name"); //$NON-NLS-1$
		colName.getColumn().setWidth(200);
		colName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof WMSServerEntry) {
					return ((WMSServerEntry) element).getName();
				}
				return super.getText(element);
			}
			@Override
			public Image getImage(Object element) {
				return Activator.getImage("icons/globe_grid.png"); //$NON-NLS-1$
			}
		});

		// Column 2: URL
		TableViewerColumn colUrl = new TableViewerColumn(tableViewer, SWT.LEFT);
		colUrl.getColumn().setText("WMS Service URL"); //$NON-NLS-1$
		colUrl.getColumn().setWidth(320);
		colUrl.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof WMSServerEntry) {
					return ((WMSServerEntry) element).getUrl();
				}
				return super.getText(element);
			}
		});

		// Column 3: Version
		TableViewerColumn colVer = new TableViewerColumn(tableViewer, SWT.CENTER);
		colVer.getColumn().setText("Version"); //$NON-NLS-1$
		colVer.getColumn().setWidth(70);
		colVer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof WMSServerEntry) {
					return ((WMSServerEntry) element).getVersion();
				}
				return super.getText(element);
			}
		});

		// Column 4: Description
		TableViewerColumn colDesc = new TableViewerColumn(tableViewer, SWT.LEFT);
		colDesc.getColumn().setText("Description"); //$NON-NLS-1$
		colDesc.getColumn().setWidth(250);
		colDesc.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof WMSServerEntry) {
					return ((WMSServerEntry) element).getDescription();
				}
				return super.getText(element);
			}
		});

		// Content provider is array-based
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());

		// Buttons column
		Composite buttons = new Composite(main, SWT.NONE);
		GridLayout btnLayout = new GridLayout(1, false);
		btnLayout.marginWidth = 0;
		btnLayout.marginHeight = 0;
		buttons.setLayout(btnLayout);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		Button addButton = new Button(buttons, SWT.PUSH);
		addButton.setText("Add..."); //$NON-NLS-1$
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A null entry opens the dialog for a new server; on OK its result is appended to
				// the end of the working list.
				WMSServerDialog dialog = new WMSServerDialog(getShell(), null);
				if (dialog.open() == Window.OK) {
					WMSServerEntry entry = dialog.getServerEntry();
					serverList.add(entry);
					tableViewer.refresh();
					// Selecting the new entry fires the selection listener, which enables Edit,
					// Remove and Test.
					tableViewer.setSelection(new StructuredSelection(entry));
				}
			}
		});

		editButton = new Button(buttons, SWT.PUSH);
		editButton.setText("Edit..."); //$NON-NLS-1$
		editButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Edit, Remove and Test start disabled and are enabled only while the table has a
		// selection.
		editButton.setEnabled(false);
		editButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editSelectedServer();
			}
		});

		removeButton = new Button(buttons, SWT.PUSH);
		removeButton.setText("Remove"); //$NON-NLS-1$
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				if (!sel.isEmpty()) {
					// Only the first selected element is acted on.
					WMSServerEntry entry = (WMSServerEntry) sel.getFirstElement();
					boolean confirm = MessageDialog.openConfirm(getShell(), "Confirm Removal", //$NON-NLS-1$
							"Are you sure you want to remove WMS server '" + entry.getName() + "'?"); //$NON-NLS-1$ //$NON-NLS-2$
					if (confirm) {
						// List.remove drops the first element equal to the entry, then the states
						// are recomputed so the buttons match whatever selection is left after the
						// refresh.
						serverList.remove(entry);
						tableViewer.refresh();
						updateButtonStates();
					}
				}
			}
		});

		testButton = new Button(buttons, SWT.PUSH);
		testButton.setText("Test Connection..."); //$NON-NLS-1$
		testButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		testButton.setEnabled(false);
		testButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				testSelectedServer();
			}
		});

		Button defaultsButton = new Button(buttons, SWT.PUSH);
		defaultsButton.setText("Restore Defaults"); //$NON-NLS-1$
		defaultsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		defaultsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Resets only the working list; stored preferences change only if the page is then
				// confirmed with OK.
				performDefaults();
			}
		});

		// Selection changed listener
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtonStates();
			}
		});

		// Double-click to edit
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				editSelectedServer();
			}
		});

		// Must run last, after the viewer and all buttons exist, because it sets the viewer input
		// and calls updateButtonStates.
		loadServers();

		return main;
	}

	/**
	 * Refills the working list with copy() of each stored entry, so the table rows are separate
	 * objects from those returned by getServers.
	 */
	private void loadServers() {
		serverList.clear();
		List<WMSServerEntry> loaded = WMSServerPreferences.INSTANCE.getServers();
		for (WMSServerEntry s : loaded) {
			serverList.add(s.copy());
		}
		tableViewer.setInput(serverList);
		updateButtonStates();
	}

	private void updateButtonStates() {
		boolean hasSelection = !tableViewer.getSelection().isEmpty();
		// The null checks let this method run even if a button field has not been assigned yet.
		if (editButton != null) {
			editButton.setEnabled(hasSelection);
		}
		if (removeButton != null) {
			removeButton.setEnabled(hasSelection);
		}
		if (testButton != null) {
			testButton.setEnabled(hasSelection);
		}
	}

	/**
	 * Shared by the Edit button and a double-click on a row. The dialog is opened with the
	 * selected entry. Its result replaces that entry at the same index, which keeps the table
	 * order. If indexOf finds no equal entry, the result is appended instead. The updated entry is
	 * then selected.
	 */
	private void editSelectedServer() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		if (!sel.isEmpty()) {
			WMSServerEntry selected = (WMSServerEntry) sel.getFirstElement();
			WMSServerDialog dialog = new WMSServerDialog(getShell(), selected);
			if (dialog.open() == Window.OK) {
				WMSServerEntry updated = dialog.getServerEntry();
				int idx = serverList.indexOf(selected);
				if (idx >= 0) {
					serverList.set(idx, updated);
				} else {
					serverList.add(updated);
				}
				tableViewer.refresh();
				tableViewer.setSelection(new StructuredSelection(updated));
			}
		}
	}

	private void testSelectedServer() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		if (sel.isEmpty()) {
			return;
		}

		final WMSServerEntry selected = (WMSServerEntry) sel.getFirstElement();
		// The URL and version are read here on the UI thread, so the Job's worker thread never
		// touches the table or the entry's widgets.
		final String url = selected.getUrl();
		final String ver = selected.getVersion();

		// The fetch runs in a Job so the network call does not block the UI. run always returns
		// OK_STATUS; success and failure are both reported to the user through dialogs instead.
		Job testJob = new Job("Testing WMS Server: " + selected.getName()) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask("Connecting to " + url, IProgressMonitor.UNKNOWN); //$NON-NLS-1$
				try {
					OGCWMSRequestHandler handler = new OGCWMSRequestHandler(url, ver);
					WMSCapabilitiesType capabilities = handler.fetchCapabilities();

					// Update UI safely using Display.getDefault().asyncExec
					Display.getDefault().asyncExec(() -> {
						if (getShell() != null && !getShell().isDisposed()) {
							if (capabilities != null && capabilities.getCapability() != null) {
								int layerCount = 0;
								if (capabilities.getCapability().getLayer() != null) {
									// The root layer counts as one, plus all of its descendants.
									// For example, a root with two children, one of which has
									// three children of its own, gives 1 + (2 + 3 + 0) = 6.
									layerCount = 1 + countLayers(capabilities.getCapability().getLayer());
								}
								// The title falls back to the entry's name when there is no
								// Service section, and to "-" if it is still null; the version
								// falls back to the configured one.
								String title = (capabilities.getService() != null) ? capabilities.getService().getTitle() : selected.getName();
								MessageDialog.openInformation(getShell(), "Connection Successful", //$NON-NLS-1$
										"Successfully connected to WMS server!\n\n" + //$NON-NLS-1$
										"Service Title: " + (title != null ? title : "-") + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
										"WMS Version: " + (capabilities.getVersion() != null ? capabilities.getVersion() : ver) + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
										"Available Layers: " + layerCount); //$NON-NLS-1$
							} else {
								// A null result or a missing Capability section is reported as a
								// failure even though no exception was thrown.
								MessageDialog.openError(getShell(), "Connection Failed", //$NON-NLS-1$
										"Unable to retrieve valid OGC WMS Capabilities from:\n" + url + //$NON-NLS-1$
										"\n\nPlease check that the URL endpoint is correct and accessible."); //$NON-NLS-1$
							}
						}
					});
				} catch (Exception e) {
					// Catches anything thrown while building the handler or fetching; a null
					// exception message is shown as the text "null" by string concatenation.
					Display.getDefault().asyncExec(() -> {
						if (getShell() != null && !getShell().isDisposed()) {
							MessageDialog.openError(getShell(), "Connection Error", //$NON-NLS-1$
									"Error testing connection to " + url + ":\n" + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
						}
					});
				} finally {
					// In finally so the progress task ends whether the fetch succeeded or threw.
					monitor.done();
				}
				return Status.OK_STATUS;
			}
		};
		// Marks the job as user-initiated so the platform shows its progress to the user.
		testJob.setUser(true);
		testJob.schedule();
	}

	/**
	 * Counts every descendant of the given layer, not the layer itself, by adding the direct child
	 * count and recursing into each child. A null layer or a null child list yields 0, and the
	 * recursion depth equals the nesting depth.
	 */
	private int countLayers(LayerType layer) {
		if (layer == null || layer.getLayer() == null) {
			return 0;
		}
		int count = layer.getLayer().size();
		for (LayerType child : layer.getLayer()) {
			count += countLayers(child);
		}
		return count;
	}

	@Override
	public boolean performOk() {
		// Hands the working list to the preferences before the superclass completes the OK
		// handling.
		WMSServerPreferences.INSTANCE.setServers(serverList);
		return super.performOk();
	}

	@Override
	protected void performDefaults() {
		serverList.clear();
		for (WMSServerEntry s : WMSServerPreferences.getDefaultServers()) {
			serverList.add(s.copy());
		}
		// Input is set again and refreshed because the list was rebuilt; button states are
		// recomputed since the earlier selection may no longer be shown.
		tableViewer.setInput(serverList);
		tableViewer.refresh();
		updateButtonStates();
		super.performDefaults();
	}
}
