/*
 * Creates a THREDDS server from the setup page, registers it, and then runs the follow-up actions
 * the page requested. Pulling the image and starting the server each run as a separate background
 * job that calls the lifecycle manager matching the server's type. Showing the view and opening
 * the editor happen on the calling thread. The method's only return value is true, so the wizard
 * closes even when the view or editor fails to open.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.wizards;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsCondaLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsRemoteSftpLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditorInput;

public class ThreddsServersSetupWizard extends Wizard implements INewWizard {

	public static final String ID = "org.lanvivio.capella.datascience.thredds.server.ui.wizards.ThreddsServersSetupWizard";
	private ThreddsServersSetupWizardPage page;

	public ThreddsServersSetupWizard() {
		super();
		setNeedsProgressMonitor(true);
		setWindowTitle("THREDDS Servers Setup");
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		page = new ThreddsServersSetupWizardPage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		// Registering before any job is scheduled ensures the server is already in the registry
		// when the pull or start job runs.
		final ThreddsServer server = page.createConfiguredServer();
		
		// 1. Register server in the THREDDS server registry
		ThreddsServerRegistry.getInstance().addServer(server);

		// 2. Run background Docker image pull if requested
		if (page.isPullImageRequested() && server.getServerType() == ServerType.DOCKER) {
			// The page reports false when the pull checkbox is disabled; the Docker type check
			// repeats that condition here.
			Job pullJob = new Job("Pulling " + server.getDockerImage()) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					return ThreddsDockerLifecycleManager.getInstance().pullImage(server, monitor);
				}
			};
			// Marks the job as user-initiated so the platform shows its progress to the user.
			pullJob.setUser(true);
			pullJob.schedule();
		}

		// 3. Start server immediately if requested
		if (page.isStartServerRequested()) {
			// The start job is scheduled without a rule or a join on the pull job, so it is not
			// made to wait for the image pull to finish.
			Job startJob = new Job("Starting " + server.getName()) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// Each of the three types is dispatched to its own manager singleton; any
					// other type falls through and returns OK without doing anything.
					if (server.getServerType() == ServerType.DOCKER) {
						return ThreddsDockerLifecycleManager.getInstance().startServer(server, monitor);
					} else if (server.getServerType() == ServerType.CONDA) {
						return ThreddsCondaLifecycleManager.getInstance().startServer(server, monitor);
					} else if (server.getServerType() == ServerType.REMOTE_SFTP) {
						return ThreddsRemoteSftpLifecycleManager.getInstance().startServer(server, monitor);
					}
					return Status.OK_STATUS;
				}
			};
			startJob.setUser(true);
			startJob.schedule();
		}

		// 4. Show THREDDS Server View and open corresponding editor if requested
		if (page.isOpenViewRequested()) {
			try {
				IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				if (activePage != null) {
					// Open view
					activePage.showView("org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerView");
					// Open editor
					activePage.openEditor(new ThreddsServerEditorInput(server), "org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerEditor");
				}
			} catch (Exception e) {
				// A failure to show the view or open the editor is only printed; the server stays
				// registered and any scheduled jobs keep running.
				e.printStackTrace();
			}
		}

		return true;
	}
}
