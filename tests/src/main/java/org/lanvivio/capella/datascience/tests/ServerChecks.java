/*
 * Runs lifecycle, SFTP, conda, harvesting and property-sheet checks in a fixed order against the
 * servers that ThreddsServerRegistry seeds, reporting each outcome through UiChecks.check. run
 * keeps the first Docker server and the first remote SFTP server in fields that later steps reuse.
 * Later checks rely on state left by earlier ones, such as the published resources recorded by
 * uploads and the running status restored by remoteJobs. Outcomes are confirmed outside the API
 * where possible: HTTP GETs on served URLs, files in the local content folder, and the
 * services.state file beside the SSH key. Waits run the UI event loop through UiChecks.waitMillis.
 */
package org.lanvivio.capella.datascience.tests;

import static org.lanvivio.capella.datascience.tests.UiChecks.get;
import static org.lanvivio.capella.datascience.tests.UiChecks.waitMillis;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataLineage;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.eclipse.polarsys.capella.datascience.thredds.threddsFactory;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.lanvivio.capella.datascience.thredds.server.edit.ThreddsServerLabelProvider;
import org.lanvivio.capella.datascience.thredds.server.harvester.DistantHarvestingContainer;
import org.lanvivio.capella.datascience.thredds.server.harvester.HarvestingRunnerService;
import org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvesterUtils;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsCondaLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsRemoteSftpLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;

/**
 * The THREDDS server jobs of org.lanvivio.capella.datascience.thredds.server.core.uimodel and org.lanvivio.capella.datascience.thredds.server.edit, against the stand-ins that check.sh starts and
 * the settings it passes: the seeded Docker server (Docker engine stand-in), the seeded remote server
 * (SSH stand-in, whose THREDDS server is the THREDDS stand-in), a conda server (conda stand-in).
 */
class ServerChecks {
	private final UiChecks checks;
	/**
	 * Base THREDDS URL, taken from the standin.url system property when it is set, with a local
	 * default.
	 */
	private final String thredds = System.getProperty("standin.url", "http://127.0.0.1:8080") + "/thredds/";
	private ThreddsServer docker;
	private ThreddsServer remote;

	ServerChecks(UiChecks checks) {
		this.checks = checks;
	}

	void run() throws Exception {
		ThreddsServerRegistry registry = ThreddsServerRegistry.getInstance();
		registry.initializeDefaultServers();
		// get throws if the seeded registry has no server of that type.
		docker = registry.getServers().stream().filter(s -> s.getServerType() == ServerType.DOCKER).findFirst().get();
		remote = registry.getServers().stream().filter(s -> s.getServerType() == ServerType.REMOTE_SFTP).findFirst().get();
		dockerJobs();
		remoteJobs();
		sftpJobs();
		condaJob();
		harvestJobs();
		propertySheetAndLabels();
	}

