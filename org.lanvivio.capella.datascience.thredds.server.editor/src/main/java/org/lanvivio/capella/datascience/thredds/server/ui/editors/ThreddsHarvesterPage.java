/*
 * Builds a form-editor page that scans a remote workspace path for harvesting results and shows
 * them as a tree. The tree has containers at the top, their sessions beneath them, and each
 * session's catalogs and fragment folders below that, next to status labels and buttons that start
 * or stop harvester runs. createFormContent builds a status section and a tree section, then calls
 * refresh. refresh re-reads the harvester state, rescans the path held in
 * currentRemoteWorkspacePath into the shared distantContainers list and feeds that list to the
 * tree. Buttons, the context menu and double-clicks read the tree selection on the UI thread and
 * hand slow transfers to background jobs, which report back through Display.asyncExec and in
 * several cases rescan afterwards.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.docker.core.edit.utils.DockerContainerInspectInfo;
import org.eclipse.docker.core.edit.utils.DockerDoctor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.ide.IDE;
import org.lanvivio.capella.datascience.thredds.server.harvester.DistantFragmentFolder;
import org.lanvivio.capella.datascience.thredds.server.harvester.DistantHarvestingContainer;
import org.lanvivio.capella.datascience.thredds.server.harvester.DistantHarvestingSession;
import org.lanvivio.capella.datascience.thredds.server.harvester.DistantThreddsResource;
import org.lanvivio.capella.datascience.thredds.server.harvester.HarvestingRunnerService;
import org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvesterUtils;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;
import org.lanvivio.capella.datascience.thredds.server.ui.wizards.AwsThreddsHarvesterEc2LaunchWizard;

/**
 * Dual-environment Harvester & Resource Manager FormPage.
 *
 * This page scans and displays harvested resources on the target/distant workspace environment
 * (e.g., Docker containers), organized hierarchically by Container and Session ID:
 * Container -> Session -> Catalogs & Fragments.
 *
 * Allows developers to:
 *  - Identify and scan harvesting containers and sessions on distant container environments
 *  - Offer focused overview, status management, and inventory management views of catalogs and resources
 *  - Dynamically update remote workspace target paths via configuration dropdown and display remote container info
 *  - Download selected session (catalogs and fragments side-by-side) to a local directory or .zip archive
 *  - Synchronize scanned session resources into the local Eclipse workspace as a single logical unit
 *  - Open loaded target files in the THREDDS Catalog Editor or launch/stop harvester executions
 */
public class ThreddsHarvesterPage extends FormPage {

    /**
     * Page id handed to the FormPage constructor; the owning form editor identifies this page
     * among its pages by it.
     */
    public static final String ID = "threddsHarvester";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$

    /**
     * Server whose settings drive the SFTP status row, the combo entries and publication; it may
     * be null. getCurrentSelection, the combo filling, refreshStatus and publishing test for that,
     * while the scan and the EC2 wizard receive it as it is.
     */
    private final ThreddsServer server;

    /**
     * Created in createDistantFilesSection and null until createFormContent runs, which is why
     * refresh and getCurrentSelection test it and its control before use.
     */
    private TreeViewer treeViewer;

    private Label statusLabel;
    private Label targetLabel;
    private Label remoteWorkspaceLabel;
    private Combo remoteWorkspaceCombo;
    private Text filterText;
    private Label selectedPathDetailsLabel;
    /**
     * Remote directory handed to the scan in refresh. It starts equal to the first built-in combo
     * entry, so the combo initially shows that text. The combo listener, the scan button and
     * refresh overwrite it with the trimmed combo text, and refresh does so only when that text is
     * non-empty.
     */
    private String currentRemoteWorkspacePath = "/usr/local/data"; //$NON-NLS-1$

    private Label containerLabel;
    /**
     * Latest scan result. The same list object is the tree's input and is cleared and refilled in
     * place by refresh, so the read-only view returned by getDistantContainers follows later scans
     * instead of freezing one.
     */
    private final List<DistantHarvestingContainer> distantContainers = new ArrayList<>();

    /**
     * Registers the page under ID with the tab title Harvester; the server is stored as given,
     * null included.
     */
    public ThreddsHarvesterPage(FormEditor editor, ThreddsServer server) {
        super(editor, ID, "Harvester"); //$NON-NLS-1$
        this.server = server;
    }

    public TreeViewer getTreeViewer() {
        return this.treeViewer;
    }

    public StructuredViewer getViewer() {
        return this.treeViewer;
    }

    public TableViewer getTableViewer() {
        return null; // Tree viewer is used instead
    }

    /**
     * Returns a read-only view of the shared scan list, not a copy, so its contents change
     * whenever refresh runs.
     */
    public List<DistantHarvestingContainer> getDistantContainers() {
        return Collections.unmodifiableList(this.distantContainers);
    }

    /**
     * Flattens the current scan to every catalog of every session of every container, in tree
     * order; fragment folders are left out. A new list is built on each call, so changing it does
     * not touch the tree.
     */
    public List<DistantThreddsResource> getDistantFiles() {
        List<DistantThreddsResource> flat = new ArrayList<>();
        for (DistantHarvestingContainer c : this.distantContainers) {
            for (DistantHarvestingSession s : c.getSessions()) {
                flat.addAll(s.getCatalogs());
            }
        }
        return flat;
    }

    /**
     * Returns the tree selection when it is non-empty. Otherwise it returns a selection holding
     * just the server, or the empty selection when there is no server. Before the tree exists or
     * after its control is disposed, the same fallback applies, so callers always receive a
     * non-null selection.
     */
    public ISelection getCurrentSelection() {
        if (this.treeViewer != null && this.treeViewer.getControl() != null && !this.treeViewer.getControl().isDisposed()) {
            ISelection sel = this.treeViewer.getSelection();
            if (sel != null && !sel.isEmpty()) {
                return sel;
            }
        }
        return (server != null) ? new StructuredSelection(server) : StructuredSelection.EMPTY;
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        // Order matters here: the status section is built first so its labels exist when refresh
        // writes them. The tree section must exist before the selection listener below is attached
        // and before refresh sets the tree input.
        FormToolkit toolkit = managedForm.getToolkit();
        ScrolledForm form = managedForm.getForm();
        form.setText("THREDDS Harvester & Distant Workspace Catalogs"); //$NON-NLS-1$
        toolkit.decorateFormHeading(form.getForm());

        Composite body = form.getBody();
        body.setLayout(new GridLayout(1, false));

        // 1. DUAL-ENVIRONMENT STATUS & EXECUTION SECTION
        createStatusSection(body, toolkit);

        // 2. DISTANT RESOURCES & CONTAINER CATALOGS TREE SECTION (FULL HEIGHT)
        createDistantFilesSection(body, toolkit);
        // Here, once the viewer exists: its selection reaches the editor (the Properties view) at once
        if (getEditor() instanceof ThreddsServerEditor editor) {
            // Forwards each tree selection to the owning editor, but only while this page is the
            // active page, so selection changes on a page that is not shown do not replace what
            // the active page published.
            treeViewer.addSelectionChangedListener(event -> {
                if (isActive()) {
                    editor.setSelection(event.getSelection());
                }
            });
        }

        // First status fill and scan, done once every widget exists; the scan and the SFTP or
        // Docker probes run synchronously here on the UI thread.
        refresh();
    }

