package org.lanvivio.capella.datascience.tests;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvesterUtils;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.model.VsftpdStatus;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsCatalogEmfEditorPage;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsDataPublishingPage;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;

/**
 * The jobs of the THREDDS server views, editors, launches and wizards (014_ui), as a user runs them
 * against the stand-ins of check.sh: the THREDDS perspective, its THREDDS Servers view (tree items
 * selected, context menu entries chosen, dialogs answered, files dropped), the server editor's pages,
 * the wizards, the launch configurations.
 */
class ServerUiChecks {
	static final String VIEW = "org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerView";
	private final UiChecks checks;
	private final IWorkbenchWindow window;
	private final IWorkbenchPage page;
	private final ThreddsServerRegistry registry = ThreddsServerRegistry.getInstance();
	/** The dialogs to answer, in order: a title (or the dialog's class name) and what to do, true when done. */
	private final List<Object[]> answers = new ArrayList<>();
	/** The title and the texts of the dialogs answered. */
	private final List<String> answered = new ArrayList<>();
	private final File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();

	/** Opens the THREDDS perspective, as the user does first (its bundle then starts). */
	ServerUiChecks(UiChecks checks, IWorkbenchWindow window) throws Exception {
		this.checks = checks;
		this.window = window;
		window.getWorkbench().showPerspective("org.lanvivio.capella.datascience.thredds.perspective", window);
		page = window.getActivePage();
		page.showView(VIEW);
		checks.check("the THREDDS perspective shows the THREDDS Servers view with the seeded servers",
				waitFor(() -> item("Local THREDDS Docker") != null && item("Remote TDS Cloud") != null, 10));
	}

	void run() throws Exception {
		answerDialogs();
		addEditRemoveAndDiscover();
		dockerLifecycle();
		vsftpd();
		remoteFiles();
		browserAndEditor();
		ThreddsServerEditor editor = (ThreddsServerEditor) page.getActiveEditor();
		editorOverview(editor);
		editorThreddsConfig(editor);
		editorCatalog(editor);
		editorPublishing(editor);
		harvestCommands();
	}

	/** Editor jobs 2, 3 and 5: the overview's lifecycle buttons, its SFTP test and its fields. */
	private void editorOverview(ThreddsServerEditor editor) {
		ThreddsServer remote = editor.getServer();
		Composite form = formPage(editor, "overview");
		File state = new File(new File(remote.getSftpKeyPath()).getParent(), "services.state");
		click(form, "Stop Server");
		boolean stopped = waitFor(() -> remote.getServerStatus() == ServerStatus.STOPPED && read(state).contains("tomcat9=inactive"), 20);
		click(form, "Start Server");
		boolean started = waitFor(() -> remote.getServerStatus() == ServerStatus.RUNNING && read(state).contains("tomcat9=active"), 20);
		remote.setServerStatus(ServerStatus.ERROR);
		click(form, "Get Server Status");
		checks.check("Server editor: stop and start the server, read its status", stopped && started
				&& waitFor(() -> remote.getServerStatus() == ServerStatus.RUNNING, 20));
		answer("SFTP Connection Test", shell -> true);
		click(form, "Test SFTP Connection");
		checks.check("Server editor: test the SFTP connection", waitFor(() -> answered.stream().anyMatch(a -> a.startsWith("SFTP Connection Test")), 20));
		String path = remote.getRemoteDataPath();
		text(form, "Remote Data Path:", path + "/edited");
		checks.check("Server editor: an edited field changes the server and makes the editor dirty",
				remote.getRemoteDataPath().equals(path + "/edited") && editor.isDirty());
		text(form, "Remote Data Path:", path);
		editor.doSave(null);
	}

