/*
 * Collects a THREDDS server specification from a single wizard page, writes it as an XML file into
 * a workspace container, then registers the server and opens it in an editor. performFinish copies
 * the page values into a ThreddsServer on the calling thread. It then hands a
 * WorkspaceModifyOperation to the wizard container, which writes the file on a forked thread. Only
 * after that call returns without an exception does it add the server to the shared registry and
 * open the editor.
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
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditorInput;

public class ThreddsServerSpecWizard extends Wizard implements INewWizard {

	public static final String ID = "org.lanvivio.capella.datascience.thredds.server.ui.wizards.ThreddsServerSpecWizard";
	private ThreddsServerSpecWizardPage page;
	/**
	 * Set by init, which the workbench calls before addPages, so the page is built with the
	 * selection the wizard was launched from.
	 */
	private IStructuredSelection selection;

	public ThreddsServerSpecWizard() {
		super();
		// Makes the wizard dialog provide a progress monitor for getContainer().run in
		// performFinish.
		setNeedsProgressMonitor(true);
		setWindowTitle("New THREDDS Server Specification");
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public void addPages() {
		page = new ThreddsServerSpecWizardPage(selection);
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		// Held in final locals so the anonymous operation can read them from its forked thread
		// without going back to the page.
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();

		// Every field is read from the page here, before the operation is forked; the operation
		// thread then only reads this server object and the two names above.
		final ThreddsServer server = new ThreddsServer(page.getServerName(), page.getServerType());
		server.setHost(page.getHost());
		server.setHttpPort(page.getHttpPort());
		server.setSftpPort(page.getSftpPort());
		server.setSftpUser(page.getSftpUser());
		server.setSftpPassword(page.getSftpPassword());
		server.setSftpHomeDir(page.getSftpHomeDir());
		server.setDockerImage(page.getDockerImage());
		server.setRemoteDataPath(page.getRemoteDataPath());

		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			@Override
			protected void execute(IProgressMonitor monitor) {
				try {
					// findMember returns null when nothing exists at the path, and a file resource
					// fails the instanceof check; in either case nothing is written and nothing is
					// thrown, so performFinish still registers the server.
					IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(containerName));
					if (resource instanceof IContainer) {
						IContainer container = (IContainer) resource;
						// getFile only creates a handle, so the file may or may not exist yet; the
						// branch below picks create or setContents.
						IFile file = container.getFile(new Path(fileName));
						
						// Generate the XML content for the new server
						StringBuilder sb = new StringBuilder();
						sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
						// Text values go through escapeXml, while the enum name and the two int
						// ports are appended directly because they hold no markup characters. A
						// null text value reaches StringBuilder.append, which writes the four
						// letters null. The SFTP password is set on the server but has no element
						// here.
						sb.append("<threddsServerSpec name=\"").append(escapeXml(server.getName())).append("\">\n");
						sb.append("  <serverType>").append(server.getServerType().name()).append("</serverType>\n");
						sb.append("  <host>").append(escapeXml(server.getHost())).append("</host>\n");
						sb.append("  <httpPort>").append(server.getHttpPort()).append("</httpPort>\n");
						sb.append("  <sftpPort>").append(server.getSftpPort()).append("</sftpPort>\n");
						sb.append("  <sftpUser>").append(escapeXml(server.getSftpUser())).append("</sftpUser>\n");
						sb.append("  <sftpHomeDir>").append(escapeXml(server.getSftpHomeDir())).append("</sftpHomeDir>\n");
						sb.append("  <dockerImage>").append(escapeXml(server.getDockerImage())).append("</dockerImage>\n");
						sb.append("  <remoteDataPath>").append(escapeXml(server.getRemoteDataPath())).append("</remoteDataPath>\n");
						sb.append("</threddsServerSpec>\n");
						
						// Encoded as UTF-8 to match the encoding declared in the prolog.
						try (InputStream stream = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8))) {
							if (file.exists()) {
								// An existing file is overwritten with force and keep-history both
								// true, so its previous contents go to local history; a new file
								// is created with force true.
								file.setContents(stream, true, true, monitor);
							} else {
								file.create(stream, true, monitor);
							}
						}
					}
				} catch (Exception e) {
					// Wrapped as unchecked so it can leave execute; the container's run passes it
					// on, and the catch in performFinish shows its message.
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		};

		try {
			// fork true runs the operation off the UI thread and cancelable false disables
			// cancelling; the call blocks until the operation finishes, so the lines below only
			// run after the file is written.
			getContainer().run(true, false, op);
			// Add to registry and open it in editor upon generation
			ThreddsServerRegistry.getInstance().addServer(server);
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			if (activePage != null) {
				activePage.openEditor(new ThreddsServerEditorInput(server), "org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerEditor");
			}
			return true;
		} catch (Exception e) {
			// Any failure lands here, including one from opening the editor after the file and
			// registry entry already exist; returning false keeps the wizard open.
			MessageDialog.openError(getShell(), "Error", "Failed to create THREDDS server specification: " + e.getMessage());
			return false;
		}
	}

	// Escapes markup characters so user-entered values keep the generated XML well-formed
	private static String escapeXml(String value) {
		// A null value is returned unchanged rather than escaped.
		if (value == null) {
			return null;
		}
		// The ampersand must be replaced first, or the ampersands in entities added by later
		// replacements would be escaped again. Example: a<b & "c" becomes a&lt;b &amp;
		// &quot;c&quot;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