	private void dockerJobs() throws Exception {
		ThreddsDockerLifecycleManager manager = ThreddsDockerLifecycleManager.getInstance();
		// Pulling the image must not start anything, so the server must stay STOPPED.
		checks.check("Docker: pull the server's image", manager.pullImage(docker, null).isOK() && docker.getServerStatus() == ServerStatus.STOPPED);
		checks.check("Docker: start the server, its THREDDS answers", manager.startServer(docker, null).isOK()
				&& docker.getServerStatus() == ServerStatus.RUNNING && get(docker.getCatalogXmlUrl()).contains("testdata"));
		manager.stopServer(docker, null);
		// An empty body from get is taken as the catalog no longer answering.
		boolean stopped = docker.getServerStatus() == ServerStatus.STOPPED && get(docker.getCatalogXmlUrl()).isEmpty();
		checks.check("Docker: stop and restart the server", stopped && manager.restartServer(docker, null).isOK() && !get(docker.getCatalogXmlUrl()).isEmpty());
		// The status is forced to ERROR, so the check passes only if refreshStatus reads RUNNING
		// back from the engine.
		docker.setServerStatus(ServerStatus.ERROR);
		manager.refreshStatus(docker);
		checks.check("Docker: refresh the server's status", docker.getServerStatus() == ServerStatus.RUNNING);
		// The container id is cleared and the server marked stopped. Discovery must then restore
		// the same id and RUNNING, and the registry must still hold two servers, showing the
		// container was matched to the existing entry rather than added.
		String container = docker.getDockerContainerId();
		docker.setDockerContainerId("");
		docker.setServerStatus(ServerStatus.STOPPED);
		manager.discoverAndSyncServers();
		checks.check("Docker: discover the running THREDDS container into the registry", container.equals(docker.getDockerContainerId())
				&& docker.getServerStatus() == ServerStatus.RUNNING && ThreddsServerRegistry.getInstance().getServers().size() == 2);
		List<ThreddsRemoteFile> files = ThreddsSftpClient.getInstance().listFiles(docker, docker.getRemoteDataPath());
		checks.check("Docker: browse the container's files (no SFTP port: through the engine)",
				files.stream().anyMatch(f -> f.getName().equals("sst.nc")) && files.get(0).isDirectory());
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("docker-check");
		project.create(null);
		project.open(null);
		IFile nc = project.getFile("uploaded.nc");
		// The workspace file is a copy of sst.nc from the served content folder.
		nc.create(new ByteArrayInputStream(Files.readAllBytes(new File(dataFolder(), "sst.nc").toPath())), true, null);
		boolean uploaded = ThreddsSftpClient.getInstance().uploadResource(docker, nc, docker.getRemoteDataPath() + "/mine", null).isOK();
		// The first published resource is taken as this upload. ".dds" asks the OPeNDAP endpoint
		// for the dataset descriptor, which should name the sst variable.
		String url = docker.getPublishedResources().get(0).getCatalogDatasetUrl();
		checks.check("Docker: upload into the container (through the engine), its THREDDS serves it", uploaded
				&& url.endsWith("/dodsC/testdata/mine/uploaded.nc") && get(url + ".dds").contains("sst"));
	}

	private void remoteJobs() throws Exception {
		ThreddsRemoteSftpLifecycleManager manager = ThreddsRemoteSftpLifecycleManager.getInstance();
		manager.refreshStatus(remote);
		checks.check("Remote: probe the server", remote.getServerStatus() == ServerStatus.RUNNING);
		manager.stopServer(remote, null);
		// state() reads the service states that the SSH side records in a file beside the key.
		boolean stopped = remote.getServerStatus() == ServerStatus.STOPPED && state().contains("tomcat9=inactive");
		manager.startServer(remote, null);
		checks.check("Remote: stop and start the server (systemctl over SSH)", stopped && state().contains("tomcat9=active")
				&& remote.getServerStatus() == ServerStatus.RUNNING);
		// The command output is trimmed so a trailing newline does not spoil the comparison.
		checks.check("Remote: run a command", ThreddsSftpClient.getInstance().executeRemoteCommand(remote, "systemctl is-active thredds").trim().equals("active"));
	}

