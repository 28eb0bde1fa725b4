/*
 * Builds the overview page of a THREDDS server editor as four sections laid out two per row:
 * status and lifecycle controls, network and SFTP settings, deployment type, and remote paths.
 * Each edit field writes its value straight into the shared ThreddsServer model and marks the
 * editor dirty, except while refreshFields copies model values back into the widgets under the
 * refreshingFields flag. Lifecycle buttons run background Jobs that pick the Docker, Conda or
 * remote SFTP manager by server type, re-query vsftpd, then schedule a UIJob that re-enables the
 * buttons and calls updateStatusDisplay. updateStatusDisplay repaints the status labels from the
 * model on the UI thread, so both background jobs and UI code can call it.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.progress.UIJob;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.ui.lifecycle.ThreddsVsftpdLifecycleService;

/**
 * A form page in {@link ThreddsServerEditor} providing Server Status metrics and management lifecycle buttons
 * (Start, Stop, Status Query, Pull, vsftpd configuration and Harvester tab access) along with Host, Port,
 * SFTP Credentials, and Type configurations.
 */
public class ThreddsServerOverviewPage extends FormPage {
	/**
	 * Page id given to FormPage; the editor uses it to identify this page.
	 */
	public static final String ID = "overview"; //$NON-NLS-1$

	/**
	 * Model shared with the owning editor: every modify listener writes into it, and every status
	 * label and field value is read from it.
	 */
	private final ThreddsServer server;

	/**
	 * Each status row is an icon label plus a value label. updateStatusDisplay sets both, and the
	 * value label's null or disposed state decides whether any repaint happens.
	 */
	private Label statusIconLabel;
	private Label statusValueLabel;
	private Label vsftpdIconLabel;
	private Label vsftpdValueLabel;
	private Label harvesterIconLabel;
	private Label harvesterValueLabel;
	/**
	 * Buttons are kept as fields so job callbacks can re-enable them and updateStatusDisplay or
	 * updateDeploymentFieldsForType can toggle them.
	 */
	private Button startBtn;
	private Button stopBtn;
	private Button statusBtn;
	private Button pullBtn;
	private Button deployVsftpdBtn;
	private Button viewHarvesterTabBtn;

	/**
	 * Deployment widgets are fields so updateDeploymentFieldsForType can enable or hide them when
	 * the server type changes.
	 */
	private Label imageLabel;
	private Text imageText;
	private Label containerLabel;
	private Text containerText;
	private Label condaLabel;
	private Combo condaCombo;
	private Label remoteSftpInfoLabel;

	/**
	 * Edit fields are kept so refreshFields can overwrite them with the current model values.
	 */
	private Text hostText;
	private Text httpPortText;
	private Text sftpPortText;
	private Text sftpUserText;
	private Text sftpPassText;
	private Text sftpHomeText;
	private Combo typeCombo;
	private Text contentPathText;
	private Text dataPathText;

	/**
	 * Set only inside refreshFields; every modify listener returns at once while it is true.
	 */
	private boolean refreshingFields;

