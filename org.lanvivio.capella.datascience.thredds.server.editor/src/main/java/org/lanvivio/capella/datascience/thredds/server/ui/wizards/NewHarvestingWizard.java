/*
 * Builds a new harvesting configuration file from the values of one wizard page and then opens it
 * in the harvesting editor. init stores the workbench selection, addPages hands it to the page,
 * and performFinish copies the page's profile name, source file and target file into a
 * HarvestingConfiguration. A forked workspace operation serializes that configuration to XML and
 * writes it into the chosen container, then queues the editor opening back on the UI thread. Any
 * failure during the run is shown in an error dialog and keeps the wizard open.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.wizards;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.part.FileEditorInput;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration;

public class NewHarvestingWizard extends Wizard implements INewWizard {

	/**
	 * Identifier under which this wizard is referenced.
	 */
	public static final String ID = "org.lanvivio.capella.datascience.thredds.server.ui.wizards.NewHarvestingWizard";

	private NewHarvestingWizardPage page;

	private IStructuredSelection selection;

	public NewHarvestingWizard() {
		// performFinish runs its operation forked, so the container needs a progress monitor.
		setNeedsProgressMonitor(true);
		setWindowTitle("New THREDDS Harvesting Configuration");
	}

	/**
	 * addPages passes this selection to the page, so init must run before addPages.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	public void addPages() {
		page = new NewHarvestingWizardPage(selection);
		addPage(page);
	}

	public boolean performFinish() {
		// The page values are read here, on the UI thread, before the operation forks, because SWT
		// widgets may only be read from that thread.
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();
		final HarvestingConfiguration config = new HarvestingConfiguration();
		config.setName(page.getProfileName());
		config.setSourceFile(page.getSourceFile());
		config.setTargetFile(page.getTargetFile());

		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			@Override
			protected void execute(IProgressMonitor monitor) {
				try {
					IResource container = ResourcesPlugin.getWorkspace()
							.getRoot().findMember(new Path(containerName));
					// If the path does not resolve to a project or folder, nothing is written and
					// finish still returns true.
					if (container instanceof IContainer) {
						IFile file = ((IContainer) container).getFile(new Path(
								fileName));
						// The XML is written as UTF-8 bytes, whether the file is new or replaced.
						String xml = config.toXml();
						try (InputStream stream = new ByteArrayInputStream(xml
								.getBytes(StandardCharsets.UTF_8))) {
							// An existing file is overwritten, with force set and local history
							// kept.
							if (file.exists()) {
								file.setContents(stream, true, true, monitor);
							} else {
								file.create(stream, true, monitor);
							}
						}

						// Open editor on the UI thread, this operation runs in a forked thread
						PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
							try {
								IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
								// With no active window or page, the file is still written but no
								// editor opens.
								IWorkbenchPage wPage = window != null ? window.getActivePage() : null;
								if (wPage != null) {
									wPage.openEditor(new FileEditorInput(file),
											"org.lanvivio.capella.datascience.thredds.server.ui.HarvestingEditor");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						});
					}
				} catch (Exception e) {
					// Wrapping lets checked exceptions leave execute, so the catch around run
					// below shows them and finish returns false.
					throw new RuntimeException(e);
				}
			}
		};
		try {
			// The operation runs forked and cannot be cancelled.
			getContainer().run(true, false, op);
		} catch (Exception e) {
			MessageDialog.openError(getShell(), "Error",
					"Failed to create harvesting configuration: "
							+ e.getMessage());
			return false;
		}
		return true;
	}
}
