/*
 * Shows the registered THREDDS servers in an Eclipse tree view and offers actions to add, edit,
 * start, stop, query and browse them. Each server appears with a remote SFTP folder node, listed
 * lazily over SFTP, and a node of published resources. The nested content provider builds the
 * tree: folder nodes start a background listing job on first expansion, show a placeholder string,
 * and refresh themselves through the static instance once the listing returns. Actions read the
 * selection on the UI thread, run server or SFTP work in Eclipse jobs, and hand refreshes back to
 * the display thread through UIJob or asyncExec. The view listens to the server registry for
 * additions, removals and changes. createPartControl must run before any action or callback
 * touches the viewer, and dispose removes the listener and clears the static instance.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.views;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ResourceTransfer;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import org.lanvivio.capella.datascience.thredds.server.edit.ThreddsServerLabelProvider;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsCondaLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResourcesNode;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditorInput;

/**
 * View to navigate and manage THREDDS servers and their lifecycle (Docker/Conda/Remote SFTP).
 */
public class ThreddsServerView extends ViewPart implements ThreddsServerRegistry.IThreddsServerListener {

	/**
	 * View id, public so other code can find or open this view by it.
	 */
	public static final String ID = "org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerView";

	/**
	 * Set in createPartControl and cleared in dispose. It is volatile because background jobs
	 * started by the static content provider read it off the UI thread to find the live viewer. It
	 * is null while no view is open.
	 */
	private static volatile ThreddsServerView instance;

	/**
	 * Returns null before the view is created or after it is disposed, so every caller checks the
	 * result before using the viewer.
	 */
	public static ThreddsServerView getInstance() {
		return instance;
	}

