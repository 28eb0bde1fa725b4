package org.lanvivio.capella.datascience.netcdf.ui.wms.wizard;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfigBook;
import org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;

/**
 * Wizard to configure target THREDDS server deployment options and execute the deployment sequence.
 * Supports deployment from existing .wmsconfig source files as well as from configuration
 * model objects, producing a deployed .wmsconfig file.
 */
public class DeployWmsConfigWizard extends Wizard {

	private final IFile sourceWorkspaceFile;
	private final java.io.File sourceLocalFile;
	private ImageVisualizationConfigBook sourceConfigBook;
	private ImageVisualizationConfig sourceConfig;
	private ThreddsServer preselectedServer;
	private DatasetScanSubspace preselectedSubspace;
	private DeployWmsConfigWizardPage page;

	public DeployWmsConfigWizard(IFile sourceWorkspaceFile, java.io.File sourceLocalFile, ImageVisualizationConfigBook configBook, ImageVisualizationConfig config, ThreddsServer preselectedServer, DatasetScanSubspace preselectedSubspace) {
		this.sourceWorkspaceFile = sourceWorkspaceFile;
		this.sourceLocalFile = sourceLocalFile;
		this.sourceConfigBook = configBook;
		this.sourceConfig = config;
		this.preselectedServer = preselectedServer;
		this.preselectedSubspace = preselectedSubspace;
		// Gives the dialog a progress area and Cancel button for the forked run in performFinish.
		setNeedsProgressMonitor(true);
		setWindowTitle("Deploy .wmsconfig Geometries to THREDDS"); //$NON-NLS-1$
	}

	public DeployWmsConfigWizard(IFile sourceWorkspaceFile, java.io.File sourceLocalFile, ImageVisualizationConfigBook configBook, ImageVisualizationConfig config) {
		this(sourceWorkspaceFile, sourceLocalFile, configBook, config, null, null);
	}

	/**
	 * Constructs the wizard for a given workspace .wmsconfig file.
	 *
	 * @param sourceWorkspaceFile workspace .wmsconfig file
	 */
	public DeployWmsConfigWizard(IFile sourceWorkspaceFile, ImageVisualizationConfig config) {
		// getLocation() is null for resources not backed by the local file system; the local file
		// is then null too.
		this(sourceWorkspaceFile, sourceWorkspaceFile != null && sourceWorkspaceFile.getLocation() != null ? sourceWorkspaceFile.getLocation().toFile() : null, null, config, null, null);
	}

	/**
	 * Constructs the wizard for a given workspace .wmsconfig file with preselected server and subspace.
	 *
	 * @param sourceWorkspaceFile workspace .wmsconfig file
	 * @param preselectedServer   ThreddsServer to preselect in the UI
	 * @param preselectedSubspace DatasetScanSubspace to preselect in the UI
	 */
	public DeployWmsConfigWizard(IFile sourceWorkspaceFile, ImageVisualizationConfig config, ThreddsServer preselectedServer, DatasetScanSubspace preselectedSubspace) {
		this(sourceWorkspaceFile, sourceWorkspaceFile != null && sourceWorkspaceFile.getLocation() != null ? sourceWorkspaceFile.getLocation().toFile() : null, null, config, preselectedServer, preselectedSubspace);
	}

	/**
	 * Constructs the wizard for a given local file-system .wmsconfig file.
	 *
	 * @param sourceLocalFile local .wmsconfig file
	 */
	public DeployWmsConfigWizard(java.io.File sourceLocalFile, ImageVisualizationConfig config) {
		this(null, sourceLocalFile, null, config, null, null);
	}

	/**
	 * Constructs the wizard for a given local file-system .wmsconfig file.
	 *
	 * @param sourceLocalFile local .wmsconfig file
	 */
	public DeployWmsConfigWizard(java.io.File sourceLocalFile, ImageVisualizationConfigBook configBook) {
		this(null, sourceLocalFile, configBook, null, null, null);
	}

	/**
	 * Constructs the wizard for a given local file-system .wmsconfig file with preselected server and subspace.
	 *
	 * @param sourceLocalFile local .wmsconfig file
	 * @param preselectedServer   ThreddsServer to preselect in the UI
	 * @param preselectedSubspace DatasetScanSubspace to preselect in the UI
	 */
	public DeployWmsConfigWizard(java.io.File sourceLocalFile, ImageVisualizationConfigBook configBook, ThreddsServer preselectedServer, DatasetScanSubspace preselectedSubspace) {
		this(null, sourceLocalFile, configBook, null, preselectedServer, preselectedSubspace);
	}

