/*
 * Lets the user pick a THREDDS server, a dataset scan subspace and a destination file for the
 * deployed .wmsconfig. The wizard reads the picks through the getters. createControl builds the
 * widgets and fills them through initData. It then attaches the listeners and runs a first
 * validation. A server change cascades through updateSubspaces into updateSelectedSubspace. Those
 * methods and validatePage keep selectedServer, selectedSubspace and outputFile in step with the
 * widgets. The combo indexes line up with availableServers and availableSubspaces.
 */
package org.lanvivio.capella.datascience.netcdf.ui.wms.wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.lanvivio.capella.datascience.netcdf.ui.Activator;
import org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;

/**
 * Wizard page for selecting the target THREDDS server, target dataset scan subspace,
 * and the destination .wmsconfig output path. Once generated, the artifact is stored
 * in the local file system (and optionally workspace).
 */
public class DeployWmsConfigWizardPage extends WizardPage {

	/**
	 * The two source files serve only to propose a server and to suggest the default output path.
	 */
	private final IFile sourceWorkspaceFile;
	private final java.io.File sourceLocalFile;

	private Combo serverCombo;
	private Combo subspaceCombo;
	private Text outputPathText;
	private Button browseButton;
	private Button openConfigCheckbox;

	/**
	 * Entry i of serverCombo is server i. When this list is empty, the combo holds one placeholder
	 * entry that has no server behind it.
	 */
	private List<ThreddsServer> availableServers = new ArrayList<>();
	/**
	 * Entry i of subspaceCombo is subspace i. When this list is empty, the combo holds only the
	 * "testdata" fallback.
	 */
	private List<DatasetScanSubspace> availableSubspaces = new ArrayList<>();

	/**
	 * Set by updateSubspaces. It is null when the selection does not map to a server.
	 */
	private ThreddsServer selectedServer;
	private DatasetScanSubspace selectedSubspace;
	/**
	 * Only validatePage assigns this field, from the trimmed path text, and it does so before the
	 * directory check.
	 */
	private java.io.File outputFile;
	/**
	 * Starts true to match the checkbox's initial selection. It changes only on checkbox events.
	 */
	private boolean openDeployedConfig = true;
	/**
	 * A preselected server takes priority over the proposed one. A preselected subspace is matched
	 * by name, ignoring case, each time the subspaces are rebuilt.
	 */
	private ThreddsServer preselectedServer;
	private DatasetScanSubspace preselectedSubspace;

	public DeployWmsConfigWizardPage(IFile sourceWorkspaceFile, java.io.File sourceLocalFile) {
		this(sourceWorkspaceFile, sourceLocalFile, null, null);
	}