	/**
	 * Schedules a full tree refresh as a UIJob, so any thread may call it. It does nothing if the
	 * viewer was never created or its control is already disposed.
	 */
	public void refreshViewer() {
		new UIJob("Refresh THREDDS Server View") {
			@Override
			public IStatus runInUIThread(org.eclipse.core.runtime.IProgressMonitor monitor) {
				if (viewer != null && !viewer.getControl().isDisposed()) {
					viewer.refresh();
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/**
	 * Package-private so the content provider's jobs can reach it through getInstance().viewer. It
	 * is null until createPartControl runs.
	 */
	TreeViewer viewer;
	/**
	 * Each action is built once in createActions. The same instance is shared by the context menu,
	 * the toolbar, the view menu and the double-click handler, so each action reads the selection
	 * again every time it runs.
	 */
	private Action addServerAction;
	private Action editServerAction;
	private Action removeServerAction;
	private Action startServerAction;
	private Action stopServerAction;
	private Action serverStatusAction;
	private Action pullImageAction;
	private Action installSftpServerAction;
	private Action openEditorAction;
	private Action openWebCatalogAction;
	private Action refreshAction;
	private Action harvestAction;
	private Action intoAction;
	private Action upperAction;
	private Action homeAction;
	private Action createFolderAction;
	private Action uploadResourcesAction;
	private Action downloadFileAction;
	private Action deleteRemoteFileAction;
	private Action syncResourceAction;
	private Action removeResourceAction;

	/**
	 * Maps the model to the tree. The input list gives the servers, and each server has two
	 * children: the SFTP mount node first, then the published-resources node. Mount nodes and
	 * remote directories get their entries by lazy SFTP listing. The class is static and holds no
	 * view reference, so it reaches the viewer only through getInstance().
	 */
	public static class ThreddsServerTreeContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// The input is the registry's server list; any other input gives an empty tree.
			if (inputElement instanceof List) {
				return ((List<?>) inputElement).toArray();
			}
			return new Object[0];
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof ThreddsServer server) {
				List<Object> children = new ArrayList<>();
				// The order in which the two nodes are added here is the order in which they are
				// displayed.
				children.add(server.getSftpMountNode());
				children.add(server.getPublishedResourcesNode());
				return children.toArray();
			}
			// There are three cases. A loaded mount returns its cached children. A mount that is
			// neither loaded nor loading starts one listing job. In every other case the call
			// returns the placeholder.
			if (parentElement instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode mount) {
				if (mount.isLoaded()) {
					return mount.getChildren().toArray();
				} else if (!mount.isLoading()) {
					// Set before scheduling, so the repeated getChildren calls the viewer makes
					// during the job do not start a second listing.
					mount.setLoading(true);
					org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Listing Remote Files: " + mount.getMountPath()) {
						@Override
						protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
							try {
								// Runs on a job thread, because an SFTP listing can block or
								// throw; any exception goes to the catch below.
								List<org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile> files =
										org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient.getInstance().listFiles(mount.getServer(), mount.getMountPath());
								mount.setChildren(files);
							} catch (Exception e) {
								ThreddsLogUtil.error("ThreddsServerView", "Failed to list remote files: " + mount.getMountPath(), e);
								mount.setLoaded(true); // To avoid infinite loading loops
								mount.setLoading(false);
							}
							// Scheduled after both success and failure, so the placeholder is
							// always replaced. refresh(mount, true) makes the viewer call
							// getChildren again, and that call now takes the loaded branch.
							new org.eclipse.ui.progress.UIJob("Refresh SFTP Mount Node") {
								@Override
								public org.eclipse.core.runtime.IStatus runInUIThread(org.eclipse.core.runtime.IProgressMonitor mon) {
									// Looked up at run time because the view may have been closed
									// or reopened while the listing ran.
									ThreddsServerView view = getInstance();
									if (view != null && view.viewer != null && !view.viewer.getControl().isDisposed()) {
										view.viewer.refresh(mount, true);
									}
									return org.eclipse.core.runtime.Status.OK_STATUS;
								}
							}.schedule();
							return org.eclipse.core.runtime.Status.OK_STATUS;
						}
					};
					// A system job is hidden from the progress view; it is started by expanding a
					// node, not by a user command.
					job.setSystem(true);
					job.schedule();
				}
				// Placeholder child that the job's refresh replaces. It is returned on every call
				// while loaded is false, including while an earlier job is still running.
				return new Object[] { "Loading remote files..." };
			}
			if (parentElement instanceof ThreddsPublishedResourcesNode pubNode) {
				return pubNode.getChildren().toArray();
			}
			// Uses the same lazy scheme as the mount node, keyed on the directory's full path.
			// Plain files fall through to the empty result at the end.
			if (parentElement instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile rf && rf.isDirectory()) {
				if (rf.isLoaded()) {
					return rf.getChildren().toArray();
				} else if (!rf.isLoading()) {
					rf.setLoading(true);
					org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Listing Remote Subdirectory: " + rf.getName()) {
						@Override
						protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
							try {
								List<org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile> children =
										org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient.getInstance().listFiles(rf.getServer(), rf.getFullPath());
								rf.setChildren(children);
							} catch (Exception e) {
								ThreddsLogUtil.error("ThreddsServerView", "Failed to list remote subdirectory: " + rf.getFullPath(), e);
								// As on the mount-node failure path, marking the entry loaded
								// stops the next getChildren from starting another listing, until
								// relist clears the flag again.
								rf.setLoaded(true);
								rf.setLoading(false);
							}
							new org.eclipse.ui.progress.UIJob("Refresh Remote File Node") {
								@Override
								public org.eclipse.core.runtime.IStatus runInUIThread(org.eclipse.core.runtime.IProgressMonitor mon) {
									ThreddsServerView view = getInstance();
									if (view != null && view.viewer != null && !view.viewer.getControl().isDisposed()) {
										view.viewer.refresh(rf, true);
									}
									return org.eclipse.core.runtime.Status.OK_STATUS;
								}
							}.schedule();
							return org.eclipse.core.runtime.Status.OK_STATUS;
						}
					};
					job.setSystem(true);
					job.schedule();
				}
				// A directory's placeholder differs from the mount node's only in its text.
				return new Object[] { "Loading..." };
			}
			return new Object[0];
		}

		/**
		 * The viewer uses this to reveal and locate elements. Published resources carry no
		 * back-link, so their node is found by scanning every registered server for the one whose
		 * list contains the resource. The result is null for servers, which sit at the top level,
		 * and for placeholder strings.
		 */
		@Override
		public Object getParent(Object element) {
			if (element instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile) {
				return ((org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile) element).getParent();
			}
			if (element instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode) {
				return ((org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode) element).getServer();
			}
			if (element instanceof ThreddsPublishedResourcesNode) {
				return ((ThreddsPublishedResourcesNode) element).getServer();
			}
			if (element instanceof ThreddsPublishedResource) {
				for (ThreddsServer s : ThreddsServerRegistry.getInstance().getServers()) {
					if (s.getPublishedResources().contains(element)) {
						return s.getPublishedResourcesNode();
					}
				}
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Servers and mount nodes always report children, so the expand arrow shows before
			// anything is listed; expanding a mount node is what starts its listing.
			if (element instanceof ThreddsServer) {
				return true;
			}
			if (element instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode) {
				return true;
			}
			// The published node shows an arrow only when it already holds resources; a remote
			// entry shows one only if it is a directory.
			if (element instanceof ThreddsPublishedResourcesNode) {
				return !((ThreddsPublishedResourcesNode) element).getChildren().isEmpty();
			}
			if (element instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile) {
				return ((org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile) element).isDirectory();
			}
			return false;
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		// Published before the viewer is built, so jobs started from this view can already find
		// it.
		instance = this;
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		// Hash lookup lets refresh(element) and expandToLevel(element) find the tree items for
		// model objects directly. It relies on the model classes' equals and hashCode.
		viewer.setUseHashlookup(true);

		viewer.setContentProvider(new ThreddsServerTreeContentProvider());
		viewer.setLabelProvider(new ThreddsServerLabelProvider());
		// Level 2 expands each server to show its mount and published nodes. This applies to
		// servers added later as well as to those already present.
		viewer.setAutoExpandLevel(2);
		// getElements turns this list into the top-level server items.
		viewer.setInput(ThreddsServerRegistry.getInstance().getServers());
		viewer.expandToLevel(2);
		// The selection reaches the Properties view and Run As
		getSite().setSelectionProvider(viewer);

		// Enable drag-and-drop support on viewer
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		// Accepts copy or move drops of viewer selections, operating-system files, workspace
		// resources or text. ThreddsResourceDropAdapter decides what a drop onto a given node
		// does.
		Transfer[] transferTypes = new Transfer[] {
				LocalSelectionTransfer.getTransfer(),
				FileTransfer.getInstance(),
				ResourceTransfer.getInstance(),
				TextTransfer.getInstance(),
		};
		viewer.addDropSupport(operations, transferTypes, new org.lanvivio.capella.datascience.thredds.server.ui.dnd.ThreddsResourceDropAdapter(viewer));

		// The actions must exist before the menu, toolbar and double-click hooks that refer to
		// them.
		createActions();
		createContextMenu();
		contributeToActionBars();
		hookDoubleClickAction();

		// Add listener to registry for dynamic tree updates
		ThreddsServerRegistry.getInstance().addListener(this);

		// Auto-discover local THREDDS docker containers on View launch
		org.eclipse.core.runtime.jobs.Job discoverJob = new org.eclipse.core.runtime.jobs.Job("Discovering THREDDS Docker Containers") {
			@Override
			protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
				org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager.getInstance().discoverAndSyncServers();
				return org.eclipse.core.runtime.Status.OK_STATUS;
			}
		};
		discoverJob.setSystem(true);
		// Runs 300 ms after creation as a hidden system job. Any registry changes the discovery
		// makes reach the tree through the listener registered just above.
		discoverJob.schedule(300);
	}

	private void createActions() {
		// The workbench's shared images supply the icons; actions created without an image show as
		// text only.
		org.eclipse.ui.ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();

		// 1. Add Server Wizard
		addServerAction = new Action("Add THREDDS Server...", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_OBJ_ADD)) {
			@Override
			public void run() {
				// The new Docker-type server is handed to the dialog and added to the registry
				// only when the dialog returns OK. Otherwise the object is dropped.
				ThreddsServer newServer = new ThreddsServer("New THREDDS Server", ServerType.DOCKER);
				ThreddsServerDialog dialog = new ThreddsServerDialog(viewer.getControl().getShell(), newServer, true);
				if (dialog.open() == ThreddsServerDialog.OK) {
					ThreddsLogUtil.info("ThreddsServerView", "Added new THREDDS server: " + newServer.getName() + " (" + newServer.getServerType() + ")");
					ThreddsServerRegistry.getInstance().addServer(newServer);
				}
			}
		};

		// 2. Edit Server properties Wizard
		editServerAction = new Action("Edit Server Configuration...") {
			@Override
			public void run() {
				ThreddsServer s = getSelectedServer();
				if (s != null) {
					// The existing server is passed with false, where add passes true. On OK the
					// registry is notified, and this view's serverChanged refreshes the server's
					// subtree when the registry reports the change.
					ThreddsServerDialog dialog = new ThreddsServerDialog(viewer.getControl().getShell(), s, false);
					if (dialog.open() == ThreddsServerDialog.OK) {
						ThreddsLogUtil.info("ThreddsServerView", "Edited configuration for server: " + s.getName());
						ThreddsServerRegistry.getInstance().notifyServerChanged(s);
					}
				}
			}
		};

		// 3. Remove Server
		removeServerAction = new Action("Remove Server", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_TOOL_DELETE)) {
			@Override
			public void run() {
				// Removal happens only after the user confirms; serverRemoved then refreshes the
				// tree when the registry reports it.
				ThreddsServer s = getSelectedServer();
				if (s != null) {
					if (MessageDialog.openConfirm(viewer.getControl().getShell(), "Remove Server",
							"Remove " + s.getName() + "?")) {
						ThreddsLogUtil.info("ThreddsServerView", "Removed server: " + s.getName());
						ThreddsServerRegistry.getInstance().removeServer(s);
					}
				}
			}
		};

		// 4. Pull Docker Image
		pullImageAction = new Action("Pull Docker Image") {
			@Override
			public void run() {
				// getSelectedServer falls back to the first registered server when the selection
				// names none, so server actions can run without a server selected.
				ThreddsServer s = getSelectedServer();
				if (s != null) {
					org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Pulling " + s.getDockerImage()) {
						@Override
						protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
							ThreddsLogUtil.info("ThreddsServerView", "Action: Pulling Docker image " + s.getDockerImage() + " for server " + s.getName());
							return ThreddsDockerLifecycleManager.getInstance().pullImage(s, monitor);
						}
					};
					// A user job shows its progress, and the status returned by pullImage is
					// reported by the job framework when it is an error.
					job.setUser(true);
					job.schedule();
				}
			}
		};

		// 5. Start Server
		startServerAction = new Action("Start Server") {
			@Override
			public void run() {
				ThreddsServer s = getSelectedServer();
				if (s != null) {
					org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Starting THREDDS Server: " + s.getName()) {
						@Override
						protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
							ThreddsLogUtil.info("ThreddsServerView", "Action: Starting THREDDS Server: " + s.getName());
							org.eclipse.core.runtime.IStatus status;
							// Dispatches on the server type. A type not handled here leaves the
							// status OK, so the job ends quietly.
							if (s.getServerType() == ServerType.DOCKER) {
								status = ThreddsDockerLifecycleManager.getInstance().startServer(s, monitor);
							} else if (s.getServerType() == ServerType.CONDA) {
								status = ThreddsCondaLifecycleManager.getInstance().startServer(s, monitor);
							} else if (s.getServerType() == ServerType.REMOTE_SFTP) {
								status = org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsRemoteSftpLifecycleManager.getInstance().startServer(s, monitor);
							} else {
								status = org.eclipse.core.runtime.Status.OK_STATUS;
							}
							
							// The vsftpd status is queried after every start attempt, whether it
							// succeeded or not, on this job thread and before the UI refresh is
							// queued.
							org.lanvivio.capella.datascience.thredds.server.ui.lifecycle.ThreddsVsftpdLifecycleService.getInstance().queryVsftpdStatus(s);
							
							new org.eclipse.ui.progress.UIJob("Refresh Viewer after Start") {
								@Override
								public org.eclipse.core.runtime.IStatus runInUIThread(org.eclipse.core.runtime.IProgressMonitor mon) {
									if (viewer != null && !viewer.getControl().isDisposed()) {
										relist(s.getSftpMountNode()); // its files, which it could not list while stopped
										viewer.refresh(s, true);
									}
									return org.eclipse.core.runtime.Status.OK_STATUS;
								}
							}.schedule();
							// Returned to the job framework, so a failed start shows as a failed
							// job.
							return status;
						}
					};
					job.setUser(true);
					job.schedule();
				}
			}
		};

		// 6. Stop Server
		stopServerAction = new Action("Stop Server") {
			@Override
			public void run() {
				ThreddsServer s = getSelectedServer();
				if (s != null) {
					org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Stopping THREDDS Server: " + s.getName()) {
						@Override
						protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
							ThreddsLogUtil.info("ThreddsServerView", "Action: Stopping THREDDS Server: " + s.getName());
							org.eclipse.core.runtime.IStatus status;
							// Uses the same dispatch as start. Unlike start, the refresh below
							// only redraws the server subtree and does not clear the mount node's
							// cached listing.
							if (s.getServerType() == ServerType.DOCKER) {
								status = ThreddsDockerLifecycleManager.getInstance().stopServer(s, monitor);
							} else if (s.getServerType() == ServerType.CONDA) {
								status = ThreddsCondaLifecycleManager.getInstance().stopServer(s, monitor);
							} else if (s.getServerType() == ServerType.REMOTE_SFTP) {
								status = org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsRemoteSftpLifecycleManager.getInstance().stopServer(s, monitor);
							} else {
								status = org.eclipse.core.runtime.Status.OK_STATUS;
							}
							
							org.lanvivio.capella.datascience.thredds.server.ui.lifecycle.ThreddsVsftpdLifecycleService.getInstance().queryVsftpdStatus(s);
							
							new org.eclipse.ui.progress.UIJob("Refresh Viewer after Stop") {
								@Override
								public org.eclipse.core.runtime.IStatus runInUIThread(org.eclipse.core.runtime.IProgressMonitor mon) {
									if (viewer != null && !viewer.getControl().isDisposed()) {
										viewer.refresh(s, true);
									}
									return org.eclipse.core.runtime.Status.OK_STATUS;
								}
							}.schedule();
							return status;
						}
					};
					job.setUser(true);
					job.schedule();
				}
			}
		};

		// 7. Server Status
		serverStatusAction = new Action("Server Status", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_OBJS_INFO_TSK)) {
			@Override
			public void run() {
				ThreddsServer s = getSelectedServer();
				if (s != null) {
					org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Checking Status: " + s.getName()) {
						@Override
						protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
							ThreddsLogUtil.info("ThreddsServerView", "Querying status for server '" + s.getName() + "' (" + s.getServerType() + ")...");
							// The log line below reads the status labels through the server's
							// getters after both the server query and the vsftpd query have run.
							if (s.getServerType() == ServerType.DOCKER) {
								ThreddsDockerLifecycleManager.getInstance().refreshStatus(s);
							} else if (s.getServerType() == ServerType.CONDA) {
								ThreddsCondaLifecycleManager.getInstance().refreshStatus(s);
							} else if (s.getServerType() == ServerType.REMOTE_SFTP) {
								org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsRemoteSftpLifecycleManager.getInstance().refreshStatus(s);
							}
							org.lanvivio.capella.datascience.thredds.server.ui.lifecycle.ThreddsVsftpdLifecycleService.getInstance().queryVsftpdStatus(s);
							ThreddsLogUtil.info("ThreddsServerView", "Server '" + s.getName() + "' status: " + s.getServerStatus().getLabel() + ", vsftpd status: " + s.getVsftpdStatus().getLabel() + " [Host: " + s.getHost() + ", HTTP: " + s.getHttpPort() + ", SFTP: " + s.getSftpPort() + "]");
							
							new org.eclipse.ui.progress.UIJob("Refresh Viewer after Status Check") {
								@Override
								public org.eclipse.core.runtime.IStatus runInUIThread(org.eclipse.core.runtime.IProgressMonitor mon) {
									if (viewer != null && !viewer.getControl().isDisposed()) {
										viewer.refresh(s, true);
									}
									return org.eclipse.core.runtime.Status.OK_STATUS;
								}
							}.schedule();
							// Always returns OK; the outcome shows in the log and in the refreshed
							// labels, not in the job status.
							return org.eclipse.core.runtime.Status.OK_STATUS;
						}
					};
					job.setUser(true);
					job.schedule();
				}
			}
		};

		// 7.5. Deploy Vsftpd Docker Server
		installSftpServerAction = new org.lanvivio.capella.datascience.thredds.server.ui.handlers.DeployVsftpdDockerAction(
				this::getSelectedServer, 
				() -> viewer.getControl().getShell());

		// 8. Open in ThreddsServerEditor
		openEditorAction = new Action("Open in ThreddsServerEditor") {
			@Override
			public void run() {
				ThreddsServer s = getSelectedServer();
				if (s != null) {
					openEditorForServer(s);
				}
			}
		};

		// 9. Open Web Catalog in Browser
		openWebCatalogAction = new Action("Open Web Catalog in Browser") {
			@Override
			public void run() {
				ThreddsServer s = getSelectedServer();
				if (s != null) {
					try {
						// getCatalogUrl must give an absolute URL. A malformed one throws from new
						// URL and is shown in the error dialog, as is any browser failure.
						PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(s.getCatalogUrl()));
					} catch (Exception e) {
						MessageDialog.openError(viewer.getControl().getShell(), "Error", "Could not open catalog: " + e.getMessage());
					}
				}
			}
		};

		refreshAction = new Action("Refresh", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_TOOL_REDO)) {
			@Override
			public void run() {
				// Delegates to refresh(), which posts a full tree refresh to the display thread.
				refresh();
			}
		};

		harvestAction = new Action("Start THREDDS Harvester...", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_OBJS_INFO_TSK)) {
			@Override
			public void run() {
				try {
					// Starts the harvester by command id through the handler service, so this view
					// needs no direct link to the harvester code. If the service is missing
					// nothing happens; a failing command is logged.
					org.eclipse.ui.handlers.IHandlerService handlerService = PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class);
					if (handlerService != null) {
						handlerService.executeCommand("org.lanvivio.capella.datascience.thredds.launchCommand", null);
					}
				} catch (Exception e) {
					ThreddsLogUtil.error("ThreddsServerView", "Failed to launch THREDDS Harvester: " + e.getMessage(), e);
				}
			}
		};
		harvestAction.setToolTipText("Launch THREDDS Harvester on workspace catalog");

		// 10. Into (Navigate Into folder)
		intoAction = new Action("Into", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_OBJ_FOLDER)) {
			@Override
			public void run() {
				// Only the first selected element counts, and only if it is a directory; any other
				// selection does nothing.
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				Object o = sel.getFirstElement();
				if (o instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile && ((org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile) o).isDirectory()) {
					org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile dir = (org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile) o;
					ThreddsServer s = dir.getServer();
					if (s != null) {
						// The directory becomes the server's current SFTP path. The server subtree
						// is then refreshed and expanded two levels, so its nodes are rebuilt from
						// the new path.
						s.setCurrentSftpPath(dir.getFullPath());
						ThreddsLogUtil.info("ThreddsServerView", "Navigated into remote directory: " + dir.getFullPath());
						viewer.refresh(s, true);
						viewer.expandToLevel(s, 2);
					}
				}
			}
		};
		intoAction.setToolTipText("Navigate into this directory as the remote file system root");

		// 11. Upper (Navigate Up folder)
		upperAction = new Action("Upper", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_TOOL_UP)) {
			@Override
			public void run() {
				ThreddsServer s = getSelectedServer();
				if (s != null) {
					String cur = s.getCurrentSftpPath();
					// Nothing to do at the root or when no path is set.
					if (cur == null || cur.isEmpty() || cur.equals("/")) {
						return;
					}
					int idx = cur.lastIndexOf('/');
					// Example: "/data/a" has its last slash at 5 and gives "/data". "/data" has
					// its slash at 0 and gives "/". A path with no slash gets -1 and also gives
					// "/".
					String parent = (idx <= 0) ? "/" : cur.substring(0, idx);
					s.setCurrentSftpPath(parent);
					ThreddsLogUtil.info("ThreddsServerView", "Navigated up to parent remote directory: " + parent);
					viewer.refresh(s, true);
					viewer.expandToLevel(s, 2);
				}
			}
		};
		upperAction.setToolTipText("Navigate up to parent directory in the remote file system");

		// 12. Home (Reset SFTP Root)
		homeAction = new Action("Home (Reset SFTP Root)", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_ETOOL_HOME_NAV)) {
			@Override
			public void run() {
				ThreddsServer s = getSelectedServer();
				if (s != null) {
					// Resets the current path to the server's SFTP home directory, then rebuilds
					// the server subtree as Into and Upper do.
					s.setCurrentSftpPath(s.getSftpHomeDir());
					ThreddsLogUtil.info("ThreddsServerView", "Reset remote file system root to home: " + s.getSftpHomeDir());
					viewer.refresh(s, true);
					viewer.expandToLevel(s, 2);
				}
			}
		};
		homeAction.setToolTipText("Reset remote file system view to default SFTP home directory");

		// 13. Create Folder... (SFTP mkdir)
		createFolderAction = new Action("Create Folder...", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_OBJ_FOLDER)) {
			@Override
			public void run() {
				IStructuredSelection structSel = (IStructuredSelection) viewer.getSelection();
				Object o = structSel.getFirstElement();
				ThreddsServer server = null;
				String parentPath = null;
				// The new folder's parent is the mount path or the selected directory. Any other
				// selection leaves server null, and the action does nothing.
				if (o instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode mNode) {
					server = mNode.getServer();
					parentPath = mNode.getMountPath();
				} else if (o instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile rf && rf.isDirectory()) {
					server = rf.getServer();
					parentPath = rf.getFullPath();
				}
				if (server != null && parentPath != null) {
					org.eclipse.jface.dialogs.InputDialog dlg = new org.eclipse.jface.dialogs.InputDialog(
							viewer.getControl().getShell(), "New Remote Folder", "Enter folder name:", "", null);
					if (dlg.open() == org.eclipse.jface.dialogs.InputDialog.OK) {
						// Surrounding whitespace is trimmed, and an empty name ends the action
						// silently.
						String folderName = dlg.getValue().trim();
						if (!folderName.isEmpty()) {
							// Example: parent "/data/" with name "x" gives "/data/x", and parent
							// "/data" gets a slash added, giving the same result.
							String fullTarget = parentPath.endsWith("/") ? parentPath + folderName : parentPath + "/" + folderName;
							// server is assigned in branches above, so it is not effectively
							// final; the job's inner class needs final copies.
							final ThreddsServer finalServer = server;
							final Object sel = o;
							org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Creating Remote Folder") {
								@Override
								protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
									org.eclipse.core.runtime.IStatus res = org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient.getInstance().createDirectory(finalServer, fullTarget);
									// Back on the display thread, relist clears the parent's
									// loaded flag so the new folder shows after a fresh listing.
									// The job returns createDirectory's status regardless of the
									// listing.
									Display.getDefault().asyncExec(() -> {
										if (!viewer.getControl().isDisposed()) {
											relist(sel);
										}
									});
									return res;
								}
							};
							job.setUser(true);
							job.schedule();
						}
					}
				}
			}
		};

		// 14. Upload Selected Resources (SFTP upload)
		uploadResourcesAction = new Action("Upload Workspace Resources (SFTP)...", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_TOOL_UP)) {
			@Override
			public void run() {
				IStructuredSelection structSel = (IStructuredSelection) viewer.getSelection();
				Object o = structSel.getFirstElement();
				ThreddsServer server = null;
				String targetDir = null;
				// The upload target is the mount path, the selected directory or, for the
				// published node, the server's remote data path.
				if (o instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode mNode) {
					server = mNode.getServer();
					targetDir = mNode.getMountPath();
				} else if (o instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile rf && rf.isDirectory()) {
					server = rf.getServer();
					targetDir = rf.getFullPath();
				} else if (o instanceof org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResourcesNode pNode) {
					server = pNode.getServer();
					targetDir = server.getRemoteDataPath();
				}
				if (server != null && targetDir != null) {
					org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog dlg = new org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog(
							viewer.getControl().getShell(), true, org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot(), org.eclipse.core.resources.IResource.FILE | org.eclipse.core.resources.IResource.FOLDER);
					dlg.setTitle("Select Resources to Upload via SFTP");
					dlg.setInitialPattern("?");
					if (dlg.open() == org.eclipse.jface.window.Window.OK) {
						final Object[] results = dlg.getResult();
						if (results != null) {
							final ThreddsServer finalServer = server;
							final String finalDir = targetDir;
							final Object sel = o;
							org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Uploading to THREDDS via SFTP") {
								@Override
								protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
									// One unit of work per selected item, whether or not it is an
									// IResource. uploadResource receives the same monitor, and the
									// job returns OK whatever the individual uploads do.
									monitor.beginTask("Uploading files", results.length);
									for (Object resObj : results) {
										if (resObj instanceof org.eclipse.core.resources.IResource res) {
											org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient.getInstance().uploadResource(finalServer, res, finalDir, monitor);
										}
										monitor.worked(1);
									}
									monitor.done();
									// relist(sel) refreshes the node the upload was started from.
									// For the published node this is a plain refresh, since relist
									// only resets mount nodes and directories.
									Display.getDefault().asyncExec(() -> {
										if (!viewer.getControl().isDisposed()) {
											relist(sel);
										}
									});
									return org.eclipse.core.runtime.Status.OK_STATUS;
								}
							};
							job.setUser(true);
							job.schedule();
						}
					}
				}
			}
		};

		// 15. Download File to Local Workspace (SFTP download)
		downloadFileAction = new Action("Download to Workspace...", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_TOOL_COPY)) {
			@Override
			public void run() {
				IStructuredSelection structSel = (IStructuredSelection) viewer.getSelection();
				// Unlike most actions, this one takes every selected remote entry, directories
				// included; elements that are not remote entries are ignored.
				java.util.List<org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile> remoteFiles = new ArrayList<>();
				for (Object obj : structSel.toList()) {
					if (obj instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile) {
						remoteFiles.add((org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile) obj);
					}
				}
				if (remoteFiles.isEmpty()) return;
				// The dialog title names the file when there is one item and shows the count
				// otherwise, for example "3 item(s)".
				String titleMsg = remoteFiles.size() == 1 ? "Select target container to download " + remoteFiles.get(0).getName() : "Select target container to download " + remoteFiles.size() + " item(s)";
				org.eclipse.ui.dialogs.ContainerSelectionDialog dlg = new org.eclipse.ui.dialogs.ContainerSelectionDialog(
						viewer.getControl().getShell(), org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot(), 
						false, titleMsg);
				if (dlg.open() == org.eclipse.jface.window.Window.OK) {
					Object[] res = dlg.getResult();
					if (res != null && res.length == 1) {
						// The dialog returns workspace paths. The single path is resolved to a
						// container, and nothing happens if no member exists there.
						org.eclipse.core.runtime.Path path = (org.eclipse.core.runtime.Path) res[0];
						org.eclipse.core.resources.IContainer targetContainer = (org.eclipse.core.resources.IContainer) org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().findMember(path);
						if (targetContainer != null) {
							org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Downloading Remote File(s) via SFTP") {
								@Override
								protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
									monitor.beginTask("Downloading from SFTP", remoteFiles.size());
									for (org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile rf : remoteFiles) {
										// Cancelling stops before the next file; files already
										// downloaded stay where they are.
										if (monitor.isCanceled()) {
											return org.eclipse.core.runtime.Status.CANCEL_STATUS;
										}
										// Each entry is downloaded from its own server, so a
										// selection that spans servers is handled.
										org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient.getInstance().downloadRemoteResource(rf.getServer(), rf, targetContainer, monitor);
										monitor.worked(1);
									}
									// Refreshes the target so the workspace picks up the
									// downloaded files. Any failure is ignored, and the job still
									// returns OK.
									try {
										// Trigger refresh of local workspace resources container in the background
										targetContainer.refreshLocal(org.eclipse.core.resources.IResource.DEPTH_INFINITE, monitor);
									} catch (Exception e) {
										// suppress
									}
									monitor.done();
									return org.eclipse.core.runtime.Status.OK_STATUS;
								}
							};
							job.setUser(true);
							job.schedule();
						}
					}
				}
			}
		};

		// 16. Delete Remote File on Server
		deleteRemoteFileAction = new Action("Delete from Server", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_TOOL_DELETE)) {
			@Override
			public void run() {
				IStructuredSelection structSel = (IStructuredSelection) viewer.getSelection();
				Object o = structSel.getFirstElement();
				// Only the first selected element is deleted, whether file or directory; its
				// directory flag is passed on to deleteFile.
				if (o instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile rf) {
					boolean confirm = MessageDialog.openConfirm(viewer.getControl().getShell(), "Delete Remote File",
							"Are you sure you want to delete " + rf.getFullPath() + " from " + rf.getServer().getName() + "?");
					if (confirm) {
						org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Deleting Remote File via SFTP") {
							@Override
							protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
								org.eclipse.core.runtime.IStatus status = org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient.getInstance().deleteFile(rf.getServer(), rf.getFullPath(), rf.isDirectory());
								Display.getDefault().asyncExec(() -> {
									if (!viewer.getControl().isDisposed()) {
										// The deleted entry's parent is listed again so the entry
										// disappears from the tree.
										relist(rf.getParent());
									}
								});
								return status;
							}
						};
						job.setUser(true);
						job.schedule();
					}
				}
			}
		};

		// 17. Sync/Publish Resource
		syncResourceAction = new Action("Publish / Sync Selected (SFTP)", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_TOOL_UP)) {
			@Override
			public void run() {
				IStructuredSelection structSel = (IStructuredSelection) viewer.getSelection();
				// The target server comes from the first selected element, and every gathered
				// resource is uploaded to that one server.
				ThreddsServer s = getSelectedServer();
				if (s == null || structSel.isEmpty()) return;

				List<ThreddsPublishedResource> list = new ArrayList<>();
				for (Object obj : structSel.toList()) {
					if (obj instanceof ThreddsPublishedResource) {
						list.add((ThreddsPublishedResource) obj);
					} else if (obj instanceof ThreddsPublishedResourcesNode) {
						// Selecting the published node includes all of its resources.
						list.addAll(((ThreddsPublishedResourcesNode) obj).getChildren());
					}
				}
				if (list.isEmpty()) return;

				org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Syncing Published Resources to THREDDS: " + s.getName()) {
					@Override
					protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
						monitor.beginTask("Uploading resources", list.size());
						for (ThreddsPublishedResource pub : list) {
							// To its recorded path, as the editor's Publish / Sync does
							org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient.getInstance().uploadPublishedResource(s, pub, monitor);
							monitor.worked(1);
						}
						monitor.done();
						Display.getDefault().asyncExec(() -> {
							if (!viewer.getControl().isDisposed()) {
								// Only the server subtree is redrawn; no remote listing is reset.
								viewer.refresh(s, true);
							}
						});
						return org.eclipse.core.runtime.Status.OK_STATUS;
					}
				};
				job.setUser(true);
				job.schedule();
			}
		};

		// 18. Remove from Published Resources
		removeResourceAction = new Action("Remove from Published Resources", sharedImages.getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_TOOL_DELETE)) {
			@Override
			public void run() {
				IStructuredSelection structSel = (IStructuredSelection) viewer.getSelection();
				ThreddsServer s = getSelectedServer();
				if (s == null || structSel.isEmpty()) return;
				for (Object obj : structSel.toList()) {
					if (obj instanceof ThreddsPublishedResource) {
						// Each selected resource is removed through the server's
						// removePublishedResource. The refresh below runs directly because run()
						// is on the UI thread.
						s.removePublishedResource((ThreddsPublishedResource) obj);
					}
				}
				viewer.refresh(s, true);
			}
		};
	}

	private void createContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied and rebuilt each time it is shown, so its items follow the type of
		// the first selected element.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				Object o = sel.getFirstElement();
				// Docker servers additionally get Pull Docker Image.
				if (o instanceof ThreddsServer s) {
					manager.add(openEditorAction);
					manager.add(new Separator());
					if (s.getServerType() == ServerType.DOCKER) {
						manager.add(pullImageAction);
					}
					manager.add(startServerAction);
					manager.add(stopServerAction);
					manager.add(serverStatusAction);
					manager.add(new Separator());
					manager.add(installSftpServerAction);
					manager.add(new Separator());
					manager.add(openWebCatalogAction);
					manager.add(new Separator());
					manager.add(editServerAction);
					manager.add(removeServerAction);
				} else if (o instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode) {
					manager.add(upperAction);
					manager.add(homeAction);
					manager.add(new Separator());
					manager.add(createFolderAction);
					manager.add(uploadResourcesAction);
				} else if (o instanceof org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResourcesNode) {
					manager.add(syncResourceAction);
					manager.add(uploadResourcesAction);
				} else if (o instanceof org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource) {
					manager.add(syncResourceAction);
					manager.add(new Separator());
					manager.add(removeResourceAction);
				} else if (o instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile rf && rf.isDirectory()) {
					manager.add(intoAction);
					manager.add(upperAction);
					manager.add(homeAction);
					manager.add(new Separator());
					manager.add(createFolderAction);
					manager.add(uploadResourcesAction);
					manager.add(downloadFileAction);
					manager.add(new Separator());
					manager.add(deleteRemoteFileAction);
				} else if (o instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile rf) {
					manager.add(upperAction);
					manager.add(homeAction);
					manager.add(new Separator());
					manager.add(downloadFileAction);
					manager.add(deleteRemoteFileAction);
				}
				// Add, harvest and refresh are appended for every selection, including an empty
				// one.
				manager.add(new Separator());
				manager.add(addServerAction);
				manager.add(harvestAction);
				manager.add(refreshAction);
			}
		});

		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu lets other plug-ins contribute items to it for the viewer's
		// selection.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolbar = bars.getToolBarManager();

		// The toolbar and the view menu hold the same action instances as the context menu.
		toolbar.add(upperAction);
		toolbar.add(homeAction);
		toolbar.add(new Separator());
		toolbar.add(addServerAction);
		toolbar.add(startServerAction);
		toolbar.add(stopServerAction);
		toolbar.add(serverStatusAction);
		toolbar.add(installSftpServerAction);
		toolbar.add(harvestAction);
		toolbar.add(refreshAction);
		bars.getMenuManager().add(upperAction);
		bars.getMenuManager().add(homeAction);
		bars.getMenuManager().add(new Separator());
		bars.getMenuManager().add(harvestAction);
		bars.getMenuManager().add(refreshAction);
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// A double-click acts on the first selected element. Servers open the editor, the
				// published node toggles, directories become the SFTP root and files download.
				// Mount nodes and other elements do nothing.
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				Object o = sel.getFirstElement();
				if (o instanceof ThreddsServer) {
					openEditorAction.run();
				} else if (o instanceof ThreddsPublishedResourcesNode) {
					// Toggles only one level, leaving deeper expansion state untouched.
					if (viewer.getExpandedState(o)) {
						viewer.collapseToLevel(o, 1);
					} else {
						viewer.expandToLevel(o, 1);
					}
				} else if (o instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile rf) {
					if (rf.isDirectory()) {
						intoAction.run();
					} else {
						downloadFileAction.run();
					}
				}
			}
		});
	}

	/** Refreshes a node; a remote folder (the mount node or a directory) is listed again first. */
	private void relist(Object node) {
		// Clearing loaded is what sends the following refresh through getChildren's listing path.
		// Other nodes are refreshed without any reset.
		if (node instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode mount) {
			mount.setLoaded(false);
		} else if (node instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile dir && dir.isDirectory()) {
			dir.setLoaded(false);
		}
		viewer.refresh(node, true);
	}

	private void openEditorForServer(ThreddsServer server) {
		try {
			// Any failure, including a PartInitException from openEditor, is shown in an error
			// dialog.
			IWorkbenchPage page = getSite().getPage();
			ThreddsServerEditorInput input = new ThreddsServerEditorInput(server);
			page.openEditor(input, "org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerEditor");
		} catch (Exception e) {
			MessageDialog.openError(viewer.getControl().getShell(), "Error", "Could not open editor: " + e.getMessage());
		}
	}

	@Override
	public void setFocus() {
		// Assumes createPartControl has already run, as the workbench ensures before it gives the
		// part focus.
		viewer.getControl().setFocus();
	}

	/**
	 * Returns the currently selected ThreddsServer from the tree viewer.
	 */
	public ThreddsServer getSelectedServer() {
		// Resolves the first selected element to its server: directly, through a node, or for a
		// published resource by scanning the registry.
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel != null && !sel.isEmpty()) {
			Object obj = sel.getFirstElement();
			if (obj instanceof ThreddsServer) {
				return (ThreddsServer) obj;
			} else if (obj instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode) {
				return ((org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode) obj).getServer();
			} else if (obj instanceof org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResourcesNode) {
				return ((org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResourcesNode) obj).getServer();
			} else if (obj instanceof org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource) {
				// Find the associated server for this published resource
				for (ThreddsServer s : ThreddsServerRegistry.getInstance().getServers()) {
					if (s.getPublishedResources().contains(obj)) {
						return s;
					}
				}
			} else if (obj instanceof org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile) {
				return ((org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile) obj).getServer();
			}
		}
		// Default fallback: find the first available server in the workspace registry
		List<ThreddsServer> allServers = ThreddsServerRegistry.getInstance().getServers();
		if (allServers != null && !allServers.isEmpty()) {
			return allServers.get(0);
		}
		return null;
	}

	@Override
	public void dispose() {
		// The listener is removed before disposal. instance is cleared only if it still points to
		// this view, so a newer view is left in place.
		ThreddsServerRegistry.getInstance().removeListener(this);
		if (instance == this) {
			instance = null;
		}
		super.dispose();
	}

	@Override
	public void serverAdded(ThreddsServer server) {
		// Registry callbacks can come from background jobs such as discovery, so each posts its
		// work to the display thread and first checks that the control is still alive.
		Display.getDefault().asyncExec(() -> {
			if (viewer != null && !viewer.getControl().isDisposed()) {
				viewer.refresh();
				// A full refresh picks up the new top-level item, which is then expanded two
				// levels like the initial tree.
				viewer.expandToLevel(server, 2);
			}
		});
	}

	@Override
	public void serverRemoved(ThreddsServer server) {
		Display.getDefault().asyncExec(() -> {
			if (viewer != null && !viewer.getControl().isDisposed()) {
				viewer.refresh();
			}
		});
	}

	@Override
	public void serverChanged(ThreddsServer server) {
		Display.getDefault().asyncExec(() -> {
			if (viewer != null && !viewer.getControl().isDisposed()) {
				// Only the changed server's subtree is refreshed, labels included.
				viewer.refresh(server, true);
			}
		});
	}

	/**
	 * Posts a full-tree refresh with asyncExec. The Refresh action uses it, and any thread may
	 * call it once the viewer exists.
	 */
	public void refresh() {
		Display.getDefault().asyncExec(() -> {
			if (!viewer.getControl().isDisposed()) {
				viewer.refresh();
			}
		});
	}
}