	/** Editor job 6 and job 25: threddsConfig.xml fetched, refused when broken, deployed with a backup. */
	private void editorThreddsConfig(ThreddsServerEditor editor) {
		ThreddsServer remote = editor.getServer();
		Composite form = formPage(editor, "threddsConfigXml");
		File config = new File(remote.getRemoteContentPath(), remote.getThreddsConfigXmlPath());
		Text xml = find(form, Text.class).stream().filter(t -> (t.getStyle() & SWT.MULTI) != 0).findFirst().orElseThrow();
		click(form, "Fetch from Server (SFTP)");
		boolean fetched = waitFor(() -> xml.getText().equals(read(config)), 20);
		String original = xml.getText();
		answer("threddsConfig.xml Validation Error", shell -> true);
		xml.setText("<catalog/>");
		click(form, "Deploy to Server (SFTP)");
		checks.check("Server editor: a broken threddsConfig.xml is not deployed", fetched
				&& answered.stream().anyMatch(a -> a.contains("must be <threddsConfig>")) && read(config).equals(original));
		answer("Deployment Success", shell -> true);
		xml.setText(original.replace("</threddsConfig>", "<!-- from the editor --></threddsConfig>"));
		click(form, "Deploy to Server (SFTP)");
		checks.check("Server editor: fetch, edit and deploy threddsConfig.xml", waitFor(() -> read(config).contains("from the editor")
				&& new File(config.getParent()).list((d, n) -> n.startsWith(config.getName() + ".")).length > 0, 20));
	}

	/** Editor job 7 and job 24: catalog.xml as a model, a new datasetScan, refused when invalid, deployed. */
	private void editorCatalog(ThreddsServerEditor editor) {
		ThreddsServer remote = editor.getServer();
		Composite form = formPage(editor, "threddsCatalogEmfEditor");
		ThreddsCatalogEmfEditorPage catalogPage = (ThreddsCatalogEmfEditorPage) editor.findPage("threddsCatalogEmfEditor");
		File catalog = new File(remote.getRemoteContentPath(), remote.getCatalogXmlPath());
		click(form, "Fetch from Server (SFTP)");
		boolean fetched = waitFor(() -> catalogPage.getCatalogRoot() != null && catalogPage.getCatalogRoot().getName() != null
				&& read(catalog).contains(catalogPage.getCatalogRoot().getName()), 20);
		for (int i = 0; i < 2; i++) {
			answer("WizardDialog", shell -> text(shell, "Name:", "Model Output") && text(shell, "ID:", "modelOutput")
					&& text(shell, "Path (URL slug):", "model"));
			click(form, "Add DatasetScan");
		}
		answer("Catalog Validation Error", shell -> true);
		click(form, "Deploy to Server (SFTP)");
		boolean refused = answered.stream().anyMatch(a -> a.contains("Duplicate")) && !read(catalog).contains("Model Output");
		catalogPage.getEditingDomain().getCommandStack().undo(); // Edit > Undo
		answer("Deployment Success", shell -> true);
		click(form, "Deploy to Server (SFTP)");
		checks.check("Server editor: fetch catalog.xml, add a datasetScan (refused when doubled), deploy it", fetched && refused
				&& waitFor(() -> read(catalog).contains("Model Output") && read(catalog).split("Model Output", -1).length == 2
						&& read(catalog).contains(">Grid<"), 20));
	}

	/** Editor job 9: a workspace file dropped on a subspace of the publishing page, then published. */
	private void editorPublishing(ThreddsServerEditor editor) throws Exception {
		ThreddsServer remote = editor.getServer();
		formPage(editor, "dataPublishing");
		ThreddsDataPublishingPage publishing = (ThreddsDataPublishingPage) editor.findPage("dataPublishing");
		IFile file = project("view-check").getFile("publish.nc");
		file.create(new ByteArrayInputStream(Files.readAllBytes(project("view-check").getFile("view.nc").getLocation().toFile().toPath())), true, null);
		TreeItem subspace = item(publishing.getViewer().getTree().getItems(), "Testdata");
		DatasetScanSubspace target = (DatasetScanSubspace) subspace.getData();
		drop(subspace, new IResource[] { file }, org.eclipse.ui.part.ResourceTransfer.getInstance());
		boolean added = remote.getPublishedResources().stream().anyMatch(p -> p.getLocalWorkspacePath().equals("/view-check/publish.nc"));
		click(publishing.getManagedForm().getForm().getBody(), "Publish / Sync All (SFTP/Bridge)");
		checks.check("Server editor: drop a workspace file on a subspace, publish it there", added
				&& waitFor(() -> new File(target.getRemoteDestinationPath(), "publish.nc").isFile(), 20));
	}

