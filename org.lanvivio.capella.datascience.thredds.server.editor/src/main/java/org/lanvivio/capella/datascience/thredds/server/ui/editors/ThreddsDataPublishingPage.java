/*
 * Builds a form-editor page where a user assembles the resources that one THREDDS server entry
 * will publish, and then uploads them. The upper section shows the server's published resources as
 * a tree, grouped by the subspaces that DatasetScanSubspace.extractSubspaces derives from the
 * server, with buttons, a context menu and drop targets to add, move, remove or sync entries. The
 * lower section lists only the .wmsconfig entries, which can be opened, restored or removed there.
 * The add and remove actions change the server's list and then call refresh, markEditorDirty and
 * notify the registry; the public add methods only change the list and leave those steps to the
 * caller. Uploads run in a background job that refreshes the viewers on the UI thread when it
 * finishes.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ResourceTransfer;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;
import org.lanvivio.capella.datascience.thredds.server.ui.Activator;
import org.lanvivio.capella.datascience.thredds.server.ui.dnd.ThreddsDataPublishingDropAdapter;

/**
 * Form page with two viewers over a single ThreddsServer. Its providers read
 * server.getPublishedResources() each time they render, so the viewers show the list as it stood
 * at the last refresh.
 */
public class ThreddsDataPublishingPage extends FormPage {

	/**
	 * Page id passed to FormPage together with the tab title.
	 */
	public static final String ID = "dataPublishing";
	/**
	 * Server whose published-resource list this page reads and edits. The same object goes to the
	 * drop adapters, the deploy wizard and the SFTP upload.
	 */
	private final ThreddsServer server;
	/**
	 * Created while the form content is built and null before that, which is why
	 * getCurrentSelection and refresh check it before use.
	 */
	private TreeViewer viewer;
	private TableViewer deployedWmsViewer;
	/**
	 * Read-only combo whose item i names cachedSubspaces.get(i); getSelectedSubspace relies on
	 * that index match.
	 */
	private Combo subspaceCombo;

	/**
	 * Subspaces derived from the server. The tree content provider, populateSubspaceCombo and
	 * refresh reassign it, and getParent, the Move to Subspace menu and getSelectedSubspace read
	 * it.
	 */
	private List<DatasetScanSubspace> cachedSubspaces = new ArrayList<>();

	/**
	 * Only keeps the server here; the widgets are built later, when the form content is created.
	 */
	public ThreddsDataPublishingPage(FormEditor editor, ThreddsServer server) {
		super(editor, ID, "Data & Catalog Publishing");
		this.server = server;
	}

	public TreeViewer getViewer() {
		return viewer;
	}
	
	public TableViewer getDeployedWmsViewer() {
		return deployedWmsViewer;
	}
	
	/**
	 * Returns the tree selection when it is non-empty, otherwise the deployed-configuration table
	 * selection, otherwise an empty selection. When both viewers have rows selected, the tree
	 * wins.
	 */
	public org.eclipse.jface.viewers.ISelection getCurrentSelection() {
		if (viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
			if (viewer.getSelection() != null && !viewer.getSelection().isEmpty()) {
				return viewer.getSelection();
			}
		}
		if (deployedWmsViewer != null && deployedWmsViewer.getControl() != null && !deployedWmsViewer.getControl().isDisposed()) {
			if (deployedWmsViewer.getSelection() != null && !deployedWmsViewer.getSelection().isEmpty()) {
				return deployedWmsViewer.getSelection();
			}
		}
		return org.eclipse.jface.viewers.StructuredSelection.EMPTY;
	}

