/*
 * Drives the THREDDS server plug-ins through the running workbench as a user would, and reports
 * each outcome through `checks.check` or `checks.fail`. The constructor opens the perspective and
 * view. `run` then calls the scenarios in a fixed order, because later ones build on earlier ones:
 * the editor left open by `browserAndEditor`, the `.thredds` source file returned by
 * `harvestCommands`, the session project's harvested file, and the launch configuration returned
 * by `launches`. Modal dialogs opened by a click or menu entry are answered by a display timer
 * started in `answerDialogs`. That timer takes its answers from the `answers` queue, which each
 * step fills before acting, and records what it answered in `answered` for later checks. Widgets
 * are found by walking the control tree by label text and are driven by sending SWT events
 * directly.
 */
package org.lanvivio.capella.datascience.tests;

import static org.lanvivio.capella.datascience.tests.UiChecks.get;
import static org.lanvivio.capella.datascience.tests.UiChecks.waitMillis;
import static org.lanvivio.capella.datascience.tests.UiChecks.find;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.eclipse.swt.custom.CLabel;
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
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.views.properties.PropertySheet;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvesterUtils;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.model.VsftpdStatus;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsCatalogEmfEditorPage;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsDataPublishingPage;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.eclipse.aws.deploy.controller.ec2.AWSEC2Manager;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.docker.core.edit.utils.DockerDoctor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.ui.IWorkbenchWizard;
import org.lanvivio.capella.datascience.thredds.server.harvester.HarvestingRunnerService;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.HarvestingEditor;
import org.lanvivio.capella.datascience.thredds.server.ui.launch.ThreddsHarvesterLaunchShortcut;
import org.lanvivio.capella.datascience.thredds.server.ui.launch.ThreddsHarvesterMainLaunchTab;
import org.lanvivio.capella.datascience.thredds.server.ui.launch.ThreddsServerMainLaunchTab;
import org.lanvivio.capella.datascience.thredds.server.ui.wizards.AwsHarvesterAmiService;
import org.lanvivio.capella.datascience.thredds.server.ui.wizards.AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage;
import org.lanvivio.capella.datascience.thredds.server.ui.wizards.AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage.HarvesterLaunchMode;
import software.amazon.awssdk.services.ec2.Ec2Client;

/**
 * The jobs of the THREDDS server views, editors, launches and wizards (org.lanvivio.capella.datascience.thredds.server.editor), as a user runs them
 * against the stand-ins of check.sh: the THREDDS perspective, its THREDDS Servers view (tree items
 * selected, context menu entries chosen, dialogs answered, files dropped), the server editor's pages,
 * the wizards, the launch configurations.
 */
class ServerUiChecks {
	/**
	 * The id of the THREDDS Servers view: shown, hidden and activated by several steps, while
	 * `tree()` finds its tree by content rather than by this id.
	 */
	static final String VIEW = "org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerView";
	/**
	 * Receives every outcome: `check(description, passed)` for each job and `fail(message)` when a
	 * widget or page needed to act is not found, so the run goes on to the next job.
	 */
	private final UiChecks checks;
	private final IWorkbenchWindow window;
	private final IWorkbenchPage page;
	/**
	 * The same singleton the view lists. Steps look servers up in it, change their status and
	 * remove the servers they add, so its order and size stay as later steps expect.
	 */
	private final ThreddsServerRegistry registry = ThreddsServerRegistry.getInstance();
	/** The dialogs to answer, in order: a title (or the dialog's class name) and what to do, true when done. */
	private final List<Object[]> answers = new ArrayList<>();
	/** The title and the texts of the dialogs answered. */
	private final List<String> answered = new ArrayList<>();
	/**
	 * The workspace root on disk. A container's files are read under its `.docker/containers/<id>`
	 * folder, so checks can see what a harvester or server container received.
	 */
	private final File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();

	/** Opens the THREDDS perspective, as the user does first (its bundle then starts). */
	ServerUiChecks(UiChecks checks, IWorkbenchWindow window) throws Exception {
		// The reporter and the window must be kept before anything runs, since every later step
		// reports through the one and finds its widgets in the other.
		this.checks = checks;
		this.window = window;
		// Showing the perspective first starts the bundle, which seeds the registry; the view
		// shown next can only list the servers after that.
		window.getWorkbench().showPerspective("org.lanvivio.capella.datascience.thredds.perspective", window);
		page = window.getActivePage();
		page.showView(VIEW);
		// The seeded servers may reach the tree only after some event-loop turns, hence the wait
		// of up to 10 seconds rather than a single look.
		checks.check("the THREDDS perspective shows the THREDDS Servers view with the seeded servers",
				waitFor(() -> item("Local THREDDS Docker") != null && item("Remote TDS Cloud") != null, 10));
	}

	void run() throws Exception {
		// Must come first: every later step queues answers for the dialogs its clicks open, and a
		// modal dialog would block the run without this timer.
		answerDialogs();
		addEditRemoveAndDiscover();
		dockerLifecycle();
		vsftpd();
		remoteFiles();
		dockerDownload();
		viewSelection();
		browserAndEditor();
		// `browserAndEditor` leaves the remote server's editor active, and the editor steps below
		// all work on that one instance, so they must stay after it in this order.
		ThreddsServerEditor editor = (ThreddsServerEditor) page.getActiveEditor();
		editorOverview(editor);
		editorThreddsConfig(editor);
		editorCatalog(editor);
		editorCatalogEdits(editor);
		editorCatalogMoves(editor);
		editorPublishing(editor);
		editorSelection(editor);
		editorS3Uri(editor);
		// The `commands.thredds` file made here is the source that `harvesting` and `launches`
		// use, and its session-project harvest feeds `editorHarvester`.
		IFile source = harvestCommands();
		wizards();
		harvesting(source);
		editorHarvester();
		// With `false`, only the EC2 wizard is finished; its bake and launch go on in the
		// background while the next steps run, and `awsWizard(true)` later waits for their result.
		awsWizard(false);
		// The configuration made by the launch shortcut is returned so that the continuous and EC2
		// runs start from working copies of it, leaving it unchanged.
		ILaunchConfiguration harvester = launches(source);
		continuousLaunch(harvester);
		customServerLaunch();
		awsWizard(true);
		ec2Launch(harvester);
	}

	/** Jobs 21 and 22: a server specification file written and its server registered; a server set up. */
	private void wizards() throws Exception {
		// A project is needed because the specification wizard is opened with it as the selection
		// and writes its file into it.
		IProject project = project("wizards-check");
		runWizard("ThreddsServerSpecWizard", new StructuredSelection(project), shell -> text(shell, "Server name:", "spec server")
				&& text(shell, "Server type:", null) && text(shell, "Host / IP:", "127.0.0.1"));
		// One check covers all three effects: the XML written into the selected project, the new
		// server listed in the view, and its editor active with that name.
		checks.check("the server specification wizard writes the file, registers the server and opens it", waitFor(() -> read(project
				.getFile("thredds-server.xml").getLocation().toFile()).contains("<threddsServerSpec name=\"spec server\">")
				&& item("spec server") != null && page.getActiveEditor() instanceof ThreddsServerEditor e && e.getServer().getName().equals("spec server"), 10));
		// An empty selection is enough for this wizard: only the setup name is typed before
		// Finish.
		runWizard("ThreddsServersSetupWizard", StructuredSelection.EMPTY, shell -> text(shell, "Server Setup Name:", "setup server"));
		checks.check("the server setup wizard registers the server and opens it", waitFor(() -> item("setup server") != null
				&& page.getActiveEditor() instanceof ThreddsServerEditor e && e.getServer().getName().equals("setup server"), 10));
		// Editors are closed before the servers are removed, so that no editor remains open on a
		// removed server.
		page.closeAllEditors(false);
		// Both wizard-made servers are dropped, so later lookups by type and
		// `registry.getServers().get(0)` see only the servers they had before.
		for (String name : List.of("spec server", "setup server")) {
			registry.getServers().stream().filter(s -> s.getName().equals(name)).forEach(registry::removeServer);
		}
	}