	/** Jobs 1 and 2: a server added, edited and removed; a running Docker container found when the view opens. */
	private void addEditRemoveAndDiscover() throws Exception {
		answer("ThreddsServerDialog", shell -> text(shell, "Server Name:", "check server"));
		menu(item("Remote TDS Cloud"), "Add THREDDS Server...");
		boolean added = waitFor(() -> item("check server") != null, 10);
		answer("ThreddsServerDialog", shell -> text(shell, "Server Name:", "edited server"));
		menu(item("check server"), "Edit Server Configuration...");
		boolean edited = waitFor(() -> item("edited server") != null, 10);
		answer("Remove Server", shell -> true);
		menu(item("edited server"), "Remove Server");
		checks.check("Servers view: add, edit and remove a server", added && edited
				&& waitFor(() -> item("edited server") == null && registry.getServers().size() == 2, 10));

		answer("Remove Server", shell -> true);
		menu(item("THREDDS (thredds)"), "Remove Server");
		boolean removed = waitFor(() -> item("THREDDS (thredds)") == null, 10);
		page.hideView(page.findView(VIEW));
		page.showView(VIEW);
		checks.check("Servers view: the running THREDDS container is discovered when the view opens", removed
				&& waitFor(() -> item("THREDDS (thredds)") != null && item("THREDDS (thredds)").getText().endsWith("[Running]"), 20));
	}

	/** Jobs 3, 4 and 6: pull, stop, start and the status of the Docker server, with its vsftpd status. */
	private void dockerLifecycle() {
		ThreddsServer docker = server(ServerType.DOCKER);
		menu(item(docker.getName()), "Stop Server");
		boolean stopped = waitFor(() -> docker.getServerStatus() == ServerStatus.STOPPED && get(docker.getCatalogXmlUrl()).isEmpty(), 20);
		int pulls = logCount("Successfully pulled");
		menu(item(docker.getName()), "Pull Docker Image");
		boolean pulled = waitFor(() -> logCount("Successfully pulled") > pulls, 20);
		menu(item(docker.getName()), "Start Server");
		boolean started = waitFor(() -> docker.getServerStatus() == ServerStatus.RUNNING && !get(docker.getCatalogXmlUrl()).isEmpty(), 20);
		docker.setVsftpdStatus(VsftpdStatus.UNKNOWN);
		menu(item(docker.getName()), "Server Status");
		checks.check("Servers view: stop, pull, start a Docker server, its status and its vsftpd's", stopped && pulled && started
				&& waitFor(() -> docker.getVsftpdStatus() == VsftpdStatus.RUNNING && item(docker.getName()).getText().endsWith("[Running]"), 20));
	}

	/** Job 7: vsftpd deployed on the remote server (over SSH) and in the Docker server's container (through the engine). */
	private void vsftpd() throws Exception {
		ThreddsServer remote = server(ServerType.REMOTE_SFTP);
		ThreddsServer docker = server(ServerType.DOCKER);
		answer("Deploy vsftpd", shell -> true);
		answer("Deploy vsftpd", shell -> true);
		menu(item(remote.getName()), "Deploy & Configure vsftpd (SFTP)...");
		File remoteState = new File(new File(remote.getSftpKeyPath()).getParent(), "services.state");
		boolean onRemote = waitFor(() -> read(remoteState).contains("vsftpd=active") && answered.stream().anyMatch(a -> a.contains("Running")), 20);
		answer("Deploy vsftpd", shell -> true);
		answer("Deploy vsftpd", shell -> true);
		menu(item(docker.getName()), "Deploy & Configure vsftpd (SFTP)...");
		File containerState = new File(workspace, ".docker/containers/" + docker.getDockerContainerId() + "/services.state");
		checks.check("Servers view: deploy vsftpd on a remote server and in a Docker container", onRemote
				&& waitFor(() -> read(containerState).contains("vsftpd=active"), 20));
	}