	@Override
	public void addPages() {
		page = new DeployWmsConfigWizardPage(sourceWorkspaceFile, sourceLocalFile, preselectedServer, preselectedSubspace);
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		// Page values are read here on the UI thread, because the runnable below is forked
		// (run(true, ...)) and must not touch widgets.
		final ThreddsServer server = page.getSelectedServer();
		final DatasetScanSubspace subspace = page.getSelectedSubspace();
		final java.io.File destFile = page.getOutputFile();
		final IFile destWorkspaceFile = page.getOutputWorkspaceFile();
		boolean openDeployed = page.isOpenDeployedConfig();

		try {
			getContainer().run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						WMSConfigDeploymentService service = WMSConfigDeploymentService.getInstance();
						// The first available source wins: book, then single config, then
						// workspace file, then local file. A model object overrides any file
						// passed with it.
						if (sourceConfigBook != null) {
							// Mode 1: Deploy from dynamic ImageVisualizationConfigBook model object
							service.deployToThredds(sourceConfigBook, server, subspace, destFile, monitor);
						} 
						else if (sourceConfig != null) {
                            // Mode 2: Deploy from dynamic ImageVisualizationConfig model object
                            service.deployToThredds(sourceConfig, server, subspace, destFile, monitor);
                        }
						else if (sourceWorkspaceFile != null && sourceWorkspaceFile.exists()) {
							// Mode 3: Deploy from existing workspace .wmsconfig file
							java.io.File inputFile = sourceWorkspaceFile.getLocation().toFile();
							service.deployToThredds(inputFile, server, subspace, destFile, monitor);
						} else if (sourceLocalFile != null && sourceLocalFile.exists()) {
							// Mode 4: Deploy from existing local .wmsconfig file
							service.deployToThredds(sourceLocalFile, server, subspace, destFile, monitor);
						} else {
							// Wrapped below into an InvocationTargetException, so the user sees
							// this message and the wizard stays open.
							throw new IllegalStateException("No valid source .wmsconfig input provided for deployment."); //$NON-NLS-1$
						}

						// Refresh output folder so output is visible in the workspace
						if (destWorkspaceFile != null && destWorkspaceFile.getParent() != null && destWorkspaceFile.getParent().exists()) {
							// Refresh failures are swallowed so a deployment that succeeded is not
							// reported as failed.
							try {
								destWorkspaceFile.getParent().refreshLocal(IResource.DEPTH_ONE, monitor);
							} catch (Throwable e) {
								// Ignore
							}
						}
					} catch (Exception e) {
						// Checked and runtime exceptions alike leave the runnable as
						// InvocationTargetException, so the catch below handles both.
						throw new InvocationTargetException(e);
					}
				}
			});
		} catch (InvocationTargetException e) {
			// The wrapped cause carries the useful message. The wrapper itself is the fallback
			// when no target is set.
			Throwable cause = e.getTargetException() != null ? e.getTargetException() : e;
			MessageDialog.openError(getShell(), "Deployment Error", "Failed to deploy .wmsconfig to THREDDS:\n" + cause.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return false;
		} catch (InterruptedException e) {
			// Cancellation closes nothing and shows no message; returning false keeps the wizard
			// open.
			return false;
		}

		// Optionally open the deployed .wmsconfig in an editor
		if (openDeployed && destFile != null && destFile.exists()) {
			// Deferred with asyncExec so the wizard can close before the editor opens. Errors are
			// ignored, since the deployment has already succeeded.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
				try {
					IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					if (activePage != null) {
						// After the refresh above, the workspace file exists and opens as a
						// workspace resource. Otherwise the file opens from the local file system.
						if (destWorkspaceFile != null && destWorkspaceFile.exists()) {
							IDE.openEditor(activePage, destWorkspaceFile);
						} else {
							IFileStore fileStore = EFS.getLocalFileSystem().getStore(destFile.toURI());
							IDE.openEditorOnFileStore(activePage, fileStore);
						}
					}
				} catch (Throwable e) {
					// Ignore opening errors
				}
			});
		}

		// Returning true closes the wizard.
		return true;
	}
}
