/*
 * Builds the specification page in a three-column grid: the shared folderField row with its Browse
 * button, then labelled text fields with defaults and a read-only combo of server types. validate
 * runs whenever the folder, file name or server name changes, and it sets both the error message
 * and page completion. The wizard reads the result through the getters, which return trimmed text;
 * the port getters fall back to their defaults when the text is not a number. folderField is
 * static and package-visible, so NewHarvestingWizardPage builds its folder row with it too. Every
 * getter needs createControl to have run, since the widgets are created there.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.wizards;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;

/**
 * Page of the server specification wizard: the workspace folder and file name of the specification,
 * and the server's settings. The folder must exist in the workspace.
 */
public class ThreddsServerSpecWizardPage extends WizardPage {

	private final IStructuredSelection selection;
	private Text containerText;
	private Text fileText;
	private Text serverNameText;
	private Combo serverTypeCombo;
	private Text hostText;
	private Text httpPortText;
	private Text sftpPortText;
	private Text sftpUserText;
	private Text sftpPasswordText;
	private Text sftpHomeDirText;
	private Text dockerImageText;
	private Text remoteDataPathText;

	public ThreddsServerSpecWizardPage(IStructuredSelection selection) {
		super("threddsServerSpecPage");
		this.selection = selection;
		setTitle("THREDDS Server Specification");
		setDescription("Write a THREDDS server specification (.xml) into a workspace folder and register the server.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		containerText = folderField(container, "Folder:", selection, this::validate);
		fileText = field(container, "File name:", "thredds-server.xml");
		serverNameText = field(container, "Server name:", "THREDDS Server");
		new Label(container, SWT.NONE).setText("Server type:");
		serverTypeCombo = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		serverTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The combo lists the labels in ServerType.values() order, and getServerType depends on
		// that by mapping the selected index straight back into the array.
		for (ServerType type : ServerType.values()) {
			serverTypeCombo.add(type.getLabel());
		}
		// Selecting the first entry means the index starts at 0, not -1.
		serverTypeCombo.select(0);
		hostText = field(container, "Host / IP:", "localhost");
		httpPortText = field(container, "HTTP port:", "8080");
		sftpPortText = field(container, "SFTP port:", "2222");
		sftpUserText = field(container, "SFTP user:", "thredds");
		sftpPasswordText = field(container, "SFTP password:", "");
		// The echo character only masks what is typed. getSftpPassword returns the text untrimmed,
		// so leading and trailing spaces are kept.
		sftpPasswordText.setEchoChar('*');
		sftpHomeDirText = field(container, "SFTP home dir:", "/usr/local/tomcat/content/thredds");
		dockerImageText = field(container, "Docker image:", "unidata/thredds-docker:5.9");
		remoteDataPathText = field(container, "Remote data path:", "/usr/local/tomcat/content/thredds/public/data");
		// The folder field already calls validate through the Runnable passed to folderField;
		// these two listeners cover the other checked fields.
		fileText.addModifyListener(e -> validate());
		serverNameText.addModifyListener(e -> validate());
		setControl(container);
		validate();
	}

	private Text field(Composite container, String label, String value) {
		new Label(container, SWT.NONE).setText(label);
		Text text = new Text(container, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		text.setText(value);
		return text;
	}

	private void validate() {
		String message = null;
		// findMember must return a container, so a path naming a file, or nothing at all, gets the
		// folder message. The checks run in order, and only the first failure is shown.
		if (getContainerName().isEmpty() || !(ResourcesPlugin.getWorkspace().getRoot().findMember(getContainerName()) instanceof IContainer)) {
			message = "Choose an existing project or folder.";
		} else if (getFileName().isEmpty()) {
			message = "Give the file a name.";
		} else if (getServerName().isEmpty()) {
			message = "Give the server a name.";
		}
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	public String getContainerName() {
		return containerText.getText().trim();
	}

	public String getFileName() {
		return fileText.getText().trim();
	}

	public String getServerName() {
		return serverNameText.getText().trim();
	}

	public ServerType getServerType() {
		return ServerType.values()[serverTypeCombo.getSelectionIndex()];
	}

	public String getHost() {
		return hostText.getText().trim();
	}

	public int getHttpPort() {
		// Text that is not an integer, including an empty field, gives the same default that the
		// field shows initially. parseInt does not check the range, so text such as 70000 or -1 is
		// returned unchanged.
		return port(httpPortText, 8080);
	}

	public int getSftpPort() {
		return port(sftpPortText, 2222);
	}

	public String getSftpUser() {
		return sftpUserText.getText().trim();
	}

	public String getSftpPassword() {
		return sftpPasswordText.getText();
	}

	public String getSftpHomeDir() {
		return sftpHomeDirText.getText().trim();
	}

	public String getDockerImage() {
		return dockerImageText.getText().trim();
	}

	public String getRemoteDataPath() {
		return remoteDataPathText.getText().trim();
	}

	private static int port(Text text, int defaultPort) {
		try {
			return Integer.parseInt(text.getText().trim());
		} catch (NumberFormatException e) {
			return defaultPort;
		}
	}

	/** The workspace folder field of the new-file pages, filled from the selection. */
	static Text folderField(Composite container, String label, IStructuredSelection selection, Runnable changed) {
		new Label(container, SWT.NONE).setText(label);
		Text text = new Text(container, SWT.BORDER);
		// Unlike the other rows, this text spans one column, which leaves the third column for the
		// Browse button.
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A selected file fills in its parent folder, and a selected project or folder fills in
		// itself. For example, /proj/data/a.nc gives /proj/data.
		IResource resource = selection != null ? Adapters.adapt(selection.getFirstElement(), IResource.class) : null;
		if (resource != null) {
			text.setText((resource instanceof IContainer ? resource : resource.getParent()).getFullPath().toString());
		}
		// The listener is attached after the pre-fill, so the initial text does not trigger
		// validation; callers validate at the end of createControl. Text set later by Browse does
		// fire it.
		text.addModifyListener(e -> changed.run());
		Button browse = new Button(container, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, e -> {
			// The false argument stops the dialog from accepting a new folder name, so only
			// existing containers can be picked.
			ContainerSelectionDialog dialog = new ContainerSelectionDialog(container.getShell(),
					ResourcesPlugin.getWorkspace().getRoot(), false, "Select the folder of the new file");
			// Cancel, or anything other than exactly one chosen path, leaves the field unchanged.
			if (dialog.open() == Window.OK && dialog.getResult().length == 1) {
				text.setText(((IPath) dialog.getResult()[0]).toString());
			}
		});
		return text;
	}
}
