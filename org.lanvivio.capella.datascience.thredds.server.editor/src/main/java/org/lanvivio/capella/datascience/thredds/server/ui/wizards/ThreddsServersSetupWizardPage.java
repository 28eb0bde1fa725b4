/*
 * Builds the form for the setup wizard and turns its widget values into a ThreddsServer. The type
 * combo lists ServerType labels in enum order, and createConfiguredServer maps the selected index
 * back through ServerType.values(), so combo index and enum ordinal must stay aligned. Choosing a
 * type resets some defaults and enables or disables the Docker widgets. The three is...Requested
 * methods expose the post-setup checkboxes to the wizard. Every widget field is created in
 * createControl, so the getters must not be called before it has run.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;

public class ThreddsServersSetupWizardPage extends WizardPage {

	private Text serverNameText;
	private Combo serverTypeCombo;
	// Network components
	private Text hostText;
	private Text httpPortText;
	private Text sftpPortText;
	private Text sftpUserText;
	private Text sftpPasswordText;
	private Text sftpHomeDirText;
	// Docker components
	private Text dockerImageText;
	/**
	 * Read into the server's container name by createConfiguredServer and enabled only for index
	 * 0.
	 */
	private Text dockerContainerText;
	private Text remoteDataPathText;

	// Actions components
	private Button pullImageCheck;
	private Button startServerCheck;
	private Button openViewCheck;

	public ThreddsServersSetupWizardPage() {
		super("threddsServersSetupPage");
		setTitle("THREDDS Servers Setup");
		setDescription("Configure a new THREDDS Data Server (Docker, Conda, or Remote SFTP) and register it in the workbench.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// Two columns hold a label and its field per row; the groups below span both columns.
		container.setLayout(new GridLayout(2, false));

		// Server Name Section
		new Label(container, SWT.NONE).setText("Server Setup Name:");
		serverNameText = new Text(container, SWT.BORDER);
		serverNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		serverNameText.setText("THREDDS Server Setup");

		// Server Type Section
		new Label(container, SWT.NONE).setText("Server Deployment Type:");
		serverTypeCombo = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		serverTypeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Labels are added in enum order, which is what lets a combo index be used as an enum
		// ordinal later.
		for (ServerType st : ServerType.values()) {
			serverTypeCombo.add(st.getLabel());
		}
		// updateFieldsForType is not called here, so all widgets start enabled, which matches
		// index 0 being treated as Docker.
		serverTypeCombo.select(0); // Default Docker
		serverTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateFieldsForType();
			}
		});

		// Network Configuration Group
		Group netGroup = new Group(container, SWT.NONE);
		netGroup.setText("Network & SFTP Configuration");
		GridData gdNet = new GridData(GridData.FILL_HORIZONTAL);
		// A span of 2 makes the group take a full row of the two-column container.
		gdNet.horizontalSpan = 2;
		netGroup.setLayoutData(gdNet);
		netGroup.setLayout(new GridLayout(2, false));

		new Label(netGroup, SWT.NONE).setText("Host / IP:");
		hostText = new Text(netGroup, SWT.BORDER);
		hostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		hostText.setText("localhost");

		new Label(netGroup, SWT.NONE).setText("HTTP Port:");
		httpPortText = new Text(netGroup, SWT.BORDER);
		httpPortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		httpPortText.setText("8080");

		new Label(netGroup, SWT.NONE).setText("SFTP Port:");
		sftpPortText = new Text(netGroup, SWT.BORDER);
		sftpPortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sftpPortText.setText("2222");

		new Label(netGroup, SWT.NONE).setText("SFTP Username:");
		sftpUserText = new Text(netGroup, SWT.BORDER);
		sftpUserText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sftpUserText.setText("thredds");

		new Label(netGroup, SWT.NONE).setText("SFTP Password:");
		// SWT.PASSWORD masks the typed characters.
		sftpPasswordText = new Text(netGroup, SWT.BORDER | SWT.PASSWORD);
		sftpPasswordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sftpPasswordText.setText("thredds");

		new Label(netGroup, SWT.NONE).setText("SFTP Home / Root Dir:");
		sftpHomeDirText = new Text(netGroup, SWT.BORDER);
		sftpHomeDirText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sftpHomeDirText.setText("/usr/local/tomcat/content/thredds");

		// Docker Specific Configuration Group
		Group dockerGroup = new Group(container, SWT.NONE);
		dockerGroup.setText("Docker & Storage Settings");
		GridData gdDocker = new GridData(GridData.FILL_HORIZONTAL);
		gdDocker.horizontalSpan = 2;
		dockerGroup.setLayoutData(gdDocker);
		dockerGroup.setLayout(new GridLayout(2, false));

		new Label(dockerGroup, SWT.NONE).setText("Docker Image:");
		dockerImageText = new Text(dockerGroup, SWT.BORDER);
		dockerImageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dockerImageText.setText("unidata/thredds-docker:latest");

		new Label(dockerGroup, SWT.NONE).setText("Container Name:");
		dockerContainerText = new Text(dockerGroup, SWT.BORDER);
		dockerContainerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dockerContainerText.setText("thredds-server");

		new Label(dockerGroup, SWT.NONE).setText("Remote Data Path:");
		remoteDataPathText = new Text(dockerGroup, SWT.BORDER);
		remoteDataPathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		remoteDataPathText.setText("/usr/local/tomcat/content/thredds/public/data");

		// Post-setup Actions Group
		Group opsGroup = new Group(container, SWT.NONE);
		opsGroup.setText("Post-Setup Actions");
		GridData gdOps = new GridData(GridData.FILL_HORIZONTAL);
		gdOps.horizontalSpan = 2;
		opsGroup.setLayoutData(gdOps);
		// A single column stacks the checkboxes vertically.
		opsGroup.setLayout(new GridLayout(1, false));

		pullImageCheck = new Button(opsGroup, SWT.CHECK);
		pullImageCheck.setText("Pull Docker image immediately in background");
		// Pull and start default to unchecked, while opening the view defaults to checked.
		pullImageCheck.setSelection(false);

		startServerCheck = new Button(opsGroup, SWT.CHECK);
		startServerCheck.setText("Start server container after setup");
		startServerCheck.setSelection(false);

		openViewCheck = new Button(opsGroup, SWT.CHECK);
		openViewCheck.setText("Show THREDDS Server View and open editor");
		openViewCheck.setSelection(true);

		setControl(container);
	}

	private void updateFieldsForType() {
		int idx = serverTypeCombo.getSelectionIndex();
		// Index 0 is treated as Docker; this holds only while the first ServerType constant is the
		// Docker one.
		boolean isDocker = (idx == 0);
		
		dockerImageText.setEnabled(isDocker);
		dockerContainerText.setEnabled(isDocker);
		pullImageCheck.setEnabled(isDocker);
		
		// Choosing index 1 overwrites host and HTTP port with localhost and 8080, discarding typed
		// values; index 2 sets the SFTP port to 22. Returning to index 0 restores nothing, so
		// these values remain.
		if (idx == 1) { // Local Desktop Conda
			hostText.setText("localhost");
			httpPortText.setText("8080");
		} else if (idx == 2) { // Remote SFTP
			sftpPortText.setText("22");
		}
	}

	public ThreddsServer createConfiguredServer() {
		// The read-only combo starts at index 0 and offers only enum entries, so the index stays
		// within values().
		ThreddsServer server = new ThreddsServer(serverNameText.getText().trim(), 
			ServerType.values()[serverTypeCombo.getSelectionIndex()]);
		
		server.setHost(hostText.getText().trim());
		// Text that is not a whole number, such as an empty field or 80a, makes parseInt throw and
		// the port falls back to 8080; a number outside the port range, such as 70000, is kept as
		// is.
		try { server.setHttpPort(Integer.parseInt(httpPortText.getText().trim())); } catch (Exception e) { server.setHttpPort(8080); }
		// Falls back to 2222 for every type, even after the Remote SFTP choice has put 22 in the
		// field.
		try { server.setSftpPort(Integer.parseInt(sftpPortText.getText().trim())); } catch (Exception e) { server.setSftpPort(2222); }
		server.setSftpUser(sftpUserText.getText().trim());
		// The password is the only text value not trimmed, so leading and trailing spaces are
		// kept.
		server.setSftpPassword(sftpPasswordText.getText());
		server.setSftpHomeDir(sftpHomeDirText.getText().trim());
		server.setDockerImage(dockerImageText.getText().trim());
		server.setDockerContainerName(dockerContainerText.getText().trim());
		server.setRemoteDataPath(remoteDataPathText.getText().trim());
		
		return server;
	}

	public boolean isPullImageRequested() {
		// Also requires the box to be enabled, so a tick left over from Docker is ignored after
		// updateFieldsForType disables it for another type.
		return pullImageCheck.getSelection() && pullImageCheck.isEnabled();
	}

	public boolean isStartServerRequested() {
		// Not limited by type; the wizard picks the lifecycle manager from the server type when it
		// runs the start job.
		return startServerCheck.getSelection();
	}
	
	public boolean isOpenViewRequested() {
		return openViewCheck.getSelection();
	}
}