    /**
     * Lays out a four-column grid. Row one holds two label/value pairs. The next rows put a label
     * in the first cell and span the other three with the workspace combo and scan button, then
     * with the container line. A button bar spans all four columns.
     */
    private void createStatusSection(Composite parent, FormToolkit toolkit) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Harvester Status & Remote Execution Controls"); //$NON-NLS-1$
        section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(4, false));
        client.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        section.setClient(client);

        // Row 1: Status and Target environment
        toolkit.createLabel(client, "Harvester State:").setFont( //$NON-NLS-1$
                PlatformUI.getWorkbench().getDisplay().getSystemFont());
        // Placeholder text, replaced by refreshStatus with RUNNING, DEPLOYED or IDLE.
        statusLabel = toolkit.createLabel(client, "Detecting..."); //$NON-NLS-1$
        statusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        toolkit.createLabel(client, "Execution Mode:"); //$NON-NLS-1$
        targetLabel = toolkit.createLabel(client, "Local / Distant Docker"); //$NON-NLS-1$
        targetLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Row 2: Remote Workspace Target Path directory scan configuration
        toolkit.createLabel(client, "Remote Target Workspace:"); //$NON-NLS-1$
        Composite wsComp = toolkit.createComposite(client);
        wsComp.setLayout(new GridLayout(2, false));
        GridData gdWs = new GridData(GridData.FILL_HORIZONTAL);
        gdWs.horizontalSpan = 3;
        wsComp.setLayoutData(gdWs);

        // The combo is editable, so any path can be typed besides the listed ones; typed text is
        // only used once the scan button, an item pick or a refresh reads it.
        remoteWorkspaceCombo = new Combo(wsComp, SWT.BORDER);
        remoteWorkspaceCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Filled before the listeners are attached; the programmatic setText inside does not fire
        // a selection event, so no scan starts from filling.
        populateRemoteWorkspaceCombo();
        
        // Picking a list entry rescans at once. The trimmed text is copied even when empty, so a
        // blank combo reaching refresh this way leaves an empty path for the scan, because refresh
        // only replaces the path with non-empty text.
        remoteWorkspaceCombo.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                currentRemoteWorkspacePath = remoteWorkspaceCombo.getText().trim();
                ThreddsHarvesterPage.this.refresh();
            }
        });

        // Same behaviour as picking an entry; this is how a typed path gets scanned, since typing
        // alone triggers nothing.
        Button scanWsBtn = toolkit.createButton(wsComp, "Scan Remote Path", SWT.PUSH); //$NON-NLS-1$
        scanWsBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
        scanWsBtn.setToolTipText("Scan the selected remote target workspace path on container/server for .thredds catalogs"); //$NON-NLS-1$
        scanWsBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                currentRemoteWorkspacePath = remoteWorkspaceCombo.getText().trim();
                ThreddsHarvesterPage.this.refresh();
            }
        });

        // Row 3: Docker Container Info
        toolkit.createLabel(client, "Docker Container:"); //$NON-NLS-1$
        // Placeholder text, replaced by refreshStatus with either the SFTP endpoint and its
        // reachability or the Docker container state.
        containerLabel = toolkit.createLabel(client, "thredds-harvester (inspecting...)"); //$NON-NLS-1$
        GridData gdCont = new GridData(GridData.FILL_HORIZONTAL);
        gdCont.horizontalSpan = 3;
        containerLabel.setLayoutData(gdCont);

        // Row 4: Execution Actions button bar
        Composite buttonBar = toolkit.createComposite(client);
        // Five columns, one per button below, so the whole bar stays on a single row.
        buttonBar.setLayout(new GridLayout(5, false));
        GridData gdBtn = new GridData(GridData.FILL_HORIZONTAL);
        gdBtn.horizontalSpan = 4;
        buttonBar.setLayoutData(gdBtn);

        // The run uses whatever configuration the runner service reports as last or active at
        // click time, not the path in the combo.
        Button runDockerBtn = toolkit.createButton(buttonBar, "☁ Run Distant Docker Harvester", SWT.PUSH); //$NON-NLS-1$
        runDockerBtn.setToolTipText("Start Docker container thredds-harvester from ECR with target workspace /usr/local/data"); //$NON-NLS-1$
        runDockerBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.runDistantDockerHarvest();
            }
        });

        // Opens the wizard; the page rescans only when the wizard closes with OK.
        Button launchEc2Btn = toolkit.createButton(buttonBar, "🚀 Launch AWS EC2 Harvester...", SWT.PUSH); //$NON-NLS-1$
        launchEc2Btn.setToolTipText("Launch a configurable AWS EC2 instance running the THREDDS Harvester ECR container"); //$NON-NLS-1$
        launchEc2Btn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.openEc2LaunchWizard();
            }
        });

        Button runLocalBtn = toolkit.createButton(buttonBar, "▶ Run Local Harvest", SWT.PUSH); //$NON-NLS-1$
        runLocalBtn.setToolTipText("Execute in-process THREDDS harvester targeting catalog output"); //$NON-NLS-1$
        runLocalBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.runLocalHarvest();
            }
        });

        Button stopBtn = toolkit.createButton(buttonBar, "⏹ Stop Harvester", SWT.PUSH); //$NON-NLS-1$
        stopBtn.setToolTipText("Stop currently running distant Docker or local harvester"); //$NON-NLS-1$
        stopBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.stopHarvester();
            }
        });

        // Runs the full refresh: status labels plus a rescan of the combo path.
        Button refreshBtn = toolkit.createButton(buttonBar, "🔄 Refresh Status", SWT.PUSH); //$NON-NLS-1$
        refreshBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.refresh();
            }
        });
    }

    /**
     * dialog.open blocks until the wizard closes; cancelling leaves the tree and labels untouched.
     */
    private void openEc2LaunchWizard() {
        AwsThreddsHarvesterEc2LaunchWizard wizard = new AwsThreddsHarvesterEc2LaunchWizard(this.server);
        WizardDialog dialog = new WizardDialog(getSite().getShell(), wizard);
        if (dialog.open() == org.eclipse.jface.window.Window.OK) {
            this.refresh();
        }
    }

    /**
     * Builds the path list in a fixed order without duplicates: the two built-in defaults first,
     * then the server's remote data path and remote content path when set, then the parent
     * directory of the runner's last or active configuration target file. Example: a target file
     * /srv/out/cat.xml adds /srv/out unless it is already listed.
     */
    private void populateRemoteWorkspaceCombo() {
        // Returns quietly when called before the combo exists or after it is disposed.
        if (remoteWorkspaceCombo == null || remoteWorkspaceCombo.isDisposed()) {
            return;
        }
        // Old entries are removed first, so calling this again does not duplicate items.
        remoteWorkspaceCombo.removeAll();

        // List standard/known target workspace paths
        List<String> items = new ArrayList<>();
        items.add("/usr/local/data"); //$NON-NLS-1$
        items.add("/usr/local/workspace"); //$NON-NLS-1$

        // Try to add server's configured remote paths
        if (server != null) {
            if (server.getRemoteDataPath() != null && !server.getRemoteDataPath().isEmpty()) {
                if (!items.contains(server.getRemoteDataPath())) {
                    items.add(server.getRemoteDataPath());
                }
            }
            if (server.getRemoteContentPath() != null && !server.getRemoteContentPath().isEmpty()) {
                if (!items.contains(server.getRemoteContentPath())) {
                    items.add(server.getRemoteContentPath());
                }
            }
        }

        // Try to add active/last harvesting configuration directories
        HarvestingConfiguration cfg = HarvestingRunnerService.getInstance().getLastOrActiveConfiguration();
        if (cfg != null && cfg.getTargetFile() != null && !cfg.getTargetFile().isEmpty()) {
            // A bare file name such as cat.xml has no parent directory, so nothing is added for
            // it.
            String parent = new File(cfg.getTargetFile()).getParent();
            if (parent != null && !items.contains(parent)) {
                items.add(parent);
            }
        }

        for (String item : items) {
            remoteWorkspaceCombo.add(item);
        }
        // Keeps the current path as the combo text even when it is not among the items. select(0)
        // is reached only when that path is null or empty, and then shows the first built-in
        // entry.
        if (currentRemoteWorkspacePath != null && !currentRemoteWorkspacePath.isEmpty()) {
            remoteWorkspaceCombo.setText(currentRemoteWorkspacePath);
        } else {
            remoteWorkspaceCombo.select(0);
        }
    }

    /**
     * Builds a two-column grid filled in order with the filter row, the tree, the details label
     * and the button column. It also installs the filter, eight label-provider columns, the
     * details updater, double-click handling and the context menu.
     */
    private void createDistantFilesSection(Composite parent, FormToolkit toolkit) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Distant Workspace Harvested Catalogs & Fragments (Container & Session Hierarchy)"); //$NON-NLS-1$
        section.setDescription("Organizes harvested resources under their respective Container and Session ID. Select a session to download or synchronize it with fragments as a single logical unit."); //$NON-NLS-1$
        GridData sectionGd = new GridData(GridData.FILL_BOTH);
        section.setLayoutData(sectionGd);

        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(2, false));
        client.setLayoutData(new GridData(GridData.FILL_BOTH));
        section.setClient(client);