	/**
	 * Builds the two sections top to bottom in a one-column grid, then connects both viewers to
	 * the editor's selection.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		FormToolkit toolkit = managedForm.getToolkit();
		ScrolledForm form = managedForm.getForm();
		form.setText("Data Publishing & Catalog Deployment");
		toolkit.decorateFormHeading(form.getForm());

		Composite body = form.getBody();
		body.setLayout(new GridLayout(1, false));

		createTableSection(body, toolkit);
		createDeployedWmsSection(body, toolkit);
		// Here, once the viewers exist: their selections reach the editor (the Properties view) at once
		if (getEditor() instanceof ThreddsServerEditor editor) {
			org.eclipse.jface.viewers.ISelectionChangedListener toEditor = event -> {
				// Only the active page forwards its selection, so a page in the background cannot
				// overwrite what the visible page reported to the editor.
				if (isActive()) {
					editor.setSelection(event.getSelection());
				}
			};
			// A single listener serves both viewers, so whichever viewer changed last sets the
			// editor selection.
			viewer.addSelectionChangedListener(toEditor);
			deployedWmsViewer.addSelectionChangedListener(toEditor);
		}
	}

	/**
	 * Builds the grouped tree with six columns, its context menu, drop support, and the button bar
	 * to its right. The client grid has two columns: tree on the left, buttons on the right.
	 */
	private void createTableSection(Composite parent, FormToolkit toolkit) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Published & Deployed Resources by DatasetScan Subspace (Testdata, Reanalysis, etc.)");
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(2, false));
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section.setClient(client);

		Tree tree = toolkit.createTree(client, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 380;
		tree.setLayoutData(gd);

		viewer = new TreeViewer(tree);
		// Fills the cache before the combo and the context menu need it; getElements fills it
		// again on every viewer refresh.
		cachedSubspaces = DatasetScanSubspace.extractSubspaces(server);
		// Two-level tree: roots are subspaces, and children are the resources that
		// isResourceInSubspace places in each subspace.
		viewer.setContentProvider(new org.eclipse.jface.viewers.ITreeContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// Rebuilding the cache here keeps getParent and the menus in step with the roots
				// the viewer has just received.
				cachedSubspaces = DatasetScanSubspace.extractSubspaces(server);
				return cachedSubspaces.toArray();
			}
			@Override
			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof DatasetScanSubspace) {
					DatasetScanSubspace sub = (DatasetScanSubspace) parentElement;
					List<ThreddsPublishedResource> matches = new ArrayList<>();
					// A resource without a subspace field can match several subspaces, and then it
					// appears as a child of each one.
					for (ThreddsPublishedResource pub : server.getPublishedResources()) {
						if (isResourceInSubspace(pub, sub)) {
							matches.add(pub);
						}
					}
					return matches.toArray();
				}
				return new Object[0];
			}
			@Override
			public Object getParent(Object element) {
				if (element instanceof ThreddsPublishedResource) {
					ThreddsPublishedResource pub = (ThreddsPublishedResource) element;
					// Returns the first matching subspace in cache order, even when the resource
					// is also shown under a later one.
					for (DatasetScanSubspace sub : cachedSubspaces) {
						if (isResourceInSubspace(pub, sub)) {
							return sub;
						}
					}
				}
				return null;
			}
			@Override
			public boolean hasChildren(Object element) {
				// Every subspace reports children, so empty groups still show an expand control;
				// resource rows are always leaves.
				if (element instanceof DatasetScanSubspace) return true;
				return false;
			}
		});

		TreeViewerColumn colLocal = new TreeViewerColumn(viewer, SWT.NONE);
		colLocal.getColumn().setText("Subspace Group / Source Resource");
		colLocal.getColumn().setWidth(320);
		colLocal.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Example label: a subspace named Testdata with location testdata and three
				// matching resources shows as Testdata [testdata] (3 items).
				if (element instanceof DatasetScanSubspace) {
					DatasetScanSubspace sub = (DatasetScanSubspace) element;
					int count = getResourceCountForSubspace(sub);
					return sub.getName() + " [" + sub.getLocation() + "] (" + count + " items)";
				}
				if (element instanceof ThreddsPublishedResource) {
					return ((ThreddsPublishedResource) element).getLocalWorkspacePath();
				}
				return element != null ? element.toString() : "";
			}
			@Override
			public Image getImage(Object element) {
				ISharedImages shared = PlatformUI.getWorkbench().getSharedImages();
				if (element instanceof DatasetScanSubspace) {
					return shared.getImage(ISharedImages.IMG_OBJ_FOLDER);
				}
				if (element instanceof ThreddsPublishedResource) {
					ThreddsPublishedResource.ResourceKind kind = ((ThreddsPublishedResource) element).getResourceKind();
					// DEPLOYED_WMS_CONFIG uses the plugin's own icon through
					// getDeployThreddsImage. WORKSPACE_RESOURCE and any other kind fall through to
					// the default file image.
					switch (kind) {
						case LOCAL_FILE: return shared.getImage(ISharedImages.IMG_OBJ_FILE);
						case S3_URL: return shared.getImage(ISharedImages.IMG_OBJ_ELEMENT);
						case THREDDS_CATALOG: return shared.getImage(ISharedImages.IMG_OBJ_PROJECT);
						case DEPLOYED_WMS_CONFIG: return getDeployThreddsImage();
						default: return shared.getImage(ISharedImages.IMG_OBJ_FILE);
					}
				}
				return null;
			}
		});

		TreeViewerColumn colKind = new TreeViewerColumn(viewer, SWT.NONE);
		colKind.getColumn().setText("Kind");
		colKind.getColumn().setWidth(140);
		colKind.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof DatasetScanSubspace) {
					return "DatasetScan Group";
				}
				if (element instanceof ThreddsPublishedResource) {
					return ((ThreddsPublishedResource) element).getResourceKind().getLabel();
				}
				return "";
			}
		});

		TreeViewerColumn colRemote = new TreeViewerColumn(viewer, SWT.NONE);
		colRemote.getColumn().setText("Remote Server Destination");
		colRemote.getColumn().setWidth(280);
		colRemote.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof DatasetScanSubspace) {
					// Group rows show the subspace destination folder; resource rows show their
					// own remote path.
					return ((DatasetScanSubspace) element).getRemoteDestinationPath();
				}
				if (element instanceof ThreddsPublishedResource) {
					return ((ThreddsPublishedResource) element).getRemoteRelativePath();
				}
				return "";
			}
		});

		TreeViewerColumn colSize = new TreeViewerColumn(viewer, SWT.NONE);
		colSize.getColumn().setText("Size");
		colSize.getColumn().setWidth(90);
		colSize.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Sums the sizes of the group's members. Example: members of 1024 and 512 bytes
				// give 1536, which formatBytes shows as 1.5 KB; a total of 0 shows as a dash.
				if (element instanceof DatasetScanSubspace) {
					DatasetScanSubspace sub = (DatasetScanSubspace) element;
					long totalSize = 0;
					for (ThreddsPublishedResource pub : server.getPublishedResources()) {
						if (isResourceInSubspace(pub, sub)) {
							totalSize += pub.getFileSize();
						}
					}
					return formatBytes(totalSize);
				}
				if (element instanceof ThreddsPublishedResource) {
					return ((ThreddsPublishedResource) element).getFormattedSize();
				}
				return "-";
			}
		});

		TreeViewerColumn colSynced = new TreeViewerColumn(viewer, SWT.NONE);
		colSynced.getColumn().setText("Status");
		colSynced.getColumn().setWidth(110);
		colSynced.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof DatasetScanSubspace) {
					DatasetScanSubspace sub = (DatasetScanSubspace) element;
					int total = 0;
					int synced = 0;
					for (ThreddsPublishedResource pub : server.getPublishedResources()) {
						if (isResourceInSubspace(pub, sub)) {
							total++;
							if (pub.isSynced()) synced++;
						}
					}
					// Example: five members with three synced show 2 Pending; a group with no
					// members shows Empty.
					if (total == 0) return "Empty";
					return (synced == total) ? "All Synced (" + total + ")" : (total - synced) + " Pending";
				}
				if (element instanceof ThreddsPublishedResource) {
					return ((ThreddsPublishedResource) element).isSynced() ? "Synchronized" : "Pending";
				}
				return "";
			}
			@Override
			public Image getImage(Object element) {
				ISharedImages shared = PlatformUI.getWorkbench().getSharedImages();
				if (element instanceof DatasetScanSubspace) {
					DatasetScanSubspace sub = (DatasetScanSubspace) element;
					int total = 0;
					int synced = 0;
					for (ThreddsPublishedResource pub : server.getPublishedResources()) {
						if (isResourceInSubspace(pub, sub)) {
							total++;
							if (pub.isSynced()) synced++;
						}
					}
					// An empty group gets no icon. Otherwise the info icon means every member is
					// synced, and the warning icon means at least one is pending.
					if (total == 0) return null;
					return shared.getImage((synced == total) ? ISharedImages.IMG_OBJS_INFO_TSK : ISharedImages.IMG_OBJS_WARN_TSK);
				}
				if (element instanceof ThreddsPublishedResource) {
					boolean synced = ((ThreddsPublishedResource) element).isSynced();
					return shared.getImage(synced ? ISharedImages.IMG_OBJS_INFO_TSK : ISharedImages.IMG_OBJS_WARN_TSK);
				}
				return null;
			}
		});

		TreeViewerColumn colDate = new TreeViewerColumn(viewer, SWT.NONE);
		colDate.getColumn().setText("Last Synced");
		colDate.getColumn().setWidth(160);
		colDate.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof DatasetScanSubspace) {
					return "-";
				}
				if (element instanceof ThreddsPublishedResource) {
					Date d = ((ThreddsPublishedResource) element).getLastSyncTime();
					// Shown with Date.toString in the default time zone; a resource never synced
					// shows a dash.
					return d != null ? d.toString() : "-";
				}
				return "-";
			}
		});

		// The input is the server itself, but the content provider ignores it and reads the server
		// field directly.
		viewer.setInput(server);
		// Expanding right after setInput shows every resource at once; refresh expands again so
		// new entries stay visible.
		viewer.expandAll();

		createContextMenu();

		// Accepts every common drop operation and transfer type; the adapter decides what a drop
		// actually does.
		int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT;
		Transfer[] transferTypes = new Transfer[] {
				LocalSelectionTransfer.getTransfer(),
				ResourceTransfer.getInstance(),
				FileTransfer.getInstance(),
				TextTransfer.getInstance()
		};
		// One adapter serves the tree and both surrounding composites, so a drop anywhere in the
		// section goes through the same handling.
		ThreddsDataPublishingDropAdapter dropAdapter = new ThreddsDataPublishingDropAdapter(this, server, viewer);
		viewer.addDropSupport(operations, transferTypes, dropAdapter);

		DropTarget sectionDropTarget = new DropTarget(section, operations);
		sectionDropTarget.setTransfer(transferTypes);
		sectionDropTarget.addDropListener(dropAdapter);

		DropTarget clientDropTarget = new DropTarget(client, operations);
		clientDropTarget.setTransfer(transferTypes);
		clientDropTarget.addDropListener(dropAdapter);

		Composite btnBar = toolkit.createComposite(client);
		btnBar.setLayout(new GridLayout(1, false));
		btnBar.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		Label subLabel = toolkit.createLabel(btnBar, "Target Subspace:", 1);
		subLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		subspaceCombo = new Combo(btnBar, SWT.DROP_DOWN | SWT.READ_ONLY);
		subspaceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Fills the combo from a fresh subspace list and selects the first entry. New items
		// therefore go to the first subspace until the user picks another one.
		populateSubspaceCombo();

		// Moves the target combo to the subspace of the first selected row. A resource row uses
		// its own subspace field, matched against combo items ignoring case; a value that matches
		// no item leaves the combo unchanged.
		viewer.addSelectionChangedListener(new org.eclipse.jface.viewers.ISelectionChangedListener() {
			@Override
			public void selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent event) {
				org.eclipse.jface.viewers.IStructuredSelection sel = (org.eclipse.jface.viewers.IStructuredSelection) event.getSelection();
				if (!sel.isEmpty()) {
					Object first = sel.getFirstElement();
					if (first instanceof DatasetScanSubspace) {
						selectSubspaceInCombo(((DatasetScanSubspace) first).getName());
					} else if (first instanceof ThreddsPublishedResource) {
						selectSubspaceInCombo(((ThreddsPublishedResource) first).getSubspace());
					}
				}
			}
		});

		Button addResBtn = toolkit.createButton(btnBar, "Add Workspace Resource...", SWT.PUSH);
		addResBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addResBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Multi-select dialog over the workspace root that lists files, folders and
				// projects.
				FilteredResourcesSelectionDialog dialog = new FilteredResourcesSelectionDialog(
						getSite().getShell(), true, ResourcesPlugin.getWorkspace().getRoot(), IResource.FILE | IResource.FOLDER | IResource.PROJECT);
				dialog.setTitle("Select Workspace Resource to Publish to THREDDS");
				dialog.setInitialPattern("?");
				if (dialog.open() == Window.OK) {
					Object[] result = dialog.getResult();
					if (result != null) {
						// The target is read once, so every chosen resource lands in the same
						// subspace.
						DatasetScanSubspace targetSub = getSelectedSubspace();
						for (Object obj : result) {
							IResource res = null;
							// Dialog results may be resources or objects that only adapt to one.
							// The IAdaptable and Adapters lookups cover the second case, and
							// anything still unresolved is skipped.
							if (obj instanceof IResource) {
								res = (IResource) obj;
							} else if (obj instanceof org.eclipse.core.runtime.IAdaptable) {
								res = ((org.eclipse.core.runtime.IAdaptable) obj).getAdapter(IResource.class);
							}
							if (res == null && obj != null) {
								res = Adapters.adapt(obj, IResource.class);
							}
							if (res != null) {
								addResource(res, targetSub);
							}
						}
						// Refresh, the dirty flag and the registry notification run once after the
						// whole batch, not once per resource.
						refresh();
						markEditorDirty();
						ThreddsServerRegistry.getInstance().notifyServerChanged(server);
					}
				}
			}
		});

		Button addLocalFileBtn = toolkit.createButton(btnBar, "Add Local File...", SWT.PUSH);
		addLocalFileBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addLocalFileBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// open returns only the first chosen path, so every chosen name is taken from
				// getFileNames and resolved against getFilterPath.
				FileDialog dlg = new FileDialog(getSite().getShell(), SWT.OPEN | SWT.MULTI);
				dlg.setText("Select Local Files to Publish to THREDDS");
				String selected = dlg.open();
				if (selected != null) {
					DatasetScanSubspace targetSub = getSelectedSubspace();
					String[] fileNames = dlg.getFileNames();
					String filterPath = dlg.getFilterPath();
					for (String fn : fileNames) {
						File f = new File(filterPath, fn);
						// A file that no longer exists when it is added is skipped.
						if (f.exists()) {
							addExternalFile(f, targetSub);
						}
					}
					refresh();
					markEditorDirty();
					ThreddsServerRegistry.getInstance().notifyServerChanged(server);
				}
			}
		});

		Button addLocalFolderBtn = toolkit.createButton(btnBar, "Add Local Folder...", SWT.PUSH);
		addLocalFolderBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addLocalFolderBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// addExternalFile walks the chosen folder recursively and adds each regular file;
				// the folder itself never becomes an entry.
				org.eclipse.swt.widgets.DirectoryDialog dlg = new org.eclipse.swt.widgets.DirectoryDialog(getSite().getShell(), SWT.OPEN);
				dlg.setText("Select Local Folder to Publish to THREDDS");
				String selected = dlg.open();
				if (selected != null) {
					File dir = new File(selected);
					if (dir.exists() && dir.isDirectory()) {
						DatasetScanSubspace targetSub = getSelectedSubspace();
						addExternalFile(dir, targetSub);
						refresh();
						markEditorDirty();
						ThreddsServerRegistry.getInstance().notifyServerChanged(server);
					}
				}
			}
		});

		Button addS3Btn = toolkit.createButton(btnBar, "Add AWS S3 URI...", SWT.PUSH);
		addS3Btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addS3Btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				org.eclipse.jface.dialogs.InputDialog dlg = new org.eclipse.jface.dialogs.InputDialog(
						getSite().getShell(),
						"Add AWS S3 Resource URI",
						"Enter AWS S3 URI (e.g. s3://bucket-name/path/to/dataset.nc):",
						"s3://",
						null
				);
				// Cancel or an entry that is blank after trimming adds nothing; otherwise the
				// trimmed text goes to addS3Uri.
				if (dlg.open() == Window.OK && !dlg.getValue().trim().isEmpty()) {
					DatasetScanSubspace targetSub = getSelectedSubspace();
					addS3Uri(dlg.getValue().trim(), targetSub);
					refresh();
					markEditorDirty();
					ThreddsServerRegistry.getInstance().notifyServerChanged(server);
				}
			}
		});

		Button syncSelectedBtn = toolkit.createButton(btnBar, "Publish / Sync Selected", SWT.PUSH);
		syncSelectedBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		syncSelectedBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				syncSelectedResources();
			}
		});

		Button syncBtn = toolkit.createButton(btnBar, "Publish / Sync All (SFTP/Bridge)", SWT.PUSH);
		syncBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		syncBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				syncAllResources();
			}
		});

		Button removeBtn = toolkit.createButton(btnBar, "Remove Selected", SWT.PUSH);
		removeBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		removeBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A resource row removes that resource. A subspace row removes every resource it
				// holds at this moment under the membership rules.
				org.eclipse.jface.viewers.IStructuredSelection sel = (org.eclipse.jface.viewers.IStructuredSelection) viewer.getSelection();
				for (Object obj : sel.toList()) {
					if (obj instanceof ThreddsPublishedResource) {
						server.removePublishedResource((ThreddsPublishedResource) obj);
					} else if (obj instanceof DatasetScanSubspace) {
						DatasetScanSubspace sub = (DatasetScanSubspace) obj;
						// Remove all resources belonging to this subspace
						List<ThreddsPublishedResource> toRemove = new ArrayList<>();
						for (ThreddsPublishedResource pub : server.getPublishedResources()) {
							if (isResourceInSubspace(pub, sub)) {
								toRemove.add(pub);
							}
						}
						// Members are collected first and removed afterwards, so the server's list
						// is not changed while it is being iterated.
						for (ThreddsPublishedResource pub : toRemove) {
							server.removePublishedResource(pub);
						}
					}
				}
				refresh();
				markEditorDirty();
				ThreddsServerRegistry.getInstance().notifyServerChanged(server);
			}
		});
	}

	/**
	 * Looks up the icon in the plugin image registry and registers it on first use, so later calls
	 * reuse one image owned by the registry. If the descriptor is missing or anything throws, the
	 * shared file image is returned instead.
	 */
	private org.eclipse.swt.graphics.Image getDeployThreddsImage() {
		try {
			ImageRegistry reg = Activator.getDefault().getImageRegistry();
			Image img = reg.get("deploy_thredds");
			if (img == null) {
				ImageDescriptor desc = Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.thredds.server.editor", "icons/deploy_thredds.png");
				if (desc != null) {
					reg.put("deploy_thredds", desc);
					img = reg.get("deploy_thredds");
				}
			}
			return img != null ? img : PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FILE);
		} catch (Throwable e) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FILE);
		}
	}

	/**
	 * Builds the table of deployed .wmsconfig entries, its double-click, context menu and drop
	 * support, and a button bar that opens, copies, restores or removes the selected entry.
	 */
	private void createDeployedWmsSection(Composite parent, FormToolkit toolkit) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED);
		section.setText("Deployed WMS Configurations & Visualizations (.wmsconfig)");
		section.setDescription("Browse, deploy, and inspect .wmsconfig visualizations where annotations and weather geometries are rasterized into CF-1.8 NetCDF datasets and served directly via THREDDS ncWMS.");
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(2, false));
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section.setClient(client);

		Table table = toolkit.createTable(client, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 220;
		table.setLayoutData(gd);

		deployedWmsViewer = new TableViewer(table);
		// Lists only .wmsconfig entries: those of the deployed kind, or those whose local path
		// ends in .wmsconfig in any letter case. The same entries also appear in the tree above.
		deployedWmsViewer.setContentProvider(new org.eclipse.jface.viewers.IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				List<ThreddsPublishedResource> list = new ArrayList<>();
				for (ThreddsPublishedResource r : server.getPublishedResources()) {
					// Include explicitly deployed .wmsconfig resources
					if (r.getResourceKind() == ThreddsPublishedResource.ResourceKind.DEPLOYED_WMS_CONFIG ||
					    (r.getLocalWorkspacePath() != null && r.getLocalWorkspacePath().toLowerCase().endsWith(".wmsconfig"))) {
						list.add(r);
					}
				}
				return list.toArray();
			}
		});

		TableViewerColumn colFile = new TableViewerColumn(deployedWmsViewer, SWT.NONE);
		colFile.getColumn().setText("Deployed Configuration (.wmsconfig)");
		colFile.getColumn().setWidth(280);
		colFile.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ThreddsPublishedResource) {
					return ((ThreddsPublishedResource) element).getDisplayName();
				}
				return "";
			}
			@Override
			public Image getImage(Object element) {
				return getDeployThreddsImage();
			}
		});

		TableViewerColumn colSub = new TableViewerColumn(deployedWmsViewer, SWT.NONE);
		colSub.getColumn().setText("Subspace");
		colSub.getColumn().setWidth(110);
		colSub.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ThreddsPublishedResource) {
					return ((ThreddsPublishedResource) element).getSubspace();
				}
				return "";
			}
		});

		TableViewerColumn colNetcdf = new TableViewerColumn(deployedWmsViewer, SWT.NONE);
		colNetcdf.getColumn().setText("Rasterized NetCDF Dataset");
		colNetcdf.getColumn().setWidth(240);
		colNetcdf.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ThreddsPublishedResource) {
					String rem = ((ThreddsPublishedResource) element).getRemoteRelativePath();
					if (rem != null) {
						// Takes the text after the last forward or back slash. Example: a/b/c.nc
						// shows c.nc, while a path ending in a slash, such as a/b/, is shown
						// whole.
						int last = Math.max(rem.lastIndexOf('/'), rem.lastIndexOf('\\'));
						return (last >= 0 && last < rem.length() - 1) ? rem.substring(last + 1) : rem;
					}
				}
				return "";
			}
			@Override
			public Image getImage(Object element) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FILE);
			}
		});

		TableViewerColumn colUrl = new TableViewerColumn(deployedWmsViewer, SWT.NONE);
		colUrl.getColumn().setText("ncWMS Endpoint URL");
		colUrl.getColumn().setWidth(320);
		colUrl.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ThreddsPublishedResource) {
					String url = ((ThreddsPublishedResource) element).getCatalogDatasetUrl();
					// A missing or empty catalog URL shows as a dash.
					return (url != null && !url.isEmpty()) ? url : "-";
				}
				return "-";
			}
		});

		TableViewerColumn colStatus = new TableViewerColumn(deployedWmsViewer, SWT.NONE);
		colStatus.getColumn().setText("Status");
		colStatus.getColumn().setWidth(100);
		colStatus.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ThreddsPublishedResource) {
					return ((ThreddsPublishedResource) element).isSynced() ? "Active" : "Pending";
				}
				return "";
			}
			@Override
			public Image getImage(Object element) {
				if (element instanceof ThreddsPublishedResource) {
					boolean synced = ((ThreddsPublishedResource) element).isSynced();
					return PlatformUI.getWorkbench().getSharedImages().getImage(synced ? org.eclipse.ui.ISharedImages.IMG_OBJS_INFO_TSK : org.eclipse.ui.ISharedImages.IMG_OBJS_WARN_TSK);
				}
				return null;
			}
		});

		TableViewerColumn colDate = new TableViewerColumn(deployedWmsViewer, SWT.NONE);
		colDate.getColumn().setText("Last Deployed");
		colDate.getColumn().setWidth(150);
		colDate.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ThreddsPublishedResource) {
					Date d = ((ThreddsPublishedResource) element).getLastSyncTime();
					return d != null ? d.toString() : "-";
				}
				return "-";
			}
		});

		deployedWmsViewer.setInput(server);
		
		// A double-click opens the first selected entry in its editor; other selected rows are
		// ignored.
		deployedWmsViewer.addDoubleClickListener(new org.eclipse.jface.viewers.IDoubleClickListener() {
			@Override
			public void doubleClick(org.eclipse.jface.viewers.DoubleClickEvent event) {
				org.eclipse.jface.viewers.IStructuredSelection sel = (org.eclipse.jface.viewers.IStructuredSelection) deployedWmsViewer.getSelection();
				if (!sel.isEmpty() && sel.getFirstElement() instanceof ThreddsPublishedResource) {
					openInWmsEditor((ThreddsPublishedResource) sel.getFirstElement());
				}
			}
		});

		createDeployedWmsContextMenu();

		int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT;
		Transfer[] transferTypes = new Transfer[] {
				LocalSelectionTransfer.getTransfer(),
				ResourceTransfer.getInstance(),
				FileTransfer.getInstance(),
				TextTransfer.getInstance()
		};
		// A second adapter bound to the table. In this section only the Section widget gets an
		// extra drop target, not the client composite.
		ThreddsDataPublishingDropAdapter dropAdapter = new ThreddsDataPublishingDropAdapter(this, server, deployedWmsViewer);
		deployedWmsViewer.addDropSupport(operations, transferTypes, dropAdapter);

		DropTarget secDropTarget = new DropTarget(section, operations);
		secDropTarget.setTransfer(transferTypes);
		secDropTarget.addDropListener(dropAdapter);

		Composite btnBar = toolkit.createComposite(client);
		btnBar.setLayout(new GridLayout(1, false));
		btnBar.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		Button deployBtn = toolkit.createButton(btnBar, "Deploy .wmsconfig...", SWT.PUSH);
		deployBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		deployBtn.setImage(getDeployThreddsImage());
		deployBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Two null arguments make launchDeployWizard ask the user for a source file first.
				launchDeployWizard(null, null);
			}
		});

		Button openEditorBtn = toolkit.createButton(btnBar, "Open in WMS Editor", SWT.PUSH);
		openEditorBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		openEditorBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				org.eclipse.jface.viewers.IStructuredSelection sel = (org.eclipse.jface.viewers.IStructuredSelection) deployedWmsViewer.getSelection();
				if (!sel.isEmpty() && sel.getFirstElement() instanceof ThreddsPublishedResource) {
					openInWmsEditor((ThreddsPublishedResource) sel.getFirstElement());
				} else {
					org.eclipse.jface.dialogs.MessageDialog.openInformation(getSite().getShell(), "Info", "Select a deployed .wmsconfig to open.");
				}
			}
		});

		Button openViewBtn = toolkit.createButton(btnBar, "Open in WMS View", SWT.PUSH);
		openViewBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		openViewBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				org.eclipse.jface.viewers.IStructuredSelection sel = (org.eclipse.jface.viewers.IStructuredSelection) deployedWmsViewer.getSelection();
				if (!sel.isEmpty() && sel.getFirstElement() instanceof ThreddsPublishedResource) {
					openInWmsView((ThreddsPublishedResource) sel.getFirstElement());
				} else {
					org.eclipse.jface.dialogs.MessageDialog.openInformation(getSite().getShell(), "Info", "Select a deployed .wmsconfig to display in WMS View.");
				}
			}
		});

		Button copyUrlBtn = toolkit.createButton(btnBar, "Copy WMS URL", SWT.PUSH);
		copyUrlBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		copyUrlBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				org.eclipse.jface.viewers.IStructuredSelection sel = (org.eclipse.jface.viewers.IStructuredSelection) deployedWmsViewer.getSelection();
				if (!sel.isEmpty() && sel.getFirstElement() instanceof ThreddsPublishedResource) {
					ThreddsPublishedResource pub = (ThreddsPublishedResource) sel.getFirstElement();
					String url = pub.getCatalogDatasetUrl();
					if (url != null && !url.isEmpty()) {
						// A clipboard is created for this single copy and disposed right after the
						// text is set. An entry without a URL copies nothing and shows no message.
						org.eclipse.swt.dnd.Clipboard cb = new org.eclipse.swt.dnd.Clipboard(getSite().getShell().getDisplay());
						cb.setContents(new Object[] { url }, new org.eclipse.swt.dnd.Transfer[] { org.eclipse.swt.dnd.TextTransfer.getInstance() });
						cb.dispose();
						org.eclipse.jface.dialogs.MessageDialog.openInformation(getSite().getShell(), "Copied", "WMS Endpoint URL copied to clipboard:\n" + url);
					}
				} else {
					org.eclipse.jface.dialogs.MessageDialog.openInformation(getSite().getShell(), "Info", "Select a deployed .wmsconfig to copy its WMS URL.");
				}
			}
		});

		Button restoreBtn = toolkit.createButton(btnBar, "Restore Geometries", SWT.PUSH);
		restoreBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		restoreBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				org.eclipse.jface.viewers.IStructuredSelection sel = (org.eclipse.jface.viewers.IStructuredSelection) deployedWmsViewer.getSelection();
				if (!sel.isEmpty() && sel.getFirstElement() instanceof ThreddsPublishedResource) {
					restoreGeometriesFromResource((ThreddsPublishedResource) sel.getFirstElement());
				} else {
					org.eclipse.jface.dialogs.MessageDialog.openInformation(getSite().getShell(), "Info", "Select a deployed resource to restore geometries from.");
				}
			}
		});

		Button removeBtn = toolkit.createButton(btnBar, "Remove Configuration", SWT.PUSH);
		removeBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		removeBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				org.eclipse.jface.viewers.IStructuredSelection sel = (org.eclipse.jface.viewers.IStructuredSelection) deployedWmsViewer.getSelection();
				// Removes every selected entry, not only the first, before a single refresh.
				for (Object obj : sel.toList()) {
					if (obj instanceof ThreddsPublishedResource) {
						server.removePublishedResource((ThreddsPublishedResource) obj);
					}
				}
				refresh();
				markEditorDirty();
				ThreddsServerRegistry.getInstance().notifyServerChanged(server);
			}
		});
	}

	/**
	 * The menu is rebuilt each time it opens, so its actions are bound to the first selected row
	 * at that moment. Other selected rows are ignored, unlike the Remove Configuration button,
	 * which removes them all.
	 */
	private void createDeployedWmsContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenuDeployedWms");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				org.eclipse.jface.viewers.IStructuredSelection sel = (org.eclipse.jface.viewers.IStructuredSelection) deployedWmsViewer.getSelection();
				if (!sel.isEmpty() && sel.getFirstElement() instanceof ThreddsPublishedResource) {
					ThreddsPublishedResource pub = (ThreddsPublishedResource) sel.getFirstElement();
					
					manager.add(new Action("Open in WMS Editor") {
						@Override
						public void run() {
							openInWmsEditor(pub);
						}
					});
					
					manager.add(new Action("Open in WMS View") {
						@Override
						public void run() {
							openInWmsView(pub);
						}
					});
					
					manager.add(new Action("Restore Drawn Geometries") {
						@Override
						public void run() {
							restoreGeometriesFromResource(pub);
						}
					});
					
					// Copy WMS URL is offered only when the entry has a non-empty catalog URL.
					if (pub.getCatalogDatasetUrl() != null && !pub.getCatalogDatasetUrl().isEmpty()) {
						manager.add(new Action("Copy WMS URL") {
							@Override
							public void run() {
								org.eclipse.swt.dnd.Clipboard cb = new org.eclipse.swt.dnd.Clipboard(getSite().getShell().getDisplay());
								cb.setContents(new Object[] { pub.getCatalogDatasetUrl() }, new org.eclipse.swt.dnd.Transfer[] { org.eclipse.swt.dnd.TextTransfer.getInstance() });
								cb.dispose();
							}
						});
					}

					manager.add(new Separator());
					manager.add(new Action("Remove Configuration") {
						@Override
						public void run() {
							server.removePublishedResource(pub);
							refresh();
							markEditorDirty();
							ThreddsServerRegistry.getInstance().notifyServerChanged(server);
						}
					});
				}
			}
		});
		org.eclipse.swt.widgets.Menu menu = menuMgr.createContextMenu(deployedWmsViewer.getControl());
		deployedWmsViewer.getControl().setMenu(menu);
	}

	/**
	 * Loads the configuration behind a deployed entry and asks the deployment service to put
	 * geometries back into it. The file is written back only when at least one item was restored,
	 * and then it is opened in the editor.
	 */
	private void restoreGeometriesFromResource(ThreddsPublishedResource pub) {
		if (pub == null || pub.getLocalWorkspacePath() == null) return;
		// The stored path is read as a filesystem path here, or else as a workspace full path. If
		// neither resolves, an error is shown and nothing is loaded.
		File targetFile = new File(pub.getLocalWorkspacePath());
		if (!targetFile.exists()) {
			IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(pub.getLocalWorkspacePath());
			if (member != null && member.getLocation() != null) {
				targetFile = member.getLocation().toFile();
			}
		}
		if (!targetFile.exists()) {
			MessageDialog.openError(getSite().getShell(), "File Not Found", "The local configuration file was not found: " + pub.getLocalWorkspacePath());
			return;
		}

		try {
			// A config book is tried first, using its active configuration or else its first one.
			// Without a book, the file is read as a single configuration.
			org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfigBook book =
					org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils.loadConfigBook(targetFile);
			
			org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig config = null;
			if (book != null) {
				config = book.getActiveConfiguration();
				if (config == null && !book.getConfigurations().isEmpty()) {
					config = book.getConfigurations().get(0);
				}
			} else {
				config = org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils.loadConfigFromFile(targetFile);
			}

			if (config == null) {
				MessageDialog.openError(getSite().getShell(), "Error", "Could not load ImageVisualizationConfig from " + targetFile.getName());
				return;
			}

			// The service returns how many items it restored; zero leaves the file untouched.
			int restored = org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService.getInstance().restoreGeometries(config, targetFile);
			if (restored > 0) {
				// The file is saved in the same form it was read, book or single configuration, so
				// its structure is kept.
				if (book != null) {
					org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils.saveConfigBook(book, targetFile);
				} else {
					org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils.saveConfigToFile(config, targetFile);
				}
				MessageDialog.openInformation(getSite().getShell(), "Geometries Restored", 
						String.format("Successfully restored %d vector geometries and weather layers into '%s'.", restored, targetFile.getName()));
				openInWmsEditor(pub);
			} else {
				MessageDialog.openInformation(getSite().getShell(), "Restore Geometries", "No new geometries to restore, or all geometries already present in configuration.");
			}
		} catch (Exception e) {
			// Any load, restore or save failure is logged and shown in a dialog, and the editor is
			// not opened.
			org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil.error("ThreddsDataPublishingPage", "Failed to restore geometries: " + e.getMessage(), e);
			MessageDialog.openError(getSite().getShell(), "Error", "Failed to restore geometries:\n" + e.getMessage());
		}
	}

	/**
	 * Opens the deploy wizard for a source file; the Deploy button passes two nulls, and callers
	 * that already have a source pass one of them. With both null the user chooses a workspace
	 * file (choice 0) or a local file (choice 1); any other result, including Cancel, returns
	 * without a wizard.
	 */
	public void launchDeployWizard(org.eclipse.core.resources.IFile sourceWorkspaceFile, File sourceLocalFile) {
		if (sourceWorkspaceFile == null && sourceLocalFile == null) {
			// Prompt for source file
			String[] choices = {"Workspace .wmsconfig...", "Local File .wmsconfig...", "Cancel"};
			MessageDialog dlg = new MessageDialog(
					getSite().getShell(),
					"Select Source .wmsconfig",
					null,
					"Choose the source .wmsconfig (scrapbook) containing vector geometries and layers to deploy:",
					MessageDialog.QUESTION,
					choices,
					0
			);
			int choice = dlg.open();
			if (choice == 0) {
				org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog resDlg = new org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog(
						getSite().getShell(),
						false,
						ResourcesPlugin.getWorkspace().getRoot(),
						IResource.FILE
				);
				resDlg.setTitle("Select Source .wmsconfig to Deploy");
				resDlg.setInitialPattern("*.wmsconfig");
				// Cancel, or a first result that is not a file, ends without opening the wizard.
				if (resDlg.open() == Window.OK && resDlg.getFirstResult() instanceof org.eclipse.core.resources.IFile) {
					sourceWorkspaceFile = (org.eclipse.core.resources.IFile) resDlg.getFirstResult();
				} else {
					return;
				}
			} else if (choice == 1) {
				org.eclipse.swt.widgets.FileDialog fileDlg = new org.eclipse.swt.widgets.FileDialog(getSite().getShell(), SWT.OPEN);
				fileDlg.setText("Select Source .wmsconfig to Deploy");
				fileDlg.setFilterExtensions(new String[] {"*.wmsconfig", "*.*"});
				String path = fileDlg.open();
				if (path != null) {
					sourceLocalFile = new File(path);
				} else {
					return;
				}
			} else {
				return;
			}
		}

		org.lanvivio.capella.datascience.netcdf.ui.wms.wizard.DeployWmsConfigWizard wizard = 
				new org.lanvivio.capella.datascience.netcdf.ui.wms.wizard.DeployWmsConfigWizard(sourceWorkspaceFile, sourceLocalFile, null, null, server, getSelectedSubspace());
		WizardDialog dialog = new WizardDialog(getSite().getShell(), wizard);
		if (dialog.open() == Window.OK) {
			refresh();
			markEditorDirty();
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
		}
	}

	/**
	 * The stored path is a filesystem path for local files or a workspace full path starting with
	 * a slash for workspace files. It is tried as a location inside the workspace, then as a
	 * workspace path, and finally opened from the file system; if none exists, nothing opens and
	 * no message appears.
	 */
	private void openInWmsEditor(ThreddsPublishedResource pub) {
		if (pub == null || pub.getLocalWorkspacePath() == null) return;
		try {
			org.eclipse.ui.IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			if (activePage == null) return;
			
			// Try opening as workspace file first
			String path = pub.getLocalWorkspacePath();
			org.eclipse.core.resources.IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			org.eclipse.core.resources.IFile file = root.getFileForLocation(new org.eclipse.core.runtime.Path(path));
			// getFileForLocation returns null for a path outside every project location. A leading
			// slash then points to a workspace full path, like those addResource stores.
			if (file == null && path.startsWith("/")) {
				try {
					file = root.getFile(new org.eclipse.core.runtime.Path(path));
				} catch (Throwable t) { /* ignore */ }
			}
			
			if (file != null && file.exists()) {
				org.eclipse.ui.ide.IDE.openEditor(activePage, file);
			} else {
				// Try opening as filesystem file
				File f = new File(path);
				if (f.exists()) {
					// Files outside the workspace are opened through a local file store, so an
					// editor can show them without a workspace resource.
					org.eclipse.core.filesystem.IFileStore fileStore = org.eclipse.core.filesystem.EFS.getLocalFileSystem().getStore(f.toURI());
					org.eclipse.ui.ide.IDE.openEditorOnFileStore(activePage, fileStore);
				}
			}
		} catch (Throwable t) {
			// Any failure ends in an error dialog instead of propagating into the UI event loop.
			MessageDialog.openError(getSite().getShell(), "Error", "Could not open WMS Editor: " + t.getMessage());
		}
	}

	/**
	 * Shows the view by its id and then opens the same file in its editor. If the view cannot be
	 * shown, the exception lands in the error dialog and the editor is not opened.
	 */
	private void openInWmsView(ThreddsPublishedResource pub) {
		if (pub == null || pub.getLocalWorkspacePath() == null) return;
		try {
			org.eclipse.ui.IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			if (activePage == null) return;
			
			// Open/Show the WMS View
			activePage.showView("org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView");
			
			// Open the resource in its editor
			openInWmsEditor(pub);
		} catch (Throwable t) {
			MessageDialog.openError(getSite().getShell(), "Error", "Could not open WMS View: " + t.getMessage());
		}
	}

	/**
	 * The menu content comes from fillContextMenu each time it opens, so it always reflects the
	 * current selection.
	 */
	private void createContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
	}

	/**
	 * Selection-based actions appear only when something is selected; Expand All and Collapse All
	 * are always offered.
	 */
	private void fillContextMenu(IMenuManager manager) {
		org.eclipse.jface.viewers.IStructuredSelection sel = (org.eclipse.jface.viewers.IStructuredSelection) viewer.getSelection();
		if (!sel.isEmpty()) {
			manager.add(new Action("Publish / Sync Selected") {
				@Override
				public void run() {
					syncSelectedResources();
				}
			});
			
			// Move to Subspace is offered only when at least one selected row is a resource; the
			// move skips selected subspace rows.
			boolean hasResources = false;
			for (Object obj : sel.toList()) {
				if (obj instanceof ThreddsPublishedResource) {
					hasResources = true;
					break;
				}
			}
			if (hasResources) {
				MenuManager moveSubMenu = new MenuManager("Move to Subspace");
				// One entry per cached subspace. The selection is captured when the menu is built
				// and used when an entry runs.
				for (DatasetScanSubspace sub : cachedSubspaces) {
					moveSubMenu.add(new Action(sub.getName()) {
						@Override
						public void run() {
							for (Object obj : sel.toList()) {
								if (obj instanceof ThreddsPublishedResource) {
									ThreddsPublishedResource pub = (ThreddsPublishedResource) obj;
									// Once the subspace field is set, it alone decides membership,
									// so this line moves the row to its new group. Example:
									// data.nc moved to a subspace with destination /srv/x gets the
									// remote path /srv/x/data.nc.
									pub.setSubspace(sub.getName());
									// Update remote relative path to reflect new subspace folder
									String name = pub.getDisplayName();
									pub.setRemoteRelativePath(sub.getRemoteDestinationPath() + "/" + name);
								}
							}
							refresh();
							markEditorDirty();
							ThreddsServerRegistry.getInstance().notifyServerChanged(server);
						}
					});
				}
				manager.add(moveSubMenu);
			}
			
			// Unlike the Remove Selected button, this action removes only resource rows and
			// ignores selected subspace rows.
			manager.add(new Action("Remove Selected") {
				@Override
				public void run() {
					for (Object obj : sel.toList()) {
						if (obj instanceof ThreddsPublishedResource) {
							server.removePublishedResource((ThreddsPublishedResource) obj);
						}
					}
					refresh();
					markEditorDirty();
					ThreddsServerRegistry.getInstance().notifyServerChanged(server);
				}
			});
			manager.add(new Separator());
		}
		manager.add(new Action("Expand All") {
			@Override
			public void run() {
				viewer.expandAll();
			}
		});
		manager.add(new Action("Collapse All") {
			@Override
			public void run() {
				viewer.collapseAll();
			}
		});
	}

	/**
	 * Rebuilds the cache and the combo together, so item i names cachedSubspaces.get(i), then
	 * selects the first item; the previous choice is not restored. Does nothing before the combo
	 * exists or after it is disposed.
	 */
	private void populateSubspaceCombo() {
		if (subspaceCombo == null || subspaceCombo.isDisposed()) return;
		subspaceCombo.removeAll();
		cachedSubspaces = DatasetScanSubspace.extractSubspaces(server);
		for (DatasetScanSubspace sub : cachedSubspaces) {
			subspaceCombo.add(sub.getName());
		}
		if (subspaceCombo.getItemCount() > 0) {
			subspaceCombo.select(0);
		}
	}

	/**
	 * Selects the first item equal to the name ignoring case; no match, or a null name, leaves the
	 * selection as it is.
	 */
	private void selectSubspaceInCombo(String name) {
		if (subspaceCombo == null || subspaceCombo.isDisposed() || name == null) return;
		String[] items = subspaceCombo.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].equalsIgnoreCase(name)) {
				subspaceCombo.select(i);
				return;
			}
		}
	}

	/**
	 * Returns the combo's subspace, else the first cached one, else a built-in default, so it
	 * never returns null. The add methods rely on this when no target is given.
	 */
	public DatasetScanSubspace getSelectedSubspace() {
		if (subspaceCombo != null && !subspaceCombo.isDisposed()) {
			int idx = subspaceCombo.getSelectionIndex();
			if (idx >= 0 && idx < cachedSubspaces.size()) {
				return cachedSubspaces.get(idx);
			}
		}
		if (!cachedSubspaces.isEmpty()) {
			return cachedSubspaces.get(0);
		}
		// Last resort when the server yields no subspaces: a testdata subspace whose destination
		// is resolved for this server from the fixed public testdata folder.
		return new DatasetScanSubspace("testdata", "Testdata", "testdata", "/usr/local/tomcat/content/thredds/public/testdata", DatasetScanSubspace.resolveRemoteDestination(server, "/usr/local/tomcat/content/thredds/public/testdata", "testdata"));
	}

	/**
	 * A resource belongs to a subspace if its subspace field equals the subspace's name, id or
	 * path, ignoring case. A resource with no subspace field belongs to it if its remote path lies
	 * under the subspace destination, or has a folder named as the subspace's path or name. Such a
	 * resource can match several subspaces and is then listed under each.
	 */
	public boolean isResourceInSubspace(ThreddsPublishedResource pub, DatasetScanSubspace sub) {
		if (pub == null || sub == null) return false;
		String pubSub = pub.getSubspace();
		// A non-blank subspace field decides on its own; a mismatch returns false without looking
		// at the remote path.
		if (pubSub != null && !pubSub.trim().isEmpty()) {
			if (pubSub.equalsIgnoreCase(sub.getName()) || 
				pubSub.equalsIgnoreCase(sub.getId()) || 
				pubSub.equalsIgnoreCase(sub.getPath())) {
				return true;
			}
			return false;
		}
		// Fallback: match remote destination paths
		String remote = pub.getRemoteRelativePath();
		if (remote != null) {
			String remoteNorm = remote.replace('\\', '/').toLowerCase();
			String subDestNorm = sub.getRemoteDestinationPath().replace('\\', '/').toLowerCase();
			// Example with destination /srv/data/testdata and path testdata:
			// /srv/data/testdata/a.nc matches by prefix and /other/testdata/a.nc by folder name.
			// /srv/data/testdata2/a.nc matches neither, because both checks require a trailing
			// slash. Backslashes and letter case are normalized first.
			if (remoteNorm.startsWith(subDestNorm + "/") || 
				remoteNorm.contains("/" + sub.getPath().toLowerCase() + "/") || 
				remoteNorm.contains("/" + sub.getName().toLowerCase() + "/")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the same members the tree lists under the subspace. Each subspace row scans every
	 * published resource in this method and again in the Size and Status columns.
	 */
	private int getResourceCountForSubspace(DatasetScanSubspace sub) {
		int count = 0;
		for (ThreddsPublishedResource pub : server.getPublishedResources()) {
			if (isResourceInSubspace(pub, sub)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Zero or negative sizes show as a dash; sizes below 1024 bytes are shown exactly in bytes.
	 */
	private String formatBytes(long bytes) {
		if (bytes <= 0) return "-";
		if (bytes < 1024) return bytes + " B";
		// z is the index of the highest set bit divided by ten, which gives the power of 1024 to
		// use. For 1536 the highest bit is 10, so z is 1, the divisor is 1024 and the text is 1.5
		// KB, with the decimal separator of the default locale.
		int z = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
		return String.format("%.1f %sB", (double)bytes / (1L << (z*10)), " KMGTPE".charAt(z));
	}

	/**
	 * Brings both viewers and the combo up to date after the server's list has changed. A viewer
	 * whose control is already disposed is skipped.
	 */
	public void refresh() {
		if (viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
			cachedSubspaces = DatasetScanSubspace.extractSubspaces(server);
			populateSubspaceCombo(); // refresh combo contents
			// viewer.refresh calls getElements, which rebuilds the cache once more from the same
			// server.
			viewer.refresh();
			viewer.expandAll();
			if (getManagedForm() != null) {
				// Reflows the form because the number of tree rows may have changed its needed
				// height.
				getManagedForm().reflow(true);
			}
		}
		if (deployedWmsViewer != null && deployedWmsViewer.getControl() != null && !deployedWmsViewer.getControl().isDisposed()) {
			deployedWmsViewer.refresh();
		}
	}

	/**
	 * Adds into the combo's current target subspace.
	 */
	public void addResource(IResource resource) {
		addResource(resource, getSelectedSubspace());
	}

	/**
	 * A null target falls back to getSelectedSubspace, so sub is never null below. Adds entries
	 * only; the caller must refresh, mark the editor dirty and notify.
	 */
	public void addResource(IResource resource, DatasetScanSubspace targetSub) {
		if (resource == null) return;
		DatasetScanSubspace sub = targetSub != null ? targetSub : getSelectedSubspace();
		
		if (resource instanceof IFile) {
			IFile f = (IFile) resource;
			String name = f.getName();
			// Check if it's an XML catalog
			boolean isCatalog = name.endsWith(".thredds") || name.endsWith("catalog.xml");
			// Catalogs go to the catalogs folder under the server's remote content path, or under
			// a fixed default when none is set, whatever the subspace. Other files go under the
			// subspace destination; example: destination /srv/t and file a.nc give /srv/t/a.nc.
			// The suffix check is case-sensitive.
			String remote = isCatalog
					? (server.getRemoteContentPath() != null ? server.getRemoteContentPath() : "/usr/local/tomcat/content/thredds") + "/catalogs/" + name
					: sub.getRemoteDestinationPath() + "/" + name;
			
			ThreddsPublishedResource.ResourceKind kind = isCatalog
					? ThreddsPublishedResource.ResourceKind.THREDDS_CATALOG
					: ThreddsPublishedResource.ResourceKind.WORKSPACE_RESOURCE;
			
			// Stores the workspace full path, which openInWmsEditor and the restore action later
			// resolve. The size is 0 when the file has no local location.
			ThreddsPublishedResource pub = new ThreddsPublishedResource(f.getFullPath().toString(), remote, kind, sub.getName());
			pub.setFileSize(f.getLocation() != null ? f.getLocation().toFile().length() : 0L);
			server.addPublishedResource(pub);
			ThreddsLogUtil.info("ThreddsDataPublishingPage", "Added workspace file to published resources in subspace [" + sub.getName() + "] (" + kind.getLabel() + "): " + pub.getLocalWorkspacePath());
		} else if (resource instanceof IContainer) {
			try {
				// Containers are walked recursively with the same subspace. A CoreException from
				// members() skips that whole container and is only logged.
				IResource[] members = ((IContainer) resource).members();
				for (IResource child : members) {
					addResource(child, sub);
				}
			} catch (CoreException e) {
				ThreddsLogUtil.error("ThreddsDataPublishingPage", "Error adding container members " + resource.getFullPath(), e);
			}
		} else {
			// Generic resource type
			String remote = sub.getRemoteDestinationPath() + "/" + resource.getName();
			ThreddsPublishedResource pub = new ThreddsPublishedResource(
					resource.getFullPath().toString(), 
					remote, 
					ThreddsPublishedResource.ResourceKind.WORKSPACE_RESOURCE,
					sub.getName());
			server.addPublishedResource(pub);
			ThreddsLogUtil.info("ThreddsDataPublishingPage", "Added workspace resource to published resources in subspace [" + sub.getName() + "]: " + pub.getLocalWorkspacePath());
		}
	}

	/**
	 * Adds into the combo's current target subspace.
	 */
	public void addExternalFile(File file) {
		addExternalFile(file, getSelectedSubspace());
	}

	/**
	 * A missing file adds nothing. A directory is walked recursively, and each regular file
	 * becomes one entry with the same subspace and catalog rules as addResource.
	 */
	public void addExternalFile(File file, DatasetScanSubspace targetSub) {
		if (file == null || !file.exists()) return;
		DatasetScanSubspace sub = targetSub != null ? targetSub : getSelectedSubspace();

		if (file.isFile()) {
			String name = file.getName();
			boolean isCatalog = name.endsWith(".thredds") || name.endsWith("catalog.xml");
			String remote = isCatalog
					? (server.getRemoteContentPath() != null ? server.getRemoteContentPath() : "/usr/local/tomcat/content/thredds") + "/catalogs/" + name
					: sub.getRemoteDestinationPath() + "/" + name;
			
			ThreddsPublishedResource.ResourceKind kind = isCatalog
					? ThreddsPublishedResource.ResourceKind.THREDDS_CATALOG
					: ThreddsPublishedResource.ResourceKind.LOCAL_FILE;

			// Stores the absolute filesystem path and the file length at the time of adding.
			ThreddsPublishedResource pub = new ThreddsPublishedResource(file.getAbsolutePath(), remote, kind, sub.getName());
			pub.setFileSize(file.length());
			server.addPublishedResource(pub);
			ThreddsLogUtil.info("ThreddsDataPublishingPage", "Added external file to published resources in subspace [" + sub.getName() + "] (" + kind.getLabel() + "): " + pub.getLocalWorkspacePath());
		} else if (file.isDirectory()) {
			// listFiles returns null on an I/O error, and then the folder adds nothing.
			File[] members = file.listFiles();
			if (members != null) {
				for (File child : members) {
					addExternalFile(child, sub);
				}
			}
		}
	}

	/**
	 * Adds into the combo's current target subspace.
	 */
	public void addS3Uri(String s3Uri) {
		addS3Uri(s3Uri, getSelectedSubspace());
	}

	/**
	 * Takes the file name from the last path segment after dropping one trailing slash; a URI
	 * ending in /x/data.nc/ yields data.nc. The entry keeps the full trimmed URI as its local path
	 * and gets no size.
	 */
	public void addS3Uri(String s3Uri, DatasetScanSubspace targetSub) {
		if (s3Uri == null || s3Uri.trim().isEmpty()) return;
		DatasetScanSubspace sub = targetSub != null ? targetSub : getSelectedSubspace();
		
		String clean = s3Uri.trim();
		String fileName = clean;
		if (fileName.endsWith("/")) {
			fileName = fileName.substring(0, fileName.length() - 1);
		}
		int lastSlash = fileName.lastIndexOf('/');
		// When there is no slash, or only a final one, the whole remaining text is used as the
		// name.
		if (lastSlash >= 0 && lastSlash < fileName.length() - 1) {
			fileName = fileName.substring(lastSlash + 1);
		}
		
		boolean isCatalog = fileName.endsWith(".thredds") || fileName.endsWith("catalog.xml");
		String remote = isCatalog
				? (server.getRemoteContentPath() != null ? server.getRemoteContentPath() : "/usr/local/tomcat/content/thredds") + "/catalogs/" + fileName
				: sub.getRemoteDestinationPath() + "/" + fileName;
		
		ThreddsPublishedResource.ResourceKind kind = isCatalog
				? ThreddsPublishedResource.ResourceKind.THREDDS_CATALOG
				: ThreddsPublishedResource.ResourceKind.S3_URL;

		ThreddsPublishedResource pub = new ThreddsPublishedResource(clean, remote, kind, sub.getName());
		server.addPublishedResource(pub);
		ThreddsLogUtil.info("ThreddsDataPublishingPage", "Added AWS S3 URI to published resources in subspace [" + sub.getName() + "]: " + pub.getLocalWorkspacePath());
	}

	/**
	 * Passes the combo's current target subspace to the two-argument overload.
	 */
	public void addCatalog(String catalogPathOrUrl) {
		addCatalog(catalogPathOrUrl, getSelectedSubspace());
	}

	/**
	 * Derives the name as addS3Uri does but also splits on backslashes; dir\sub\catalog.xml gives
	 * catalog.xml. The entry always goes to the catalogs folder under the server's content path,
	 * and its kind is always THREDDS_CATALOG, whatever its suffix.
	 */
	public void addCatalog(String catalogPathOrUrl, DatasetScanSubspace targetSub) {
		if (catalogPathOrUrl == null || catalogPathOrUrl.trim().isEmpty()) return;
		String clean = catalogPathOrUrl.trim();
		String fileName = clean;
		if (fileName.endsWith("/")) {
			fileName = fileName.substring(0, fileName.length() - 1);
		}
		int lastSlash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		if (lastSlash >= 0 && lastSlash < fileName.length() - 1) {
			fileName = fileName.substring(lastSlash + 1);
		}
		String remote = (server.getRemoteContentPath() != null ? server.getRemoteContentPath() : "/usr/local/tomcat/content/thredds") + "/catalogs/" + fileName;
		ThreddsPublishedResource pub = new ThreddsPublishedResource(clean, remote, ThreddsPublishedResource.ResourceKind.THREDDS_CATALOG);
		server.addPublishedResource(pub);
		ThreddsLogUtil.info("ThreddsDataPublishingPage", "Added THREDDS catalog to published resources: " + pub.getLocalWorkspacePath());
	}

	/**
	 * Expands subspace rows into their members and removes duplicates, so a resource selected both
	 * directly and through its group is uploaded once. Upload order follows the selection order.
	 */
	private void syncSelectedResources() {
		org.eclipse.jface.viewers.IStructuredSelection sel = (org.eclipse.jface.viewers.IStructuredSelection) viewer.getSelection();
		if (sel.isEmpty()) {
			org.eclipse.jface.dialogs.MessageDialog.openInformation(getSite().getShell(), "Info", "Select one or more resources or subspaces to deploy.");
			return;
		}

		List<ThreddsPublishedResource> targets = new ArrayList<>();
		for (Object obj : sel.toList()) {
			if (obj instanceof ThreddsPublishedResource) {
				if (!targets.contains(obj)) targets.add((ThreddsPublishedResource) obj);
			} else if (obj instanceof DatasetScanSubspace) {
				DatasetScanSubspace sub = (DatasetScanSubspace) obj;
				for (ThreddsPublishedResource pub : server.getPublishedResources()) {
					if (isResourceInSubspace(pub, sub) && !targets.contains(pub)) {
						targets.add(pub);
					}
				}
			}
		}
		deployResourcesBatch(targets);
	}

	/**
	 * Copies the list, so the job iterates a snapshot even if entries are added or removed while
	 * it runs.
	 */
	private void syncAllResources() {
		List<ThreddsPublishedResource> resources = new ArrayList<>(server.getPublishedResources());
		if (resources.isEmpty()) {
			org.eclipse.jface.dialogs.MessageDialog.openInformation(getSite().getShell(), "Info", "No published resources to deploy.");
			return;
		}
		deployResourcesBatch(resources);
	}

	/**
	 * Uploads the given resources one after another in a single background job; it does not mark
	 * the editor dirty.
	 */
	private void deployResourcesBatch(List<ThreddsPublishedResource> resources) {
		ThreddsLogUtil.info("ThreddsDataPublishingPage", "Publishing/Syncing " + resources.size() + " resources to server '" + server.getName() + "' via SFTP / Bridge...");
		
		Job job = new Job("Deploying Resources to THREDDS (" + server.getName() + ")") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// One work unit per resource, matching the worked(1) after each upload.
				monitor.beginTask("Deploying resources to " + server.getName(), resources.size());
				int successCount = 0;
				for (ThreddsPublishedResource pub : resources) {
					// Cancellation is checked before each upload. Entries already uploaded stay
					// uploaded, and the job returns CANCEL without refreshing the viewers.
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					// A failed upload does not stop the batch; it only lowers the success count
					// logged at the end.
					IStatus st = ThreddsSftpClient.getInstance().uploadPublishedResource(server, pub, monitor);
					if (st.isOK()) {
						successCount++;
					}
					monitor.worked(1);
				}
				monitor.done();
				ThreddsLogUtil.info("ThreddsDataPublishingPage", "Finished publishing (" + successCount + "/" + resources.size() + " succeeded) to server '" + server.getName() + "'");
				// The job runs off the UI thread, so the viewers are refreshed through asyncExec.
				// The job returns OK even when some uploads failed.
				PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
					if (!viewer.getControl().isDisposed()) {
						viewer.refresh();
					}
					if (deployedWmsViewer != null && !deployedWmsViewer.getControl().isDisposed()) {
						deployedWmsViewer.refresh();
					}
				});
				return Status.OK_STATUS;
			}
		};
		// Marks the job as user-started, so the platform shows its progress to the user.
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Only a ThreddsServerEditor is flagged; under any other editor this call does nothing.
	 */
	public void markEditorDirty() {
		if (getEditor() instanceof ThreddsServerEditor) {
			((ThreddsServerEditor) getEditor()).setDirty(true);
		}
	}
}