	/**
	 * Job 23, editor jobs 12 to 15 and job 20: a harvesting configuration made by its wizard, edited and
	 * saved, run here and in a harvester container, stopped and started from the console, synced to a
	 * launch configuration, its harvested file published by mapping.
	 */
	private void harvesting(IFile source) throws Exception {
		// The wizard gets the source `.thredds` file as its selection; the check below finds that
		// file's workspace path in the written configuration.
		runWizard("NewHarvestingWizard", new StructuredSelection(source), shell -> text(shell, "File name:", "check.harvesting"));
		// The configuration is expected beside the source, in the same folder, under the typed
		// file name.
		IFile file = source.getParent().getFile(new org.eclipse.core.runtime.Path("check.harvesting"));
		boolean opened = waitFor(() -> page.getActiveEditor() instanceof HarvestingEditor, 10);
		checks.check("the harvesting configuration wizard writes the file and opens it in the harvesting editor", file.exists() && opened
				&& read(file.getLocation().toFile()).contains(source.getFullPath().toString()));
		// Every later action in this job needs the harvesting editor, so nothing more is tried
		// without it.
		if (!opened) {
			return;
		}
		HarvestingEditor editor = (HarvestingEditor) page.getActiveEditor();
		editor.setActivePage("harvestingOverview");
		Composite form = ((FormPage) editor.findPage("harvestingOverview")).getManagedForm().getForm().getBody();
		// Typing fires the text's modify listeners, which makes the editor dirty; `dirty` is read
		// before the save, because saving clears it.
		text(form, "Profile Name:", "edited profile");
		boolean dirty = editor.isDirty();
		// A null progress monitor is passed; the save result is judged from `isDirty` and the file
		// content.
		editor.doSave(null);
		checks.check("the harvesting editor saves an edited configuration", dirty && !editor.isDirty()
				&& read(file.getLocation().toFile()).contains("edited profile"));

		// The file the local run is expected to write, beside the source; it is deleted first so
		// the wait only passes on a fresh write.
		File harvested = source.getParent().getFile(new org.eclipse.core.runtime.Path("commands_harvested.thredds")).getLocation().toFile();
		harvested.delete();
		// Buttons are matched by their exact text, symbol included, since `click` compares with
		// `equals`.
		click(form, "\u25b6 Run Local Harvesting");
		checks.check("the harvesting editor runs the harvest here, into its Target Harvested File", waitFor(() -> read(harvested).contains("dataLineage=\"HARVESTED\""), 30));

		HarvestingRunnerService runner = HarvestingRunnerService.getInstance();
		click(form, "\u2601 Run Distant Docker Harvester");
		// A one-slot array lets the lambda hand the running container's id to the file check that
		// follows the wait.
		String[] container = new String[1]; // the id of the harvester container, once running
		BooleanSupplier inContainer = () -> {
			org.eclipse.docker.core.edit.utils.DockerContainerInspectInfo info = DockerDoctor.instance.inspectContainer("thredds-harvester");
			container[0] = info != null ? info.getContainerId() : null;
			return info != null && info.isRunning() && runner.isDistantDockerHarvestRunning();
		};
		// `container[0]` holds the id seen by the supplier's last run; the `&&` only builds the
		// path once the wait succeeded, so it is never a null id there.
		boolean distant = waitFor(inContainer, 30) && new File(workspace, ".docker/containers/" + container[0] + "/usr/local/data/commands.thredds").isFile();
		checks.check("the harvesting editor runs the harvest in a harvester container, with its source file", distant);
		// The Stop and Start Harvester actions live on the console page's tool bar, not in the
		// editor, so that tool bar is fetched once and used for both.
		IToolBarManager console = harvesterConsoleToolBar();
		run(console, "org.lanvivio.capella.datascience.thredds.server.ui.actions.stopHarvester");
		// The harvest counts as stopped once the container is gone or no longer running, and the
		// runner no longer reports any harvest.
		boolean stopped = waitFor(() -> {
			org.eclipse.docker.core.edit.utils.DockerContainerInspectInfo info = DockerDoctor.instance.inspectContainer("thredds-harvester");
			return (info == null || !info.isRunning()) && !runner.isHarvestingRunning();
		}, 30);
		// Deleted again, so only a harvest started by the Start button can make the wait below
		// pass.
		harvested.delete();
		run(console, "org.lanvivio.capella.datascience.thredds.server.ui.actions.startHarvester");
		checks.check("the console's Stop and Start Harvester buttons stop the harvester container and harvest again", stopped
				&& waitFor(() -> read(harvested).contains("dataLineage=\"HARVESTED\""), 30));

		// Queued before the click: the synchronisation dialog opens during the click's handling,
		// and the watcher must already know its answer.
		answer("Launch Configuration Synchronized", shell -> true);
		click(form, "\ud83d\udd04 Sync to Launch Config");
		// The synced configuration is told apart from others by its name prefix (the profile name
		// typed above) and by its `sourceFile` attribute, which must hold the source's full
		// workspace path.
		checks.check("the harvesting editor syncs its configuration to a launch configuration", Arrays.stream(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurations()).anyMatch(c -> c.getName().startsWith("edited profile")
						&& source.getFullPath().toString().equals(attribute(c, "sourceFile"))));

		text(form, "Target Harvested File:", "commands_harvested.thredds"); // a bare name: a file of the session project
		// Where the bare target name is expected to land: the file of that name in the project
		// `initOrGetDefaultProject` returns.
		File inSession = ThreddsHarvesterUtils.initOrGetDefaultProject().getFile("commands_harvested.thredds").getLocation().toFile();
		inSession.delete();
		click(form, "\u25b6 Run Local Harvesting");
		boolean bare = waitFor(() -> read(inSession).contains("dataLineage=\"HARVESTED\""), 30);
		editor.setActivePage("harvestingPublishing");
		Composite publishing = ((FormPage) editor.findPage("harvestingPublishing")).getManagedForm().getForm().getBody();
		ThreddsServer remote = server(ServerType.REMOTE_SFTP);
		// The server combo is the page's first combo; `select` takes the registry index, so the
		// combo is expected to list servers in registry order with nothing before them.
		Combo servers = find(publishing, Combo.class).get(0);
		servers.select(registry.getServers().indexOf(remote));
		// A programmatic `select` sends no event, so the selection listener is fired by hand, as
		// it is after every `select` in this class.
		servers.notifyListeners(SWT.Selection, new Event());
		click(publishing, "\ud83d\udcc2 Populate from Target File");
		// The subspace named Testdata, matched ignoring case; `orElseThrow` ends the run if the
		// server has none.
		DatasetScanSubspace testdata = DatasetScanSubspace.extractSubspaces(remote).stream().filter(d -> d.getName().equalsIgnoreCase("Testdata"))
				.findFirst().orElseThrow();
		// The published copy is expected at that subspace's destination path under the harvested
		// file's name; it is deleted first so only this publish can create it.
		File published = new File(testdata.getRemoteDestinationPath(), "commands_harvested.thredds");
		published.delete();
		click(publishing, "\ud83d\ude80 Publish to Server");
		// Equality with the session file shows the publish sent that very file; `bare` carries the
		// earlier run's result into this one check.
		checks.check("the harvesting editor publishes the harvested file of a bare-name target to a server's subspace", bare
				&& waitFor(() -> read(published).contains("HARVESTED") && read(published).equals(read(inSession)), 20));
		// Saved so that the edited target stays in the configuration file, then every editor
		// closed before the next job.
		editor.doSave(null);
		page.closeAllEditors(false);
	}

	/**
	 * Editor job 11: a harvesting session left on a server's distant workspace (a harvested catalog and
	 * its fragments) listed on the server editor's Harvester page, shown in the Properties view once
	 * selected there, and fetched into the workspace.
	 */
	private void editorHarvester() throws Exception {
		ThreddsServer remote = server(ServerType.REMOTE_SFTP);
		// A random id makes the folder and the fetched project names new on each run, so earlier
		// runs leave nothing that could satisfy the checks.
		String session = java.util.UUID.randomUUID().toString();
		// The layout the Harvester page lists as a session: a `harvest_<id>` folder under the
		// remote data path, holding `distant_harvested.thredds` and a
		// `distant_harvested_fragments` folder.
		Path folder = Path.of(remote.getRemoteDataPath(), "harvest_" + session);
		Files.createDirectories(folder.resolve("distant_harvested_fragments"));
		// The catalog content is the session project's harvested file from `harvesting`, so this
		// job depends on that one having run before it.
		Files.writeString(folder.resolve("distant_harvested.thredds"), read(ThreddsHarvesterUtils.initOrGetDefaultProject()
				.getFile("commands_harvested.thredds").getLocation().toFile()));
		Files.writeString(folder.resolve("distant_harvested_fragments/dataset.xml"), "<dataset/>");
		menu(item(remote.getName()), "Open in ThreddsServerEditor");
		// Editors of other servers, and a server editor without the Harvester page, do not count;
		// the job stops with a failure after 10 seconds without it.
		if (!waitFor(() -> page.getActiveEditor() instanceof ThreddsServerEditor e && e.getServer() == remote && e.findPage("threddsHarvester") != null, 10)) {
			checks.fail("the server editor shows no Harvester page");
			return;
		}
		// The Properties view is shown first and the editor activated after it, so the view
		// follows the editor's selection rather than its own.
		PropertySheet properties = (PropertySheet) page.showView(IPageLayout.ID_PROP_SHEET);
		page.activate(page.getActiveEditor());
		Composite form = formPage((ThreddsServerEditor) page.getActiveEditor(), "threddsHarvester");
		// The combo entry naming the remote data path is chosen and its listeners fired, which
		// makes the page list that path's sessions.
		Combo path = find(form, Combo.class).stream().filter(c -> c.indexOf(remote.getRemoteDataPath()) >= 0).findFirst().orElseThrow();
		path.select(path.indexOf(remote.getRemoteDataPath()));
		path.notifyListeners(SWT.Selection, new Event());
		Tree tree = find(form, Tree.class).get(0);
		// The tree lists each session as `Session: <id>`; when it is absent, `shown` is false and
		// the fetch below is still tried.
		TreeItem item = item(tree.getItems(), "Session: " + session);
		if (item != null) {
			tree.setSelection(item);
			Event click = new Event();
			click.item = item;
			tree.notifyListeners(SWT.Selection, click);
		}
		// The session item's `toString` is the text the Properties view is expected to show in one
		// of its `CLabel`s.
		String title = item != null ? item.getData().toString() : null; // the session's, in the Properties view
		boolean shown = item != null && waitFor(() -> find((Composite) properties.getCurrentPage().getControl(), CLabel.class).stream()
				.anyMatch(l -> title.equals(l.getText())), 10);
		answer("Harvesting Session Synchronized", shell -> true);
		click(form, "Fetch Session to Local Workspace");
		// The fetched session is expected as a workspace project named like the remote folder.
		IProject fetched = ResourcesPlugin.getWorkspace().getRoot().getProject("harvest_" + session);
		// The fetch is checked by both of its files in that project, and by the synchronisation
		// dialog having been answered.
		checks.check("Server editor: the Harvester page lists a distant harvesting session, shows it selected in the Properties view and fetches it into the workspace",
				shown && waitFor(() -> fetched.getFile("distant_harvested.thredds").exists() && fetched.getFile("distant_harvested_fragments/dataset.xml")
						.exists() && answered.stream().anyMatch(a -> a.startsWith("Harvesting Session Synchronized")), 20));
		// Runs on the same form and session before the editors are closed.
		rerunHarvest(form, session);
		page.closeAllEditors(false);
	}

	/** Editor job 11 again: Re-run Harvest of the selected session harvests its catalog in a harvester container. */
	private void rerunHarvest(Composite form, String session) {
		// `pick` with a null filter goes straight to the tree search, so it selects the session
		// item by its label prefix.
		pick(form, null, "Session: " + session); // selected again: fetching rescans the page
		answer("Distant Harvester Launched", shell -> true);
		click(form, "Re-run Harvest");
		// A harvester container whose data folder holds the session's catalog shows that the
		// re-run used that catalog, not the earlier source file.
		checks.check("Server editor: Re-run Harvest of a distant session harvests its catalog in a harvester container", waitFor(() -> {
			org.eclipse.docker.core.edit.utils.DockerContainerInspectInfo info = DockerDoctor.instance.inspectContainer("thredds-harvester");
			return info != null && new File(workspace, ".docker/containers/" + info.getContainerId() + "/usr/local/data/distant_harvested.thredds").isFile();
		}, 30));
		// Every harvest is stopped, so the next jobs start with no harvester running.
		HarvestingRunnerService.getInstance().stopAllHarvesting(null);
	}

