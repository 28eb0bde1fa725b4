/*
 * Builds an Eclipse launch-configuration tab that edits how a THREDDS server is described and
 * launched. It moves values between SWT widgets and launch-configuration attributes. A read-only
 * combo lists registry servers after a placeholder at index 0, so combo index i maps to registry
 * entry i - 1. initializeFrom fills the widgets either from the registered server named by a
 * stored serverId or from the stored attributes, and performApply writes every widget back and
 * then writes or removes the serverId. The isInitializing flag silences the shared modify listener
 * while widgets are filled by code, so dialog updates come from user edits.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsCondaLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.ui.Activator;

/**
 * Main launch tab for the THREDDS Server configuration.
 * Includes server registry selection, configurations, deployment specific fields,
 * and launch post-launch action configurations.
 */
public class ThreddsServerMainLaunchTab extends AbstractLaunchConfigurationTab {

	/**
	 * Index 0 is the placeholder entry, and index i shows ThreddsServerRegistry.getServers().get(i
	 * - 1), so lookups depend on the registry list keeping the order it had when the combo was
	 * populated.
	 */
	private Combo serverChoiceCombo;
	private Text serverNameText;
	private Combo serverTypeCombo;
	private Text hostText;
	private Spinner httpPortSpinner;
	private Spinner sftpPortSpinner;
	private Text sftpUserText;
	private Text sftpPassText;
	
	private Composite dockerComposite;
	private Text dockerImageText;
	private Text dockerContainerText;
	
	private Composite condaComposite;
	private Combo condaEnvCombo;
	
	private Button autoOpenEditorBtn;
	private Button openBrowserBtn;

	/**
	 * Checked only by modifyListener; loadFromServer sets it back to false on exit, even when its
	 * caller had already set it to true.
	 */
	private boolean isInitializing = false;

	@Override
	public void createControl(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout(1, false));
		setControl(main);

