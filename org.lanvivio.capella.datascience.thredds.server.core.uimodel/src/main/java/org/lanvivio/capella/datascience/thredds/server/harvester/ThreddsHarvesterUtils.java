package org.lanvivio.capella.datascience.thredds.server.harvester;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.docker.core.edit.utils.DockerDoctor;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.eclipse.polarsys.capella.datascience.thredds.threddsFactory;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Container;

/**
 * The harvester's workspace side: the default project of this run's harvesting session
 * (harvest_&lt;session id&gt;), .thredds sources made from catalog URLs, one-shot launches, and the
 * sessions a harvester left on a distant workspace (found, fetched, downloaded, published and
 * deleted through the server's SFTP or Docker file access).
 */
public final class ThreddsHarvesterUtils {

	private static final String TAG = "ThreddsHarvesterUtils";
	private static final String THREDDS = ".thredds";
	private static final String FRAGMENTS = "_fragments";

	/** The id of the harvesting session this program runs: its default project is harvest_&lt;id&gt;. */
	private static final String SESSION_ID = UUID.randomUUID().toString();

	private ThreddsHarvesterUtils() {
	}

	/** The project harvested sessions are written to, created and opened when needed. */
	public static IProject initOrGetDefaultProject() throws CoreException {
		return sessionProject(SESSION_ID);
	}

	/** The file a harvest writes its target to: the target's workspace path (a file of a project there), else its name in the default project. */
	public static IFile targetFile(String target) {
		org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path(target);
		return path.segmentCount() > 1 && ResourcesPlugin.getWorkspace().getRoot().getProject(path.segment(0)).exists()
				? ResourcesPlugin.getWorkspace().getRoot().getFile(path) : ResourcesPlugin.getWorkspace().getRoot().getProject("harvest_" + SESSION_ID).getFile(path.lastSegment());
	}