	/**
	 * Jobs 5 and 19: a THREDDS server, then the harvester (here, in a harvester container) run as launch
	 * configurations; the harvester's (made by its launch shortcut) is returned.
	 */
	private ILaunchConfiguration launches(IFile source) throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ThreddsServer docker = server(ServerType.DOCKER);
		// The Docker server is stopped first, so only the launch can bring it to RUNNING.
		menu(item(docker.getName()), "Stop Server");
		waitFor(() -> docker.getServerStatus() == ServerStatus.STOPPED, 20);
		// The returned file is read below for the URLs the browser was asked to open.
		Path urls = ThreddsChecks.useUrlRecorderAsBrowser();
		ILaunchConfigurationWorkingCopy server = manager.getLaunchConfigurationType("org.lanvivio.capella.datascience.thredds.server.launch.ConfigurationType")
				.newInstance(null, "server check");
		// Combo entry 0 is the custom-server placeholder used in `customServerLaunch`, so a
		// registered server sits one entry after its registry index.
		tab(new ThreddsServerMainLaunchTab(), server, shell -> {
			Combo servers = find(shell, Combo.class).get(0);
			servers.select(registry.getServers().indexOf(docker) + 1);
			servers.notifyListeners(SWT.Selection, new Event());
			return true;
		});
		// `doSave` yields the saved configuration, which is then launched in run mode with no
		// monitor.
		ILaunch launch = server.doSave().launch(ILaunchManager.RUN_MODE, null);
		checks.check("a THREDDS server launch configuration starts the server, shows it in its editor and its catalog in the browser",
				waitFor(() -> docker.getServerStatus() == ServerStatus.RUNNING && !launch.isTerminated()
						&& page.getActiveEditor() instanceof ThreddsServerEditor e && e.getServer() == docker
						&& read(urls.toFile()).contains(docker.getCatalogUrl()), 30));
		// Ending the launch should stop the server, which the wait checks.
		launch.terminate();
		boolean stopped = waitFor(() -> docker.getServerStatus() == ServerStatus.STOPPED, 20);
		// With the launch removed, the status is toggled to RUNNING and notified; `released` is
		// true only if the launch's process stays terminated rather than following the server
		// again.
		manager.removeLaunch(launch); // the launch removed from the Debug view no longer follows the server
		docker.setServerStatus(ServerStatus.RUNNING);
		registry.notifyServerChanged(docker);
		boolean released = launch.getProcesses()[0].isTerminated();
		// The status is set back to STOPPED and notified, so later jobs see the server as it
		// really is.
		docker.setServerStatus(ServerStatus.STOPPED);
		registry.notifyServerChanged(docker);
		checks.check("terminating the server's launch stops the server, the launch once removed no longer follows it", stopped && released);
		page.closeAllEditors(false);

		// The local harvest target beside the source, deleted so the shortcut's run must write it.
		File harvested = source.getParent().getFile(new org.eclipse.core.runtime.Path("commands_harvested.thredds")).getLocation().toFile();
		harvested.delete();
		new ThreddsHarvesterLaunchShortcut().launch(new StructuredSelection(source), ILaunchManager.RUN_MODE); // Run As > THREDDS Harvester
		checks.check("the harvester launch shortcut of a .thredds file harvests it here, into its target file", waitFor(() -> read(harvested)
				.contains("dataLineage=\"HARVESTED\""), 30));
		// The configuration the shortcut made is found by its `sourceFile` attribute, here
		// compared with the OS form of the source's full path.
		ILaunchConfiguration shortcutConfiguration = Arrays.stream(manager.getLaunchConfigurations()).filter(c -> source.getFullPath()
				.toOSString().equals(attribute(c, "sourceFile"))).findFirst().orElseThrow();