	public DeployWmsConfigWizardPage(IFile sourceWorkspaceFile, java.io.File sourceLocalFile, ThreddsServer preselectedServer, DatasetScanSubspace preselectedSubspace) {
		super("DeployWmsConfigWizardPage"); //$NON-NLS-1$
		setTitle("Deploy .wmsconfig to THREDDS Server"); //$NON-NLS-1$
		setDescription("Publish geometries and layers as a compliant WMS service hosted on THREDDS, and generate a deployed .wmsconfig."); //$NON-NLS-1$
		this.sourceWorkspaceFile = sourceWorkspaceFile;
		this.sourceLocalFile = sourceLocalFile;
		this.preselectedServer = preselectedServer;
		this.preselectedSubspace = preselectedSubspace;
		setImageDescriptor(Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/deploy_thredds.png")); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));

		// Server and Subspace configuration group
		Group serverGroup = new Group(container, SWT.NONE);
		serverGroup.setText("THREDDS Target Deployment"); //$NON-NLS-1$
		serverGroup.setLayout(new GridLayout(2, false));
		serverGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label serverLabel = new Label(serverGroup, SWT.NONE);
		serverLabel.setText("Target Server:"); //$NON-NLS-1$
		// Read-only, so the selection index is always a listed server or the placeholder.
		serverCombo = new Combo(serverGroup, SWT.READ_ONLY | SWT.DROP_DOWN);
		serverCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label subspaceLabel = new Label(serverGroup, SWT.NONE);
		subspaceLabel.setText("DatasetScan Subspace:"); //$NON-NLS-1$
		// Editable, so typed text leaves the selection index at -1, and updateSelectedSubspace
		// treats that text as a custom path.
		subspaceCombo = new Combo(serverGroup, SWT.DROP_DOWN);
		subspaceCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Output file group
		Group outputGroup = new Group(container, SWT.NONE);
		outputGroup.setText("Deployed .wmsconfig Output"); //$NON-NLS-1$
		outputGroup.setLayout(new GridLayout(3, false));
		outputGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label outPathLabel = new Label(outputGroup, SWT.NONE);
		outPathLabel.setText("Destination File:"); //$NON-NLS-1$
		outputPathText = new Text(outputGroup, SWT.BORDER);
		outputPathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		browseButton = new Button(outputGroup, SWT.PUSH);
		browseButton.setText("Browse..."); //$NON-NLS-1$

		Group optionsGroup = new Group(container, SWT.NONE);
		optionsGroup.setText("Options"); //$NON-NLS-1$
		optionsGroup.setLayout(new GridLayout(1, false));
		optionsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		openConfigCheckbox = new Button(optionsGroup, SWT.CHECK);
		openConfigCheckbox.setText("Open deployed .wmsconfig after successful deployment"); //$NON-NLS-1$
		openConfigCheckbox.setSelection(true);

		// Initialization data
		initData();

		// Event Listeners
		serverCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Rebuilds the subspace list before validating, so selectedServer and
				// selectedSubspace match the new server.
				updateSubspaces();
				validatePage();
			}
		});

		// A modify listener rather than a selection listener, so typed custom subspace paths are
		// captured as well as picks.
		subspaceCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateSelectedSubspace();
				validatePage();
			}
		});

		outputPathText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Revalidation also recomputes outputFile from the new text.
				validatePage();
			}
		});

		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setFilterExtensions(new String[] { "*.wmsconfig", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
				dialog.setFilterNames(new String[] { "WMS Config Files (*.wmsconfig)", "All Files (*.*)" }); //$NON-NLS-1$ //$NON-NLS-2$
				// For example, "/tmp/a/out.wmsconfig" gives the file name "out.wmsconfig" and the
				// filter path "/tmp/a". Empty text falls back to a name generated from
				// "scrapbook.wmsconfig".
				String currentPath = outputPathText.getText().trim();
				if (!currentPath.isEmpty()) {
					java.io.File current = new java.io.File(currentPath);
					dialog.setFileName(current.getName());
					if (current.getParent() != null) {
						dialog.setFilterPath(current.getParent());
					}
				} else {
					dialog.setFileName(WMSConfigDeploymentService.generateDeployedConfigFileName("scrapbook.wmsconfig")); //$NON-NLS-1$
				}
				String path = dialog.open();
				if (path != null) {
					// The check ignores case, so "x.WMSCONFIG" is kept as it is and "deployed"
					// becomes "deployed.wmsconfig". A cancelled dialog returns null and leaves the
					// text alone.
					if (!path.toLowerCase().endsWith(".wmsconfig")) { //$NON-NLS-1$
						path += ".wmsconfig"; //$NON-NLS-1$
					}
					outputPathText.setText(path);
				}
			}
		});

		openConfigCheckbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Keeps the field in step with the checkbox.
				openDeployedConfig = openConfigCheckbox.getSelection();
			}
		});

		setControl(container);
		// The listeners were attached after initData set the path text, so without this call
		// outputFile would stay null and the page state would be unset.
		validatePage();
	}

	private void initData() {
		// Load servers from registry
		ThreddsServerRegistry registry = ThreddsServerRegistry.getInstance();
		// Called before the server list is read.
		registry.initializeDefaultServers();
		// The list is copied here and only replaced when the page is rebuilt, so the combo indexes
		// stay valid.
		availableServers = new ArrayList<>(registry.getServers());

		// Proposed server pre-selection
		ThreddsServer proposedServer = preselectedServer != null ? preselectedServer : WMSConfigDeploymentService.proposeDeploymentServer(sourceWorkspaceFile);

		if (!availableServers.isEmpty()) {
			// Falls back to the first server when none matches the proposal. If several servers
			// share the proposed id, the last one is selected.
			int selectIdx = 0;
			for (int i = 0; i < availableServers.size(); i++) {
				ThreddsServer s = availableServers.get(i);
				StringBuilder sb = new StringBuilder(s.getName());
				// A label has the form "name (host:port) [type]", with " [RUNNING]" and "
				// [PROPOSED]" appended when they apply.
				sb.append(" (").append(s.getHost()).append(":").append(s.getHttpPort()).append(") [").append(s.getServerType()).append("]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				if (s.getServerStatus() == ServerStatus.RUNNING) {
					sb.append(" [RUNNING]"); //$NON-NLS-1$
				}
				if (proposedServer != null && s.getId().equals(proposedServer.getId())) {
					sb.append(" [PROPOSED]"); //$NON-NLS-1$
					selectIdx = i;
				}
				serverCombo.add(sb.toString());
			}
			serverCombo.select(selectIdx);
		} else {
			// This placeholder sits at index 0 while availableServers is empty, so validatePage
			// rejects it.
			serverCombo.add("(No THREDDS servers configured)"); //$NON-NLS-1$
			serverCombo.select(0);
		}

		// Sets selectedServer and selectedSubspace before the output path is suggested.
		updateSubspaces();

		// Default output path suggestion
		String defaultPath = ""; //$NON-NLS-1$
		// The default path is chosen in order: first a sibling of the workspace file, then the
		// path computed from the local file, and last a generated name under the user's home
		// directory.
		if (sourceWorkspaceFile != null && sourceWorkspaceFile.getLocation() != null) {
			// For example, "/ws/p/a.wmsconfig" gives "/ws/p" joined with the name generated from
			// "a.wmsconfig".
			IPath parentPath = sourceWorkspaceFile.getLocation().removeLastSegments(1);
			String generatedName = WMSConfigDeploymentService.generateDeployedConfigFileName(sourceWorkspaceFile.getName());
			defaultPath = parentPath.append(generatedName).toOSString();
		} else if (sourceLocalFile != null && sourceLocalFile.getParentFile() != null) {
			java.io.File dest = WMSConfigDeploymentService.computeDeployedConfigFile(sourceLocalFile);
			defaultPath = dest.getAbsolutePath();
		} else {
			String generatedName = WMSConfigDeploymentService.generateDeployedConfigFileName("scrapbook.wmsconfig"); //$NON-NLS-1$
			defaultPath = new java.io.File(System.getProperty("user.home"), generatedName).getAbsolutePath(); //$NON-NLS-1$
		}
		outputPathText.setText(defaultPath);
	}

	private void updateSubspaces() {
		int idx = serverCombo.getSelectionIndex();
		subspaceCombo.removeAll();
		// Clears the old list. The line below may then replace the list object with a new one.
		availableSubspaces.clear();

		if (idx >= 0 && idx < availableServers.size()) {
			selectedServer = availableServers.get(idx);
			availableSubspaces = DatasetScanSubspace.extractSubspaces(selectedServer);
		} else {
			// The placeholder entry or an empty selection leaves no server selected.
			selectedServer = null;
		}

		if (!availableSubspaces.isEmpty()) {
			int targetSubIdx = 0;
			for (int i = 0; i < availableSubspaces.size(); i++) {
				DatasetScanSubspace sub = availableSubspaces.get(i);
				subspaceCombo.add(sub.getName() + " (" + sub.getPath() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Matching ignores case and the last match wins. With no match, the first subspace
				// is selected.
				if (preselectedSubspace != null && sub.getName().equalsIgnoreCase(preselectedSubspace.getName())) {
					targetSubIdx = i;
				}
			}
			subspaceCombo.select(targetSubIdx);
		} else {
			// Fallback default subspace
			subspaceCombo.add("testdata"); //$NON-NLS-1$
			subspaceCombo.select(0);
		}
		updateSelectedSubspace();
	}

	private void updateSelectedSubspace() {
		int subIdx = subspaceCombo.getSelectionIndex();
		// Only indexes inside the list map to a known subspace. An index of -1 or the fallback
		// entry falls through to the custom branch.
		if (subIdx >= 0 && subIdx < availableSubspaces.size()) {
			selectedSubspace = availableSubspaces.get(subIdx);
		} else {
			// Check if user typed a custom subspace path
			String customPath = subspaceCombo.getText().trim();
			if (!customPath.isEmpty()) {
				// The typed text fills three fields of the new subspace. The remote data path
				// comes from the selected server, or from a fixed default when no server is
				// selected.
				selectedSubspace = new DatasetScanSubspace("custom", customPath, customPath, customPath, selectedServer != null ? selectedServer.getRemoteDataPath() : "/usr/local/tomcat/content/thredds/public/data"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				selectedSubspace = null;
			}
		}
	}

	private void validatePage() {
		int srvIdx = serverCombo.getSelectionIndex();
		// The placeholder gives index 0 while the list is empty, so the index check alone would
		// accept it.
		if (srvIdx < 0 || availableServers.isEmpty()) {
			setErrorMessage("A valid THREDDS server must be selected."); //$NON-NLS-1$
			setPageComplete(false);
			return;
		}

		String outPath = outputPathText.getText().trim();
		if (outPath.isEmpty()) {
			setErrorMessage("Output file path for deployed .wmsconfig must be specified."); //$NON-NLS-1$
			setPageComplete(false);
			return;
		}

		try {
			outputFile = new java.io.File(outPath);
			// This only catches an existing directory. A path that does not exist yet passes.
			if (outputFile.isDirectory()) {
				setErrorMessage("Destination path must be a file, not a directory."); //$NON-NLS-1$
				setPageComplete(false);
				return;
			}
		} catch (Exception e) {
			setErrorMessage("Invalid destination file path: " + e.getMessage()); //$NON-NLS-1$
			setPageComplete(false);
			return;
		}

		setErrorMessage(null);
		setPageComplete(true);
	}

	public ThreddsServer getSelectedServer() {
		return selectedServer;
	}

	public DatasetScanSubspace getSelectedSubspace() {
		return selectedSubspace;
	}

	public java.io.File getOutputFile() {
		return outputFile;
	}

	public IFile getOutputWorkspaceFile() {
		if (outputFile != null) {
			try {
				IPath path = new Path(outputFile.getAbsolutePath());
				// Maps the absolute path to a workspace file. A location outside the workspace
				// gives null, and an error here falls through to null.
				return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
			} catch (Throwable e) {
				// fall back to null if no active workspace
			}
		}
		return null;
	}

	public boolean isOpenDeployedConfig() {
		return openDeployedConfig;
	}
}