	private void sftpJobs() throws Exception {
		ThreddsSftpClient sftp = ThreddsSftpClient.getInstance();
		checks.check("SFTP: test the connection", sftp.testConnection(remote).isOK());
		// its host key is now known; the same server with another key (here, the user's) is refused
		File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
		// The original known_hosts text is kept so it can be written back below.
		String known = Files.readString(knownHosts.toPath());
		// known_hosts writes a host on a non-default port as "[host]:port " followed by the key.
		String host = "[" + remote.getHost() + "]:" + remote.getSftpPort() + " ";
		String other = Files.readString(new File(remote.getSftpKeyPath() + ".pub").toPath()).trim();
		// Only that host's line gets the other key; lines are joined with "\n" and the file ends
		// with a newline.
		Files.writeString(knownHosts.toPath(), known.lines().map(l -> l.startsWith(host) ? host + other : l).collect(Collectors.joining("\n", "", "\n")));
		// Same host, port, user and key as the remote server, so the only difference the client
		// meets is the changed host key.
		ThreddsServer spoofed = new ThreddsServer("spoofed", ServerType.REMOTE_SFTP);
		spoofed.setHost(remote.getHost());
		spoofed.setSftpPort(remote.getSftpPort());
		spoofed.setSftpUser(remote.getSftpUser());
		spoofed.setSftpKeyPath(remote.getSftpKeyPath());
		IStatus refused = sftp.testConnection(spoofed);
		// Restored before the check so that later SFTP steps connect again.
		Files.writeString(knownHosts.toPath(), known);
		// known.contains(host) shows the first connection test recorded the key.
		checks.check("SFTP: the server's host key is kept on first use, a changed key refused", known.contains(host)
				&& refused.getSeverity() == IStatus.ERROR && refused.getMessage().contains("HostKey has been changed"));
		ThreddsServer wrong = new ThreddsServer("wrong key", ServerType.REMOTE_SFTP);
		wrong.setHost(remote.getHost());
		wrong.setSftpPort(remote.getSftpPort());
		wrong.setSftpUser(remote.getSftpUser());
		// The user key path points at a host key file, which the server must refuse, giving ERROR.
		// A placeholder host must give only a WARNING.
		wrong.setSftpKeyPath(new File(remote.getSftpKeyPath()).getParent() + "/ssh_host_rsa_key");
		ThreddsServer placeholder = new ThreddsServer("placeholder", ServerType.REMOTE_SFTP);
		placeholder.setHost("thredds.example.org");
		checks.check("SFTP: test the connection with a wrong key, a placeholder host", sftp.testConnection(wrong).getSeverity() == IStatus.ERROR
				&& sftp.testConnection(placeholder).getSeverity() == IStatus.WARNING);
		List<ThreddsRemoteFile> top = sftp.listFiles(remote, remote.getSftpMountNode().getMountPath());
		boolean unlisted;
		// The placeholder listing must throw IllegalStateException; any other exception ends run.
		try {
			sftp.listFiles(placeholder, "/srv");
			unlisted = false;
		} catch (IllegalStateException e) {
			unlisted = true;
		}
		checks.check("SFTP: browse the remote file system, a listing that fails reported as failed", unlisted
				&& top.stream().anyMatch(f -> f.getName().equals("catalog.xml"))
				&& top.stream().anyMatch(f -> f.getName().equals("public") && f.isDirectory()));

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("sftp-check");
		project.create(null);
		project.open(null);
		IFolder folder = project.getFolder("upload");
		folder.create(true, true, null);
		folder.getFile("a.nc").create(new ByteArrayInputStream(Files.readAllBytes(new File(dataFolder(), "sst.nc").toPath())), true, null);
		folder.getFile("b.txt").create(new ByteArrayInputStream("b".getBytes(StandardCharsets.UTF_8)), true, null);
		// testdata sits under the remote public folder, which dataFolder maps to a local path, so
		// uploads can be checked as local files.
		String testdata = remote.getRemoteContentPath() + "/public/testdata";
		IStatus upload = sftp.uploadResource(remote, folder, testdata, null);
		ThreddsPublishedResource published = remote.getPublishedResources().stream()
				.filter(p -> p.getLocalWorkspacePath().equals("/sftp-check/upload/a.nc")).findFirst().orElse(null);
		checks.check("SFTP: upload a workspace folder, recorded as published resources", upload.isOK() && published != null
				&& new File(dataFolder(), "testdata/upload/b.txt").isFile());
		checks.check("SFTP: the recorded dataset URL of an upload answers", published != null
				&& get(published.getCatalogDatasetUrl() + ".dds").contains("sst"));
		File external = Files.createTempDirectory("external").toFile();
		Files.writeString(new File(external, "c.txt").toPath(), "c");
		checks.check("SFTP: upload a local folder", sftp.uploadExternalFile(remote, external, remote.getRemoteDataPath(), null).isOK()
				&& new File(dataFolder(), "data/" + external.getName() + "/c.txt").isFile());
		IFolder downloads = project.getFolder("downloads");
		// The downloads folder is not created here; the check expects the download to create it
		// along with upload/b.txt.
		ThreddsRemoteFile uploaded = sftp.listFiles(remote, testdata).stream().filter(f -> f.getName().equals("upload")).findFirst().get();
		checks.check("SFTP: download a remote folder", sftp.downloadRemoteResource(remote, uploaded, downloads, null).isOK()
				&& downloads.getFile("upload/b.txt").exists());
		String made = testdata + "/made/deeper";
		// "made" does not exist yet, so createDirectory must create the intermediate folder too.
		// The recursive delete then removes both levels.
		boolean created = sftp.createDirectory(remote, made).isOK() && new File(dataFolder(), "testdata/made/deeper").isDirectory();
		checks.check("SFTP: create a folder and delete a tree", created && sftp.deleteFile(remote, testdata + "/made", true).isOK()
				&& !new File(dataFolder(), "testdata/made").exists());

		String config = remote.getRemoteContentPath() + "/" + remote.getThreddsConfigXmlPath();
		String content = sftp.readFileContent(remote, config);
		ThreddsSftpClient.DeploymentResult deployed = sftp.deployConfigurationFile(remote, config, content.replace("</threddsConfig>", "<!-- edited --></threddsConfig>"));
		// The backup must hold the content read before the edit, and the live file must hold the
		// edit.
		checks.check("SFTP: fetch and deploy threddsConfig.xml with a backup", content.contains("<threddsConfig>") && deployed.hasBackup()
				&& sftp.readFileContent(remote, deployed.getBackupPath()).equals(content) && sftp.readFileContent(remote, config).contains("edited"));
		String catalog = remote.getRemoteContentPath() + "/" + remote.getCatalogXmlPath();
		String catalogXml = sftp.readFileContent(remote, catalog);
		// The catalog is deployed unchanged, so only the backup is checked.
		checks.check("SFTP: fetch and deploy catalog.xml with a backup", catalogXml.contains("datasetScan")
				&& sftp.deployConfigurationFile(remote, catalog, catalogXml).hasBackup());
	}