// === FILTERING BOX ===
        Composite filterComp = toolkit.createComposite(client);
        filterComp.setLayout(new GridLayout(2, false));
        GridData gdFilter = new GridData(GridData.FILL_HORIZONTAL);
        gdFilter.horizontalSpan = 2;
        filterComp.setLayoutData(gdFilter);

        toolkit.createLabel(filterComp, "Filter by Path, Session, or Container:"); //$NON-NLS-1$
        // Every keystroke refreshes the whole tree through the modify listener below, which runs
        // the viewer filter again on every row.
        this.filterText = toolkit.createText(filterComp, "", SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL); //$NON-NLS-1$
        this.filterText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        this.filterText.setMessage("Type to filter by container, session UUID, catalog name, or remote path..."); //$NON-NLS-1$
        this.filterText.addModifyListener(new ModifyListener() {
            @Override
			public void modifyText(ModifyEvent e) {
                // expandToLevel(3) opens both containers and sessions, so catalog and fragment
                // rows that pass the filter show without manual expansion.
                if (ThreddsHarvesterPage.this.treeViewer != null) {
                    ThreddsHarvesterPage.this.treeViewer.refresh();
                    ThreddsHarvesterPage.this.treeViewer.expandToLevel(3);
                }
            }
        });

        // Multi-selection is allowed, but only publishSelectedToServer walks every selected row;
        // the other actions and the details label use the first selected element.
        Tree tree = toolkit.createTree(client, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        GridData gdTree = new GridData(GridData.FILL_BOTH);
        gdTree.heightHint = 380;
        tree.setLayoutData(gdTree);
        this.treeViewer = new TreeViewer(tree);

        // Containers become roots, sessions sit under containers, and catalogs followed by
        // fragment folders sit under sessions.
        treeViewer.setContentProvider(new HarvestingTreeContentProvider());
        // Case-insensitive substring match on the trimmed filter text, tested separately at each
        // tree level. Example: with the query temp, a catalog named Ocean_TEMP.nc passes through
        // its name, its session passes because one catalog matches, and its container passes
        // because that session passes. A container matched only by name also shows its sessions,
        // since each session tests the container name it carries, but their catalogs stay hidden
        // unless they match themselves.
        treeViewer.addFilter(new ViewerFilter() {
            @Override
        	public boolean select(Viewer viewer, Object parentElement, Object element) {
                // Without a usable filter widget, or with blank text, nothing is hidden.
                if (ThreddsHarvesterPage.this.filterText == null || ThreddsHarvesterPage.this.filterText.isDisposed()) {
                    return true;
                }
                String txt = ThreddsHarvesterPage.this.filterText.getText().trim().toLowerCase();
                if (txt.isEmpty()) {
                    return true;
                }
                
                if (element instanceof DistantHarvestingContainer) {
                    DistantHarvestingContainer c = (DistantHarvestingContainer) element;
                    if (matchesFilter(c.getContainerName(), txt) || matchesFilter(c.getContainerId(), txt)) {
                        return true;
                    }
                    // Reuses this same select for each session, so a container also stays visible
                    // when any catalog or fragment folder below it matches.
                    for (DistantHarvestingSession s : c.getSessions()) {
                        if (select(viewer, c, s)) {
                            return true;
                        }
                    }
                    return false;
                } else if (element instanceof DistantHarvestingSession) {
                    DistantHarvestingSession s = (DistantHarvestingSession) element;
                    if (matchesFilter(s.getSessionId(), txt) || matchesFilter(s.getContainerName(), txt)) {
                        return true;
                    }
                    // A session stays visible if any catalog matches by name, remote path,
                    // relative path or status, or any fragment folder matches by name, remote path
                    // or relative path. This keeps the parent row in place when only a leaf
                    // matches. A child's session id does not count here.
                    for (DistantThreddsResource r : s.getCatalogs()) {
                        if (matchesFilter(r.getName(), txt) || matchesFilter(r.getRemotePath(), txt) || matchesFilter(r.getRemoteRelativePath(), txt) || matchesFilter(r.getStatus(), txt)) {
                            return true;
                        }
                    }
                    for (DistantFragmentFolder f : s.getFragmentFolders()) {
                        if (matchesFilter(f.getName(), txt) || matchesFilter(f.getRemotePath(), txt) || matchesFilter(f.getRemoteRelativePath(), txt)) {
                            return true;
                        }
                    }
                    return false;
                } else if (element instanceof DistantThreddsResource) {
                    DistantThreddsResource r = (DistantThreddsResource) element;
                    // Catalogs also match on their own session id, so searching a session UUID
                    // keeps that session row and each of its catalogs visible.
                    if (matchesFilter(r.getName(), txt) || matchesFilter(r.getRemotePath(), txt) ||
                        matchesFilter(r.getRemoteRelativePath(), txt) || matchesFilter(r.getSessionId(), txt) ||
                        matchesFilter(r.getStatus(), txt)) {
                        return true;
                    }
                    return false;
                } else if (element instanceof DistantFragmentFolder) {
                    DistantFragmentFolder f = (DistantFragmentFolder) element;
                    if (matchesFilter(f.getName(), txt) || matchesFilter(f.getRemotePath(), txt) ||
                        matchesFilter(f.getRemoteRelativePath(), txt) || matchesFilter(f.getSessionId(), txt)) {
                        return true;
                    }
                    return false;
                }
                // Element types not listed above are never hidden.
                return true;
            }

            // Null fields never match, so a missing path or status cannot make a row visible.
            private boolean matchesFilter(String str, String query) {
                return str != null && str.toLowerCase().contains(query);
            }
        });

        // First column, which holds the tree's expand arrows. Containers show their name with the
        // short id, and fragment folders show their name with the file count.
        TreeViewerColumn colName = new TreeViewerColumn(treeViewer, SWT.NONE);
        colName.getColumn().setText("Resource / Session / Container"); //$NON-NLS-1$
        colName.getColumn().setWidth(280);
        colName.setLabelProvider(new ColumnLabelProvider() {
            @Override
        	public String getText(Object element) {
                if (element instanceof DistantHarvestingContainer) {
                    DistantHarvestingContainer c = (DistantHarvestingContainer) element;
                    // Example: a container named harvester-a whose short id is 0123456789ab shows
                    // as harvester-a (0123456789ab).
                    return c.getContainerName() + " (" + c.getShortContainerId() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                } else if (element instanceof DistantHarvestingSession) {
                    return "Session: " + ((DistantHarvestingSession) element).getSessionId(); //$NON-NLS-1$
                } else if (element instanceof DistantThreddsResource) {
                    return ((DistantThreddsResource) element).getName();
                } else if (element instanceof DistantFragmentFolder) {
                    DistantFragmentFolder f = (DistantFragmentFolder) element;
                    return f.getName() + " (" + f.getFragmentCount() + " fragments)"; //$NON-NLS-1$ //$NON-NLS-2$
                }
                return ""; //$NON-NLS-1$
            }

            @Override
        	public Image getImage(Object element) {
                if (element instanceof DistantHarvestingContainer) {
                    return PlatformUI.getWorkbench().getSharedImages().getImage(IDE.SharedImages.IMG_OBJ_PROJECT);
                } else if (element instanceof DistantHarvestingSession || element instanceof DistantFragmentFolder) {
                    return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
                } else if (element instanceof DistantThreddsResource) {
                    return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
                }
                return null;
            }
        });

        // Containers show their full id in this column, catalogs and fragment folders their remote
        // path, and sessions an empty cell.
        TreeViewerColumn colPath = new TreeViewerColumn(treeViewer, SWT.NONE);
        colPath.getColumn().setText("Remote Path"); //$NON-NLS-1$
        colPath.getColumn().setWidth(260);
        colPath.setLabelProvider(new ColumnLabelProvider() {
            @Override
        	public String getText(Object element) {
                if (element instanceof DistantHarvestingContainer) {
                    return ((DistantHarvestingContainer) element).getContainerId();
                } else if (element instanceof DistantHarvestingSession) {
                    return ""; //$NON-NLS-1$
                } else if (element instanceof DistantThreddsResource) {
                    return ((DistantThreddsResource) element).getRemotePath();
                } else if (element instanceof DistantFragmentFolder) {
                    return ((DistantFragmentFolder) element).getRemotePath();
                }
                return ""; //$NON-NLS-1$
            }
        });

        TreeViewerColumn colRelPath = new TreeViewerColumn(treeViewer, SWT.NONE);
        colRelPath.getColumn().setText("Remote Relative Path"); //$NON-NLS-1$
        colRelPath.getColumn().setWidth(160);
        colRelPath.setLabelProvider(new ColumnLabelProvider() {
            @Override
        	public String getText(Object element) {
                if (element instanceof DistantThreddsResource) {
                    return ((DistantThreddsResource) element).getRemoteRelativePath();
                } else if (element instanceof DistantFragmentFolder) {
                    return ((DistantFragmentFolder) element).getRemoteRelativePath();
                }
                return ""; //$NON-NLS-1$
            }
        });

        // Right-aligned sizes. Containers and sessions show the totals their model objects
        // compute, and rows of any other type show a dash.
        TreeViewerColumn colSize = new TreeViewerColumn(treeViewer, SWT.RIGHT);
        colSize.getColumn().setText("Size"); //$NON-NLS-1$
        colSize.getColumn().setWidth(85);
        colSize.setLabelProvider(new ColumnLabelProvider() {
            @Override
        	public String getText(Object element) {
                if (element instanceof DistantHarvestingContainer) {
                    return ((DistantHarvestingContainer) element).getFormattedTotalSize();
                } else if (element instanceof DistantHarvestingSession) {
                    return ((DistantHarvestingSession) element).getFormattedTotalSize();
                } else if (element instanceof DistantThreddsResource) {
                    return ((DistantThreddsResource) element).getFormattedSize();
                } else if (element instanceof DistantFragmentFolder) {
                    return ((DistantFragmentFolder) element).getFormattedSize();
                }
                return "-"; //$NON-NLS-1$
            }
        });

        TreeViewerColumn colMod = new TreeViewerColumn(treeViewer, SWT.NONE);
        colMod.getColumn().setText("Last Modified"); //$NON-NLS-1$
        colMod.getColumn().setWidth(140);
        colMod.setLabelProvider(new ColumnLabelProvider() {
            @Override
        	public String getText(Object element) {
                if (element instanceof DistantHarvestingContainer) {
                    return ((DistantHarvestingContainer) element).getFormattedLastModified();
                } else if (element instanceof DistantHarvestingSession) {
                    return ((DistantHarvestingSession) element).getFormattedLastModified();
                } else if (element instanceof DistantThreddsResource) {
                    return ((DistantThreddsResource) element).getFormattedDate();
                } else if (element instanceof DistantFragmentFolder) {
                    return ((DistantFragmentFolder) element).getFormattedDate();
                }
                return "-"; //$NON-NLS-1$
            }
        });

        // Counts per row. Containers list sessions, catalogs and fragments. Sessions list
        // catalogs, fragment folders and total fragment files, for example 2 catalog(s), 1
        // folder(s) (40 frags). Catalog summaries come from ThreddsHarvesterUtils.
        TreeViewerColumn colSummary = new TreeViewerColumn(treeViewer, SWT.NONE);
        colSummary.getColumn().setText("Catalogs & Datasets / Fragments"); //$NON-NLS-1$
        colSummary.getColumn().setWidth(200);
        colSummary.setLabelProvider(new ColumnLabelProvider() {
            @Override
        	public String getText(Object element) {
                if (element instanceof DistantHarvestingContainer) {
                    DistantHarvestingContainer c = (DistantHarvestingContainer) element;
                    return c.getSessions().size() + " session(s), " + c.getTotalCatalogs() + " catalog(s), " + c.getTotalFragments() + " fragments"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                } else if (element instanceof DistantHarvestingSession) {
                    DistantHarvestingSession s = (DistantHarvestingSession) element;
                    return s.getCatalogs().size() + " catalog(s), " + s.getFragmentFolders().size() + " folder(s) (" + s.getTotalFragmentsCount() + " frags)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                } else if (element instanceof DistantThreddsResource) {
                    return ThreddsHarvesterUtils.getDistantCatalogSummary((DistantThreddsResource) element);
                } else if (element instanceof DistantFragmentFolder) {
                    return ((DistantFragmentFolder) element).getFragmentCount() + " fragment files"; //$NON-NLS-1$
                }
                return ""; //$NON-NLS-1$
            }
        });

        // Only sessions and catalogs carry a publication state; a session reads Published when
        // isAnyPublished is true for it, every other row shows a dash.
        TreeViewerColumn colPub = new TreeViewerColumn(treeViewer, SWT.NONE);
        colPub.getColumn().setText("Server Publication"); //$NON-NLS-1$
        colPub.getColumn().setWidth(130);
        colPub.setLabelProvider(new ColumnLabelProvider() {
            @Override
        	public String getText(Object element) {
                if (element instanceof DistantHarvestingSession) {
                    return ((DistantHarvestingSession) element).isAnyPublished() ? "Published" : "-"; //$NON-NLS-1$ //$NON-NLS-2$
                } else if (element instanceof DistantThreddsResource) {
                    return ((DistantThreddsResource) element).getPublicationLabel();
                }
                return "-"; //$NON-NLS-1$
            }
        });

        // Only catalogs show a status from the model here. Containers show theirs inside brackets,
        // and sessions and fragment folders show a fixed type label.
        TreeViewerColumn colStatus = new TreeViewerColumn(treeViewer, SWT.NONE);
        colStatus.getColumn().setText("Status"); //$NON-NLS-1$
        colStatus.getColumn().setWidth(120);
        colStatus.setLabelProvider(new ColumnLabelProvider() {
            @Override
        	public String getText(Object element) {
                if (element instanceof DistantHarvestingContainer) {
                    return "Container [" + ((DistantHarvestingContainer) element).getStatus() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
                } else if (element instanceof DistantHarvestingSession) {
                    return "Harvesting Session";
                } else if (element instanceof DistantThreddsResource) {
                    return ((DistantThreddsResource) element).getStatus();
                } else if (element instanceof DistantFragmentFolder) {
                    return "Fragment Folder";
                }
                return ""; //$NON-NLS-1$
            }
        });

        // Path details display text area
        selectedPathDetailsLabel = toolkit.createLabel(client, "Selected Remote Path: (none selected)"); //$NON-NLS-1$
        GridData gdDetails = new GridData(GridData.FILL_HORIZONTAL);
        gdDetails.horizontalSpan = 2;
        selectedPathDetailsLabel.setLayoutData(gdDetails);

        // Describes only the first selected element. The cast holds because a TreeViewer reports
        // structured selections, and clearing the selection restores the placeholder text.
        treeViewer.addSelectionChangedListener((SelectionChangedEvent event) -> {
            IStructuredSelection sel = (IStructuredSelection) event.getSelection();
            if (sel != null && !sel.isEmpty()) {
                Object elem = sel.getFirstElement();
                if (elem instanceof DistantHarvestingContainer) {
                    DistantHarvestingContainer c = (DistantHarvestingContainer) elem;
                    selectedPathDetailsLabel.setText("Container: " + c.getContainerName() + " (" + c.getContainerId() + ")   |   Sessions: " + c.getSessions().size() + "   |   Total Catalogs: " + c.getTotalCatalogs()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                } else if (elem instanceof DistantHarvestingSession) {
                    DistantHarvestingSession s = (DistantHarvestingSession) elem;
                    selectedPathDetailsLabel.setText("Session ID: " + s.getSessionId() + "   |   Catalogs: " + s.getCatalogs().size() + "   |   Fragment Folders: " + s.getFragmentFolders().size() + " (" + s.getTotalFragmentsCount() + " fragments)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                } else if (elem instanceof DistantThreddsResource) {
                    DistantThreddsResource res = (DistantThreddsResource) elem;
                    selectedPathDetailsLabel.setText("Remote Path: " + res.getRemotePath() + "   |   Session ID: " + res.getSessionId() + "   |   Relative: " + res.getRemoteRelativePath() + "   |   Size: " + res.getFormattedSize()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                } else if (elem instanceof DistantFragmentFolder) {
                    DistantFragmentFolder f = (DistantFragmentFolder) elem;
                    selectedPathDetailsLabel.setText("Fragment Folder: " + f.getRemotePath() + "   |   Session ID: " + f.getSessionId() + "   |   Fragments: " + f.getFragmentCount() + "   |   Size: " + f.getFormattedSize()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                }
            } else {
                selectedPathDetailsLabel.setText("Selected Remote Path: (none selected)"); //$NON-NLS-1$
            }
        });

        // Action control bar column
        Composite actionCol = toolkit.createComposite(client);
        actionCol.setLayout(new GridLayout(1, false));
        actionCol.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

        // Each button in this column calls the same private method as the matching context-menu
        // entry, so every action's behaviour lives once, in the methods further down.
        Button openEditorBtn = toolkit.createButton(actionCol, "Open in Catalog Editor", SWT.PUSH); //$NON-NLS-1$
        openEditorBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        openEditorBtn.setToolTipText("Fetch from distant workspace and open in THREDDS Catalog Editor (alongside fragments)"); //$NON-NLS-1$
        openEditorBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.openSelectedInCatalogEditor();
            }
        });

        Button syncSessionBtn = toolkit.createButton(actionCol, "Fetch Session to Local Workspace", SWT.PUSH); //$NON-NLS-1$
        syncSessionBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        syncSessionBtn.setToolTipText("Synchronize selected session or resource and all its fragments as a single logical unit into local Eclipse workspace"); //$NON-NLS-1$
        syncSessionBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.fetchSelectedToLocalWorkspace();
            }
        });

        Button downloadFolderBtn = toolkit.createButton(actionCol, "Download Session to Folder...", SWT.PUSH); //$NON-NLS-1$
        downloadFolderBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        downloadFolderBtn.setToolTipText("Download selected session resources (catalogs and fragments side-by-side) to a local directory"); //$NON-NLS-1$
        downloadFolderBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.downloadSelectedToFolder();
            }
        });

        Button downloadZipBtn = toolkit.createButton(actionCol, "Download Session as Archive (.zip)...", SWT.PUSH); //$NON-NLS-1$
        downloadZipBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        downloadZipBtn.setToolTipText("Compress selected session (catalogs and all fragments) into a single .zip archive file"); //$NON-NLS-1$
        downloadZipBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.downloadSelectedAsZip();
            }
        });

        Button publishBtn = toolkit.createButton(actionCol, "Publish to This Server", SWT.PUSH); //$NON-NLS-1$
        publishBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        publishBtn.setToolTipText("Register and publish selected distant catalog(s) to current THREDDS server"); //$NON-NLS-1$
        publishBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.publishSelectedToServer();
            }
        });

        Button copyPathBtn = toolkit.createButton(actionCol, "Copy Remote Path / Session ID", SWT.PUSH); //$NON-NLS-1$
        copyPathBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        copyPathBtn.setToolTipText("Copy the complete distant workspace path or session UUID to clipboard"); //$NON-NLS-1$
        copyPathBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.copySelectedRemotePath();
            }
        });

        Button rerunBtn = toolkit.createButton(actionCol, "Re-run Harvest", SWT.PUSH); //$NON-NLS-1$
        rerunBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        rerunBtn.setToolTipText("Re-run harvesting for the selected catalog destination"); //$NON-NLS-1$
        rerunBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.rerunSelectedHarvest();
            }
        });

        Button refreshFilesBtn = toolkit.createButton(actionCol, "Refresh Distant Files", SWT.PUSH); //$NON-NLS-1$
        refreshFilesBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        refreshFilesBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.refresh();
            }
        });

        Button deleteBtn = toolkit.createButton(actionCol, "Delete on Distant WS", SWT.PUSH); //$NON-NLS-1$
        deleteBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        deleteBtn.setToolTipText("Delete selected resource or session from the distant harvester target workspace"); //$NON-NLS-1$
        deleteBtn.addSelectionListener(new SelectionAdapter() {
            @Override
        	public void widgetSelected(SelectionEvent e) {
                ThreddsHarvesterPage.this.deleteSelectedFile();
            }
        });

        // Double-click on a catalog opens it in the editor. On a session it opens the first
        // catalog, or toggles expansion when the session has none. On a container it only toggles
        // expansion, and fragment folders do nothing.
        treeViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
        	public void doubleClick(DoubleClickEvent event) {
                IStructuredSelection sel = (IStructuredSelection) event.getSelection();
                if (sel != null && !sel.isEmpty()) {
                    Object elem = sel.getFirstElement();
                    if (elem instanceof DistantThreddsResource) {
                        ThreddsHarvesterPage.this.openSelectedInCatalogEditor();
                    } else if (elem instanceof DistantHarvestingSession) {
                        DistantHarvestingSession s = (DistantHarvestingSession) elem;
                        if (!s.getCatalogs().isEmpty()) {
                            ThreddsHarvesterPage.this.openSelectedInCatalogEditor();
                        } else {
                            boolean expanded = treeViewer.getExpandedState(s);
                            treeViewer.setExpandedState(s, !expanded);
                        }
                    } else if (elem instanceof DistantHarvestingContainer) {
                        boolean expanded = treeViewer.getExpandedState(elem);
                        treeViewer.setExpandedState(elem, !expanded);
                    }
                }
            }
        });

        // setRemoveAllWhenShown makes the menu be rebuilt by fillContextMenu each time it opens,
        // so entries never accumulate. The entries are not enabled or disabled by selection; each
        // action checks the selection itself when run.
        MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            @Override
        	public void menuAboutToShow(IMenuManager manager) {
                ThreddsHarvesterPage.this.fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
        treeViewer.getControl().setMenu(menu);
    }

    /**
     * Offers the same actions as the button column plus the EC2 wizard; the separator sets refresh
     * and delete apart from the transfer, publish and launch entries.
     */
    private void fillContextMenu(IMenuManager manager) {
        manager.add(new Action("Open in Catalog Editor") { //$NON-NLS-1$
            @Override
            public void run() { ThreddsHarvesterPage.this.openSelectedInCatalogEditor(); }
        });
        manager.add(new Action("Fetch to Local Workspace (Session Unit)") { //$NON-NLS-1$
            @Override
            public void run() { ThreddsHarvesterPage.this.fetchSelectedToLocalWorkspace(); }
        });
        manager.add(new Action("Download Session to Folder...") { //$NON-NLS-1$
            @Override
            public void run() { ThreddsHarvesterPage.this.downloadSelectedToFolder(); }
        });
        manager.add(new Action("Download Session as Archive (.zip)...") { //$NON-NLS-1$
            @Override
            public void run() { ThreddsHarvesterPage.this.downloadSelectedAsZip(); }
        });
        manager.add(new Action("Publish to This Server") { //$NON-NLS-1$
            @Override
            public void run() { ThreddsHarvesterPage.this.publishSelectedToServer(); }
        });
        manager.add(new Action("Copy Remote Path / Session ID") { //$NON-NLS-1$
            @Override
            public void run() { ThreddsHarvesterPage.this.copySelectedRemotePath(); }
        });
        manager.add(new Action("Re-run Harvest") { //$NON-NLS-1$
            @Override
            public void run() { ThreddsHarvesterPage.this.rerunSelectedHarvest(); }
        });
        manager.add(new Action("Launch Harvester on AWS EC2...") { //$NON-NLS-1$
            @Override
            public void run() { ThreddsHarvesterPage.this.openEc2LaunchWizard(); }
        });
        manager.add(new Separator());
        manager.add(new Action("Refresh Distant Files") { //$NON-NLS-1$
            @Override
            public void run() { ThreddsHarvesterPage.this.refresh(); }
        });
        manager.add(new Action("Delete on Distant Workspace") { //$NON-NLS-1$
            @Override
            public void run() { ThreddsHarvesterPage.this.deleteSelectedFile(); }
        });
    }

    /**
     * Copies a key for the first selected row: the remote path for catalogs and fragment folders,
     * the session id for sessions and the full container id for containers. A null or empty value
     * leaves the clipboard untouched.
     */
    private void copySelectedRemotePath() {
        IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
        if (sel != null && !sel.isEmpty()) {
            Object elem = sel.getFirstElement();
            String textToCopy = ""; //$NON-NLS-1$
            if (elem instanceof DistantThreddsResource) {
                textToCopy = ((DistantThreddsResource) elem).getRemotePath();
            } else if (elem instanceof DistantFragmentFolder) {
                textToCopy = ((DistantFragmentFolder) elem).getRemotePath();
            } else if (elem instanceof DistantHarvestingSession) {
                textToCopy = ((DistantHarvestingSession) elem).getSessionId();
            } else if (elem instanceof DistantHarvestingContainer) {
                textToCopy = ((DistantHarvestingContainer) elem).getContainerId();
            }
            if (textToCopy != null && !textToCopy.isEmpty()) {
                // A new SWT Clipboard is made for each copy and disposed in finally, since it
                // holds native resources that are not freed otherwise.
                Clipboard cb = new Clipboard(getSite().getShell().getDisplay());
                try {
                    cb.setContents(new Object[] { textToCopy },
                            new Transfer[] { TextTransfer.getInstance() });
                } finally {
                    cb.dispose();
                }
            }
        }
    }

    /**
     * Refreshes both environment status and distant resource list.
     */
    public void refresh() {
        // Status is refreshed first, then the path: trimmed combo text replaces
        // currentRemoteWorkspacePath only when non-empty, so through the refresh buttons a cleared
        // combo rescans the previous path. The rescan and every status probe run synchronously on
        // the calling thread, which is the UI thread for each caller in this class.
        refreshStatus();
        if (remoteWorkspaceCombo != null && !remoteWorkspaceCombo.isDisposed()) {
            String txt = remoteWorkspaceCombo.getText().trim();
            if (!txt.isEmpty()) {
                this.currentRemoteWorkspacePath = txt;
            }
        }
        // The old result is dropped before the new one is added, so a scan that throws leaves the
        // list empty and the exception reaches the caller.
        this.distantContainers.clear();
        this.distantContainers.addAll(ThreddsHarvesterUtils.findDistantHarvestingContainers(server, currentRemoteWorkspacePath));
        
        if (treeViewer != null && treeViewer.getControl() != null && !treeViewer.getControl().isDisposed()) {
            // expandToLevel(2) opens every container so its sessions show, while sessions stay
            // collapsed; the filter listener opens one level deeper.
            treeViewer.setInput(this.distantContainers);
            treeViewer.refresh();
            treeViewer.expandToLevel(2); 
        }
    }

    /**
     * Isolates references to the Docker client classes so that a missing Docker bundle
     * surfaces as a catchable error in the caller.
     */
    private static class DockerProbeHelper {
        static boolean isDockerAvailable() {
            return DockerDoctor.instance.isDockerAvailable();
        }

        static DockerContainerInspectInfo inspectContainer(String containerName) {
            return DockerDoctor.instance.inspectContainer(containerName);
        }
    }

    /**
     * Catching Throwable rather than Exception also absorbs linkage errors such as
     * NoClassDefFoundError, raised when the helper's Docker references cannot be resolved. Those
     * errors and any other failure of the probe become a plain false.
     */
    private boolean isDockerAvailableSafe() {
        try {
            return DockerProbeHelper.isDockerAvailable();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads the runner's running flags and last or active configuration, then writes the state,
     * execution-mode and container labels, skipping any label not yet created or already disposed.
     * Example: local and EC2 runs both active give the text ● RUNNING (Local, EC2).
     */
    private void refreshStatus() {
        HarvestingRunnerService runner = HarvestingRunnerService.getInstance();
        boolean running = runner.isHarvestingRunning();
        boolean localRunning = runner.isLocalHarvestRunning();
        boolean dockerRunning = runner.isDistantDockerHarvestRunning();
        boolean ec2Running = runner.isEc2HarvestRunning();
        
        String stateText;
        // RUNNING takes precedence over DEPLOYED, which takes precedence over IDLE; the per-target
        // flags only decide which names appear inside the parentheses.
        if (running) {
            List<String> activeTargets = new ArrayList<>();
            if (localRunning) activeTargets.add("Local"); //$NON-NLS-1$
            if (dockerRunning) activeTargets.add("Docker"); //$NON-NLS-1$
            if (ec2Running) activeTargets.add("EC2"); //$NON-NLS-1$
            stateText = "● RUNNING (" + String.join(", ", activeTargets) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        } else if (runner.isHarvesterDeployed()) {
            stateText = "● DEPLOYED (Container present in Docker)"; //$NON-NLS-1$
        } else {
            stateText = "○ IDLE / STOPPED"; //$NON-NLS-1$
        }

        if (statusLabel != null && !statusLabel.isDisposed()) {
            statusLabel.setText(stateText);
        }

        HarvestingConfiguration lastCfg = runner.getLastOrActiveConfiguration();
        if (targetLabel != null && !targetLabel.isDisposed()) {
            // An SFTP server shows its host, or the word remote when it has none. Otherwise the
            // label shows the last configuration's execution-mode label, or fixed text when there
            // is no configuration or no mode.
            if (server != null && server.getServerType() == ServerType.REMOTE_SFTP) {
                targetLabel.setText("Remote SFTP / SSH Server (" + (server.getHost() != null ? server.getHost() : "remote") + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                targetLabel.setText(lastCfg != null && lastCfg.getExecutionMode() != null ? lastCfg.getExecutionMode().getLabel() : "Local / Docker"); //$NON-NLS-1$
            }
        }

        if (remoteWorkspaceLabel != null && !remoteWorkspaceLabel.isDisposed()) {
            if (server != null && server.getServerType() == ServerType.REMOTE_SFTP) {
                String rPath = (server.getRemoteDataPath() != null && !server.getRemoteDataPath().isEmpty()) ? server.getRemoteDataPath() : "/usr/local/data"; //$NON-NLS-1$
                remoteWorkspaceLabel.setText(rPath + " [SFTP Server: " + (server.getHost() != null ? server.getHost() : "remote") + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } else {
                String tgtFile = (lastCfg != null && lastCfg.getTargetFile() != null && !lastCfg.getTargetFile().isEmpty()) ? lastCfg.getTargetFile() : "/usr/local/data/harvested_catalog.thredds"; //$NON-NLS-1$
                String cName = (lastCfg != null && lastCfg.getDockerContainerName() != null && !lastCfg.getDockerContainerName().isEmpty()) ? lastCfg.getDockerContainerName() : "thredds-harvester"; //$NON-NLS-1$
                remoteWorkspaceLabel.setText(tgtFile + " (Container: " + cName + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }

        if (containerLabel != null && !containerLabel.isDisposed()) {
            if (server != null && server.getServerType() == ServerType.REMOTE_SFTP) {
                // Reachability is probed on every refresh. The host falls back to localhost, a
                // port of zero or less to 22, and a null user is shown as root. Example: host h,
                // port 0 and no user give SFTP: h:22 [...] (User: root).
                boolean reachable = ThreddsSftpClient.getInstance().isSftpReachable(server);
                String status = reachable ? "REACHABLE / READY" : "UNREACHABLE"; //$NON-NLS-1$ //$NON-NLS-2$
                String host = server.getHost() != null ? server.getHost() : "localhost";
                int port = server.getSftpPort() > 0 ? server.getSftpPort() : 22;
                containerLabel.setText("SFTP: " + host + ":" + port + " [" + status + "] (User: " + (server.getSftpUser() != null ? server.getSftpUser() : "root") + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            } else if (isDockerAvailableSafe()) {
                // Only reached for servers that are not SFTP and when the availability probe
                // succeeded; the inspected container name is fixed, not read from the
                // configuration.
                try {
                    DockerContainerInspectInfo info = DockerProbeHelper.inspectContainer("thredds-harvester"); //$NON-NLS-1$
                    if (info != null) {
                        String status = info.isRunning() ? "RUNNING" : "STOPPED"; //$NON-NLS-1$ //$NON-NLS-2$
                        String cid = info.getContainerId();
                        // Ids longer than 12 characters are cut to their first 12, so a
                        // 64-character id shows its 12-character prefix; shorter or null ids are
                        // used as they are.
                        String shortId = cid != null && cid.length() > 12 ? cid.substring(0, 12) : cid;
                        containerLabel.setText("thredds-harvester [" + status + "] (ID: " + shortId + ", Ports: 8080, 21)"); //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        containerLabel.setText("thredds-harvester: Container not deployed in Docker"); //$NON-NLS-1$
                    }
                } catch (Throwable t) {
                    // Any inspection failure, linkage errors included, ends up in the label
                    // instead of propagating, so refresh still goes on to rescan.
                    containerLabel.setText("thredds-harvester: " + t.getMessage()); //$NON-NLS-1$
                }
            } else {
                containerLabel.setText("Docker daemon not available"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Resolves the first selected row to one catalog: the row itself, a session's first catalog,
     * or the first catalog of a container's first session. Fragment folders, empty sessions and
     * containers whose first session is empty resolve to nothing and get an information dialog.
     */
    private void openSelectedInCatalogEditor() {
        IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
        if (sel == null || sel.isEmpty()) {
            return;
        }
        Object elem = sel.getFirstElement();
        DistantThreddsResource targetRes;
        if (elem instanceof DistantThreddsResource) {
            targetRes = (DistantThreddsResource) elem;
        } else if (elem instanceof DistantHarvestingSession) {
            DistantHarvestingSession s = (DistantHarvestingSession) elem;
            targetRes = !s.getCatalogs().isEmpty() ? s.getCatalogs().get(0) : null;
        } else if (elem instanceof DistantHarvestingContainer) {
            DistantHarvestingContainer c = (DistantHarvestingContainer) elem;
            targetRes = (!c.getSessions().isEmpty() && !c.getSessions().get(0).getCatalogs().isEmpty()) ? c.getSessions().get(0).getCatalogs().get(0) : null;
        } else {
            targetRes = null;
        }

        if (targetRes == null) {
            MessageDialog.openInformation(getSite().getShell(), "Open Catalog Editor", //$NON-NLS-1$
                    "No THREDDS catalog file found in the selected node."); //$NON-NLS-1$
            return;
        }

        // Fetching runs in a background job, and opening the editor is posted back with asyncExec
        // because workbench pages must be used on the UI thread. When the sync yields no existing
        // file, the job ends OK without opening anything.
        Job fetchJob = new Job("Opening distant catalog: " + targetRes.getName()) { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    IFile file = ThreddsHarvesterUtils.syncDistantResourceToWorkspace(targetRes, null, monitor);
                    if (file != null && file.exists()) {
                        Display.getDefault().asyncExec(() -> {
                            try {
                                IWorkbenchPage page = getSite().getPage();
                                IDE.openEditor(page, file);
                            } catch (Throwable t) {
                                MessageDialog.openError(getSite().getShell(), "Open Catalog Editor", //$NON-NLS-1$
                                        "Failed to open " + file.getName() + ": " + t.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        });
                    }
                    return Status.OK_STATUS;
                } catch (Throwable t) {
                    // Failures are logged through ThreddsLogUtil and returned as an ERROR status
                    // for the job framework to report.
                    ThreddsLogUtil.error("ThreddsHarvesterPage", "Failed to fetch distant catalog: " + t.getMessage(), t); //$NON-NLS-1$ //$NON-NLS-2$
                    return new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.thredds.server.editor", //$NON-NLS-1$
                            "Failed opening distant catalog: " + t.getMessage(), t); //$NON-NLS-1$
                }
            }
        };
        // Marks the job as user-initiated so the workbench shows its progress to the user.
        fetchJob.setUser(true);
        fetchJob.schedule();
    }

    /**
     * The selected element is read on the UI thread before scheduling, because the job cannot
     * touch the viewer. Each branch syncs a different unit: a whole session, one catalog, one
     * fragment folder, or every session of a container. Each then reports and rescans on the UI
     * thread.
     */
    private void fetchSelectedToLocalWorkspace() {
        IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
        if (sel == null || sel.isEmpty()) {
            return;
        }
        Object elem = sel.getFirstElement();
        
        Job fetchJob = new Job("Fetching harvested unit to workspace") { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    if (elem instanceof DistantHarvestingSession) {
                        DistantHarvestingSession s = (DistantHarvestingSession) elem;
                        ThreddsHarvesterUtils.syncDistantSessionToWorkspace(s, null, monitor);
                        
                        // Calculate the actual number of transferred fragment files
                        int actualTransferredFragments = 0;
                        // The count looks in the project named harvest_ plus the session id, or
                        // harvest_session when there is no id; session id 42 gives harvest_42. If
                        // that project does not exist the count stays zero.
                        String prjName = "harvest_" + (s.getSessionId() != null ? s.getSessionId() : "session"); //$NON-NLS-1$ //$NON-NLS-2$
                        IProject prj = ResourcesPlugin.getWorkspace().getRoot().getProject(prjName);
                        if (prj != null && prj.exists()) {
                            for (DistantFragmentFolder folder : s.getFragmentFolders()) {
                                // Each fragment folder is looked up inside the project by its
                                // remote relative path, falling back to its name when that path is
                                // null or empty; folders not found add nothing to the count.
                                String rel = folder.getRemoteRelativePath();
                                if (rel == null || rel.isEmpty()) {
                                    rel = folder.getName();
                                }
                                IFolder target = prj.getFolder(new Path(rel));
                                if (target != null && target.exists()) {
                                    actualTransferredFragments += ThreddsHarvesterUtils.countFilesInContainer(target);
                                }
                            }
                        }
                        
                        final int finalActualFragments = actualTransferredFragments;
                        final String finalPrjName = prjName;
                        Display.getDefault().asyncExec(() -> {
                            // Warns only when the session lists fragments but none were counted
                            // locally; a session without fragments, or with at least one counted
                            // file, gets the success message.
                            if (s.getTotalFragmentsCount() > 0 && finalActualFragments == 0) {
                                MessageDialog.openWarning(getSite().getShell(), "Harvesting Session Synchronized (No Fragments)", //$NON-NLS-1$
                                        "Catalogs for session '" + s.getSessionId() + "' were synchronized into project '" + finalPrjName + "', but 0 fragment files were retrieved.\n\nPlease verify that the Docker container ('" + (s.getContainerName() != null ? s.getContainerName() : "thredds-harvester") + "') is running or that the workspace directory is mounted on the host."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            } else {
                                MessageDialog.openInformation(getSite().getShell(), "Harvesting Session Synchronized", //$NON-NLS-1$
                                        "Harvesting session '" + s.getSessionId() + "' successfully synchronized into project '" + finalPrjName + "':\n" + s.getCatalogs().size() + " catalog(s) and " + s.getFragmentFolders().size() + " fragment folder(s) (" + finalActualFragments + " fragment files) transferred side-by-side."); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                            ThreddsHarvesterPage.this.refresh();
                        });
                    } else if (elem instanceof DistantThreddsResource) {
                        DistantThreddsResource res = (DistantThreddsResource) elem;
                        IFile file = ThreddsHarvesterUtils.syncDistantResourceToWorkspace(res, null, monitor);
                        Display.getDefault().asyncExec(() -> {
                            MessageDialog.openInformation(getSite().getShell(), "Distant Catalog Synchronized", //$NON-NLS-1$
                                    "Catalog '" + res.getName() + "' and its sibling fragments successfully synchronized into workspace:\n" + (file != null ? file.getFullPath().toString() : res.getName())); //$NON-NLS-1$ //$NON-NLS-2$
                            ThreddsHarvesterPage.this.refresh();
                        });
                    } else if (elem instanceof DistantFragmentFolder) {
                        DistantFragmentFolder folder = (DistantFragmentFolder) elem;
                        IFolder targetFolder = ThreddsHarvesterUtils.syncDistantFragmentFolderToWorkspace(folder, null, monitor);
                        
                        // Counted inside the job, off the UI thread. A null target folder gives
                        // zero files and an empty project name in the message.
                        final int actualCount = targetFolder != null ? ThreddsHarvesterUtils.countFilesInContainer(targetFolder) : 0;
                        final String prjName = targetFolder != null ? targetFolder.getProject().getName() : ""; //$NON-NLS-1$
                        Display.getDefault().asyncExec(() -> {
                            if (folder.getFragmentCount() > 0 && actualCount == 0) {
                                MessageDialog.openWarning(getSite().getShell(), "Fragment Folder Synchronized (No Fragments)", //$NON-NLS-1$
                                        "Fragment folder '" + folder.getName() + "' was created in workspace project '" + prjName + "', but 0 fragment files were retrieved from the container."); //$NON-NLS-1$ //$NON-NLS-2$
                            } else {
                                MessageDialog.openInformation(getSite().getShell(), "Fragment Folder Synchronized", //$NON-NLS-1$
                                        "Fragment folder '" + folder.getName() + "' (" + actualCount + " fragment files) successfully synchronized into workspace project '" + prjName + "'."); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                            ThreddsHarvesterPage.this.refresh();
                        });
                    } else if (elem instanceof DistantHarvestingContainer) {
                        // Sessions are synced one after another; an exception in any of them ends
                        // the loop, skips the dialog and the rescan, and fails the job.
                        DistantHarvestingContainer c = (DistantHarvestingContainer) elem;
                        for (DistantHarvestingSession s : c.getSessions()) {
                            ThreddsHarvesterUtils.syncDistantSessionToWorkspace(s, null, monitor);
                        }
                        Display.getDefault().asyncExec(() -> {
                            MessageDialog.openInformation(getSite().getShell(), "Container Synchronized", //$NON-NLS-1$
                                    "All sessions for container '" + c.getContainerName() + "' (" + c.getSessions().size() + " session(s)) synchronized into their respective harvest_<SessionID> projects in the workspace."); //$NON-NLS-1$ //$NON-NLS-2$
                            ThreddsHarvesterPage.this.refresh();
                        });
                    }
                    return Status.OK_STATUS;
                } catch (Throwable t) {
                    ThreddsLogUtil.error("ThreddsHarvesterPage", "Fetch failed: " + t.getMessage(), t); //$NON-NLS-1$ //$NON-NLS-2$
                    return new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.thredds.server.editor", //$NON-NLS-1$
                            "Fetch failed: " + t.getMessage(), t); //$NON-NLS-1$
                }
            }
        };
        fetchJob.setUser(true);
        fetchJob.schedule();
    }

    /**
     * The destination directory is chosen on the UI thread before the job starts; cancelling or a
     * blank path ends the action here. Only the first selected element is downloaded.
     */
    private void downloadSelectedToFolder() {
        IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
        if (sel == null || sel.isEmpty()) {
            return;
        }

        DirectoryDialog dlg = new DirectoryDialog(getSite().getShell(), SWT.SAVE);
        dlg.setText("Select Destination Folder"); //$NON-NLS-1$
        dlg.setMessage("Choose the local folder where the harvested session or resources will be saved side-by-side:"); //$NON-NLS-1$
        String chosenPath = dlg.open();
        if (chosenPath == null || chosenPath.trim().isEmpty()) {
            return;
        }

        final File targetDir = new File(chosenPath.trim());
        Object elem = sel.getFirstElement();

        Job downloadJob = new Job("Downloading harvested unit to local folder") { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    if (elem instanceof DistantHarvestingSession) {
                        DistantHarvestingSession s = (DistantHarvestingSession) elem;
                        ThreddsHarvesterUtils.downloadDistantSessionToFolder(s, targetDir, monitor);
                        Display.getDefault().asyncExec(() -> {
                            MessageDialog.openInformation(getSite().getShell(), "Session Downloaded", //$NON-NLS-1$
                                    "Session '" + s.getSessionId() + "' downloaded to:\n" + targetDir.getAbsolutePath() + "\n(" + s.getCatalogs().size() + " catalog(s), " + s.getFragmentFolders().size() + " fragment folder(s))"); //$NON-NLS-1$ //$NON-NLS-2$
                        });
                    } else if (elem instanceof DistantThreddsResource) {
                        // A catalog tied to a session downloads that whole session into the
                        // folder. Only a catalog without a session is fetched alone and written
                        // under its own name, replacing any file of that name.
                        DistantThreddsResource res = (DistantThreddsResource) elem;
                        if (res.getSession() != null) {
                            ThreddsHarvesterUtils.downloadDistantSessionToFolder(res.getSession(), targetDir, monitor);
                        } else {
                            byte[] data = ThreddsHarvesterUtils.fetchDistantResourceContent(res);
                            if (data != null) {
                                Files.write(new File(targetDir, res.getName()).toPath(), data);
                            }
                        }
                        Display.getDefault().asyncExec(() -> {
                            MessageDialog.openInformation(getSite().getShell(), "Resource Downloaded", //$NON-NLS-1$
                                    "Catalog '" + res.getName() + "' downloaded to:\n" + targetDir.getAbsolutePath()); //$NON-NLS-1$
                        });
                    } else if (elem instanceof DistantFragmentFolder) {
                        DistantFragmentFolder folder = (DistantFragmentFolder) elem;
                        ThreddsHarvesterUtils.fetchDistantDirectory(folder, targetDir, monitor);
                        Display.getDefault().asyncExec(() -> {
                            MessageDialog.openInformation(getSite().getShell(), "Fragment Folder Downloaded", //$NON-NLS-1$
                                    "Fragment folder '" + folder.getName() + "' downloaded to:\n" + targetDir.getAbsolutePath()); //$NON-NLS-1$
                        });
                    } else if (elem instanceof DistantHarvestingContainer) {
                        // Each session goes to its own subfolder named session- plus its id, so
                        // session 7 lands in <dir>/session-7 and the sessions of one container do
                        // not mix.
                        DistantHarvestingContainer c = (DistantHarvestingContainer) elem;
                        for (DistantHarvestingSession s : c.getSessions()) {
                            File subDir = new File(targetDir, "session-" + s.getSessionId()); //$NON-NLS-1$
                            ThreddsHarvesterUtils.downloadDistantSessionToFolder(s, subDir, monitor);
                        }
                        Display.getDefault().asyncExec(() -> {
                            MessageDialog.openInformation(getSite().getShell(), "Container Downloaded", //$NON-NLS-1$
                                    "All sessions for container '" + c.getContainerName() + "' downloaded to:\n" + targetDir.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
                        });
                    }
                    return Status.OK_STATUS;
                } catch (Throwable t) {
                    ThreddsLogUtil.error("ThreddsHarvesterPage", "Download failed: " + t.getMessage(), t); //$NON-NLS-1$ //$NON-NLS-2$
                    return new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.thredds.server.editor", //$NON-NLS-1$
                            "Download failed: " + t.getMessage(), t); //$NON-NLS-1$
                }
            }
        };
        downloadJob.setUser(true);
        downloadJob.schedule();
    }

    /**
     * Archives exactly one session, taken from the first selected row: the session itself, the
     * session of a catalog or fragment folder, or a container's first session only.
     */
    private void downloadSelectedAsZip() {
        IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
        if (sel == null || sel.isEmpty()) {
            return;
        }

        Object elem = sel.getFirstElement();
        DistantHarvestingSession session = null;
        if (elem instanceof DistantHarvestingSession) {
            session = (DistantHarvestingSession) elem;
        } else if (elem instanceof DistantThreddsResource) {
            session = ((DistantThreddsResource) elem).getSession();
        } else if (elem instanceof DistantFragmentFolder) {
            session = ((DistantFragmentFolder) elem).getSession();
        } else if (elem instanceof DistantHarvestingContainer) {
            DistantHarvestingContainer c = (DistantHarvestingContainer) elem;
            session = !c.getSessions().isEmpty() ? c.getSessions().get(0) : null;
        }

        if (session == null) {
            MessageDialog.openInformation(getSite().getShell(), "Download Archive", //$NON-NLS-1$
                    "Please select a harvesting session or related resource to download as a .zip archive."); //$NON-NLS-1$
            return;
        }

        FileDialog dlg = new FileDialog(getSite().getShell(), SWT.SAVE);
        dlg.setText("Save Harvesting Session as Zip Archive"); //$NON-NLS-1$
        dlg.setFilterExtensions(new String[] { "*.zip", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
        // The proposed file name embeds the session id, for example harvesting-session-42.zip.
        dlg.setFileName("harvesting-session-" + session.getSessionId() + ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
        String chosenPath = dlg.open();

        if (chosenPath == null || chosenPath.trim().isEmpty()) {
            return;
        }

        final File targetZip = new File(chosenPath.trim());
        final DistantHarvestingSession finalSession = session;

        Job zipJob = new Job("Exporting session to zip archive") { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    ThreddsHarvesterUtils.downloadDistantSessionAsZip(finalSession, targetZip, monitor);
                    Display.getDefault().asyncExec(() -> {
                        // The size is whole kilobytes rounded down, read after the export
                        // returned: 1,500 bytes shows as 1 KB, and anything under 1,024 bytes as 0
                        // KB.
                        MessageDialog.openInformation(getSite().getShell(), "Session Archive Created", //$NON-NLS-1$
                                "Harvesting session '" + finalSession.getSessionId() + "' successfully exported to:\n" + targetZip.getAbsolutePath() + " (" + (targetZip.length() / 1024) + " KB)"); //$NON-NLS-1$ //$NON-NLS-2$
                    });
                    return Status.OK_STATUS;
                } catch (Throwable t) {
                    ThreddsLogUtil.error("ThreddsHarvesterPage", "Zip export failed: " + t.getMessage(), t); //$NON-NLS-1$ //$NON-NLS-2$
                    return new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.thredds.server.editor", //$NON-NLS-1$
                            "Zip export failed: " + t.getMessage(), t); //$NON-NLS-1$
                }
            }
        };
        zipJob.setUser(true);
        zipJob.schedule();
    }

    /**
     * Unlike the other actions this one walks every selected row. Catalogs are published one by
     * one, sessions publish each of their catalogs, and other row types are skipped. The subspace
     * is asked for once for the whole selection, and everything runs on the UI thread.
     */
    private void publishSelectedToServer() {
        if (server == null) {
            MessageDialog.openWarning(getSite().getShell(), "Publish to Server", "No active THREDDS server configured."); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
        if (sel == null || sel.isEmpty()) {
            return;
        }
        List<?> elements = sel.toList();

        // Prompt user for the target dataset scan subspace
        List<DatasetScanSubspace> subspaces = DatasetScanSubspace.extractSubspaces(server);
        // The dialog's default value is the first subspace extracted from the server, or Testdata
        // when there is none; a blank answer also falls back to Testdata.
        String targetSubspace = "Testdata"; //$NON-NLS-1$
        if (!subspaces.isEmpty()) {
            targetSubspace = subspaces.get(0).getName();
        }

        InputDialog dlg = new InputDialog(
                getSite().getShell(),
                "Publish Distant Catalog to THREDDS Server", //$NON-NLS-1$
                "Enter the target DatasetScan subspace or section for the distant catalog(s):", //$NON-NLS-1$
                targetSubspace,
                null
        );
        if (dlg.open() != org.eclipse.jface.window.Window.OK) {
            return;
        }
        String chosenSubspace = (dlg.getValue() != null && !dlg.getValue().trim().isEmpty()) ? dlg.getValue().trim() : "Testdata"; //$NON-NLS-1$

        try {
            for (Object elem : elements) {
                if (elem instanceof DistantThreddsResource) {
                    ThreddsHarvesterUtils.publishDistantResourceToServer((DistantThreddsResource) elem, server, chosenSubspace);
                } else if (elem instanceof DistantHarvestingSession) {
                    for (DistantThreddsResource res : ((DistantHarvestingSession) elem).getCatalogs()) {
                        ThreddsHarvesterUtils.publishDistantResourceToServer(res, server, chosenSubspace);
                    }
                }
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException stops the loop at the element that threw; catalogs handled
            // before it are not reverted.
            MessageDialog.openError(getSite().getShell(), "Publish to Server", e.getMessage()); //$NON-NLS-1$
        }
        // Mark editor dirty so user can save the server config
        if (getEditor() instanceof ThreddsServerEditor) {
            ((ThreddsServerEditor) getEditor()).setDirty(true);
        }
        // Registry listeners are told the server changed before this page rescans and confirms.
        ThreddsServerRegistry.getInstance().notifyServerChanged(server);
        refresh();
        MessageDialog.openInformation(getSite().getShell(), "Publish to Server", //$NON-NLS-1$
                "Distant catalog(s) successfully registered for publication to server '" + server.getName() + "'."); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Only a catalog, or a session with at least one catalog, can be re-run; any other row does
     * nothing and shows no message. The target path is the catalog's distant path, or for a
     * session its first catalog's.
     */
    private void rerunSelectedHarvest() {
        IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
        if (sel == null || sel.isEmpty()) {
            return;
        }
        Object elem = sel.getFirstElement();
        String targetPath = null;
        if (elem instanceof DistantThreddsResource) {
            targetPath = ((DistantThreddsResource) elem).getDistantPath();
        } else if (elem instanceof DistantHarvestingSession) {
            DistantHarvestingSession s = (DistantHarvestingSession) elem;
            if (!s.getCatalogs().isEmpty()) {
                targetPath = s.getCatalogs().get(0).getDistantPath();
            }
        }

        if (targetPath != null) {
            // The cast cannot fail here: targetPath is only non-null for a catalog, or for a
            // session that has at least one catalog.
            final DistantThreddsResource catalog = elem instanceof DistantThreddsResource ? (DistantThreddsResource) elem : ((DistantHarvestingSession) elem).getCatalogs().get(0);
            // A fresh configuration, not the runner's last one. It is named Harvest: plus the
            // target file name, so /data/a/cat.xml gives Harvest: cat.xml, and it writes to the
            // target path with 4 threads. REMOTE_SFTP mode is set only for SFTP servers.
            HarvestingConfiguration config = new HarvestingConfiguration();
            config.setName("Harvest: " + new File(targetPath).getName()); //$NON-NLS-1$
            config.setTargetFile(targetPath);
            config.setNbThreads(4);
            if (server != null && server.getServerType() == ServerType.REMOTE_SFTP) {
                config.setExecutionMode(HarvestingConfiguration.ExecutionMode.REMOTE_SFTP);
            }

            Job job = new Job("THREDDS Distant Harvest: " + new File(targetPath).getName()) { //$NON-NLS-1$
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    try { // the harvester's source: the catalog, fetched into the workspace
                        config.setSourceFile(ThreddsHarvesterUtils.syncDistantResourceToWorkspace(catalog, null, monitor).getFullPath().toString());
                    } catch (Exception e) {
                        // A sync that throws, or that returns null and so fails on getFullPath,
                        // ends the job with an ERROR status naming the distant path before any
                        // harvest starts.
                        return new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.thredds.server.editor", "Failed to fetch " + catalog.getDistantPath() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    return HarvestingRunnerService.getInstance().runDistantDockerHarvest(config, monitor);
                }
            };
            job.setUser(true);
            job.schedule();
            // Shown right after scheduling, so it confirms only that the run started, not its
            // outcome.
            MessageDialog.openInformation(getSite().getShell(), "Distant Harvester Launched", //$NON-NLS-1$
                    "Harvesting started for distant destination '" + targetPath + "' in the background."); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Captures the runner's last or active configuration on the UI thread at click time; a
     * different configuration becoming active later does not replace it for this run.
     */
    private void runLocalHarvest() {
        final HarvestingConfiguration config = HarvestingRunnerService.getInstance().getLastOrActiveConfiguration();
        Job job = new Job("Local THREDDS Harvest") { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                return HarvestingRunnerService.getInstance().runLocalHarvest(config, monitor);
            }
        };
        job.setUser(true);
        job.schedule();
    }

    /**
     * Same pattern as runLocalHarvest, with the configuration captured at click time and handed to
     * the distant Docker run in a user job.
     */
    private void runDistantDockerHarvest() {
        final HarvestingConfiguration config = HarvestingRunnerService.getInstance().getLastOrActiveConfiguration();
        Job job = new Job("Distant Docker THREDDS Harvest") { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                return HarvestingRunnerService.getInstance().runDistantDockerHarvest(config, monitor);
            }
        };
        job.setUser(true);
        job.schedule();
    }

    /**
     * Stops the Docker harvest first, then the active local harvester when one exists, and then
     * posts a refresh to the UI thread. An exception from either stop call ends the job before
     * that refresh.
     */
    private void stopHarvester() {
        Job job = new Job("Stopping THREDDS Harvester") { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                HarvestingRunnerService.getInstance().stopDistantDockerHarvest(monitor);
                if (HarvestingRunnerService.getInstance().getActiveLocalHarvester() != null) {
                    HarvestingRunnerService.getInstance().getActiveLocalHarvester().stop();
                }
                Display.getDefault().asyncExec(() -> ThreddsHarvesterPage.this.refresh());
                return Status.OK_STATUS;
            }
        };
        job.setUser(true);
        job.schedule();
    }

    /**
     * Deletes the first selected row after confirmation; containers have no branch and are
     * ignored. The tree is rescanned before the result dialog appears, so the row is already gone,
     * or still there on failure, when the message shows.
     */
    private void deleteSelectedFile() {
        IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
        if (sel == null || sel.isEmpty()) {
            return;
        }
        Object elem = sel.getFirstElement();
        if (elem instanceof DistantThreddsResource) {
            DistantThreddsResource res = (DistantThreddsResource) elem;
            boolean confirm = MessageDialog.openConfirm(getSite().getShell(), "Delete Distant Harvested Catalog", //$NON-NLS-1$
                    "Are you sure you want to delete '" + res.getDistantPath() + "' on distant target workspace (" + res.getTargetEnvironment() + ")?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            if (confirm) {
                boolean deleted = ThreddsHarvesterUtils.deleteDistantResource(res);
                ThreddsHarvesterPage.this.refresh();
                if (deleted) {
                    MessageDialog.openInformation(getSite().getShell(), "Distant File Deleted", //$NON-NLS-1$
                            "Distant catalog '" + res.getName() + "' deleted successfully."); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    MessageDialog.openWarning(getSite().getShell(), "Distant File", //$NON-NLS-1$
                            "Could not delete distant catalog or remote target is not writable."); //$NON-NLS-1$
                }
            }
        } else if (elem instanceof DistantFragmentFolder) {
            DistantFragmentFolder folder = (DistantFragmentFolder) elem;
            boolean confirm = MessageDialog.openConfirm(getSite().getShell(), "Delete Distant Fragment Folder", //$NON-NLS-1$
                    "Are you sure you want to delete fragment folder '" + folder.getName() + "' (" + folder.getFragmentCount() + " fragments) on distant target workspace?"); //$NON-NLS-1$ //$NON-NLS-2$
            if (confirm) {
                boolean deleted = ThreddsHarvesterUtils.deleteDistantFragmentFolder(folder);
                ThreddsHarvesterPage.this.refresh();
                if (deleted) {
                    MessageDialog.openInformation(getSite().getShell(), "Distant Folder Deleted", //$NON-NLS-1$
                            "Distant fragment folder '" + folder.getName() + "' deleted successfully."); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    MessageDialog.openWarning(getSite().getShell(), "Distant Folder", //$NON-NLS-1$
                            "Could not delete distant fragment folder or remote target is not writable."); //$NON-NLS-1$
                }
            }
        } else if (elem instanceof DistantHarvestingSession) {
            DistantHarvestingSession session = (DistantHarvestingSession) elem;
            boolean confirm = MessageDialog.openConfirm(getSite().getShell(), "Delete Distant Harvesting Session", //$NON-NLS-1$
                    "Are you sure you want to delete all catalogs and fragment folders for session '" + session.getSessionId() + "'?"); //$NON-NLS-1$ //$NON-NLS-2$
            if (confirm) {
                boolean deleted = ThreddsHarvesterUtils.deleteDistantSession(session);
                ThreddsHarvesterPage.this.refresh();
                if (deleted) {
                    MessageDialog.openInformation(getSite().getShell(), "Distant Session Deleted", //$NON-NLS-1$
                            "Distant harvesting session '" + session.getSessionId() + "' deleted successfully."); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    MessageDialog.openWarning(getSite().getShell(), "Distant Session", //$NON-NLS-1$
                            "Could not delete distant harvesting session or remote target is not writable."); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Stateless static provider. getParent lets the viewer walk from a catalog or fragment folder
     * up to its session and container, and containers return null as roots.
     */
    public static class HarvestingTreeContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            // The page passes its List; arrays are accepted too, and any other input yields an
            // empty tree.
            if (inputElement instanceof List) {
                return ((List<?>) inputElement).toArray();
            }
            if (inputElement instanceof Object[]) {
                return (Object[]) inputElement;
            }
            return new Object[0];
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof DistantHarvestingContainer) {
                return ((DistantHarvestingContainer) parentElement).getSessions().toArray();
            }
            // Catalogs are added before fragment folders, which fixes their order under each
            // session; a new array is returned on each call.
            if (parentElement instanceof DistantHarvestingSession) {
                DistantHarvestingSession s = (DistantHarvestingSession) parentElement;
                List<Object> children = new ArrayList<>();
                children.addAll(s.getCatalogs());
                children.addAll(s.getFragmentFolders());
                return children.toArray();
            }
            return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof DistantHarvestingSession) {
                return ((DistantHarvestingSession) element).getContainer();
            }
            if (element instanceof DistantThreddsResource) {
                return ((DistantThreddsResource) element).getSession();
            }
            if (element instanceof DistantFragmentFolder) {
                return ((DistantFragmentFolder) element).getSession();
            }
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // Kept consistent with getChildren, so a session with neither catalogs nor fragment
            // folders shows no expand arrow.
            if (element instanceof DistantHarvestingContainer) {
                return !((DistantHarvestingContainer) element).getSessions().isEmpty();
            }
            if (element instanceof DistantHarvestingSession) {
                DistantHarvestingSession s = (DistantHarvestingSession) element;
                return !s.getCatalogs().isEmpty() || !s.getFragmentFolders().isEmpty();
            }
            return false;
        }
    }
}