		createRegistrySelectionGroup(main);
		createServerConfigGroup(main);
		// Must follow createServerConfigGroup, because createTypeSpecificGroup calls
		// updateFieldVisibility, which reads serverTypeCombo.
		createTypeSpecificGroup(main);
		createLaunchOptionsGroup(main);
	}

	private void createRegistrySelectionGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Registered THREDDS Server");
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(group, SWT.NONE).setText("Select Server:");
		serverChoiceCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		serverChoiceCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		populateServerChoiceCombo();

		serverChoiceCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int idx = serverChoiceCombo.getSelectionIndex();
				// Choosing the placeholder (index 0) keeps whatever the fields already hold;
				// choosing combo entry 2 loads servers.get(1).
				if (idx > 0) {
					List<ThreddsServer> servers = ThreddsServerRegistry.getInstance().getServers();
					// Guards against the registry list having shrunk since the combo was filled.
					if (idx - 1 < servers.size()) {
						loadFromServer(servers.get(idx - 1));
					}
				}
				updateLaunchConfigurationDialog();
			}
		});
	}

	private void populateServerChoiceCombo() {
		serverChoiceCombo.removeAll();
		serverChoiceCombo.add("[Create / Custom Server Configuration]");
		for (ThreddsServer s : ThreddsServerRegistry.getInstance().getServers()) {
			// Each entry reads as name (type label - host:httpPort); the text is display only, and
			// lookups use the index.
			serverChoiceCombo.add(s.getName() + " (" + s.getServerType().getLabel() + " - " + s.getHost() + ":" + s.getHttpPort() + ")");
		}
		serverChoiceCombo.select(0);
	}

	private void createServerConfigGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Server Configuration");
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(group, SWT.NONE).setText("Server Name:");
		serverNameText = new Text(group, SWT.BORDER);
		serverNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// modifyListener is a field initializer, so it already exists here even though it is
		// declared further down.
		serverNameText.addModifyListener(modifyListener);

		new Label(group, SWT.NONE).setText("Server Deployment Type:");
		serverTypeCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		serverTypeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Entries are added in ServerType.values() order, so a combo index equals the enum
		// ordinal; getSelectedServerType, loadFromServer and initializeFrom all rely on that.
		for (ServerType st : ServerType.values()) {
			serverTypeCombo.add(st.getLabel());
		}
		serverTypeCombo.select(0);
		serverTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateFieldVisibility();
				updateLaunchConfigurationDialog();
			}
		});

		new Label(group, SWT.NONE).setText("Host / IP:");
		hostText = new Text(group, SWT.BORDER);
		hostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		hostText.addModifyListener(modifyListener);

		new Label(group, SWT.NONE).setText("HTTP Port:");
		httpPortSpinner = new Spinner(group, SWT.BORDER);
		// The spinner range 1 to 65535 covers the valid TCP ports; SWT clamps setSelection to this
		// range, so a stored port of 0 shows as 1.
		httpPortSpinner.setMinimum(1);
		httpPortSpinner.setMaximum(65535);
		httpPortSpinner.setSelection(8080);
		httpPortSpinner.addModifyListener(modifyListener);

		new Label(group, SWT.NONE).setText("SFTP / SSH Port:");
		sftpPortSpinner = new Spinner(group, SWT.BORDER);
		sftpPortSpinner.setMinimum(1);
		sftpPortSpinner.setMaximum(65535);
		sftpPortSpinner.setSelection(2222);
		sftpPortSpinner.addModifyListener(modifyListener);

		new Label(group, SWT.NONE).setText("SFTP Username:");
		sftpUserText = new Text(group, SWT.BORDER);
		sftpUserText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sftpUserText.addModifyListener(modifyListener);

		new Label(group, SWT.NONE).setText("SFTP Password:");
		// SWT.PASSWORD masks the typed characters; the value is still written in plain form by
		// performApply.
		sftpPassText = new Text(group, SWT.PASSWORD | SWT.BORDER);
		sftpPassText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sftpPassText.addModifyListener(modifyListener);
	}

	private void createTypeSpecificGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Deployment Specific Settings");
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Docker Fields
		dockerComposite = new Composite(group, SWT.NONE);
		dockerComposite.setLayout(new GridLayout(2, false));
		dockerComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(dockerComposite, SWT.NONE).setText("Docker Image:");
		dockerImageText = new Text(dockerComposite, SWT.BORDER);
		dockerImageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dockerImageText.addModifyListener(modifyListener);

		new Label(dockerComposite, SWT.NONE).setText("Container Name:");
		dockerContainerText = new Text(dockerComposite, SWT.BORDER);
		dockerContainerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dockerContainerText.addModifyListener(modifyListener);

		// Conda Fields
		condaComposite = new Composite(group, SWT.NONE);
		condaComposite.setLayout(new GridLayout(2, false));
		condaComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(condaComposite, SWT.NONE).setText("Conda Environment:");
		// Not read-only, so the user may type an environment name that is not in the discovered
		// list.
		condaEnvCombo = new Combo(condaComposite, SWT.DROP_DOWN);
		condaEnvCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Filled before the listener is attached, so the initial select or setText does not
		// trigger a dialog update.
		populateCondaEnvs();
		condaEnvCombo.addModifyListener(modifyListener);

		updateFieldVisibility();
	}

	/**
	 * Lists the Conda environments the lifecycle manager reports and selects the first; an empty
	 * list or any exception leaves the default name typed in instead.
	 */
	private void populateCondaEnvs() {
		try {
			List<String> envs = ThreddsCondaLifecycleManager.getInstance().getAvailableCondaEnvironments();
			for (String env : envs) {
				condaEnvCombo.add(env);
			}
			if (!envs.isEmpty()) {
				condaEnvCombo.select(0);
			} else {
				condaEnvCombo.setText("thredds-env");
			}
		} catch (Exception e) {
			condaEnvCombo.setText("thredds-env");
		}
	}

	private void updateFieldVisibility() {
		ServerType type = getSelectedServerType();
		boolean isDocker = (type == ServerType.DOCKER);
		boolean isConda = (type == ServerType.CONDA);

		dockerComposite.setVisible(isDocker);
		((GridData) dockerComposite.getLayoutData()).exclude = !isDocker;
		
		condaComposite.setVisible(isConda);
		((GridData) condaComposite.getLayoutData()).exclude = !isConda;

		// The parent is the settings group; layout(true, true) recomputes sizes down through its
		// children. A type that is neither DOCKER nor CONDA leaves both composites hidden.
		dockerComposite.getParent().layout(true, true);
	}

	private void createLaunchOptionsGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Post-Launch Actions");
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		autoOpenEditorBtn = new Button(group, SWT.CHECK);
		autoOpenEditorBtn.setText("Open THREDDS Server Editor after launch");
		// Starts checked, matching the true default that setDefaults writes for this option.
		autoOpenEditorBtn.setSelection(true);
		autoOpenEditorBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLaunchConfigurationDialog();
			}
		});

		openBrowserBtn = new Button(group, SWT.CHECK);
		openBrowserBtn.setText("Open THREDDS Web Catalog in Browser after launch");
		openBrowserBtn.setSelection(true);
		openBrowserBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
	}

	/**
	 * Shared by every text, spinner and the Conda combo, so each user edit re-runs validation and
	 * marks the configuration dirty.
	 */
	private final ModifyListener modifyListener = new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
			if (!isInitializing) {
				updateLaunchConfigurationDialog();
			}
		}
	};

	/**
	 * Maps the combo index to the enum by ordinal; with no selection the index is -1 and the
	 * result falls back to DOCKER.
	 */
	private ServerType getSelectedServerType() {
		int idx = serverTypeCombo.getSelectionIndex();
		if (idx >= 0 && idx < ServerType.values().length) {
			return ServerType.values()[idx];
		}
		return ServerType.DOCKER;
	}

	/**
	 * Copies a registered server into the widgets. A null Docker image or container name is
	 * replaced by the default text, while a null Conda name leaves the combo as it was. Fields are
	 * set programmatically, so updateFieldVisibility is called explicitly at the end.
	 */
	private void loadFromServer(ThreddsServer s) {
		if (s == null) {
			return;
		}
		isInitializing = true;
		serverNameText.setText(s.getName());
		// Relies on the combo entries following ServerType ordinal order.
		serverTypeCombo.select(s.getServerType().ordinal());
		hostText.setText(s.getHost());
		httpPortSpinner.setSelection(s.getHttpPort());
		sftpPortSpinner.setSelection(s.getSftpPort());
		sftpUserText.setText(s.getSftpUser());
		sftpPassText.setText(s.getSftpPassword());
		dockerImageText.setText(s.getDockerImage() != null ? s.getDockerImage() : "unidata/thredds-docker:latest");
		dockerContainerText.setText(s.getDockerContainerName() != null ? s.getDockerContainerName() : "thredds-server");
		if (s.getCondaEnvName() != null) {
			condaEnvCombo.setText(s.getCondaEnvName());
		}
		updateFieldVisibility();
		isInitializing = false;
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverName", "THREDDS Data Server");
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverType", ServerType.DOCKER.name());
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.host", "localhost");
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.httpPort", 8080);
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpPort", 2222);
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpUser", "thredds");
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpPassword", "thredds");
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.dockerImage", "unidata/thredds-docker:latest");
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.dockerContainer", "thredds-server");
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.condaEnv", "thredds-env");
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.autoOpenEditor", true);
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.openBrowser", true);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		isInitializing = true;
		try {
			// Refilled on each call so that servers added to or removed from the registry since
			// the tab was last shown appear; this also resets the selection to the placeholder.
			populateServerChoiceCombo();
			// An empty default means no registered server is linked.
			String serverId = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverId", "");
			if (!serverId.isEmpty()) {
				ThreddsServer s = ThreddsServerRegistry.getInstance().getServerById(serverId);
				if (s != null) {
					List<ThreddsServer> list = ThreddsServerRegistry.getInstance().getServers();
					// A server found by id but absent from the list keeps the placeholder
					// selected, yet its values are still loaded.
					int idx = list.indexOf(s);
					if (idx >= 0) {
						// The combo is offset by one for the placeholder: list position 0 becomes
						// combo index 1.
						serverChoiceCombo.select(idx + 1);
					}
					loadFromServer(s);
				}
			}

			// Covers both the placeholder and no selection; a linked server found in the list
			// skips this branch entirely.
			if (serverChoiceCombo.getSelectionIndex() <= 0) {
				// Not selecting a registered server, populate custom fields
				serverNameText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverName", "THREDDS Data Server"));
				String typeName = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverType", ServerType.DOCKER.name());
				try {
					// valueOf throws for a name with no matching constant, and the catch then
					// selects the first type.
					serverTypeCombo.select(ServerType.valueOf(typeName).ordinal());
				} catch (Exception e) {
					serverTypeCombo.select(0);
				}
				hostText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.host", "localhost"));
				httpPortSpinner.setSelection(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.httpPort", 8080));
				sftpPortSpinner.setSelection(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpPort", 2222));
				sftpUserText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpUser", "thredds"));
				sftpPassText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpPassword", "thredds"));
				dockerImageText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.dockerImage", "unidata/thredds-docker:latest"));
				dockerContainerText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.dockerContainer", "thredds-server"));
				condaEnvCombo.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.condaEnv", "thredds-env"));
			}

			// Read in both branches, because the post-launch options are stored only in the launch
			// configuration.
			autoOpenEditorBtn.setSelection(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.autoOpenEditor", true));
			openBrowserBtn.setSelection(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.server.launch.openBrowser", true));
			// Needed because select() on a combo does not fire selection events, so the type
			// listener never runs here.
			updateFieldVisibility();
		} catch (CoreException e) {
		} finally {
			// Resetting in finally keeps user edits reporting changes even if reading an attribute
			// threw.
			isInitializing = false;
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverName", serverNameText.getText().trim());
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverType", getSelectedServerType().name());
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.host", hostText.getText().trim());
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.httpPort", httpPortSpinner.getSelection());
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpPort", sftpPortSpinner.getSelection());
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpUser", sftpUserText.getText().trim());
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.sftpPassword", sftpPassText.getText());
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.dockerImage", dockerImageText.getText().trim());
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.dockerContainer", dockerContainerText.getText().trim());
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.condaEnv", condaEnvCombo.getText().trim());
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.autoOpenEditor", autoOpenEditorBtn.getSelection());
		configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.openBrowser", openBrowserBtn.getSelection());
		
		// A serverId is written only when a registered server is selected and still in range. With
		// the placeholder selected, a serverId stored earlier is dropped: the fields describe the server.
		int selIdx = serverChoiceCombo.getSelectionIndex();
		if (selIdx > 0) {
			List<ThreddsServer> list = ThreddsServerRegistry.getInstance().getServers();
			// Skips writing an id if the selected index no longer fits the registry list; any
			// previous serverId then stays in place.
			if (selIdx - 1 < list.size()) {
				configuration.setAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverId", list.get(selIdx - 1).getId());
			}
		} else {
			configuration.removeAttribute("org.lanvivio.capella.datascience.thredds.server.launch.serverId");
		}
	}

	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		setErrorMessage(null);
		if (serverNameText.getText().trim().isEmpty()) {
			setErrorMessage("Server name must not be empty.");
			return false;
		}
		if (hostText.getText().trim().isEmpty()) {
			setErrorMessage("Host / IP must not be empty.");
			return false;
		}
		return true;
	}

	@Override
	public String getName() {
		return "THREDDS Server";
	}

	@Override
	public Image getImage() {
		try {
			// Any exception, such as a missing activator or registry, yields null, which is the
			// same as having no image.
			return Activator.getDefault().getImageRegistry().get("icons/thredds.png");
		} catch (Exception e) {
			return null;
		}
	}
}