		ILaunchConfigurationWorkingCopy distant = shortcutConfiguration.getWorkingCopy();
		// The mode is changed on an unsaved working copy, so the shortcut's saved configuration
		// keeps its own mode for the later jobs.
		tab(new ThreddsHarvesterMainLaunchTab(), distant, shell -> mode(shell, HarvestingConfiguration.ExecutionMode.DISTANT_DOCKER));
		// Any harvester container left by earlier jobs is force-removed, so the one found below
		// was made by this launch.
		DockerDoctor.instance.getClient().removeContainerCmd("thredds-harvester").withForce(true).exec();
		distant.launch(ILaunchManager.RUN_MODE, null);
		checks.check("a harvester launch configuration runs the harvest in a harvester container, with its source file", waitFor(() -> {
			org.eclipse.docker.core.edit.utils.DockerContainerInspectInfo info = DockerDoctor.instance.inspectContainer("thredds-harvester");
			return info != null && new File(workspace, ".docker/containers/" + info.getContainerId() + "/usr/local/data/commands.thredds").isFile();
		}, 30));
		// Stopped so that `continuousLaunch` starts without a running harvest.
		HarvestingRunnerService.getInstance().stopAllHarvesting(null);
		return shortcutConfiguration;
	}

	/** Job 19 run continuously here: the console's Stop Harvester, then Terminate, end the launch's harvest cycles. */
	private void continuousLaunch(ILaunchConfiguration shortcutConfiguration) throws Exception {
		ILaunchConfigurationWorkingCopy continuous = shortcutConfiguration.getWorkingCopy();
		tab(new ThreddsHarvesterMainLaunchTab(), continuous, shell -> {
			// The check box is found by its text prefix; firing Selection after `setSelection`
			// lets the tab react as to a click.
			Button check = find(shell, Button.class).stream().filter(b -> b.getText().startsWith("Run continuously")).findFirst().orElseThrow();
			check.setSelection(true);
			check.notifyListeners(SWT.Selection, new Event());
			// The spinner is told apart from the tab's other spinners by its maximum, and set to
			// 10 through `choose`.
			return choose(find(shell, org.eclipse.swt.widgets.Spinner.class).stream().filter(s -> s.getMaximum() == 864000).findFirst().orElseThrow(), 10);
		});
		// A harvest runs as a job named after its source file; `ended` holds once no job has that
		// name.
		String job = "THREDDS Harvester [" + attribute(shortcutConfiguration, "sourceFile") + "]";
		BooleanSupplier ended = () -> Arrays.stream(org.eclipse.core.runtime.jobs.Job.getJobManager().find(null)).noneMatch(j -> j.getName().equals(job));
		waitFor(ended, 30); // the shortcut's harvest, whose end would stop this one too
		// Counting the marker before launching means the wait below only passes on a cycle of this
		// launch.
		int cycles = logCount("Daemon cycle #1 active");
		ILaunch launch = continuous.launch(ILaunchManager.RUN_MODE, null);
		waitFor(() -> logCount("Daemon cycle #1 active") > cycles, 30);
		// Stop Harvester first, then Terminate, as the job description says; the trigger count is
		// taken right after.
		run(harvesterConsoleToolBar(), "org.lanvivio.capella.datascience.thredds.server.ui.actions.stopHarvester");
		launch.terminate();
		int triggered = logCount("Triggering 24/7 harvest cycle");
		// The launch passes if its job ends and no further `Triggering 24/7 harvest cycle` line
		// appears in any console.
		checks.check("a continuous harvester launch ends its cycles on the console's Stop Harvester and Terminate", waitFor(ended, 20)
				&& logCount("Triggering 24/7 harvest cycle") == triggered);
	}

	/**
	 * Job 5 with a server described in the tab: a launch configuration of a registered server turned
	 * to the custom one (the placeholder chosen, the fields typed) starts that new server.
	 */
	private void customServerLaunch() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("org.lanvivio.capella.datascience.thredds.server.launch.ConfigurationType").newInstance(null, "custom server check");
		ThreddsServer docker = server(ServerType.DOCKER);
		// The first apply makes this a configuration of the registered Docker server (registry
		// index + 1, past the placeholder); the second apply then turns it to the custom one.
		tab(new ThreddsServerMainLaunchTab(), configuration, shell -> choose(find(shell, Combo.class).get(0), registry.getServers().indexOf(docker) + 1));
		int port;
		// Port 0 makes the system choose a free port, and try-with-resources closes the socket
		// before the port is used, so the custom server can bind it.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Copied into an effectively final local, which is all the lambda below can capture.
		int httpPort = port;
		tab(new ThreddsServerMainLaunchTab(), configuration, shell -> choose(find(shell, Combo.class).get(0), 0) && text(shell, "Server Name:", "custom server")
				&& text(shell, "Container Name:", "custom-thredds") && text(shell, "Host / IP:", "localhost")
				&& choose(find(shell, org.eclipse.swt.widgets.Spinner.class).get(0), httpPort));
		// Editors are closed so that the server editor this launch opens is not mixed up with ones
		// left from earlier jobs.
		page.closeAllEditors(false);
		ILaunch launch = configuration.doSave().launch(ILaunchManager.RUN_MODE, null);
		// The lambda stores the server it finds in this slot, so the cleanup can stop and remove
		// it afterwards.
		ThreddsServer[] custom = new ThreddsServer[1];
		// The new server must be registered under the typed name, running, and serving a catalog,
		// while the Docker server stopped by `launches` stays STOPPED.
		checks.check("a THREDDS server launch configuration turned to a custom server starts that server", waitFor(() -> (custom[0] = registry
				.getServers().stream().filter(s -> s.getName().equals("custom server")).findFirst().orElse(null)) != null
				&& custom[0].getServerStatus() == ServerStatus.RUNNING && get(custom[0].getCatalogXmlUrl()).contains("<catalog"), 30)
				&& docker.getServerStatus() == ServerStatus.STOPPED);
		launch.terminate();
		// Waits for the stop only when the server was created, then removes it from the registry.
		waitFor(() -> custom[0] == null || custom[0].getServerStatus() == ServerStatus.STOPPED, 20);
		if (custom[0] != null) {
			registry.removeServer(custom[0]);
		}
		page.closeAllEditors(false);
	}

	/** Job 19 on EC2: the harvester launch configuration run on an EC2 instance of the (baked) harvester image. */
	private void ec2Launch(ILaunchConfiguration shortcutConfiguration) throws Exception {
		ILaunchConfigurationWorkingCopy ec2 = shortcutConfiguration.getWorkingCopy();
		// EC2 mode needs a snapshot id, so one is typed in the same fill.
		tab(new ThreddsHarvesterMainLaunchTab(), ec2, shell -> mode(shell, HarvestingConfiguration.ExecutionMode.EC2_SNAPSHOT)
				&& text(shell, "EC2 Snapshot ID:", "snap-0123456789abcdef0"));
		// The unsaved working copy is launched, so the shortcut's configuration stays unchanged.
		ec2.launch(ILaunchManager.RUN_MODE, null);
		// An instance id on the runner's last or active configuration is taken as the sign that
		// the instance was started.
		checks.check("a harvester launch configuration runs the harvest on an EC2 instance of the harvester image", waitFor(() ->
				!HarvestingRunnerService.getInstance().getLastOrActiveConfiguration().getEc2InstanceId().isEmpty(), 30));
	}

	/**
	 * Jobs 26 to 31: the EC2 harvester wizard over the EC2 stand-in: first a harvester image baked (a
	 * builder instance, its image tagged) and launched, with a key pair made, in a subnet and security
	 * group of the VPC; then (waitForEnd) the image found again and reused.
	 */
	private void awsWizard(boolean reuse) throws Exception {
		ThreddsServer remote = server(ServerType.REMOTE_SFTP);
		// First call: the wizard is only filled with the remote server's catalog URL and finished,
		// and its bake goes on in the background while the intervening jobs run.
		if (!reuse) {
			runWizard("AwsThreddsHarvesterEc2LaunchWizard", StructuredSelection.EMPTY, shell -> text(shell, "Target Catalog URL:", remote.getCatalogXmlUrl()));
			return;
		}
		// Queued for the dialog the first wizard run shows when its harvester is launched.
		answer("EC2 Harvester Launched", shell -> true);
		// The bake may take long, hence up to 150 seconds. The dialog text must name both the
		// launch and `Build`, which tells it apart from the second run's dialog.
		boolean baked = waitFor(() -> answered.stream().anyMatch(a -> a.contains("EC2 Harvester Launched") && a.contains("Build")), 150);
		// Exactly one entry in this folder shows that a single key pair was written.
		File keys = new File(workspace, ".aws-ssl");
		Ec2Client ec2 = new AWSEC2Manager().getEc2Client();
		// Null filters here; the check takes the first image found and looks for a running
		// instance of it.
		List<software.amazon.awssdk.services.ec2.model.Image> images = AwsHarvesterAmiService.findHarvesterAmis(null, ec2, null);
		checks.check("the EC2 harvester wizard bakes a tagged harvester image and launches it, with a new key pair", baked && !images.isEmpty()
				&& keys.list() != null && keys.list().length == 1 && ec2.describeInstances().reservations().stream().flatMap(r -> r.instances().stream())
						.anyMatch(i -> i.imageId().equals(images.get(0).imageId())));
		// Queued for the launch dialog of the second wizard run.
		answer("EC2 Harvester Launched", shell -> true);
		boolean[] kept = { false };
		// The fill returns false until the page has found an image and chosen REUSE, so the
		// watcher keeps retrying every 200 ms.
		runWizard("AwsThreddsHarvesterEc2LaunchWizard", StructuredSelection.EMPTY, shell -> {
			AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage harvester = (AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage)
					((WizardDialog) shell.getData()).getCurrentPage();
			if (harvester.getSelectedHarvesterAmi() == null || harvester.getLaunchMode() != HarvesterLaunchMode.REUSE_HARVESTER_AMI) {
				return false;
			}
			// Switching to BUILD and then passing the same images in again, as a later poll does,
			// shows whether a poll resets the chosen mode; the result is kept in `kept[0]`.
			harvester.setLaunchMode(HarvesterLaunchMode.BUILD_HARVESTER_AMI); // picked while the images are polled again
			harvester.setDiscoveredAmis(new ArrayList<>(harvester.getDiscoveredAmis()));
			kept[0] = harvester.getLaunchMode() == HarvesterLaunchMode.BUILD_HARVESTER_AMI;
			// Set back to REUSE, so that Finish reuses the image found.
			harvester.setLaunchMode(HarvesterLaunchMode.REUSE_HARVESTER_AMI);
			return true;
		});
		// Two launched dialogs in all: the baking run's and this reusing run's.
		checks.check("the EC2 harvester wizard finds the harvester image and launches it again, a later poll keeping the mode chosen",
				waitFor(() -> answered.stream().filter(a -> a.contains("EC2 Harvester Launched")).count() == 2, 60) && kept[0]);
	}

	/** Editor jobs 2, 3 and 5: the overview's lifecycle buttons, its SFTP test and its fields. */
	private void editorOverview(ThreddsServerEditor editor) {
		ThreddsServer remote = editor.getServer();
		Composite form = formPage(editor, "overview");
		// The remote server keeps its services' states in `services.state`, in the same folder as
		// its SFTP key file; the lifecycle checks read it.
		File state = new File(new File(remote.getSftpKeyPath()).getParent(), "services.state");
		click(form, "Stop Server");
		boolean stopped = waitFor(() -> remote.getServerStatus() == ServerStatus.STOPPED && read(state).contains("tomcat9=inactive"), 20);
		click(form, "Start Server");
		boolean started = waitFor(() -> remote.getServerStatus() == ServerStatus.RUNNING && read(state).contains("tomcat9=active"), 20);
		// Forced to ERROR, so that only Get Server Status can bring it back to RUNNING.
		remote.setServerStatus(ServerStatus.ERROR);
		click(form, "Get Server Status");
		checks.check("Server editor: stop and start the server, read its status", stopped && started
				&& waitFor(() -> remote.getServerStatus() == ServerStatus.RUNNING, 20));
		answer("SFTP Connection Test", shell -> true);
		click(form, "Test SFTP Connection");
		boolean tested = waitFor(() -> answered.stream().anyMatch(a -> a.startsWith("SFTP Connection Test")), 20);
		// The real host is kept and restored after the failing test, so later jobs still reach the
		// server.
		String host = remote.getHost();
		// A host under `.invalid` does not resolve, so the test must fail and show the error
		// dialog naming it.
		text(form, "Host / IP:", "nohost.invalid");
		answer("SFTP Connection Error", shell -> true);
		click(form, "Test SFTP Connection");
		checks.check("Server editor: test the SFTP connection, then with a host typed that does not resolve", tested
				&& waitFor(() -> answered.stream().anyMatch(a -> a.startsWith("SFTP Connection Error") && a.contains("nohost.invalid")), 20));
		text(form, "Host / IP:", host);
		String path = remote.getRemoteDataPath();
		text(form, "Remote Data Path:", path + "/edited");
		// The edit must change the model at once (no save needed) and make the editor dirty.
		checks.check("Server editor: an edited field changes the server and makes the editor dirty",
				remote.getRemoteDataPath().equals(path + "/edited") && editor.isDirty());
		// The path is restored and saved, so later pages see the server's real data path.
		text(form, "Remote Data Path:", path);
		editor.doSave(null);
	}

	/** Editor job 6 and job 25: threddsConfig.xml fetched, refused when broken, deployed with a backup. */
	private void editorThreddsConfig(ThreddsServerEditor editor) {
		ThreddsServer remote = editor.getServer();
		Composite form = formPage(editor, "threddsConfigXml");
		// The configuration file of the server on disk, which fetch reads from and deploy writes
		// to.
		File config = new File(remote.getRemoteContentPath(), remote.getThreddsConfigXmlPath());
		// The XML is edited in the page's only multi-line text field, which tells it apart from
		// the single-line fields.
		Text xml = find(form, Text.class).stream().filter(t -> (t.getStyle() & SWT.MULTI) != 0).findFirst().orElseThrow();
		click(form, "Fetch from Server (SFTP)");
		boolean fetched = waitFor(() -> xml.getText().equals(read(config)), 20);
		// Kept so the refusal can be checked against it and the valid edit built from it.
		String original = xml.getText();
		answer("threddsConfig.xml Validation Error", shell -> true);
		// A document whose root is not `threddsConfig` must be refused; its error dialog is
		// answered while the click runs, so the file is checked at once without a wait.
		xml.setText("<catalog/>");
		click(form, "Deploy to Server (SFTP)");
		checks.check("Server editor: a broken threddsConfig.xml is not deployed", fetched
				&& answered.stream().anyMatch(a -> a.contains("must be <threddsConfig>")) && read(config).equals(original));
		answer("Deployment Success", shell -> true);
		// The edit adds a comment just before the closing tag, keeping the document valid.
		xml.setText(original.replace("</threddsConfig>", "<!-- from the editor --></threddsConfig>"));
		click(form, "Deploy to Server (SFTP)");
		// Besides the new content, a sibling whose name starts with the file name and a dot must
		// exist, the backup kept by the deploy.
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
		// The fetch counts as done once the model's root has a name and that name is in the file
		// on disk.
		boolean fetched = waitFor(() -> catalogPage.getCatalogRoot() != null && catalogPage.getCatalogRoot().getName() != null
				&& read(catalog).contains(catalogPage.getCatalogRoot().getName()), 20);
		// The same datasetScan is added twice, one wizard answer for each click, so the catalog
		// holds a duplicate that deploy must refuse.
		for (int i = 0; i < 2; i++) {
			answer("WizardDialog", shell -> text(shell, "Name:", "Model Output") && text(shell, "ID:", "modelOutput")
					&& text(shell, "Path (URL slug):", "model"));
			click(form, "Add DatasetScan");
		}
		answer("Catalog Validation Error", shell -> true);
		click(form, "Deploy to Server (SFTP)");
		// Refused means the error text names a duplicate and the file on disk gained no `Model
		// Output`.
		boolean refused = answered.stream().anyMatch(a -> a.contains("Duplicate")) && !read(catalog).contains("Model Output");
		// Undoing the last command removes the second copy, which leaves one datasetScan to
		// deploy.
		catalogPage.getEditingDomain().getCommandStack().undo(); // Edit > Undo
		answer("Deployment Success", shell -> true);
		click(form, "Deploy to Server (SFTP)");
		// Splitting with limit -1 yields one piece more than there are occurrences; 2 pieces means
		// exactly one `Model Output`. `>Grid<`, present before, must survive the deploy.
		checks.check("Server editor: fetch catalog.xml, add a datasetScan (refused when doubled), deploy it", fetched && refused
				&& waitFor(() -> read(catalog).contains("Model Output") && read(catalog).split("Model Output", -1).length == 2
						&& read(catalog).contains(">Grid<"), 20));
	}

	/** Editor job 9: a workspace file dropped on a subspace of the publishing page, then published. */
	private void editorPublishing(ThreddsServerEditor editor) throws Exception {
		ThreddsServer remote = editor.getServer();
		// Called only to make the page active; its body is not needed here.
		formPage(editor, "dataPublishing");
		ThreddsDataPublishingPage publishing = (ThreddsDataPublishingPage) editor.findPage("dataPublishing");
		IFile file = project("view-check").getFile("publish.nc");
		// The new file copies the bytes of `view.nc`, which `remoteFiles` made, so this job must
		// come after that one.
		file.create(new ByteArrayInputStream(Files.readAllBytes(project("view-check").getFile("view.nc").getLocation().toFile().toPath())), true, null);
		TreeItem subspace = item(publishing.getViewer().getTree().getItems(), "Testdata");
		DatasetScanSubspace target = (DatasetScanSubspace) subspace.getData();
		// Dropped as a workspace resource on the Testdata item, as a drag from the Project
		// Explorer carries it.
		drop(subspace, new IResource[] { file }, org.eclipse.ui.part.ResourceTransfer.getInstance());
		// The drop itself must record a published resource with the file's workspace path before
		// anything is sent.
		boolean added = remote.getPublishedResources().stream().anyMatch(p -> p.getLocalWorkspacePath().equals("/view-check/publish.nc"));
		click(publishing.getManagedForm().getForm().getBody(), "Publish / Sync All (SFTP/Bridge)");
		// a file published to this subspace in a folder named as another subspace belongs to this one only
		ThreddsPublishedResource nested = new ThreddsPublishedResource("/view-check/publish.nc", target.getRemoteDestinationPath()
				+ "/reanalysis/publish.nc", ThreddsPublishedResource.ResourceKind.WORKSPACE_RESOURCE, target.getName());
		// The nested path must count as the target's only, and not as any subspace whose path is
		// `reanalysis`; the file must also reach the target's folder.
		checks.check("Server editor: drop a workspace file on a subspace, publish it there", added && publishing.isResourceInSubspace(nested, target)
				&& DatasetScanSubspace.extractSubspaces(remote).stream().filter(s -> s.getPath().equalsIgnoreCase("reanalysis"))
						.noneMatch(s -> publishing.isResourceInSubspace(nested, s))
				&& waitFor(() -> new File(target.getRemoteDestinationPath(), "publish.nc").isFile(), 20));

		// a map with a drawn probe, dropped as its .wmsconfig: the deploy wizard (server and subspace chosen) finished
		org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig config =
				org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory.eINSTANCE.createImageVisualizationConfig();
		config.setName("drawn");
		WMSGeometryQuery probe = new WMSGeometryQuery("probe", WMSGeometryQuery.GeometryType.POINT, WMSGeometryQuery.WMSQueryType.GET_TIMESERIES);
		// A single point at (5, 45) gives the configuration one drawn geometry for the deploy to
		// send.
		probe.addCoordinate(5, 45);
		config.getGeometryQueries().add(probe.toGeometryQueryItem(org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory.eINSTANCE));
		IFile map = project("view-check").getFile("drawn.wmsconfig");
		org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils.saveConfigToFile(config, map.getLocation().toFile());
		// Written with `java.io`, so the workspace must be refreshed before the drop can hand it
		// on as a resource.
		map.refreshLocal(IResource.DEPTH_ZERO, null);
		answer("Deploy .wmsconfig", shell -> true);
		drop(subspace, new IResource[] { map }, org.eclipse.ui.part.ResourceTransfer.getInstance());
		// The deploy is checked by a file ending in `_wkt_wms.nc` in the subspace's destination
		// folder.
		checks.check("Server editor: a map's .wmsconfig dropped on a subspace, its drawn geometries deployed there by the wizard",
				waitFor(() -> new File(target.getRemoteDestinationPath()).list((d, n) -> n.endsWith("_wkt_wms.nc")).length > 0, 30));
	}

	/** Editor job 7: a datasetScan of the catalog page shown in the details pane, copied and pasted, the copy cut, the original deleted. */
	private void editorCatalogEdits(ThreddsServerEditor editor) {
		Composite form = formPage(editor, "threddsCatalogEmfEditor");
		Tree tree = ((ThreddsCatalogEmfEditorPage) editor.findPage("threddsCatalogEmfEditor")).getTreeViewer().getTree();
		// The datasetScan added and deployed by `editorCatalog`, so this job needs that one first.
		String label = "<datasetScan> Dataset Scan Type Model Output";
		select(item(tree.getItems(), label));
		// The details pane shows the selected element in text fields, one of which must hold its
		// name.
		boolean details = find(form, Text.class).stream().anyMatch(t -> t.getText().equals("Model Output"));
		click(form, "Copy");
		click(form, "Paste");
		// A paste adds a sibling whose label carries a ` (Copy)` suffix.
		boolean pasted = item(tree.getItems(), label + " (Copy)") != null;
		menu(item(tree.getItems(), label + " (Copy)"), "Cut");
		// Gone after Cut. Since `item` matches prefixes, the original's label would also match the
		// copy's, but not the other way round.
		boolean cut = item(tree.getItems(), label + " (Copy)") == null;
		select(item(tree.getItems(), label));
		click(form, "Delete");
		// After Delete no item starts with the label, which also proves the copy is gone.
		checks.check("Server editor: a datasetScan of the catalog page shown in the details, copied, pasted, cut and deleted", details && pasted && cut
				&& item(tree.getItems(), label) == null);
	}

	/** Editor job 7: a datasetScan of the catalog page moved up (button) and down (context menu) in the tree and catalog.xml, the move undone. */
	private void editorCatalogMoves(ThreddsServerEditor editor) {
		Composite form = formPage(editor, "threddsCatalogEmfEditor");
		ThreddsCatalogEmfEditorPage catalogPage = (ThreddsCatalogEmfEditorPage) editor.findPage("threddsCatalogEmfEditor");
		Tree tree = catalogPage.getTreeViewer().getTree();
		String label = "<datasetScan> Dataset Scan Type ";
		// `first` compares the two items under their common parent, and the two quoted names in
		// the serialized XML, so the tree and the saved catalog are both checked.
		BooleanSupplier first = () -> { // reanalysis before testdata, in the tree and in the catalog as saved
			TreeItem moved = item(tree.getItems(), label + "reanalysis");
			String xml = catalogPage.serializeEmfToXml();
			return moved.getParentItem().indexOf(moved) < moved.getParentItem().indexOf(item(tree.getItems(), label + "testdata"))
					&& xml.indexOf("\"reanalysis\"") < xml.indexOf("\"testdata\"");
		};
		// Reanalysis must start after testdata, or moving it up would prove nothing.
		boolean before = !first.getAsBoolean();
		select(item(tree.getItems(), label + "reanalysis"));
		click(form, "Move Up");
		boolean up = first.getAsBoolean();
		menu(item(tree.getItems(), label + "reanalysis"), "Move Down");
		boolean down = !first.getAsBoolean();
		// Undoing the Move Down puts reanalysis back first, which is why the last check expects
		// `first` true again.
		menu(item(tree.getItems(), label + "reanalysis"), "Undo Move");
		checks.check("Server editor: a datasetScan of the catalog page moved up and down among its siblings, the move undone", before && up && down
				&& first.getAsBoolean());
	}

	/** Editor job 1: a subspace selected on the publishing page is shown at once in the Properties view. */
	private void editorSelection(ThreddsServerEditor editor) throws Exception {
		PropertySheet properties = (PropertySheet) page.showView(IPageLayout.ID_PROP_SHEET);
		// Activated after the Properties view is shown, so the view follows the editor's
		// selection.
		page.activate(editor);
		TreeItem subspace = item(((ThreddsDataPublishingPage) editor.findPage("dataPublishing")).getViewer().getTree().getItems(), "Testdata");
		select(subspace);
		String destination = ((DatasetScanSubspace) subspace.getData()).getRemoteDestinationPath();
		// The Properties page shows a tree; its `Remote Destination` row must equal the selected
		// subspace's path.
		checks.check("Server editor: a subspace selected on the publishing page is shown in the Properties view", waitFor(() -> find((Composite) properties
				.getCurrentPage().getControl(), Tree.class).stream().anyMatch(t -> ServerChecks.row(t, "Remote Destination").equals(destination)), 10));
	}

	/** Editor job 9: an S3 object added by its URI on the publishing page, published to a subspace. */
	private void editorS3Uri(ThreddsServerEditor editor) throws Exception {
		ThreddsServer remote = editor.getServer();
		Composite form = formPage(editor, "dataPublishing");
		Tree tree = ((ThreddsDataPublishingPage) editor.findPage("dataPublishing")).getViewer().getTree();
		TreeItem subspace = item(tree.getItems(), "Testdata");
		// The object is expected in the subspace's folder under its own file name; it is deleted
		// first so only this publish creates it.
		File published = new File(((DatasetScanSubspace) subspace.getData()).getRemoteDestinationPath(), "temperature.nc");
		published.delete();
		select(subspace);
		// The URI dialog has one text field, so a null label types into the first field that is
		// not read-only.
		answer("Add AWS S3 Resource URI", shell -> text(shell, null, "s3://datasets/ocean/temperature.nc"));
		click(form, "Add AWS S3 URI...");
		// The new entry is labelled with the URI itself.
		select(item(tree.getItems(), "s3://datasets/ocean/temperature.nc"));
		click(form, "Publish / Sync Selected");
		byte[] object = Files.readAllBytes(new File(remote.getRemoteContentPath(), "public/ocean/temperature.nc").toPath()); // the bucket's copy
		// Byte equality with the bucket's file shows the object arrived unchanged; a missing file
		// reads as empty and keeps the wait going.
		checks.check("Server editor: an S3 object added by its URI is published to a subspace", waitFor(() -> Arrays.equals(bytes(published), object), 20));
	}

	/** Job 1: a server selected in the view is handed on to the workbench: shown in the Properties view. */
	private void viewSelection() throws Exception {
		ThreddsServer remote = server(ServerType.REMOTE_SFTP);
		PropertySheet properties = (PropertySheet) page.showView(IPageLayout.ID_PROP_SHEET);
		// The view is activated so its selection, rather than an editor's, drives the Properties
		// view.
		page.activate(page.findView(VIEW));
		select(item(remote.getName()));
		// The page must be a tree whose `Catalog XML URL` row shows the selected server's URL.
		checks.check("Servers view: a selected server is shown in the Properties view", waitFor(() -> properties.getCurrentPage().getControl() instanceof Tree t
				&& ServerChecks.row(t, "Catalog XML URL").equals(remote.getCatalogXmlUrl()), 10));
	}

	/** Job 11 on a Docker server: a binary file of its container (no SFTP: through the engine) downloaded unchanged. */
	private void dockerDownload() throws Exception {
		ThreddsServer docker = server(ServerType.DOCKER);
		// Docker servers are browsed through the same Remote File System node as remote ones.
		TreeItem node = item(item(docker.getName()).getItems(), "Remote File System");
		// Each level is expanded until the next name is listed, then descended into, so `node`
		// ends on `sst.nc`.
		for (String name : List.of("public/", "testdata/", "sst.nc")) {
			// Copied into an effectively final local for the lambda, since `node` changes on each
			// turn.
			TreeItem parent = node;
			waitFor(() -> listed(parent, name), 20);
			node = item(parent.getItems(), name);
		}
		IProject downloads = project("docker-download-check");
		answer("ContainerSelectionDialog", shell -> pick(shell, null, "docker-download-check"));
		menu(node, "Download to Workspace...");
		// The file as it lies in the container's folder on disk: the container id, then the mount
		// path, then the file's path below that mount.
		byte[] original = Files.readAllBytes(new File(workspace, ".docker/containers/" + docker.getDockerContainerId()
				+ docker.getSftpMountNode().getMountPath() + "/public/testdata/sst.nc").toPath());
		checks.check("Servers view: download a binary file of a Docker server's container, unchanged", waitFor(() -> Arrays.equals(
				bytes(downloads.getFile("sst.nc").getLocation().toFile()), original), 20));
	}

	/** Jobs 1 and 2: a server added, edited and removed; a running Docker container found when the view opens. */
	private void addEditRemoveAndDiscover() throws Exception {
		// The server dialog is matched by its class name; only the name is typed before OK.
		answer("ThreddsServerDialog", shell -> text(shell, "Server Name:", "check server"));
		// Add is chosen from another server's context menu; the new server shows under the typed
		// name.
		menu(item("Remote TDS Cloud"), "Add THREDDS Server...");
		boolean added = waitFor(() -> item("check server") != null, 10);
		answer("ThreddsServerDialog", shell -> text(shell, "Server Name:", "edited server"));
		menu(item("check server"), "Edit Server Configuration...");
		boolean edited = waitFor(() -> item("edited server") != null, 10);
		answer("Remove Server", shell -> true);
		menu(item("edited server"), "Remove Server");
		// Removal must also bring the registry back to 2 servers.
		checks.check("Servers view: add, edit and remove a server", added && edited
				&& waitFor(() -> item("edited server") == null && registry.getServers().size() == 2, 10));

		answer("Remove Server", shell -> true);
		// The discovered container's server is removed first, so finding it again after the view
		// reopens shows discovery happens on opening.
		menu(item("THREDDS (thredds)"), "Remove Server");
		boolean removed = waitFor(() -> item("THREDDS (thredds)") == null, 10);
		// Hiding and showing the view again re-runs its opening, which is where discovery takes
		// place.
		page.hideView(page.findView(VIEW));
		page.showView(VIEW);
		checks.check("Servers view: the running THREDDS container is discovered when the view opens", removed
				&& waitFor(() -> item("THREDDS (thredds)") != null && item("THREDDS (thredds)").getText().endsWith("[Running]"), 20));
	}

	/** Jobs 3, 4 and 6: pull, stop, start and the status of the Docker server, with its vsftpd status. */
	private void dockerLifecycle() {
		ThreddsServer docker = server(ServerType.DOCKER);
		menu(item(docker.getName()), "Stop Server");
		// Stopped means the status is STOPPED and the catalog URL returns an empty body.
		boolean stopped = waitFor(() -> docker.getServerStatus() == ServerStatus.STOPPED && get(docker.getCatalogXmlUrl()).isEmpty(), 20);
		// The count of pull messages before the pull, so the wait below only passes on a new one.
		int pulls = logCount("Successfully pulled");
		menu(item(docker.getName()), "Pull Docker Image");
		boolean pulled = waitFor(() -> logCount("Successfully pulled") > pulls, 20);
		menu(item(docker.getName()), "Start Server");
		boolean started = waitFor(() -> docker.getServerStatus() == ServerStatus.RUNNING && !get(docker.getCatalogXmlUrl()).isEmpty(), 20);
		// Reset to UNKNOWN so that only the Server Status entry can set it to RUNNING.
		docker.setVsftpdStatus(VsftpdStatus.UNKNOWN);
		menu(item(docker.getName()), "Server Status");
		checks.check("Servers view: stop, pull, start a Docker server, its status and its vsftpd's", stopped && pulled && started
				&& waitFor(() -> docker.getVsftpdStatus() == VsftpdStatus.RUNNING && item(docker.getName()).getText().endsWith("[Running]"), 20));
	}

	/** Job 7: vsftpd deployed on the remote server (over SSH) and in the Docker server's container (through the engine). */
	private void vsftpd() throws Exception {
		ThreddsServer remote = server(ServerType.REMOTE_SFTP);
		ThreddsServer docker = server(ServerType.DOCKER);
		// Two answers for two dialogs that share this title, used in the order they are queued.
		answer("Deploy vsftpd", shell -> true);
		answer("Deploy vsftpd", shell -> true);
		menu(item(remote.getName()), "Deploy & Configure vsftpd (SFTP)...");
		// The remote server's `services.state` sits in its SFTP key's folder, as in
		// `editorOverview`.
		File remoteState = new File(new File(remote.getSftpKeyPath()).getParent(), "services.state");
		// Deployed on the remote means vsftpd is active in its state file and an answered dialog
		// mentions `Running`.
		boolean onRemote = waitFor(() -> read(remoteState).contains("vsftpd=active") && answered.stream().anyMatch(a -> a.contains("Running")), 20);
		answer("Deploy vsftpd", shell -> true);
		answer("Deploy vsftpd", shell -> true);
		menu(item(docker.getName()), "Deploy & Configure vsftpd (SFTP)...");
		// For the Docker server, the state file is at the root of its container's folder.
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
		// The remote folder as it lies on disk, under the server's current SFTP path.
		File made = new File(remote.getCurrentSftpPath(), "made-in-view");
		checks.check("Servers view: create a remote folder, listed at once",
				waitFor(() -> made.isDirectory() && item(mount.getItems(), "made-in-view/") != null, 20));

		IProject project = project("view-check");
		IFile nc = project.getFile("view.nc");
		// `view.nc` copies the server's `public/sst.nc`; later jobs copy it again as `publish.nc`.
		nc.create(new ByteArrayInputStream(Files.readAllBytes(new File(remote.getRemoteContentPath(), "public/sst.nc").toPath())), true, null);
		TreeItem folder = item(mount.getItems(), "made-in-view/");
		expand(folder);
		// The new folder is empty, so an item count of 0 is taken as listed.
		waitFor(() -> folder.getItemCount() == 0, 10); // listed (empty)
		// `pick` types the filter and returns false on the first try, then picks the row on a
		// later timer tick, once the list is filtered.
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

		// A temp file outside the workspace, so the drop goes through the file system transfer,
		// not the resource one.
		File local = Files.createTempFile("dropped", ".nc").toFile();
		Files.copy(nc.getLocation().toFile().toPath(), local.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		drop(item(mount.getItems(), "made-in-view/"), new String[] { local.getAbsolutePath() }, org.eclipse.swt.dnd.FileTransfer.getInstance());
		checks.check("Servers view: drop a file of the file system onto a remote folder", waitFor(() -> new File(made, local.getName()).isFile(), 20)
				&& waitFor(() -> listed(folder, local.getName()), 20));

		TreeItem published = item(item(remote.getName()).getItems(), "Published Resources");
		expand(published);
		// The upload recorded the file as a published resource under its workspace path.
		TreeItem resource = item(published.getItems(), "/view-check/view.nc");
		int count = remote.getPublishedResources().size();
		menu(resource, "Publish / Sync Selected (SFTP)"); // deleted above: uploaded again to its recorded folder
		// Syncing an existing resource must re-upload it without adding a second entry.
		boolean synced = waitFor(() -> new File(made, "view.nc").isFile(), 20) && remote.getPublishedResources().size() == count;
		menu(item(published.getItems(), "/view-check/view.nc"), "Remove from Published Resources");
		checks.check("Servers view: publish a published resource again, remove it from the list", synced
				&& waitFor(() -> remote.getPublishedResources().size() < count, 10));

		menu(item(mount.getItems(), "public/"), "Into"); // its root moved, the server collapsed, stopped, started, expanded, its root reset
		item(remote.getName()).setExpanded(false);
		// `done` holds once no stop, start or viewer-refresh job is left, so the status and
		// listings below are read after those jobs end.
		BooleanSupplier done = () -> Arrays.stream(org.eclipse.core.runtime.jobs.Job.getJobManager().find(null))
				.noneMatch(j -> j.getName().matches("(Stopp|Start)ing THREDDS Server.*|Refresh Viewer after.*"));
		menu(item(remote.getName()), "Stop Server");
		boolean stopped = waitFor(done, 20) && remote.getServerStatus() == ServerStatus.STOPPED;
		menu(item(remote.getName()), "Start Server");
		// Expanding the server again must list its file system node, showing `sst.nc` from the
		// moved root.
		boolean started = waitFor(done, 20) && waitFor(() -> listed(item(remote.getName()), "Remote File System")
				&& listed(item(item(remote.getName()).getItems(), "Remote File System"), "sst.nc"), 20);
		// Home resets the root, after which `public/` is listed again.
		menu(item(item(remote.getName()).getItems(), "Remote File System"), "Home (Reset SFTP Root)");
		checks.check("Servers view: Start Server on a collapsed server (its root moved), its files listed when expanded and at Home", stopped && started
				&& waitFor(() -> listed(item(item(remote.getName()).getItems(), "Remote File System"), "public/"), 20));
	}

	/** Jobs 15 and 16: a server's web catalog in the browser, the server in its editor. */
	private void browserAndEditor() throws Exception {
		ThreddsServer remote = server(ServerType.REMOTE_SFTP);
		// The browser opens are recorded in this file; the catalog page itself is also fetched to
		// check it serves content.
		Path urls = ThreddsChecks.useUrlRecorderAsBrowser();
		menu(item(remote.getName()), "Open Web Catalog in Browser");
		checks.check("Servers view: open the web catalog in the browser", waitFor(() -> read(urls.toFile()).contains(remote.getCatalogUrl()), 10)
				&& get(remote.getCatalogUrl()).contains("Catalog"));
		// The editor stays open for the editor jobs that `run` calls next.
		menu(item(remote.getName()), "Open in ThreddsServerEditor");
		checks.check("Servers view: open a server in the THREDDS server editor", waitFor(() -> page.getActiveEditor() instanceof ThreddsServerEditor e
				&& e.getServer() == remote, 10));
	}

	/** Jobs 17 and 18: the harvest commands of a .thredds file (returned); from the view (no file), the first server is started. */
	private IFile harvestCommands() throws Exception {
		IProject project = project("harvest-commands");
		IFile file = project.getFile("commands.thredds");
		// A one-server registry whose catalog is the remote server's, as the three harvest
		// commands and the harvester read it.
		file.create(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<thredds:TDSServersRegistry xmi:version=\"2.0\""
				+ " xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:thredds=\"http://www.eclipse.org.lanvivio/capella/datascience/thredds/0.1\">\n"
				+ "  <servers name=\"stand-in\"><catalogs name=\"main\" catlogXmlUrl=\"" + server(ServerType.REMOTE_SFTP).getCatalogXmlUrl()
				+ "\"/></servers>\n</thredds:TDSServersRegistry>\n").getBytes(StandardCharsets.UTF_8)), true, null);
		// as the context menu of the file runs them: with the file as the selection
		IHandlerService handlers = window.getWorkbench().getService(IHandlerService.class);
		// A snapshot of the current context with the file as `selection`, so each command's
		// handler sees it as the context menu would give it.
		org.eclipse.core.expressions.IEvaluationContext context = handlers.createContextSnapshot(true);
		context.addVariable("selection", new StructuredSelection(file));
		ICommandService commands = window.getWorkbench().getService(ICommandService.class);
		// All three commands are expected to write the same file in the session project.
		IFile harvested = ThreddsHarvesterUtils.initOrGetDefaultProject().getFile("commands_harvested.thredds");
		for (String command : List.of("harvestNcmlCommand", "harvestOdapCommand", "launchCommand")) {
			// Deleted before each command, so each check only passes on that command's own
			// harvest.
			harvested.getLocation().toFile().delete();
			handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand("org.lanvivio.capella.datascience.thredds." + command), null),
					null, context);
			checks.check("the " + command + " of a .thredds file harvests it", waitFor(() -> read(harvested.getLocation().toFile())
					.contains("dataLineage=\"HARVESTED\""), 30));
		}

		page.showView(VIEW);
		// The registry's first server, now that the wizard servers are gone.
		ThreddsServer first = registry.getServers().get(0);
		menu(item(first.getName()), "Stop Server");
		waitFor(() -> first.getServerStatus() == ServerStatus.STOPPED, 20);
		// With no `.thredds` file selected, this entry is expected to start the first server.
		menu(item(first.getName()), "Start THREDDS Harvester...");
		checks.check("Servers view: Start THREDDS Harvester without a selected file starts the first server",
				waitFor(() -> first.getServerStatus() == ServerStatus.RUNNING, 20));
		// A second copy is selected in the Project Explorer, so the harvest it starts writes a
		// file named after it, apart from the first.
		IFile selected = project.getFile("button.thredds");
		file.copy(selected.getFullPath(), true, null);
		((org.eclipse.ui.part.ISetSelectionTarget) page.showView(IPageLayout.ID_PROJECT_EXPLORER)).selectReveal(new StructuredSelection(selected));
		// The view is shown again, which makes it active, before its tool-bar action runs.
		Arrays.stream(page.showView(VIEW).getViewSite().getActionBars().getToolBarManager().getItems()) // its tool-bar button, the view active
				.filter(i -> i instanceof ActionContributionItem a && a.getAction().getText().equals("Start THREDDS Harvester...")).forEach(i -> ((ActionContributionItem) i).getAction().run());
		// The harvested file takes the selected file's base name and lands in the session project.
		checks.check("Servers view: Start THREDDS Harvester harvests the .thredds file selected in the Project Explorer",
				waitFor(() -> read(harvested.getProject().getFile("button_harvested.thredds").getLocation().toFile())
						.contains("dataLineage=\"HARVESTED\""), 30));
		return file;
	}

	// ---- the workbench, as a user works it

	/** The first server of that type; of the Docker ones, not the harvester container of ServerChecks (discovered too, in no set order). */
	private ThreddsServer server(ServerType type) {
		// The first server of that type in registry order, skipping any whose container name is
		// `thredds-harvester`; it throws when none is left.
		return registry.getServers().stream().filter(s -> s.getServerType() == type && !"thredds-harvester".equals(s.getDockerContainerName()))
				.findFirst().orElseThrow();
	}

	private static IProject project(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Created only when missing, and opened in either case, so projects left by earlier runs
		// are reused.
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		return project;
	}

	/** The tree of the THREDDS Servers view: the one listing the servers. */
	private Tree tree() {
		// The first tree with items whose first item holds a `ThreddsServer` is taken as the
		// view's tree; other trees in the window hold other data.
		return find(window.getShell(), Tree.class).stream().filter(t -> t.getItemCount() > 0 && t.getItem(0).getData() instanceof ThreddsServer)
				.findFirst().orElseThrow();
	}

	/** The item of the view's tree whose label starts with that text (expanded items only), null if none. */
	private TreeItem item(String label) {
		// The search is depth-first through the view's tree, as in the static `item`.
		return item(tree().getItems(), label);
	}

	/** The item whose label starts with that text (a workspace resource's: its name, as styled labels are drawn). */
	static TreeItem item(TreeItem[] items, String label) {
		for (TreeItem item : items) {
			// Prefix match on the label, or for a workspace resource on its name. The search is
			// pre-order, so with `view.nc` and `view.nc.bak` the first one listed wins.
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

	/** Opens the new wizard of that id (File > New) on the selection; the answer fills it before Finish. */
	private void runWizard(String id, org.eclipse.jface.viewers.IStructuredSelection selection, Predicate<Shell> fill) throws Exception {
		// The id given is only the last part; every wizard here shares the plug-in's wizard id
		// prefix.
		IWorkbenchWizard wizard = window.getWorkbench().getNewWizardRegistry()
				.findWizard("org.lanvivio.capella.datascience.thredds.server.ui.wizards." + id).createWizard();
		// The wizard is initialised with the selection, as File > New passes it.
		wizard.init(window.getWorkbench(), selection);
		// Queued by class name before `open`, because `open` blocks in the dialog's own event loop
		// until the watcher fills it and presses its default button.
		answer("WizardDialog", fill);
		new WizardDialog(window.getShell(), wizard).open();
	}

	/** A launch configuration tab of that working copy: shown, filled, applied as the launch dialog does. */
	private static void tab(AbstractLaunchConfigurationTab tab, ILaunchConfigurationWorkingCopy configuration, Predicate<Shell> fill) {
		// A throwaway shell stands in for the launch dialog's area; it is disposed once the values
		// are applied.
		Shell shell = new Shell(Display.getCurrent());
		tab.createControl(shell);
		tab.initializeFrom(configuration);
		// The fill's result is ignored: the tab is filled once, right now, not retried as dialogs
		// are.
		fill.test(shell);
		// `performApply` writes the tab's values into the working copy; callers then save it or
		// launch it as it is.
		tab.performApply(configuration);
		shell.dispose();
	}

	/** Picks the execution mode in the harvester tab's combo. */
	private static boolean mode(Shell shell, HarvestingConfiguration.ExecutionMode mode) {
		// The combo is found by holding the mode's label among its items.
		Combo combo = find(shell, Combo.class).stream().filter(c -> Arrays.asList(c.getItems()).contains(mode.getLabel())).findFirst().orElseThrow();
		// The entry is chosen by the enum's ordinal, so the combo is expected to list the modes in
		// declaration order.
		combo.select(mode.ordinal());
		combo.notifyListeners(SWT.Selection, new Event());
		return true;
	}

	/** Chooses that entry of the combo (or value of the spinner), as a user does. */
	private static boolean choose(Control control, int index) {
		if (control instanceof Combo combo) {
			combo.select(index);
		} else {
			((org.eclipse.swt.widgets.Spinner) control).setSelection(index);
		}
		// Combos report a choice with Selection, spinners their new value with Modify, so each
		// listener fires as it would for a user.
		control.notifyListeners(control instanceof Combo ? SWT.Selection : SWT.Modify, new Event());
		return true;
	}

	private static String attribute(ILaunchConfiguration configuration, String name) {
		try {
			// Harvester attributes share this prefix; a missing attribute or a read error both
			// give "", which matches no real path.
			return configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester." + name, "");
		} catch (org.eclipse.core.runtime.CoreException e) {
			return "";
		}
	}

	/** The tool bar of the THREDDS server console's page in the Console view. */
	private IToolBarManager harvesterConsoleToolBar() throws Exception {
		org.eclipse.ui.console.IConsoleView view = (org.eclipse.ui.console.IConsoleView) page.showView(org.eclipse.ui.console.IConsoleConstants.ID_CONSOLE_VIEW);
		for (org.eclipse.ui.console.IConsole console : org.eclipse.ui.console.ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			// Only the console with this name is displayed, so the page read below is that
			// console's.
			if (console.getName().equals("THREDDS Server Console")) {
				view.display(console);
			}
		}
		// A condition that never holds runs the event loop for one second, letting the displayed
		// page come up before its tool bar is read.
		waitFor(() -> false, 1);
		return ((org.eclipse.ui.part.IPageBookViewPage) ((org.eclipse.ui.part.PageBookView) view).getCurrentPage()).getSite().getActionBars().getToolBarManager();
	}

	/** Runs the tool bar's action of that id, once enabled. */
	private void run(IToolBarManager toolBar, String id) {
		// Up to 10 seconds for the action to exist and be enabled; otherwise a failure is reported
		// and nothing runs.
		if (waitFor(() -> toolBar.find(id) instanceof ActionContributionItem item && item.getAction().isEnabled(), 10)) {
			((ActionContributionItem) toolBar.find(id)).getAction().run();
		} else {
			checks.fail("no enabled " + id);
		}
	}

	/** The body of the editor's page of that id, made the active page. */
	static Composite formPage(ThreddsServerEditor editor, String id) {
		// Activated first, since a form page makes its managed form when it is first shown.
		editor.setActivePage(id);
		return ((FormPage) editor.findPage(id)).getManagedForm().getForm().getBody();
	}

	/** Presses the button of that text. */
	private void click(Composite parent, String label) {
		// The first button whose text equals the label exactly; a missing button is reported as a
		// failure rather than thrown, so the job goes on.
		Button button = find(parent, Button.class).stream().filter(b -> b.getText().equals(label)).findFirst().orElse(null);
		if (button == null) {
			checks.fail("no button " + label);
		} else {
			button.notifyListeners(SWT.Selection, new Event());
		}
	}

	/** Whether the remote folder's item, expanded (again) as a user does to see it, lists that file. */
	private static boolean listed(TreeItem folder, String name) {
		// Expanded again on each call, so a listing that changed since the last look is read
		// afresh.
		expand(folder);
		return item(folder.getItems(), name) != null;
	}

	/** Expands the item as a click on its arrow does. */
	private static void expand(TreeItem item) {
		Event event = new Event();
		event.item = item;
		// The Expand event lets the tree's content fill the item's children; `setExpanded` then
		// opens it as a click on its arrow does.
		item.getParent().notifyListeners(SWT.Expand, event);
		item.setExpanded(true);
	}

	/** Selects the item of its tree, as a click does. */
	private static void select(TreeItem item) {
		// The selection is set, then announced with the item in the event, as a user's click would
		// do it.
		item.getParent().setSelection(item);
		Event click = new Event();
		click.item = item;
		item.getParent().notifyListeners(SWT.Selection, click);
	}

	/** Selects the item (as a click does) and chooses the entry of the tree's context menu (through its sub-menus). */
	private void menu(TreeItem item, String... path) {
		// A missing item is reported once, with the whole menu path, instead of throwing.
		if (item == null) {
			checks.fail("no tree item to choose " + String.join(" > ", path) + " on");
			return;
		}
		Tree tree = item.getParent();
		// Selecting the item first makes the context menu's contributions match it, as a
		// right-click would.
		tree.setSelection(item);
		Event click = new Event();
		click.item = item;
		tree.notifyListeners(SWT.Selection, click);
		Menu menu = tree.getMenu();
		List<Menu> shown = new ArrayList<>();
		MenuItem chosen = null;
		for (String entry : path) {
			// Each level gets a Show event so that dynamic entries are built before they are
			// searched.
			menu.notifyListeners(SWT.Show, new Event());
			shown.add(menu);
			chosen = null;
			for (MenuItem menuItem : menu.getItems()) {
				// `&&` is how a literal ampersand appears in SWT menu text. Of several enabled
				// matches, the last one wins.
				if (menuItem.getText().replace("&&", "&").equals(entry) && menuItem.isEnabled()) {
					chosen = menuItem;
				}
			}
			// The walk stops at a leaf or a missing entry. For a one-entry path like `Stop
			// Server`, one menu is shown, the entry found, and the loop ends.
			if (chosen == null || chosen.getMenu() == null) {
				break;
			}
			menu = chosen.getMenu();
		}
		// The shown menus get Hide in reverse order before the choice fires, so the chosen action
		// runs with the menus closed.
		for (int i = shown.size() - 1; i >= 0; i--) {
			shown.get(i).notifyListeners(SWT.Hide, new Event());
		}
		if (chosen == null) {
			checks.fail("the context menu of " + item.getText() + " has no " + String.join(" > ", path));
		} else {
			chosen.notifyListeners(SWT.Selection, new Event());
		}
	}

	/** An event of SWT's drag and drop (its class is not public) on the widget. */
	static Event dndEvent(Widget widget) throws Exception {
		// The event class is not public, so its no-argument constructor is made accessible by
		// reflection.
		Constructor<?> constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event) constructor.newInstance();
		event.widget = widget;
		return event;
	}

	/** Drops the data (of that transfer) on the item of its tree, as a drag and drop does. */
	private static void drop(TreeItem item, Object data, Transfer transfer) throws Exception {
		// SWT keeps a control's drop target under `DND.DROP_TARGET_KEY`, so the tree's target is
		// taken from there.
		DropTarget target = (DropTarget) item.getParent().getData(DND.DROP_TARGET_KEY);
		Event event = dndEvent(target);
		Class<?> type = event.getClass();
		event.item = item;
		event.detail = DND.DROP_COPY;
		event.data = data;
		Field dataType = type.getDeclaredField("dataType");
		dataType.setAccessible(true);
		// The transfer's first supported type tells the listeners how to read `data`: a resource
		// array or a list of file paths.
		dataType.set(event, transfer.getSupportedTypes()[0]);
		Field operations = type.getDeclaredField("operations");
		operations.setAccessible(true);
		// Copy and move are both offered, with copy as the chosen operation.
		operations.set(event, DND.DROP_COPY | DND.DROP_MOVE);
		for (DropTargetListener listener : target.getDropListeners()) {
			// Each listener gets its own event built from the DND event and receives enter, over
			// and drop in that order, as in a real drag.
			DropTargetEvent dropEvent = DropTargetEvent.class.getConstructor(type).newInstance(event);
			listener.dragEnter(dropEvent);
			listener.dragOver(dropEvent);
			listener.drop(dropEvent);
		}
	}

	/**
	 * Answers the next dialog of that title (or class), as a user would: what the action does (again
	 * until it is done and the default button enabled), then the default button.
	 */
	private void answer(String title, Predicate<Shell> action) {
		// Answers are appended, and the watcher uses the first whose title or class matches, so
		// answers with the same title are used in the order they were queued.
		answers.add(new Object[] { title, action });
	}

	/**
	 * Watches for the dialogs to answer, from now on; a dialog that no answer expects, or that cannot
	 * be answered, is closed after some seconds (and told of).
	 */
	private void answerDialogs() {
		Display display = Display.getCurrent();
		// The time each unanswered dialog was first seen, so the timeouts run from then rather
		// than from the last look.
		java.util.Map<Shell, Long> opened = new java.util.HashMap<>();
		// Every 200 ms the dialogs are looked at, and the task schedules itself again as long as
		// the display lives.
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
					// The check skips hidden shells, shells that are not JFace windows, and the
					// workbench window itself.
					if (!shell.isVisible() || !(shell.getData() instanceof Window dialog) || shell == window.getShell()) {
						continue;
					}
					// A title prefix match, or an exact match of the dialog's simple class name,
					// such as `WizardDialog`.
					Object[] answer = answers.stream().filter(a -> shell.getText().startsWith((String) a[0])
							|| dialog.getClass().getSimpleName().equals(a[0])).findFirst().orElse(null);
					// The shell's title and every label's text, joined by newlines: this is the
					// text the checks search in `answered`.
					StringBuilder text = new StringBuilder(shell.getText());
					find(shell, Label.class).forEach(l -> text.append('\n').append(l.getText()));
					Button ok = shell.getDefaultButton();
					// The action is retried on every tick until it returns true and the default
					// button, if there is one, is enabled; only then is the answer used up.
					if (answer != null && ((Predicate<Shell>) answer[1]).test(shell) && (ok == null || ok.isEnabled())) {
						answers.remove(answer);
						answered.add(text.toString());
						if (ok != null) { // pressed after this answer, so that the dialogs it opens are answered too
							// `asyncExec` runs the press outside this timer callback; a dialog
							// that the press opens blocks in its own event loop, and this timer
							// can still answer it there.
							display.asyncExec(() -> ok.notifyListeners(SWT.Selection, new Event()));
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
		// The controls come in `find` order, so a label is paired with the control right after it.
		List<Control> controls = find(shell, Control.class);
		for (int i = 0; i < controls.size(); i++) {
			// With no label, the first text field that is not read-only is filled.
			if (controls.get(i) instanceof Text text && label == null && (text.getStyle() & SWT.READ_ONLY) == 0) {
				text.setText(value);
				return true;
			}
			// With a label, only a text field right after a label with exactly that text is
			// filled.
			if (label != null && controls.get(i) instanceof Label l && label.equals(l.getText()) && controls.get(i + 1) instanceof Text text) {
				text.setText(value);
				return true;
			}
			// A null value on a labelled combo chooses its last entry. When nothing matches, false
			// is returned and the watcher tries again later.
			if (value == null && label != null && controls.get(i) instanceof Label l && label.equals(l.getText()) && controls.get(i + 1) instanceof Combo combo) {
				combo.select(combo.getItemCount() - 1); // the last choice
				combo.notifyListeners(SWT.Selection, new Event());
				return true;
			}
		}
		return false;
	}

	/**
	 * Types the filter (if any) and picks the row of the dialog's (or page's) list or tree that starts
	 * with that text; true once picked.
	 */
	private static boolean pick(Composite shell, String filter, String row) {
		// Typing the filter returns false at once, so the filtered list is searched on a later
		// call, after the dialog has redrawn it.
		if (filter != null) {
			Text text = find(shell, Text.class).get(0);
			if (!filter.equals(text.getText())) {
				text.setText(filter);
				return false;
			}
		}
		// Tables are searched before trees; the first row whose text starts with `row` is selected
		// and announced.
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
				// Splitting with limit -1 gives occurrences + 1 pieces: for example, `aXbX` split
				// on `X` gives `a`, `b` and "", so 2 occurrences. Only text consoles are counted,
				// summed over all of them.
				count += t.getDocument().get().split(java.util.regex.Pattern.quote(text), -1).length - 1;
			}
		}
		return count;
	}

	private static byte[] bytes(File file) {
		try {
			// A missing or unreadable file gives an empty array, so a wait for equal bytes simply
			// keeps waiting.
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	private static String read(File file) {
		try {
			// A missing or unreadable file reads as "", so `contains` checks stay false until the
			// file is written.
			return Files.readString(file.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	/** The body of a GET, "" when it fails. */

	/** Runs the event loop until the condition holds, some seconds at most. */
	static boolean waitFor(BooleanSupplier condition, int seconds) {
		// The seconds are widened to a `long` of milliseconds before the multiplication, so large
		// values do not overflow an `int`.
		return waitMillis(condition, seconds * 1000L);
	}
}