	/** Harvests a .thredds file once in a background job (into &lt;name&gt;_harvested.thredds). */
	public static Job launch(IFile file, List<String> resolutionModes) {
		Job job = new Job("THREDDS Harvester [" + file.getFullPath() + "]") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				return HarvestingRunnerService.getInstance().runHarvester(new ThreddsHarvester(file, resolutionModes), false, 0, monitor);
			}
		};
		job.setUser(true);
		job.schedule();
		return job;
	}

	/**
	 * A .thredds file in the default project with one server per catalog URL, named after the first
	 * URL's last segment (catalog.xml gives catalog.thredds).
	 */
	public static IFile createNewThreddsResource(List<String> catalogUrls) throws CoreException, IOException {
		TDSServersRegistry registry = threddsFactory.eINSTANCE.createTDSServersRegistry();
		for (String url : catalogUrls) {
			TDSServer server = threddsFactory.eINSTANCE.createTDSServer();
			server.setName(URI.create(url).getHost());
			TDSCatalog catalog = threddsFactory.eINSTANCE.createTDSCatalog();
			catalog.setName(url);
			catalog.setCatlogXmlUrl(url);
			server.getCatalogs().add(catalog);
			registry.getServers().add(server);
		}
		String first = catalogUrls.isEmpty() ? "catalog" : URI.create(catalogUrls.get(0)).getPath();
		String name = first.substring(first.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
		IFile file = initOrGetDefaultProject().getFile((name.isEmpty() ? "catalog" : name) + THREDDS);
		ThreddsUtils.saveThredds(registry, file.getLocation().toFile());
		file.refreshLocal(IResource.DEPTH_ZERO, null);
		return file;
	}

	/** The harvester tab is shown while a harvest runs or is deployed, or once a session was harvested here. */
	public static boolean shouldShowHarvesterTab(ThreddsServer server) {
		HarvestingRunnerService runner = HarvestingRunnerService.getInstance();
		if (runner.isHarvestingRunning()) {
			return true;
		}
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen() && project.getName().startsWith("harvest_")) {
				return true;
			}
		}
		return runner.isHarvesterDeployed();
	}

	/** The harvested catalogs on the server's default distant workspace. */
	public static List<DistantThreddsResource> findDistantHarvestedThreddsFiles(ThreddsServer server) {
		String workspace = server != null && server.getServerType() == ServerType.REMOTE_SFTP && server.getRemoteDataPath() != null
				? server.getRemoteDataPath() : "/usr/local/data";
		List<DistantThreddsResource> catalogs = new ArrayList<>();
		for (DistantHarvestingContainer container : findDistantHarvestingContainers(server, workspace)) {
			container.getSessions().forEach(s -> catalogs.addAll(s.getCatalogs()));
		}
		return catalogs;
	}

	/**
	 * The sessions under a distant workspace folder: each folder holding harvested catalogs
	 * (.thredds) and fragment folders is a session, named by the UUID of its path. They come by
	 * container: for a Docker server, each harvester container of the engine (one that runs the
	 * harvester application), read as a Docker server of its own; else the server's host.
	 */
	public static List<DistantHarvestingContainer> findDistantHarvestingContainers(ThreddsServer server, String remoteWorkspacePath) {
		List<DistantHarvestingContainer> containers = new ArrayList<>();
		if (server == null || remoteWorkspacePath == null || remoteWorkspacePath.isEmpty()) {
			return containers;
		}
		if (server.getServerType() != ServerType.DOCKER) {
			findSessions(server, new DistantHarvestingContainer(server.getHost(), server.getHost(), server.getServerStatus().name()), remoteWorkspacePath, containers);
		} else if (DockerDoctor.instance.isDockerAvailable()) {
			DockerClient docker = DockerDoctor.instance.getClient();
			for (Container c : docker.listContainersCmd().withShowAll(true).exec()) {
				InspectContainerResponse info = docker.inspectContainerCmd(c.getId()).exec();
				if (info.getConfig().getEnv() != null && Arrays.asList(info.getConfig().getEnv()).contains("APPLICATION_ID=" + HarvestingRunnerService.APPLICATION_ID)) {
					ThreddsServer harvester = new ThreddsServer(info.getName().substring(1), ServerType.DOCKER);
					harvester.setDockerContainerId(info.getId());
					server.getPublishedResources().forEach(harvester::addPublishedResource); // what was published of its catalogs
					findSessions(harvester, new DistantHarvestingContainer(harvester.getName(), info.getId(), info.getState().getStatus()), remoteWorkspacePath, containers);
				}
			}
		}
		return containers;
	}

	/** Adds the container with the sessions found under the folder of its server, when it has some. */
	private static void findSessions(ThreddsServer server, DistantHarvestingContainer container, String remoteWorkspacePath, List<DistantHarvestingContainer> containers) {
		Map<String, DistantHarvestingSession> sessions = new LinkedHashMap<>();
		ThreddsSftpClient client = ThreddsSftpClient.getInstance();
		for (ThreddsRemoteFile file : client.listFilesRecursive(server, remoteWorkspacePath, 2)) {
			boolean catalog = !file.isDirectory() && file.getName().endsWith(THREDDS);
			boolean fragments = file.isDirectory() && file.getName().endsWith(FRAGMENTS);
			if (!catalog && !fragments) {
				continue;
			}
			String folder = file.getFullPath().substring(0, file.getFullPath().lastIndexOf('/'));
			DistantHarvestingSession session = sessions.computeIfAbsent(folder,
					f -> new DistantHarvestingSession(DistantHarvestingSession.extractSessionId(f), f, container));
			if (catalog) {
				DistantThreddsResource res = new DistantThreddsResource(file.getName(), file.getFullPath(), file.getName(), folder,
						container.getContainerName(), file.getSize(), file.getModifiedDate(), null, container.getContainerName(), server);
				res.setContainerId(container.getContainerId());
				res.setSessionId(session.getSessionId());
				res.setSession(session);
				session.getCatalogs().add(res);
			} else {
				List<ThreddsRemoteFile> content = client.listFilesRecursive(server, file.getFullPath(), 0);
				session.getFragmentFolders().add(new DistantFragmentFolder(file.getName(), file.getFullPath(), file.getName(),
						(int) content.stream().filter(f -> !f.isDirectory()).count(),
						content.stream().mapToLong(ThreddsRemoteFile::getSize).sum(), file.getModifiedDate(), session));
			}
		}
		container.getSessions().addAll(sessions.values());
		if (!container.getSessions().isEmpty()) {
			containers.add(container);
		}
	}

	public static String getDistantCatalogSummary(DistantThreddsResource resource) {
		DistantHarvestingSession session = resource.getSession();
		return resource.getSummary() + (session != null ? " (session " + session.getSessionId() + ", "
				+ session.getFragmentFolders().size() + " fragment folder(s), " + session.getTotalFragmentsCount() + " fragments)" : "");
	}

	/** The bytes of a distant catalog (kept once read). */
	public static byte[] fetchDistantResourceContent(DistantThreddsResource resource) throws Exception {
		if (resource.getCachedContent() == null) {
			resource.setCachedContent(ThreddsSftpClient.getInstance().readFileBytes(resource.getServer(), resource.getRemotePath()));
		}
		return resource.getCachedContent();
	}

	/**
	 * Copies a distant catalog, with the fragment folders of its session, into a workspace container
	 * (null: the project harvest_&lt;session id&gt;).
	 */
	public static IFile syncDistantResourceToWorkspace(DistantThreddsResource resource, IContainer target, IProgressMonitor monitor) throws Exception {
		IContainer container = target != null ? target : sessionProject(resource.getSessionId());
		IFile file = container.getFile(new org.eclipse.core.runtime.Path(resource.getName()));
		IStatus status = ThreddsSftpClient.getInstance().downloadFile(resource.getServer(), resource.getRemotePath(), file, monitor);
		if (!status.isOK()) {
			throw new CoreException(status);
		}
		if (resource.getSession() != null) {
			for (DistantFragmentFolder folder : resource.getSession().getFragmentFolders()) {
				syncDistantFragmentFolderToWorkspace(folder, container, monitor);
			}
		}
		return file;
	}

	/** Copies a whole session (its catalogs and fragment folders) into the project harvest_&lt;session id&gt;. */
	public static IContainer syncDistantSessionToWorkspace(DistantHarvestingSession session, IContainer target, IProgressMonitor monitor) throws Exception {
		IContainer container = target != null ? target : sessionProject(session.getSessionId());
		for (DistantThreddsResource catalog : session.getCatalogs()) {
			IStatus status = ThreddsSftpClient.getInstance().downloadFile(catalog.getServer(), catalog.getRemotePath(),
					container.getFile(new org.eclipse.core.runtime.Path(catalog.getName())), monitor);
			if (!status.isOK()) {
				throw new CoreException(status);
			}
		}
		for (DistantFragmentFolder folder : session.getFragmentFolders()) {
			syncDistantFragmentFolderToWorkspace(folder, container, monitor);
		}
		return container;
	}

	public static IFolder syncDistantFragmentFolderToWorkspace(DistantFragmentFolder folder, IContainer target, IProgressMonitor monitor) throws Exception {
		IContainer container = target != null ? target : sessionProject(folder.getSessionId());
		IFolder local = container.getFolder(new org.eclipse.core.runtime.Path(folder.getRemoteRelativePath()));
		IStatus status = ThreddsSftpClient.getInstance().downloadRemoteDirectory(server(folder), folder.getRemotePath(), local, monitor);
		if (!status.isOK()) {
			throw new CoreException(status);
		}
		return local;
	}

	/** The number of files in a workspace container and its sub-folders. */
	public static int countFilesInContainer(IContainer container) throws CoreException {
		int count = 0;
		for (IResource member : container.members()) {
			count += member instanceof IContainer ? countFilesInContainer((IContainer) member) : 1;
		}
		return count;
	}

	/** Writes a session's catalogs and fragment folders side by side into a local folder. */
	public static void downloadDistantSessionToFolder(DistantHarvestingSession session, File targetDir, IProgressMonitor monitor) throws Exception {
		Files.createDirectories(targetDir.toPath());
		for (DistantThreddsResource catalog : session.getCatalogs()) {
			Files.write(new File(targetDir, catalog.getName()).toPath(), fetchDistantResourceContent(catalog));
		}
		for (DistantFragmentFolder folder : session.getFragmentFolders()) {
			fetchDistantDirectory(folder, targetDir, monitor);
		}
	}

	/** Writes a fragment folder into a local folder (as a sub-folder of its name). */
	public static void fetchDistantDirectory(DistantFragmentFolder folder, File targetDir, IProgressMonitor monitor) throws CoreException {
		IStatus status = ThreddsSftpClient.getInstance().downloadRemoteDirectoryToLocal(server(folder), folder.getRemotePath(),
				new File(targetDir, folder.getName()), monitor);
		if (!status.isOK()) {
			throw new CoreException(status);
		}
	}

	/** A .zip of a session's catalogs and fragment folders. */
	public static void downloadDistantSessionAsZip(DistantHarvestingSession session, File zip, IProgressMonitor monitor) throws Exception {
		Path folder = Files.createTempDirectory("session");
		try {
			downloadDistantSessionToFolder(session, folder.toFile(), monitor);
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath())); Stream<Path> files = Files.walk(folder)) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
					Files.copy(file, out);
					out.closeEntry();
				}
			}
		} finally {
			try (Stream<Path> files = Files.walk(folder)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	/**
	 * Publishes a distant catalog to a server: it is written into the folder of the named subspace
	 * (else the server's data folder) and recorded as a published catalog of that subspace.
	 */
	public static void publishDistantResourceToServer(DistantThreddsResource resource, ThreddsServer server, String subspace) {
		try {
			String folder = server.getRemoteDataPath();
			for (DatasetScanSubspace s : DatasetScanSubspace.extractSubspaces(server)) {
				if (s.getName().equalsIgnoreCase(subspace)) {
					folder = s.getRemoteDestinationPath();
				}
			}
			String remote = folder + "/" + resource.getName();
			byte[] content = fetchDistantResourceContent(resource);
			ThreddsSftpClient.getInstance().writeFileBytes(server, remote, content);
			ThreddsPublishedResource pub = new ThreddsPublishedResource(resource.getRemotePath(), remote,
					ThreddsPublishedResource.ResourceKind.THREDDS_CATALOG, subspace);
			pub.setFileSize(content.length);
			pub.setLastSyncTime(new java.util.Date());
			pub.setSynced(true);
			server.addPublishedResource(pub);
			resource.setPublishedSubspace(subspace);
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
		} catch (Exception e) {
			ThreddsLogUtil.error(TAG, "Failed to publish " + resource.getRemotePath() + " to '" + server.getName() + "': " + e.getMessage(), e);
			throw new IllegalStateException("Failed to publish " + resource.getRemotePath() + " to '" + server.getName() + "'", e);
		}
	}

	public static boolean deleteDistantResource(DistantThreddsResource resource) {
		return ThreddsSftpClient.getInstance().deleteFile(resource.getServer(), resource.getRemotePath(), false).isOK();
	}

	public static boolean deleteDistantFragmentFolder(DistantFragmentFolder folder) {
		return ThreddsSftpClient.getInstance().deleteFile(server(folder), folder.getRemotePath(), true).isOK();
	}

	public static boolean deleteDistantSession(DistantHarvestingSession session) {
		if (session.getCatalogs().isEmpty()) {
			return false;
		}
		return ThreddsSftpClient.getInstance().deleteFile(session.getCatalogs().get(0).getServer(), session.getRemotePath(), true).isOK();
	}

	private static ThreddsServer server(DistantFragmentFolder folder) {
		DistantHarvestingSession session = folder.getSession();
		return session != null && !session.getCatalogs().isEmpty() ? session.getCatalogs().get(0).getServer() : null;
	}

	/** The project harvest_&lt;session id&gt; (harvest_session without an id), created and opened. */
	private static IProject sessionProject(String sessionId) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("harvest_" + (sessionId != null ? sessionId : "session"));
		if (!project.exists()) {
			project.create(null);
		}
		if (!project.isOpen()) {
			project.open(null);
		}
		return project;
	}
}
