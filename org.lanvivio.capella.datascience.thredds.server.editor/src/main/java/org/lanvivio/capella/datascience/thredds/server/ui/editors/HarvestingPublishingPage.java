/*
 * Builds an editor form page where the user picks a target THREDDS server, maintains the publish
 * mappings held in the editor's configuration, and starts publishing. The server combo and
 * cachedServers are filled together, so a combo index picks the server at the same index in the
 * list. The table is bound directly to the configuration's mapping list. The add, remove and
 * populate actions change that list, mark the editor dirty and refresh the viewer. Publishing runs
 * in a background job that passes the configuration and the chosen server to the runner service.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.lanvivio.capella.datascience.thredds.server.harvester.HarvestingRunnerService;
import org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvesterUtils;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingPublishMapping;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;

public class HarvestingPublishingPage extends FormPage {
	public static final String ID = "harvestingPublishing";

	/**
	 * Owning editor. It supplies the shared configuration object and receives the dirty mark after
	 * each change made on this page.
	 */
	private final HarvestingEditor editor;
	private Combo serverCombo;
	private TableViewer tableViewer;
	/**
	 * Servers in the same order as the combo items. refreshServerList replaces this list, so a
	 * combo index is only valid against the list from the most recent refresh.
	 */
	private List<ThreddsServer> cachedServers = new ArrayList<>();

	public HarvestingPublishingPage(HarvestingEditor editor) {
		super(editor, ID, "THREDDS Server Publishing");
		this.editor = editor;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		FormToolkit toolkit = managedForm.getToolkit();
		ScrolledForm form = managedForm.getForm();
		form.setText("THREDDS Publication Mappings (Catalog <-> Dir/Section, Dataset <-> File)");
		toolkit.decorateFormHeading(form.getForm());

		Composite body = form.getBody();
		body.setLayout(new GridLayout(1, false));

		// Both sections must exist before refreshFromConfig runs, because it fills the combo and
		// the table and skips any widget that is still null.
		createServerSelectionSection(body, toolkit);
		createMappingsTableSection(body, toolkit);

		refreshFromConfig();
	}

	private void createServerSelectionSection(Composite parent, FormToolkit toolkit) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Target THREDDS Server");
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite client = toolkit.createComposite(section);
		// Three columns: the label, the combo that takes the spare width, and the refresh button.
		client.setLayout(new GridLayout(3, false));
		client.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		section.setClient(client);

		toolkit.createLabel(client, "Deploy to THREDDS Server:");
		serverCombo = new Combo(client, SWT.READ_ONLY | SWT.DROP_DOWN);
		serverCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		serverCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int idx = serverCombo.getSelectionIndex();
				// The bounds check rejects the -1 that a combo reports with no selection, and any
				// index beyond the cached list.
				if (idx >= 0 && idx < cachedServers.size()) {
					editor.getConfiguration().setTargetServerId(cachedServers.get(idx).getId());
					editor.markDirty();
				}
			}
		});

		Button refreshBtn = toolkit.createButton(client, "Refresh Servers", SWT.PUSH);
		refreshBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshServerList();
			}
		});
	}

	private void createMappingsTableSection(Composite parent, FormToolkit toolkit) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Published Resources Mapping Rules");
		section.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite client = toolkit.createComposite(section);
		// Two columns: the table on the left and the button bar on the right.
		client.setLayout(new GridLayout(2, false));
		client.setLayoutData(new GridData(GridData.FILL_BOTH));
		section.setClient(client);

		Table table = toolkit.createTable(client,
				SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gdTable = new GridData(GridData.FILL_BOTH);
		// The 320-pixel height hint sets the table's starting height, and FILL_BOTH lets it grow
		// with the section.
		gdTable.heightHint = 320;
		table.setLayoutData(gdTable);

		tableViewer = new TableViewer(table);
		// ArrayContentProvider turns each element of the input list into one row. The input itself
		// is set in refreshFromConfig.
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());

		// Column 1: Map Type (Catalog / Dataset)
		TableViewerColumn colType = new TableViewerColumn(tableViewer, SWT.NONE);
		colType.getColumn().setText("Type");
		colType.getColumn().setWidth(160);
		colType.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Each label provider returns empty text for any element that is not a mapping, so
				// stray input shows blank cells.
				if (element instanceof HarvestingPublishMapping) {
					return ((HarvestingPublishMapping) element).getMappingTypeLabel();
				}
				return "";
			}
			@Override
			public Image getImage(Object element) {
				// Catalog mappings show the shared project icon and dataset mappings show the file
				// icon. These shared workbench images are not created here, so the page does not
				// dispose them.
				ISharedImages shared = PlatformUI.getWorkbench().getSharedImages();
				if (element instanceof HarvestingPublishMapping) {
					return ((HarvestingPublishMapping) element).isCatalog() 
						? shared.getImage(ISharedImages.IMG_OBJ_PROJECT)
						: shared.getImage(ISharedImages.IMG_OBJ_FILE);
				}
				return null;
			}
		});

		// Column 2: Source Item path
		TableViewerColumn colSrc = new TableViewerColumn(tableViewer, SWT.NONE);
		colSrc.getColumn().setText("Source Catalog / Dataset");
		colSrc.getColumn().setWidth(260);
		colSrc.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof HarvestingPublishMapping) {
					return ((HarvestingPublishMapping) element).getSourceItem();
				}
				return "";
			}
		});

		// Column 3: Target Subspace / Section
		TableViewerColumn colSubspace = new TableViewerColumn(tableViewer, SWT.NONE);
		colSubspace.getColumn().setText("Target Dir / Section / Subspace");
		colSubspace.getColumn().setWidth(220);
		colSubspace.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof HarvestingPublishMapping) {
					return ((HarvestingPublishMapping) element).getTargetSubspaceOrSection();
				}
				return "";
			}
		});

		// Column 4: Target File destination
		TableViewerColumn colTarget = new TableViewerColumn(tableViewer, SWT.NONE);
		colTarget.getColumn().setText("Remote Destination File");
		colTarget.getColumn().setWidth(220);
		colTarget.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof HarvestingPublishMapping) {
					return ((HarvestingPublishMapping) element).getTargetFileName();
				}
				return "";
			}
		});

		// Action Button bar on the right
		Composite btnBar = toolkit.createComposite(client);
		btnBar.setLayout(new GridLayout(1, false));
		btnBar.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		Button addCatalogBtn = toolkit.createButton(btnBar, "\u2795 Add Catalog Mapping", SWT.PUSH);
		addCatalogBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addCatalogBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addMapping(true);
			}
		});

		Button addDatasetBtn = toolkit.createButton(btnBar, "\u2795 Add Dataset Mapping", SWT.PUSH);
		addDatasetBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addDatasetBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addMapping(false);
			}
		});

		Button removeBtn = toolkit.createButton(btnBar, "\u2796 Remove Selected", SWT.PUSH);
		removeBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeSelected();
			}
		});

		Button autoPopulateBtn = toolkit.createButton(btnBar, "\ud83d\udcc2 Populate from Target File", SWT.PUSH);
		autoPopulateBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		autoPopulateBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				autoPopulateDefault();
			}
		});

		toolkit.createLabel(btnBar, ""); // spacer

		Button publishBtn = toolkit.createButton(btnBar, "\ud83d\ude80 Publish to Server", SWT.PUSH);
		publishBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		publishBtn.setToolTipText("Deploy harvested resources to selected THREDDS server data/catalog locations");
		publishBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				publishToServer();
			}
		});
	}

	public void refreshFromConfig() {
		refreshServerList();
		// The live mapping list is set as input, so later add or remove calls on that list only
		// need refresh(), not a new setInput.
		if (tableViewer != null && !tableViewer.getControl().isDisposed()) {
			tableViewer.setInput(editor.getConfiguration().getPublishMappings());
		}
	}

	private void refreshServerList() {
		// Returns early before the page content has been created or after it has been disposed.
		if (serverCombo == null || serverCombo.isDisposed()) return;
		serverCombo.removeAll();
		cachedServers = ThreddsServerRegistry.getInstance().getServers();
		
		// Stays -1 when the stored target id matches none of the servers.
		int selIdx = -1;
		String curId = editor.getConfiguration().getTargetServerId();
		
		for (int i = 0; i < cachedServers.size(); i++) {
			ThreddsServer s = cachedServers.get(i);
			serverCombo.add(s.getName() + " (" + s.getServerType() + " - " + s.getHost() + ":" + s.getHttpPort() + ")");
			// equals with a null stored id returns false, so an unset target falls through to the
			// first server.
			if (s.getId().equals(curId)) {
				selIdx = i;
			}
		}
		
		// If there are no servers, the combo stays empty with nothing selected and the
		// configuration is left unchanged.
		if (selIdx >= 0) {
			serverCombo.select(selIdx);
		} else if (!cachedServers.isEmpty()) {
			serverCombo.select(0);
			// When the stored id matched no server, the first server becomes the selection and its
			// id is written into the configuration, so the combo and the configuration agree.
			editor.getConfiguration().setTargetServerId(cachedServers.get(0).getId());
		}
	}

	private void addMapping(boolean isCatalog) {
		FileDialog fd = new FileDialog(getSite().getShell(), SWT.OPEN);
		fd.setText(isCatalog ? "Select Source Catalog File" : "Select Source Dataset File");
		if (isCatalog) {
			fd.setFilterExtensions(new String[] { "*.thredds", "*.xml", "*.*" });
		} else {
			fd.setFilterExtensions(new String[] { "*.nc", "*.ncml", "*.h5", "*.*" });
		}
		
		// open returns null when the user cancels, which leaves the mappings untouched.
		String path = fd.open();
		if (path != null) {
			String defaultSubspace = isCatalog ? "Testdata" : "Data";
			InputDialog subDialog = new InputDialog(getSite().getShell(), 
					"Target Section / Subspace", 
					"Enter target directory section or subspace name (e.g. Testdata, Reanalysis, Data):", 
					defaultSubspace, null);
			
			// A mapping is only added when the user presses OK. The dialog has no validator, so an
			// empty section name is accepted.
			if (subDialog.open() == InputDialog.OK) {
				String subspace = subDialog.getValue();
				// The remote name is the last path element; for example, /data/run/out.nc gives
				// out.nc.
				String fileName = new File(path).getName();
				HarvestingPublishMapping map = new HarvestingPublishMapping(path, subspace, fileName, isCatalog);
				editor.getConfiguration().getPublishMappings().add(map);
				editor.markDirty();
				tableViewer.refresh();
			}
		}
	}

	private void removeSelected() {
		// With SWT.MULTI the selection can hold several rows. Each one is removed with
		// List.remove(Object), which compares with equals and drops the first match.
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		if (!sel.isEmpty()) {
			for (Object o : sel.toList()) {
				editor.getConfiguration().getPublishMappings().remove(o);
			}
			editor.markDirty();
			tableViewer.refresh();
		}
	}

	private void autoPopulateDefault() {
		String targetFile = editor.getConfiguration().getTargetFile();
		// This does nothing when the configuration has no target file; the source is the file the harvest writes.
		if (targetFile != null && !targetFile.isEmpty()) {
			// Builds a catalog mapping under section Testdata. Its source is the full path
			// returned by ThreddsHarvesterUtils.targetFile, and its remote name is the last
			// element of the configured path; for example, results/out.xml gives out.xml.
			HarvestingPublishMapping map = new HarvestingPublishMapping(
					ThreddsHarvesterUtils.targetFile(targetFile).getFullPath().toString(), "Testdata", new File(targetFile).getName(), true);
			// contains relies on the mapping's equals to avoid adding a second copy. When nothing
			// is added, the editor is not marked dirty and the table is not refreshed.
			if (!editor.getConfiguration().getPublishMappings().contains(map)) {
				editor.getConfiguration().getPublishMappings().add(map);
				editor.markDirty();
				tableViewer.refresh();
			}
		}
	}

	private void publishToServer() {
		// Uses the same index pairing as the combo listener. An index of -1 or one past the cached
		// list leads to the warning.
		int selIdx = serverCombo.getSelectionIndex();
		if (selIdx >= 0 && selIdx < cachedServers.size()) {
			// Declared final so the anonymous job can capture it. The server is chosen at click
			// time, even if the combo changes later.
			final ThreddsServer targetServer = cachedServers.get(selIdx);
			
			Job job = new Job("Publish Harvested Resources to: " + targetServer.getName()) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// The configuration is fetched when the job runs off the UI thread, not when
					// it is scheduled. The status returned by the service becomes the job's
					// result.
					return HarvestingRunnerService.getInstance()
							.publishToServer(editor.getConfiguration(), targetServer, monitor);
				}
			};
			// setUser(true) marks the job as user-initiated, so the platform shows its progress to
			// the user.
			job.setUser(true);
			job.schedule();
		} else {
			MessageDialog.openWarning(getSite().getShell(), "No Server Selected", 
					"Please select a target THREDDS server first.");
		}
	}
}