	/**
	 * Only stores the model; no widgets exist until the form framework calls createFormContent.
	 */
	public ThreddsServerOverviewPage(FormEditor editor, ThreddsServer server) {
		super(editor, ID, "Overview & Lifecycle"); //$NON-NLS-1$
		this.server = server;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		// The toolkit creates every control below so they share the form's look.
		FormToolkit toolkit = managedForm.getToolkit();
		ScrolledForm form = managedForm.getForm();
		form.setText("THREDDS Server: " + server.getName()); //$NON-NLS-1$
		toolkit.decorateFormHeading(form.getForm());

		Composite body = form.getBody();
		// Two equal-width columns: the four sections fill the grid in creation order, lifecycle
		// and connection on the first row, deployment and paths on the second.
		body.setLayout(new GridLayout(2, true));

		createLifecycleSection(body, toolkit);
		createConnectionSection(body, toolkit);
		createDeploymentSection(body, toolkit);
		createPathsSection(body, toolkit);

		// Query vsftpd status on load in a background job
		Job probeJob = new Job("Probing vsftpd status for " + server.getName()) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				ThreddsVsftpdLifecycleService.getInstance().queryVsftpdStatus(server);
				updateStatusDisplay();
				return Status.OK_STATUS;
			}
		};
		// A system job is hidden from the progress UI by default, so this automatic probe does not
		// show up as a user task.
		probeJob.setSystem(true);
		probeJob.schedule();
	}

	/**
	 * Refreshes the server, vsftpd and harvester status display on the user interface thread.
	 */
	private void updateStatusDisplay() {
		// Skips the repaint when the page has no controls yet or is closed. The same check is
		// repeated inside the UIJob, because the editor can be disposed between scheduling and
		// running.
		if (statusValueLabel == null || statusValueLabel.isDisposed()) return;

		UIJob uiJob = new UIJob("Update THREDDS Status Display") { //$NON-NLS-1$
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (statusValueLabel == null || statusValueLabel.isDisposed()) return Status.OK_STATUS;

				// Server status has three display styles: RUNNING gives an info icon in dark
				// green, STOPPED an error icon in red, and any other value a warning icon in dark
				// yellow.
				ServerStatus st = server.getServerStatus();
				statusValueLabel.setText(st.getLabel());

				org.eclipse.ui.ISharedImages shared = org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages();
				if (st == ServerStatus.RUNNING) {
					statusIconLabel.setImage(shared.getImage(org.eclipse.ui.ISharedImages.IMG_OBJS_INFO_TSK));
					statusValueLabel.setForeground(statusValueLabel.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_DARK_GREEN));
				} else if (st == ServerStatus.STOPPED) {
					statusIconLabel.setImage(shared.getImage(org.eclipse.ui.ISharedImages.IMG_OBJS_ERROR_TSK));
					statusValueLabel.setForeground(statusValueLabel.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_RED));
				} else {
					statusIconLabel.setImage(shared.getImage(org.eclipse.ui.ISharedImages.IMG_OBJS_WARN_TSK));
					statusValueLabel.setForeground(statusValueLabel.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_DARK_YELLOW));
				}

				// vsftpd has four styles: RUNNING green, STOPPED red, NOT_INSTALLED yellow
				// warning, and any other value a warning icon in gray.
				if (vsftpdValueLabel != null && !vsftpdValueLabel.isDisposed()) {
					org.lanvivio.capella.datascience.thredds.server.model.VsftpdStatus vst = server.getVsftpdStatus();
					vsftpdValueLabel.setText(vst.getLabel());
					if (vst == org.lanvivio.capella.datascience.thredds.server.model.VsftpdStatus.RUNNING) {
						vsftpdIconLabel.setImage(shared.getImage(org.eclipse.ui.ISharedImages.IMG_OBJS_INFO_TSK));
						vsftpdValueLabel.setForeground(vsftpdValueLabel.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_DARK_GREEN));
					} else if (vst == org.lanvivio.capella.datascience.thredds.server.model.VsftpdStatus.STOPPED) {
						vsftpdIconLabel.setImage(shared.getImage(org.eclipse.ui.ISharedImages.IMG_OBJS_ERROR_TSK));
						vsftpdValueLabel.setForeground(vsftpdValueLabel.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_RED));
					} else if (vst == org.lanvivio.capella.datascience.thredds.server.model.VsftpdStatus.NOT_INSTALLED) {
						vsftpdIconLabel.setImage(shared.getImage(org.eclipse.ui.ISharedImages.IMG_OBJS_WARN_TSK));
						vsftpdValueLabel.setForeground(vsftpdValueLabel.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_DARK_YELLOW));
					} else {
						vsftpdIconLabel.setImage(shared.getImage(org.eclipse.ui.ISharedImages.IMG_OBJS_WARN_TSK));
						vsftpdValueLabel.setForeground(vsftpdValueLabel.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_GRAY));
					}
				}

				if (harvesterValueLabel != null && !harvesterValueLabel.isDisposed()) {
					// The harvester row and the tab button depend on shouldShowHarvesterTab. When
					// it is true, "running" outranks "deployed". For example, running false,
					// deployed true and 3 files found gives "DEPLOYED (3 distant catalog(s) on
					// target workspace)" in dark blue with a file icon.
					boolean showHarv = org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvesterUtils.shouldShowHarvesterTab(server);
					if (showHarv) {
						boolean running = org.lanvivio.capella.datascience.thredds.server.harvester.HarvestingRunnerService.getInstance().isHarvestingRunning();
						boolean deployed = org.lanvivio.capella.datascience.thredds.server.harvester.HarvestingRunnerService.getInstance().isHarvesterDeployed();
						// The file lookup runs here on the UI thread on every repaint, including
						// each repaint after a start, stop or status query.
						int count = org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvesterUtils.findDistantHarvestedThreddsFiles(server).size();
						String state = running ? "RUNNING" : (deployed ? "DEPLOYED" : "AVAILABLE");
						harvesterValueLabel.setText(state + " (" + count + " distant catalog(s) on target workspace)");
						if (harvesterIconLabel != null && !harvesterIconLabel.isDisposed()) {
							harvesterIconLabel.setImage(shared.getImage(running ? org.eclipse.ui.ISharedImages.IMG_OBJS_INFO_TSK : org.eclipse.ui.ISharedImages.IMG_OBJ_FILE));
						}
						// Only a running harvester is shown in green; a deployed or available one
						// is shown in dark blue.
						harvesterValueLabel.setForeground(running ? harvesterValueLabel.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_DARK_GREEN) : harvesterValueLabel.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_DARK_BLUE));
						if (viewHarvesterTabBtn != null && !viewHarvesterTabBtn.isDisposed()) {
							viewHarvesterTabBtn.setEnabled(true);
						}
					} else {
						if (harvesterIconLabel != null && !harvesterIconLabel.isDisposed()) {
							harvesterIconLabel.setImage(shared.getImage(org.eclipse.ui.ISharedImages.IMG_OBJS_WARN_TSK));
						}
						// When the tab is not shown the text is fixed and no harvester service is
						// queried, and the button that opens the tab is disabled.
						harvesterValueLabel.setText("Not deployed (0 distant catalogs)");
						harvesterValueLabel.setForeground(harvesterValueLabel.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_GRAY));
						if (viewHarvesterTabBtn != null && !viewHarvesterTabBtn.isDisposed()) {
							viewHarvesterTabBtn.setEnabled(false);
						}
					}
				}

				return Status.OK_STATUS;
			}
		};
		// The repaint runs as a system job so it does not appear as a separate progress entry.
		uiJob.setSystem(true);
		uiJob.schedule();
	}

	/**
	 * Three-column grid: caption, a 20x20 icon cell, and a value label that takes the remaining
	 * width.
	 */
	private void createLifecycleSection(Composite parent, FormToolkit toolkit) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Server Status & Controls"); //$NON-NLS-1$
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(3, false));
		section.setClient(client);

		toolkit.createLabel(client, "THREDDS Server:"); //$NON-NLS-1$
		statusIconLabel = toolkit.createLabel(client, ""); //$NON-NLS-1$
		GridData iconGd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		iconGd.widthHint = 20;
		iconGd.heightHint = 20;
		statusIconLabel.setLayoutData(iconGd);
		// Starts from the model's current status; the icon and colour arrive when the UIJob from
		// updateStatusDisplay runs.
		statusValueLabel = toolkit.createLabel(client, server.getServerStatus().getLabel(), 1);
		statusValueLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		toolkit.createLabel(client, "vsftpd (SFTP) Daemon:"); //$NON-NLS-1$
		vsftpdIconLabel = toolkit.createLabel(client, ""); //$NON-NLS-1$
		GridData vsftpdIconGd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		vsftpdIconGd.widthHint = 20;
		vsftpdIconGd.heightHint = 20;
		vsftpdIconLabel.setLayoutData(vsftpdIconGd);
		vsftpdValueLabel = toolkit.createLabel(client, server.getVsftpdStatus().getLabel(), 1);
		vsftpdValueLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		toolkit.createLabel(client, "Harvester Status:"); //$NON-NLS-1$
		harvesterIconLabel = toolkit.createLabel(client, ""); //$NON-NLS-1$
		GridData harvIconGd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		harvIconGd.widthHint = 20;
		harvIconGd.heightHint = 20;
		harvesterIconLabel.setLayoutData(harvIconGd);
		// The harvester state is only known after updateStatusDisplay runs. Its UIJob cannot run
		// until this UI-thread work returns, so the buttons created below already exist by then
		// and the tab button's enablement is set on that first pass.
		harvesterValueLabel = toolkit.createLabel(client, "Detecting...", 1); //$NON-NLS-1$
		harvesterValueLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Set initial icons and styles for the status labels
		updateStatusDisplay();

		// Buttons composite
		Composite btnBar = toolkit.createComposite(client);
		GridData btnBarGd = new GridData(GridData.FILL_HORIZONTAL);
		// Spanning all three columns puts the button bar on its own row under the status rows.
		btnBarGd.horizontalSpan = 3;
		btnBar.setLayoutData(btnBarGd);
		// Six columns, one for each of the six buttons, so they sit on a single row.
		btnBar.setLayout(new GridLayout(6, false));

		startBtn = toolkit.createButton(btnBar, "Start Server", SWT.PUSH); //$NON-NLS-1$
		startBtn.setImage(org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_TOOL_FORWARD));
		startBtn.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// Start and stop are both disabled so no second lifecycle job can begin while this
				// one runs. The UIJob at the end of the job re-enables them whether the start
				// succeeded or not.
				startBtn.setEnabled(false);
				if (stopBtn != null && !stopBtn.isDisposed()) {
					stopBtn.setEnabled(false);
				}
				statusValueLabel.setText("Starting..."); //$NON-NLS-1$
				Job job = new Job("Starting THREDDS Server: " + server.getName()) { //$NON-NLS-1$
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						ThreddsLogUtil.info("ThreddsServerEditor", "Action: Starting THREDDS Server '" + server.getName() + "' (" + server.getServerType() + ")..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						IStatus res;
						// Picks the manager by server type. A type matching none of the three
						// branches returns OK without doing anything.
						if (server.getServerType() == org.lanvivio.capella.datascience.thredds.server.model.ServerType.DOCKER) {
							res = org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager.getInstance().startServer(server, monitor);
						} else if (server.getServerType() == org.lanvivio.capella.datascience.thredds.server.model.ServerType.CONDA) {
							res = org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsCondaLifecycleManager.getInstance().startServer(server, monitor);
						} else if (server.getServerType() == org.lanvivio.capella.datascience.thredds.server.model.ServerType.REMOTE_SFTP) {
							res = org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsRemoteSftpLifecycleManager.getInstance().startServer(server, monitor);
						} else {
							res = Status.OK_STATUS;
						}
						// vsftpd is probed again after the start so its row matches the new server
						// state.
						org.lanvivio.capella.datascience.thredds.server.ui.lifecycle.ThreddsVsftpdLifecycleService.getInstance().queryVsftpdStatus(server);
						
						// The buttons and labels may only be touched on the UI thread, so this
						// worker thread hands the updates to a UIJob.
						new UIJob("Update Start Status UI") { //$NON-NLS-1$
							@Override
							public IStatus runInUIThread(IProgressMonitor mon) {
								if (startBtn != null && !startBtn.isDisposed()) startBtn.setEnabled(true);
								if (stopBtn != null && !stopBtn.isDisposed()) stopBtn.setEnabled(true);
								updateStatusDisplay();
								return Status.OK_STATUS;
							}
						}.schedule();
						// Returning the manager's status lets the job framework report a failed
						// start.
						return res;
					}
				};
				// A user job is shown to the user with progress, unlike the system probe and
				// repaint jobs.
				job.setUser(true);
				job.schedule();
			}
		});

		stopBtn = toolkit.createButton(btnBar, "Stop Server", SWT.PUSH); //$NON-NLS-1$
		stopBtn.setImage(org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_ELCL_STOP));
		stopBtn.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// Mirrors the start handler: both buttons are disabled, the manager's stopServer
				// is dispatched by type, vsftpd is re-probed, and both buttons are re-enabled
				// afterwards.
				startBtn.setEnabled(false);
				if (stopBtn != null && !stopBtn.isDisposed()) {
					stopBtn.setEnabled(false);
				}
				statusValueLabel.setText("Stopping..."); //$NON-NLS-1$
				Job job = new Job("Stopping THREDDS Server: " + server.getName()) { //$NON-NLS-1$
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						ThreddsLogUtil.info("ThreddsServerEditor", "Action: Stopping THREDDS Server '" + server.getName() + "' (" + server.getServerType() + ")..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						IStatus res;
						if (server.getServerType() == org.lanvivio.capella.datascience.thredds.server.model.ServerType.DOCKER) {
							res = org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager.getInstance().stopServer(server, monitor);
						} else if (server.getServerType() == org.lanvivio.capella.datascience.thredds.server.model.ServerType.CONDA) {
							res = org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsCondaLifecycleManager.getInstance().stopServer(server, monitor);
						} else if (server.getServerType() == org.lanvivio.capella.datascience.thredds.server.model.ServerType.REMOTE_SFTP) {
							res = org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsRemoteSftpLifecycleManager.getInstance().stopServer(server, monitor);
						} else {
							res = Status.OK_STATUS;
						}
						org.lanvivio.capella.datascience.thredds.server.ui.lifecycle.ThreddsVsftpdLifecycleService.getInstance().queryVsftpdStatus(server);

						new UIJob("Update Stop Status UI") { //$NON-NLS-1$
							@Override
							public IStatus runInUIThread(IProgressMonitor mon) {
								if (startBtn != null && !startBtn.isDisposed()) startBtn.setEnabled(true);
								if (stopBtn != null && !stopBtn.isDisposed()) stopBtn.setEnabled(true);
								updateStatusDisplay();
								return Status.OK_STATUS;
							}
						}.schedule();
						return res;
					}
				};
				job.setUser(true);
				job.schedule();
			}
		});

		statusBtn = toolkit.createButton(btnBar, "Get Server Status", SWT.PUSH); //$NON-NLS-1$
		statusBtn.setImage(org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJS_INFO_TSK));
		statusBtn.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// Only this button is disabled during a query, so start and stop remain usable at
				// the same time.
				statusBtn.setEnabled(false);
				statusValueLabel.setText("Querying..."); //$NON-NLS-1$
				if (vsftpdValueLabel != null && !vsftpdValueLabel.isDisposed()) {
					vsftpdValueLabel.setText("Querying..."); //$NON-NLS-1$
				}
				Job job = new Job("Querying Server & vsftpd Status: " + server.getName()) { //$NON-NLS-1$
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						ThreddsLogUtil.info("ThreddsServerEditor", "Querying status for server '" + server.getName() + "' (" + server.getServerType() + ")..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						// refreshStatus updates the model's server status. Types outside these
						// three keep their previous status, and only vsftpd is re-queried.
						if (server.getServerType() == org.lanvivio.capella.datascience.thredds.server.model.ServerType.DOCKER) {
							org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager.getInstance().refreshStatus(server);
						} else if (server.getServerType() == org.lanvivio.capella.datascience.thredds.server.model.ServerType.CONDA) {
							org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsCondaLifecycleManager.getInstance().refreshStatus(server);
						} else if (server.getServerType() == org.lanvivio.capella.datascience.thredds.server.model.ServerType.REMOTE_SFTP) {
							org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsRemoteSftpLifecycleManager.getInstance().refreshStatus(server);
						}
						
						org.lanvivio.capella.datascience.thredds.server.ui.lifecycle.ThreddsVsftpdLifecycleService.getInstance().queryVsftpdStatus(server);
						
						// Logs both statuses read back from the model together with host and
						// ports, after both refreshes have finished.
						ThreddsLogUtil.info("ThreddsServerEditor", "Server '" + server.getName() + "' THREDDS status: " + server.getServerStatus().getLabel() + ", vsftpd status: " + server.getVsftpdStatus().getLabel() + " [Host: " + server.getHost() + ", HTTP: " + server.getHttpPort() + ", SFTP: " + server.getSftpPort() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

						new UIJob("Update Status Query UI") { //$NON-NLS-1$
							@Override
							public IStatus runInUIThread(IProgressMonitor mon) {
								if (statusBtn != null && !statusBtn.isDisposed()) statusBtn.setEnabled(true);
								updateStatusDisplay();
								return Status.OK_STATUS;
							}
						}.schedule();
						// A query always reports OK to the job framework; any outcome is visible
						// only in the model and the labels.
						return Status.OK_STATUS;
					}
				};
				job.setUser(true);
				job.schedule();
			}
		});

		pullBtn = toolkit.createButton(btnBar, "Pull Image", SWT.PUSH); //$NON-NLS-1$
		// Pull is enabled only for Docker when the page is built; updateDeploymentFieldsForType
		// keeps this in step when the type combo changes.
		pullBtn.setEnabled(server.getServerType() == org.lanvivio.capella.datascience.thredds.server.model.ServerType.DOCKER);
		pullBtn.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// Pulling changes no status label, so only the button is re-enabled afterwards.
				pullBtn.setEnabled(false);
				Job job = new Job("Pulling " + server.getDockerImage()) { //$NON-NLS-1$
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						ThreddsLogUtil.info("ThreddsServerEditor", "Action: Pulling Docker Image " + server.getDockerImage()); //$NON-NLS-1$ //$NON-NLS-2$
						IStatus res = org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager.getInstance().pullImage(server, monitor);
						new UIJob("Re-enable Pull Button") { //$NON-NLS-1$
							@Override
							public IStatus runInUIThread(IProgressMonitor mon) {
								if (pullBtn != null && !pullBtn.isDisposed()) pullBtn.setEnabled(true);
								return Status.OK_STATUS;
							}
						}.schedule();
						return res;
					}
				};
				job.setUser(true);
				job.schedule();
			}
		});

		deployVsftpdBtn = toolkit.createButton(btnBar, "Configure vsftpd", SWT.PUSH); //$NON-NLS-1$
		deployVsftpdBtn.setImage(org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FOLDER));
		deployVsftpdBtn.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// The install handler is given the editor site's shell to use as a parent.
				org.lanvivio.capella.datascience.thredds.server.ui.handlers.InstallSftpServerHandler.installSftpServer(server, getSite().getShell());
			}
		});

		viewHarvesterTabBtn = toolkit.createButton(btnBar, "View Harvester Tab", SWT.PUSH); //$NON-NLS-1$
		viewHarvesterTabBtn.setImage(org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FILE));
		viewHarvesterTabBtn.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// The page is switched only when the owning editor is a ThreddsServerEditor with a
				// harvester page; otherwise the click does nothing.
				if (getEditor() instanceof org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditor) {
					org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditor ed = (org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditor) getEditor();
					if (ed.getHarvesterPage() != null) {
						ed.setActivePage("threddsHarvester"); //$NON-NLS-1$
					}
				}
			}
		});

	}

	/**
	 * Two-column grid of caption and field; every field writes into the model on each keystroke.
	 */
	private void createConnectionSection(Composite parent, FormToolkit toolkit) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Network & SFTP Configuration"); //$NON-NLS-1$
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(2, false));
		section.setClient(client);

		// Host
		toolkit.createLabel(client, "Host / IP:"); //$NON-NLS-1$
		hostText = toolkit.createText(client, server.getHost(), SWT.BORDER);
		hostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Stores the trimmed host; leading and trailing spaces never reach the model.
		hostText.addModifyListener(e -> {
			if (refreshingFields) return;
			server.setHost(hostText.getText().trim());
			markEditorDirty();
		});

		// HTTP Port
		toolkit.createLabel(client, "HTTP Port:"); //$NON-NLS-1$
		httpPortText = toolkit.createText(client, String.valueOf(server.getHttpPort()), SWT.BORDER);
		httpPortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		httpPortText.addModifyListener(e -> {
			if (refreshingFields) return;
			// The trimmed text is parsed on each keystroke. For " 8080 " the model gets 8080. For
			// "80a" or an empty field parsing throws, so the model keeps the last port that parsed
			// and the editor is not marked dirty.
			try {
				server.setHttpPort(Integer.parseInt(httpPortText.getText().trim()));
				markEditorDirty();
			} catch (Exception ignored) {}
		});

		// SFTP Port
		toolkit.createLabel(client, "SFTP Port:"); //$NON-NLS-1$
		sftpPortText = toolkit.createText(client, String.valueOf(server.getSftpPort()), SWT.BORDER);
		sftpPortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sftpPortText.addModifyListener(e -> {
			if (refreshingFields) return;
			try {
				server.setSftpPort(Integer.parseInt(sftpPortText.getText().trim()));
				markEditorDirty();
			} catch (Exception ignored) {}
		});

		// SFTP User
		toolkit.createLabel(client, "SFTP Username:"); //$NON-NLS-1$
		sftpUserText = toolkit.createText(client, server.getSftpUser(), SWT.BORDER);
		sftpUserText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sftpUserText.addModifyListener(e -> {
			if (refreshingFields) return;
			server.setSftpUser(sftpUserText.getText().trim());
			markEditorDirty();
		});

		// SFTP Password
		toolkit.createLabel(client, "SFTP Password:"); //$NON-NLS-1$
		sftpPassText = toolkit.createText(client, server.getSftpPassword(), SWT.PASSWORD | SWT.BORDER);
		sftpPassText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sftpPassText.addModifyListener(e -> {
			if (refreshingFields) return;
			// The password is stored as typed, without trimming, so spaces at either end are kept.
			server.setSftpPassword(sftpPassText.getText());
			markEditorDirty();
		});

		// SFTP Home
		toolkit.createLabel(client, "SFTP Home / Root Dir:"); //$NON-NLS-1$
		sftpHomeText = toolkit.createText(client, server.getSftpHomeDir(), SWT.BORDER);
		sftpHomeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sftpHomeText.addModifyListener(e -> {
			if (refreshingFields) return;
			server.setSftpHomeDir(sftpHomeText.getText().trim());
			markEditorDirty();
		});

		// Add buttons: Test SFTP Connection & Deploy/Configure vsftpd
		Composite sftpBtnBar = toolkit.createComposite(client);
		// The layout data is created here and then cast back so the bar can span both columns.
		sftpBtnBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData) sftpBtnBar.getLayoutData()).horizontalSpan = 2;
		sftpBtnBar.setLayout(new GridLayout(2, false));

		Button testSftpBtn = toolkit.createButton(sftpBtnBar, "Test SFTP Connection", SWT.PUSH); //$NON-NLS-1$
		testSftpBtn.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// The button stays disabled until the result dialog is scheduled, which prevents
				// overlapping tests.
				testSftpBtn.setEnabled(false);
				Job job = new Job("Testing SFTP Connection: " + server.getName()) { //$NON-NLS-1$
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						IStatus status = org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient.getInstance().testConnection(server);
						new UIJob("Show SFTP Connection Result") { //$NON-NLS-1$
							@Override
							public IStatus runInUIThread(IProgressMonitor mon) {
								if (testSftpBtn != null && !testSftpBtn.isDisposed()) {
									testSftpBtn.setEnabled(true);
								}
								// The result dialog is skipped if the page was closed during the
								// test, because the client composite supplies its parent shell.
								if (client != null && !client.isDisposed()) {
									if (status.isOK()) {
										String msg = status.getMessage();
										// A success message that is null, empty or "OK" is
										// replaced. For example, host h and port 22 produce
										// "Successfully connected to SFTP on <name> (h:22)!".
										if (msg == null || msg.isEmpty() || "OK".equals(msg)) { //$NON-NLS-1$
											msg = "Successfully connected to SFTP on " + server.getName() + " (" + server.getHost() + ":" + server.getSftpPort() + ")!"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
										}
										org.eclipse.jface.dialogs.MessageDialog.openInformation(client.getShell(), "SFTP Connection Test", msg); //$NON-NLS-1$
									} else {
										org.eclipse.jface.dialogs.MessageDialog.openError(client.getShell(), "SFTP Connection Error", status.getMessage() != null ? status.getMessage() : "Failed to connect to SFTP."); //$NON-NLS-1$ //$NON-NLS-2$
									}
								}
								return Status.OK_STATUS;
							}
						}.schedule();
						// The test status is also returned as the job result, so the job framework
						// sees a failure as well.
						return status;
					}
				};
				job.setUser(true);
				job.schedule();
			}
		});

		// This local variable hides the field of the same name; the field keeps pointing at the
		// lifecycle-section button.
		Button deployVsftpdBtn = toolkit.createButton(sftpBtnBar, "Deploy & Configure vsftpd", SWT.PUSH); //$NON-NLS-1$
		deployVsftpdBtn.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				org.lanvivio.capella.datascience.thredds.server.ui.handlers.InstallSftpServerHandler.installSftpServer(server, client.getShell());
			}
		});
	}

	private void createDeploymentSection(Composite parent, FormToolkit toolkit) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Deployment & Runtime Environment"); //$NON-NLS-1$
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(2, false));
		section.setClient(client);

		// Type combo
		toolkit.createLabel(client, "Server Type:"); //$NON-NLS-1$
		// Items are added in ServerType.values() order, so combo index i is the type with ordinal
		// i. Both the initial select and the selection listener depend on that match.
		typeCombo = new Combo(client, SWT.BORDER | SWT.READ_ONLY);
		typeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (org.lanvivio.capella.datascience.thredds.server.model.ServerType st : org.lanvivio.capella.datascience.thredds.server.model.ServerType.values()) {
			typeCombo.add(st.getLabel());
		}
		typeCombo.select(server.getServerType().ordinal());

		// Docker image
		imageLabel = toolkit.createLabel(client, "Docker Image Tag:"); //$NON-NLS-1$
		imageText = toolkit.createText(client, server.getDockerImage(), SWT.BORDER);
		imageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		imageText.addModifyListener(e -> {
			if (refreshingFields) return;
			server.setDockerImage(imageText.getText().trim());
			markEditorDirty();
		});

		// Container name
		containerLabel = toolkit.createLabel(client, "Container Name:"); //$NON-NLS-1$
		containerText = toolkit.createText(client, server.getDockerContainerName(), SWT.BORDER);
		containerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		containerText.addModifyListener(e -> {
			if (refreshingFields) return;
			server.setDockerContainerName(containerText.getText().trim());
			markEditorDirty();
		});

		// Conda Env Combo
		condaLabel = toolkit.createLabel(client, "Conda Environment:"); //$NON-NLS-1$
		condaCombo = new Combo(client, SWT.BORDER);
		condaCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Populate with the available conda environments
		java.util.List<String> envs = org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsCondaLifecycleManager.getInstance().getAvailableCondaEnvironments();
		for (String env : envs) {
			condaCombo.add(env);
		}
		// A null or empty model value is shown as "base". It is selected if it is in the fetched
		// list; otherwise it is typed into the editable combo. For example, an empty value and the
		// list [base, tds] selects index 0.
		String currentEnv = (server.getCondaEnvName() != null && !server.getCondaEnvName().isEmpty()) ? server.getCondaEnvName() : "base"; //$NON-NLS-1$
		if (condaCombo.indexOf(currentEnv) >= 0) {
			condaCombo.select(condaCombo.indexOf(currentEnv));
		} else {
			condaCombo.setText(currentEnv);
		}
		// The listener is added after the initial value is set, so showing the "base" default does
		// not write it to the model or mark the editor dirty.
		condaCombo.addModifyListener(e -> {
			if (refreshingFields) return;
			server.setCondaEnvName(condaCombo.getText().trim());
			markEditorDirty();
		});

		// REMOTE_SFTP info label
		remoteSftpInfoLabel = toolkit.createLabel(client, "Remote SFTP / TDS mode active. Status and lifecycle probe remote HTTP TDS and SFTP endpoints directly.", SWT.WRAP); //$NON-NLS-1$
		GridData gdInfo = new GridData(GridData.FILL_HORIZONTAL);
		gdInfo.horizontalSpan = 2;
		remoteSftpInfoLabel.setLayoutData(gdInfo);

		// Initialize enablement of Docker/Conda fields for the current server type
		updateDeploymentFieldsForType(server.getServerType());

		// Combo selection listener
		typeCombo.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// Converts the selection index back to the enum, using the order in which the
				// combo was filled.
				org.lanvivio.capella.datascience.thredds.server.model.ServerType selectedType = org.lanvivio.capella.datascience.thredds.server.model.ServerType.values()[typeCombo.getSelectionIndex()];
				// The model is updated before the fields are toggled and the editor is marked
				// dirty.
				server.setServerType(selectedType);
				updateDeploymentFieldsForType(selectedType);
				markEditorDirty();
			}
		});
	}

	/**
	 * Enables the Docker fields only for DOCKER and the Conda field only for CONDA, and shows the
	 * remote info label only for REMOTE_SFTP. Each label's null and disposed check also guards the
	 * field created right after it.
	 */
	private void updateDeploymentFieldsForType(org.lanvivio.capella.datascience.thredds.server.model.ServerType st) {
		boolean isDocker = st == org.lanvivio.capella.datascience.thredds.server.model.ServerType.DOCKER;
		boolean isConda = st == org.lanvivio.capella.datascience.thredds.server.model.ServerType.CONDA;
		boolean isRemote = st == org.lanvivio.capella.datascience.thredds.server.model.ServerType.REMOTE_SFTP;

		if (pullBtn != null && !pullBtn.isDisposed()) {
			pullBtn.setEnabled(isDocker);
		}
		if (imageLabel != null && !imageLabel.isDisposed()) {
			imageLabel.setEnabled(isDocker);
			imageText.setEnabled(isDocker);
		}
		if (containerLabel != null && !containerLabel.isDisposed()) {
			containerLabel.setEnabled(isDocker);
			containerText.setEnabled(isDocker);
		}
		if (condaLabel != null && !condaLabel.isDisposed()) {
			condaLabel.setEnabled(isConda);
			condaCombo.setEnabled(isConda);
		}
		if (remoteSftpInfoLabel != null && !remoteSftpInfoLabel.isDisposed()) {
			// Hiding the label does not remove its cell: GridLayout still reserves the space
			// unless GridData.exclude is set.
			remoteSftpInfoLabel.setVisible(isRemote);
		}
	}

	/**
	 * The remote content root and data path are plain trimmed strings written into the model;
	 * their format is not checked here.
	 */
	private void createPathsSection(Composite parent, FormToolkit toolkit) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Server Paths & XML Layout"); //$NON-NLS-1$
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(2, false));
		section.setClient(client);

		// Content Path
		toolkit.createLabel(client, "Remote Content Root:"); //$NON-NLS-1$
		contentPathText = toolkit.createText(client, server.getRemoteContentPath(), SWT.BORDER);
		contentPathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		contentPathText.addModifyListener(e -> {
			if (refreshingFields) return;
			server.setRemoteContentPath(contentPathText.getText().trim());
			markEditorDirty();
		});

		// Data Path
		toolkit.createLabel(client, "Remote Data Path:"); //$NON-NLS-1$
		dataPathText = toolkit.createText(client, server.getRemoteDataPath(), SWT.BORDER);
		dataPathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dataPathText.addModifyListener(e -> {
			if (refreshingFields) return;
			server.setRemoteDataPath(dataPathText.getText().trim());
			markEditorDirty();
		});
	}

	/**
	 * The widget updates are posted with asyncExec, so callers on other threads can use this
	 * method. The disposed check runs again inside the runnable because the page can close before
	 * it executes.
	 */
	public void refreshFields() {
		if (getPartControl() == null || getPartControl().isDisposed()) return;

		getPartControl().getDisplay().asyncExec(() -> {
			if (getPartControl() == null || getPartControl().isDisposed()) return;

			// Each setText fires the field's modify listener, which returns early while
			// refreshingFields is set, so nothing is written back or marked dirty. Null values
			// from the server are shown as empty text.
			refreshingFields = true;
			try {
				if (hostText != null && !hostText.isDisposed()) hostText.setText(server.getHost() != null ? server.getHost() : ""); //$NON-NLS-1$
				if (httpPortText != null && !httpPortText.isDisposed()) httpPortText.setText(String.valueOf(server.getHttpPort()));
				if (sftpPortText != null && !sftpPortText.isDisposed()) sftpPortText.setText(String.valueOf(server.getSftpPort()));
				if (sftpUserText != null && !sftpUserText.isDisposed()) sftpUserText.setText(server.getSftpUser() != null ? server.getSftpUser() : ""); //$NON-NLS-1$
				if (sftpPassText != null && !sftpPassText.isDisposed()) sftpPassText.setText(server.getSftpPassword() != null ? server.getSftpPassword() : ""); //$NON-NLS-1$
				if (sftpHomeText != null && !sftpHomeText.isDisposed()) sftpHomeText.setText(server.getSftpHomeDir() != null ? server.getSftpHomeDir() : ""); //$NON-NLS-1$
				// select() does not fire the selection listener, so updateDeploymentFieldsForType is
				// called directly.
				if (typeCombo != null && !typeCombo.isDisposed()) typeCombo.select(server.getServerType().ordinal());
				updateDeploymentFieldsForType(server.getServerType());
				if (imageText != null && !imageText.isDisposed()) imageText.setText(server.getDockerImage() != null ? server.getDockerImage() : ""); //$NON-NLS-1$
				if (containerText != null && !containerText.isDisposed()) containerText.setText(server.getDockerContainerName() != null ? server.getDockerContainerName() : ""); //$NON-NLS-1$
				if (condaCombo != null && !condaCombo.isDisposed()) {
					String env = (server.getCondaEnvName() != null && !server.getCondaEnvName().isEmpty()) ? server.getCondaEnvName() : "base"; //$NON-NLS-1$
					// Uses the same "base" default and select-or-type rule as when the page is
					// built.
					if (condaCombo.indexOf(env) >= 0) condaCombo.select(condaCombo.indexOf(env)); else condaCombo.setText(env);
				}
				if (contentPathText != null && !contentPathText.isDisposed()) contentPathText.setText(server.getRemoteContentPath() != null ? server.getRemoteContentPath() : ""); //$NON-NLS-1$
				if (dataPathText != null && !dataPathText.isDisposed()) dataPathText.setText(server.getRemoteDataPath() != null ? server.getRemoteDataPath() : ""); //$NON-NLS-1$
			} finally {
				refreshingFields = false;
			}
			// The status labels are repainted after the flag is cleared; updateStatusDisplay only
			// schedules its own UIJob.
			updateStatusDisplay();
		});
	}

	/**
	 * The dirty flag is set only when the owning editor is a ThreddsServerEditor. Under any other
	 * editor, edits still change the model but nothing is marked dirty.
	 */
	private void markEditorDirty() {
		if (getEditor() instanceof org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditor) {
			((org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditor) getEditor()).setDirty(true);
		}
	}
}