	private void condaJob() throws Exception {
		ThreddsCondaLifecycleManager conda = ThreddsCondaLifecycleManager.getInstance();
		ThreddsServer server = new ThreddsServer("conda", ServerType.CONDA);
		// Port 0 asks the system for a free port; the socket closes at the end of the try, before
		// the conda server binds that port.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			server.setHttpPort(free.getLocalPort());
		}
		File served = Files.createTempDirectory("conda").toFile();
		Files.writeString(new File(served, "hello.txt").toPath(), "hello");
		server.setRemoteDataPath(served.getAbsolutePath());
		boolean envs = conda.getAvailableCondaEnvironments().contains("thredds-env");
		conda.startServer(server, null);
		// Because && short-circuits, the HTTP wait runs only if the status is RUNNING. It waits up
		// to 10 seconds for hello.txt to be served from the data path.
		boolean running = server.getServerStatus() == ServerStatus.RUNNING && waitFor(() -> get("http://127.0.0.1:" + server.getHttpPort() + "/hello.txt").equals("hello"), 10);
		conda.stopServer(server, null);
		checks.check("Conda: list environments, run and stop the server", envs && running && server.getServerStatus() == ServerStatus.STOPPED
				&& waitFor(() -> !conda.isPortListening(server.getHttpPort(), 200), 5));
	}

	private void harvestJobs() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("harvest-check");
		project.create(null);
		project.open(null);
		// An in-memory registry with one server and one catalog pointing at the THREDDS catalog is
		// saved as ocean.thredds.
		TDSServersRegistry registry = threddsFactory.eINSTANCE.createTDSServersRegistry();
		TDSServer server = threddsFactory.eINSTANCE.createTDSServer();
		TDSCatalog catalog = threddsFactory.eINSTANCE.createTDSCatalog();
		catalog.setCatlogXmlUrl(thredds + "catalog.xml");
		server.getCatalogs().add(catalog);
		registry.getServers().add(server);
		IFile source = project.getFile("ocean.thredds");
		ThreddsUtils.saveThredds(registry, source.getLocation().toFile());
		// Depth zero refreshes just the file written past the workspace, so the harvester can read
		// it as a resource.
		source.refreshLocal(0, null);
		Job once = ThreddsHarvesterUtils.launch(source, List.of("odap"));
		boolean ended = waitFor(() -> once.getState() == Job.NONE, 60);
		// The result goes to the default harvest project as "<source name>_harvested.thredds".
		IFile harvested = ThreddsHarvesterUtils.initOrGetDefaultProject().getFile("ocean_harvested.thredds");
		checks.check("Harvest: a .thredds file once into <name>_harvested.thredds", ended && once.getResult().isOK()
				&& harvestedCatalog(harvested.getLocation().toFile(), "sst.nc"));

		// sst2.nc is a dataset the catalog has not listed before. The first cycle must list it;
		// after the rename the next cycle must list sst3.nc, which shows each cycle reads the
		// catalog again.
		Files.copy(new File(dataFolder(), "sst.nc").toPath(), new File(dataFolder(), "sst2.nc").toPath());
		HarvestingConfiguration config = new HarvestingConfiguration();
		config.setTargetUrl(thredds + "catalog.xml");
		config.setEnableNcml(false);
		config.setEnableWms(false);
		config.setContinuous(true);
		config.setIntervalSeconds(10);
		// The cast picks the Job.create overload that takes a function returning an IStatus.
		Job continuous = Job.create("continuous harvest", (org.eclipse.core.runtime.jobs.IJobFunction) monitor -> HarvestingRunnerService.getInstance().runLocalHarvest(config, monitor));
		continuous.schedule();
		File target = ThreddsHarvesterUtils.initOrGetDefaultProject().getFile(config.getTargetFile()).getLocation().toFile();
		// With a 10-second interval, the waits of 30 and 40 seconds leave room for several cycles.
		boolean first = waitFor(() -> harvestedCatalog(target, "sst2.nc"), 30);
		new File(dataFolder(), "sst2.nc").renameTo(new File(dataFolder(), "sst3.nc"));
		boolean next = waitFor(() -> harvestedCatalog(target, "sst3.nc"), 40);
		HarvestingRunnerService.getInstance().stopAllHarvesting(new NullProgressMonitor());
		// After stopAllHarvesting, the job must finish within 30 seconds.
		checks.check("Harvest: continuously, each cycle reading the catalog again", first && next && waitFor(() -> continuous.getState() == Job.NONE, 30));

		HarvestingConfiguration distant = new HarvestingConfiguration();
		distant.setTargetUrl(thredds + "catalog.xml");
		distant.setTargetFile("distant.thredds");
		distant.setEnableNcml(false);
		distant.setEnableWms(false);
		IStatus started = HarvestingRunnerService.getInstance().startDistantDockerHarvest(distant, null);
		// Looks for a session with an id, in the harvesting containers of the Docker server under
		// /usr/local/data, whose catalog_harvested.thredds carries HARVESTED lineage and lists
		// sst.nc. A failed fetch counts as not found, so the wait retries.
		BooleanSupplier sessionFound = () -> ThreddsHarvesterUtils.findDistantHarvestingContainers(docker, "/usr/local/data").stream()
				.map(DistantHarvestingContainer::getSessions).flatMap(List::stream).filter(s -> s.getSessionId() != null)
				.flatMap(s -> s.getCatalogs().stream()).filter(c -> c.getName().equals("catalog_harvested.thredds")).anyMatch(c -> {
					try {
						String content = new String(ThreddsHarvesterUtils.fetchDistantResourceContent(c), StandardCharsets.UTF_8);
						return content.contains("dataLineage=\"HARVESTED\"") && content.contains("name=\"sst.nc\"");
					} catch (Exception e) {
						return false;
					}
				});
		checks.check("Harvest: through the headless application, in a harvester container, its session then listed on the Docker server",
				started.isOK() && waitFor(() -> !HarvestingRunnerService.getInstance().isDistantDockerHarvestRunning(), 120) && waitFor(sessionFound, 30));
	}

	private void propertySheetAndLabels() throws Exception {
		// The property sheet needs a real shell; Display.getCurrent ties this to the UI thread.
		Shell shell = new Shell(Display.getCurrent());
		shell.setLayout(new FillLayout());
		PropertySheetPage sheet = new PropertySheetPage();
		sheet.createControl(shell);
		shell.open();
		sheet.selectionChanged(null, new StructuredSelection(remote));
		Tree tree = (Tree) sheet.getControl();
		checks.check("Properties: a server's sheet", row(tree, "Catalog XML URL").equals(remote.getCatalogXmlUrl())
				&& row(tree, "Server Type").equals(ServerType.REMOTE_SFTP.getLabel()));
		// extractSubspaces must return at least one subspace for the remote server, or get throws.
		DatasetScanSubspace subspace = DatasetScanSubspace.extractSubspaces(remote).get(0);
		sheet.selectionChanged(null, new StructuredSelection(subspace));
		checks.check("Properties: a subspace's sheet", row(tree, "Remote Destination").equals(subspace.getRemoteDestinationPath()));

		TreeViewer viewer = new TreeViewer(shell);
		viewer.setLabelProvider(new ThreddsServerLabelProvider());
		ThreddsServerLabelProvider labels = (ThreddsServerLabelProvider) viewer.getLabelProvider();
		// get(0) relies on the SFTP uploads above having recorded published resources.
		ThreddsPublishedResource published = remote.getPublishedResources().get(0);
		// The RUNNING suffix relies on remoteJobs having started the server again.
		checks.check("Labels: server, file system, published resources", labels.getText(remote).endsWith("[" + ServerStatus.RUNNING.getLabel() + "]")
				&& labels.getText(remote.getSftpMountNode()).contains(remote.getRemoteContentPath())
				&& labels.getText(remote.getPublishedResourcesNode()).contains("(" + remote.getPublishedResources().size() + ")")
				&& labels.getText(published).endsWith("[Synchronized]") && labels.getImage(remote) != null && labels.getImage(published) != null);
		shell.dispose();
	}

	/** The value shown for a property, in any category. */
	static String row(Tree tree, String name) {
		// Each top-level item, a category, is expanded so its rows can be read. An item without
		// children is checked as a row itself, and "" means not found, so a comparison fails
		// rather than throwing.
		for (TreeItem item : tree.getItems()) {
			item.setExpanded(true);
			for (TreeItem row : item.getItemCount() > 0 ? item.getItems() : new TreeItem[] { item }) {
				if (row.getText(0).equals(name)) {
					return row.getText(1);
				}
			}
		}
		return "";
	}

	/** Whether a harvested .thredds file holds a catalog, of lineage HARVESTED, that lists the dataset. */
	private static boolean harvestedCatalog(File file, String dataset) {
		try {
			// The first catalog of the first server must carry HARVESTED lineage, and the raw text
			// must name the dataset. Any exception, such as a file still being written, gives
			// false so the wait retries.
			TDSCatalog catalog = ThreddsUtils.loadThredds(file).getServers().get(0).getCatalogs().get(0);
			return catalog.getDataLineage() == TDSDataLineage.HARVESTED && Files.readString(file.toPath()).contains("name=\"" + dataset + "\"");
		} catch (Exception e) {
			return false;
		}
	}

	/** The THREDDS stand-in's content folder (the remote server's public folder). */
	private File dataFolder() {
		return new File(remote.getRemoteContentPath(), "public");
	}

	private String state() throws Exception {
		// Reads the services.state file beside the SSH key, which holds entries such as
		// "tomcat9=active".
		return Files.readString(new File(new File(remote.getSftpKeyPath()).getParent(), "services.state").toPath());
	}

	/** The body of a GET, "" when it fails. */

	/** Runs the event loop until the condition holds, some seconds at most. */
	private static boolean waitFor(BooleanSupplier condition, int seconds) {
		// The long multiplier keeps the milliseconds from overflowing an int.
		return waitMillis(condition, seconds * 1000L);
	}
}