	/** Jobs 8 to 14: the remote file system browsed, a folder made, files uploaded, downloaded, deleted, dropped, published. */
	private void remoteFiles() throws Exception {
		ThreddsServer remote = server(ServerType.REMOTE_SFTP);
		TreeItem mount = item(item(remote.getName()).getItems(), "Remote File System");
		expand(mount);
		checks.check("Servers view: browse the remote file system", waitFor(() -> item(mount.getItems(), "public/") != null, 20));

		answer("New Remote Folder", shell -> text(shell, null, "made-in-view"));
		menu(mount, "Create Folder...");
		File made = new File(remote.getCurrentSftpPath(), "made-in-view");
		checks.check("Servers view: create a remote folder, listed at once",
				waitFor(() -> made.isDirectory() && item(mount.getItems(), "made-in-view/") != null, 20));

		IProject project = project("view-check");
		IFile nc = project.getFile("view.nc");
		nc.create(new ByteArrayInputStream(Files.readAllBytes(new File(remote.getRemoteContentPath(), "public/sst.nc").toPath())), true, null);
		TreeItem folder = item(mount.getItems(), "made-in-view/");
		expand(folder);
		waitFor(() -> folder.getItemCount() == 0, 10); // listed (empty)
		answer("Select Resources to Upload", shell -> pick(shell, "view.nc", "view.nc"));
		menu(folder, "Upload Workspace Resources (SFTP)...");
		checks.check("Servers view: upload a workspace file into a remote folder", waitFor(() -> new File(made, "view.nc").isFile(), 20)
				&& waitFor(() -> listed(folder, "view.nc"), 20));

		IProject downloads = project("download-check");
		answer("ContainerSelectionDialog", shell -> pick(shell, null, "download-check"));
		menu(item(folder.getItems(), "view.nc"), "Download to Workspace...");
		checks.check("Servers view: download a remote file into the workspace", waitFor(() -> downloads.getFile("view.nc").exists(), 20));

		answer("Delete Remote File", shell -> true);
		menu(item(folder.getItems(), "view.nc"), "Delete from Server");
		checks.check("Servers view: delete a remote file", waitFor(() -> !new File(made, "view.nc").exists()
				&& item(folder.getItems(), "view.nc") == null, 20));

		File local = Files.createTempFile("dropped", ".nc").toFile();
		Files.copy(nc.getLocation().toFile().toPath(), local.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		drop(item(mount.getItems(), "made-in-view/"), new String[] { local.getAbsolutePath() }, org.eclipse.swt.dnd.FileTransfer.getInstance());
		checks.check("Servers view: drop a file of the file system onto a remote folder", waitFor(() -> new File(made, local.getName()).isFile(), 20)
				&& waitFor(() -> listed(folder, local.getName()), 20));

		TreeItem published = item(item(remote.getName()).getItems(), "Published Resources");
		expand(published);
		TreeItem resource = item(published.getItems(), "/view-check/view.nc");
		File data = new File(remote.getRemoteDataPath(), "view.nc");
		data.delete();
		int before = remote.getPublishedResources().size();
		menu(resource, "Publish / Sync Selected (SFTP)");
		boolean synced = waitFor(() -> data.isFile() && remote.getPublishedResources().size() > before, 20);
		int count = remote.getPublishedResources().size();
		menu(item(published.getItems(), "/view-check/view.nc"), "Remove from Published Resources");
		checks.check("Servers view: publish a published resource again, remove it from the list", synced
				&& waitFor(() -> remote.getPublishedResources().size() < count, 10));
	}

	/** Jobs 15 and 16: a server's web catalog in the browser, the server in its editor. */
	private void browserAndEditor() throws Exception {
		ThreddsServer remote = server(ServerType.REMOTE_SFTP);
		Path urls = ThreddsChecks.useUrlRecorderAsBrowser();
		menu(item(remote.getName()), "Open Web Catalog in Browser");
		checks.check("Servers view: open the web catalog in the browser", waitFor(() -> read(urls.toFile()).contains(remote.getCatalogUrl()), 10)
				&& get(remote.getCatalogUrl()).contains("Catalog"));
		menu(item(remote.getName()), "Open in ThreddsServerEditor");
		checks.check("Servers view: open a server in the THREDDS server editor", waitFor(() -> page.getActiveEditor() instanceof ThreddsServerEditor e
				&& e.getServer() == remote, 10));
	}

	/** Jobs 17 and 18: the harvest commands of a .thredds file; from the view (no file), the first server is started. */
	private void harvestCommands() throws Exception {
		IProject project = project("harvest-commands");
		IFile file = project.getFile("commands.thredds");
		file.create(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<thredds:TDSServersRegistry xmi:version=\"2.0\""
				+ " xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:thredds=\"http://www.eclipse.org.lanvivio/capella/datascience/thredds/0.1\">\n"
				+ "  <servers name=\"stand-in\"><catalogs name=\"main\" catlogXmlUrl=\"" + server(ServerType.REMOTE_SFTP).getCatalogXmlUrl()
				+ "\"/></servers>\n</thredds:TDSServersRegistry>\n").getBytes(StandardCharsets.UTF_8)), true, null);
		// as the context menu of the file runs them: with the file as the selection
		IHandlerService handlers = window.getWorkbench().getService(IHandlerService.class);
		org.eclipse.core.expressions.IEvaluationContext context = handlers.createContextSnapshot(true);
		context.addVariable("selection", new StructuredSelection(file));
		ICommandService commands = window.getWorkbench().getService(ICommandService.class);
		IFile harvested = ThreddsHarvesterUtils.initOrGetDefaultProject().getFile("commands_harvested.thredds");
		for (String command : List.of("harvestNcmlCommand", "harvestOdapCommand", "launchCommand")) {
			harvested.getLocation().toFile().delete();
			handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand("org.lanvivio.capella.datascience.thredds." + command), null),
					null, context);
			checks.check("the " + command + " of a .thredds file harvests it", waitFor(() -> read(harvested.getLocation().toFile())
					.contains("dataLineage=\"HARVESTED\""), 30));
		}

		page.showView(VIEW);
		ThreddsServer first = registry.getServers().get(0);
		menu(item(first.getName()), "Stop Server");
		waitFor(() -> first.getServerStatus() == ServerStatus.STOPPED, 20);
		menu(item(first.getName()), "Start THREDDS Harvester...");
		checks.check("Servers view: Start THREDDS Harvester without a selected file starts the first server",
				waitFor(() -> first.getServerStatus() == ServerStatus.RUNNING, 20));
	}

	// ---- the workbench, as a user works it

	private ThreddsServer server(ServerType type) {
		return registry.getServers().stream().filter(s -> s.getServerType() == type).findFirst().orElseThrow();
	}

	private static IProject project(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		return project;
	}

	/** The tree of the THREDDS Servers view: the one listing the servers. */
	private Tree tree() {
		return find(window.getShell(), Tree.class).stream().filter(t -> t.getItemCount() > 0 && t.getItem(0).getData() instanceof ThreddsServer)
				.findFirst().orElseThrow();
	}

	/** The item of the view's tree whose label starts with that text (expanded items only), null if none. */
	private TreeItem item(String label) {
		return item(tree().getItems(), label);
	}

	/** The item whose label starts with that text (a workspace resource's: its name, as styled labels are drawn). */
	private static TreeItem item(TreeItem[] items, String label) {
		for (TreeItem item : items) {
			if (item.getText().startsWith(label) || item.getData() instanceof IResource r && r.getName().startsWith(label)) {
				return item;
			}
			TreeItem below = item(item.getItems(), label);
			if (below != null) {
				return below;
			}
		}
		return null;
	}

	/** The body of the editor's page of that id, made the active page. */
	private static Composite formPage(ThreddsServerEditor editor, String id) {
		editor.setActivePage(id);
		return ((FormPage) editor.findPage(id)).getManagedForm().getForm().getBody();
	}

	/** Presses the button of that text. */
	private void click(Composite parent, String label) {
		Button button = find(parent, Button.class).stream().filter(b -> b.getText().equals(label)).findFirst().orElse(null);
		if (button == null) {
			checks.fail("no button " + label);
		} else {
			button.notifyListeners(SWT.Selection, new Event());
		}
	}

	/** Whether the remote folder's item, expanded (again) as a user does to see it, lists that file. */
	private static boolean listed(TreeItem folder, String name) {
		expand(folder);
		return item(folder.getItems(), name) != null;
	}

	/** Expands the item as a click on its arrow does. */
	private static void expand(TreeItem item) {
		Event event = new Event();
		event.item = item;
		item.getParent().notifyListeners(SWT.Expand, event);
		item.setExpanded(true);
	}

	/** Selects the item (as a click does) and chooses the entry of the tree's context menu (through its sub-menus). */
	private void menu(TreeItem item, String... path) {
		if (item == null) {
			checks.fail("no tree item to choose " + String.join(" > ", path) + " on");
			return;
		}
		Tree tree = item.getParent();
		tree.setSelection(item);
		Event click = new Event();
		click.item = item;
		tree.notifyListeners(SWT.Selection, click);
		Menu menu = tree.getMenu();
		List<Menu> shown = new ArrayList<>();
		MenuItem chosen = null;
		for (String entry : path) {
			menu.notifyListeners(SWT.Show, new Event());
			shown.add(menu);
			chosen = null;
			for (MenuItem menuItem : menu.getItems()) {
				if (menuItem.getText().replace("&&", "&").equals(entry) && menuItem.isEnabled()) {
					chosen = menuItem;
				}
			}
			if (chosen == null || chosen.getMenu() == null) {
				break;
			}
			menu = chosen.getMenu();
		}
		for (int i = shown.size() - 1; i >= 0; i--) {
			shown.get(i).notifyListeners(SWT.Hide, new Event());
		}
		if (chosen == null) {
			checks.fail("the context menu of " + item.getText() + " has no " + String.join(" > ", path));
		} else {
			chosen.notifyListeners(SWT.Selection, new Event());
		}
	}

	/** Drops the data (of that transfer) on the item of its tree, as a drag and drop does. */
	private static void drop(TreeItem item, Object data, Transfer transfer) throws Exception {
		DropTarget target = (DropTarget) item.getParent().getData(DND.DROP_TARGET_KEY);
		Class<?> type = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event) constructor.newInstance();
		event.widget = target;
		event.item = item;
		event.detail = DND.DROP_COPY;
		event.data = data;
		Field dataType = type.getDeclaredField("dataType");
		dataType.setAccessible(true);
		dataType.set(event, transfer.getSupportedTypes()[0]);
		Field operations = type.getDeclaredField("operations");
		operations.setAccessible(true);
		operations.set(event, DND.DROP_COPY | DND.DROP_MOVE);
		for (DropTargetListener listener : target.getDropListeners()) {
			DropTargetEvent dropEvent = DropTargetEvent.class.getConstructor(type).newInstance(event);
			listener.dragEnter(dropEvent);
			listener.dragOver(dropEvent);
			listener.drop(dropEvent);
		}
	}

	/** Answers the next dialog of that title (or class), as a user would: what the action does, then its default button. */
	private void answer(String title, Predicate<Shell> action) {
		answers.add(new Object[] { title, action });
	}

	/**
	 * Watches for the dialogs to answer, from now on; a dialog that no answer expects, or that cannot
	 * be answered, is closed after some seconds (and told of).
	 */
	private void answerDialogs() {
		Display display = Display.getCurrent();
		java.util.Map<Shell, Long> opened = new java.util.HashMap<>();
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				try {
					answer();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				if (!display.isDisposed()) {
					display.timerExec(200, this);
				}
			}

			@SuppressWarnings("unchecked")
			private void answer() {
				for (Shell shell : display.getShells()) {
					if (!shell.isVisible() || !(shell.getData() instanceof Window dialog) || shell == window.getShell()) {
						continue;
					}
					Object[] answer = answers.stream().filter(a -> shell.getText().startsWith((String) a[0])
							|| dialog.getClass().getSimpleName().equals(a[0])).findFirst().orElse(null);
					StringBuilder text = new StringBuilder(shell.getText());
					find(shell, Label.class).forEach(l -> text.append('\n').append(l.getText()));
					if (answer != null && ((Predicate<Shell>) answer[1]).test(shell)) {
						answers.remove(answer);
						answered.add(text.toString());
						Button ok = shell.getDefaultButton();
						if (ok != null && ok.isEnabled()) {
							ok.notifyListeners(SWT.Selection, new Event());
						}
					} else if (System.currentTimeMillis() - opened.computeIfAbsent(shell, s -> System.currentTimeMillis()) > (answer == null ? 10000 : 30000)) {
						System.out.println("a dialog not answered, closed: " + text);
						shell.close();
					}
				}
			}
		});
	}

	/** Types the value into the text field after that label (null: the first text field). */
	private static boolean text(Composite shell, String label, String value) {
		List<Control> controls = find(shell, Control.class);
		for (int i = 0; i < controls.size(); i++) {
			if (controls.get(i) instanceof Text text && label == null && (text.getStyle() & SWT.READ_ONLY) == 0) {
				text.setText(value);
				return true;
			}
			if (label != null && controls.get(i) instanceof Label l && label.equals(l.getText()) && controls.get(i + 1) instanceof Text text) {
				text.setText(value);
				return true;
			}
		}
		return false;
	}

	/**
	 * Types the filter (if any) and picks the row of the dialog's list or tree that starts with that
	 * text; true once picked.
	 */
	private static boolean pick(Shell shell, String filter, String row) {
		if (filter != null) {
			Text text = find(shell, Text.class).get(0);
			if (!filter.equals(text.getText())) {
				text.setText(filter);
				return false;
			}
		}
		for (Table table : find(shell, Table.class)) {
			for (int i = 0; i < table.getItemCount(); i++) {
				if (table.getItem(i).getText().startsWith(row)) {
					table.setSelection(i);
					table.notifyListeners(SWT.Selection, new Event());
					return true;
				}
			}
		}
		for (Tree tree : find(shell, Tree.class)) {
			TreeItem item = item(tree.getItems(), row);
			if (item != null) {
				tree.setSelection(item);
				Event event = new Event();
				event.item = item;
				tree.notifyListeners(SWT.Selection, event);
				return true;
			}
		}
		return false;
	}

	/** How many times the consoles hold that text. */
	private static int logCount(String text) {
		int count = 0;
		for (org.eclipse.ui.console.IConsole console : org.eclipse.ui.console.ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (console instanceof org.eclipse.ui.console.TextConsole t) {
				count += t.getDocument().get().split(java.util.regex.Pattern.quote(text), -1).length - 1;
			}
		}
		return count;
	}

	static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite c) {
				found.addAll(find(c, type));
			}
		}
		return found;
	}

	private static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	/** The body of a GET, "" when it fails. */
	static String get(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(5000);
			return connection.getResponseCode() == 200 ? new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** Runs the event loop until the condition holds, some seconds at most. */
	static boolean waitFor(BooleanSupplier condition, int seconds) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			display.timerExec(100, () -> {
			});
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return true;
	}
}
