package org.lanvivio.capella.datascience.thredds.server.harvester;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.docker.core.edit.utils.DockerContainerInspectInfo;
import org.eclipse.docker.core.edit.utils.DockerDoctor;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingPublishMapping;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.PullImageResultCallback;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.BlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.EbsBlockDevice;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.ImageState;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;

/**
 * Runs harvests where a harvesting configuration says: in this program (a ThreddsHarvester), in a
 * harvester container of the Docker engine (the headless harvester application of this bundle) or on
 * an EC2 instance; publishes harvested files by the configuration's mappings, and tells listeners
 * when harvesting starts and stops.
 */
public class HarvestingRunnerService {

	/** Told when harvesting starts (true) or stops (false); may be called on any thread. */
	@FunctionalInterface
	public interface IDistantHarvestStateListener {
		void stateChanged(boolean running);
	}

	public static final String APPLICATION_ID = "org.lanvivio.capella.datascience.thredds.server.core.uimodel.threddsSynchronizationServer";
	/** Where the harvester container keeps its workspace (its sessions) and its source file. */
	public static final String DISTANT_DATA_DIR = "/usr/local/data";

	private static final String PLUGIN_ID = "org.lanvivio.capella.datascience.thredds.server.core.uimodel";
	private static final String TAG = "HarvestingRunnerService";
	private static final HarvestingRunnerService INSTANCE = new HarvestingRunnerService();

	private final List<IDistantHarvestStateListener> listeners = new CopyOnWriteArrayList<>();
	private volatile HarvestingConfiguration lastOrActiveConfiguration;
	private volatile ThreddsHarvester activeLocalHarvester;
	private volatile boolean localHarvestRunning;
	private volatile boolean distantDockerHarvestRunning;
	private volatile String distantContainerName;
	private volatile boolean ec2HarvestRunning;

	private HarvestingRunnerService() {
	}

	public static HarvestingRunnerService getInstance() {
		return INSTANCE;
	}

	public void addStateListener(IDistantHarvestStateListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeStateListener(IDistantHarvestStateListener listener) {
		listeners.remove(listener);
	}

	public void notifyStateChanged(boolean running) {
		for (IDistantHarvestStateListener listener : listeners) {
			listener.stateChanged(running);
		}
	}

	public boolean isHarvestingRunning() {
		return localHarvestRunning || isDistantDockerHarvestRunning() || ec2HarvestRunning;
	}

	public boolean isLocalHarvestRunning() {
		return localHarvestRunning;
	}

	/** Whether the harvester container started here still runs (listeners are told when it has ended). */
	public boolean isDistantDockerHarvestRunning() {
		if (distantDockerHarvestRunning) {
			DockerContainerInspectInfo info = null;
			try {
				info = DockerDoctor.instance.inspectContainer(distantContainerName != null ? distantContainerName : containerName(lastOrActiveConfiguration));
			} catch (Throwable t) {
				// the engine is gone: so is the container
			}
			if (info == null || !info.isRunning()) {
				distantDockerHarvestRunning = false;
				notifyStateChanged(isHarvestingRunning());
			}
		}
		return distantDockerHarvestRunning;
	}

	public boolean isEc2HarvestRunning() {
		return ec2HarvestRunning;
	}

	/** Whether the engine holds a harvester container (of the last configuration's name). */
	public boolean isHarvesterDeployed() {
		try {
			return DockerDoctor.instance.isDockerAvailable() && DockerDoctor.instance.inspectContainer(containerName(lastOrActiveConfiguration)) != null;
		} catch (Throwable t) {
			return false;
		}
	}

	public HarvestingConfiguration getLastOrActiveConfiguration() {
		return lastOrActiveConfiguration;
	}

	public void setLastOrActiveConfiguration(HarvestingConfiguration configuration) {
		this.lastOrActiveConfiguration = configuration;
	}

	public ThreddsHarvester getActiveLocalHarvester() {
		return activeLocalHarvester;
	}

	public void setActiveLocalHarvester(ThreddsHarvester harvester) {
		this.activeLocalHarvester = harvester;
		setLocalHarvestRunning(harvester != null);
	}

	private void setLocalHarvestRunning(boolean running) {
		if (localHarvestRunning != running) {
			localHarvestRunning = running;
			notifyStateChanged(isHarvestingRunning());
		}
	}

	/**
	 * Harvests in this program as the configuration says (null: the last one): its target URL, else
	 * its source file (a workspace path or a file), into its target file, once or every interval until
	 * the monitor is cancelled or the harvest is stopped.
	 */
	public IStatus runLocalHarvest(HarvestingConfiguration configuration, IProgressMonitor monitor) {
		HarvestingConfiguration cfg = configuration != null ? configuration : lastOrActiveConfiguration;
		if (cfg == null) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "No harvesting configuration to run.");
		}
		lastOrActiveConfiguration = cfg;
		List<String> resolutions = cfg.getResolutionsString().isEmpty() ? new ArrayList<>() : Arrays.asList(cfg.getResolutionsString().split(","));
		ThreddsHarvester harvester;
		try {
			if (!cfg.getTargetUrl().trim().isEmpty()) {
				harvester = new ThreddsHarvester(ThreddsHarvesterUtils.createNewThreddsResource(List.of(cfg.getTargetUrl().trim())).getLocation().toFile(),
						cfg.getTargetFile(), resolutions, cfg.getNbThreads());
			} else {
				harvester = new ThreddsHarvester(file(cfg.getSourceFile()), cfg.getTargetFile(), resolutions, cfg.getNbThreads());
			}
		} catch (Exception e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Cannot prepare the harvest: " + e.getMessage(), e);
		}
		return runHarvester(harvester, cfg.isContinuous(), cfg.getIntervalSeconds(), monitor);
	}

	/**
	 * Runs a harvester: starts it and waits for the cycle to end, then saves the session; when
	 * continuous, triggers a new cycle every interval until the monitor is cancelled or the harvester
	 * is stopped. It is the active local harvester meanwhile.
	 */
	IStatus runHarvester(ThreddsHarvester harvester, boolean continuous, int intervalSeconds, IProgressMonitor monitor) {
		if (harvester.getEditingDomain() == null) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Failed to initialize the harvesting session (see the log).");
		}
		setActiveLocalHarvester(harvester);
		try {
			harvester.start();
			harvester.awaitCompletion(0);
			harvester.doSave(harvester.getEditingDomain());
			while (continuous && harvester.isRunning() && (monitor == null || !monitor.isCanceled())) {
				for (int i = 0; i < intervalSeconds && harvester.isRunning() && (monitor == null || !monitor.isCanceled()); i++) {
					Thread.sleep(1000);
				}
				if (!harvester.isRunning() || (monitor != null && monitor.isCanceled())) {
					break;
				}
				harvester.triggerHarvestCycle();
				harvester.awaitCompletion(0);
				harvester.doSave(harvester.getEditingDomain());
			}
			return Status.OK_STATUS;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Status.CANCEL_STATUS;
		} finally {
			harvester.stop();
			if (activeLocalHarvester == harvester) {
				setActiveLocalHarvester(null);
			}
		}
	}

	public IStatus runDistantDockerHarvest(HarvestingConfiguration configuration, IProgressMonitor monitor) {
		return startDistantDockerHarvest(configuration != null ? configuration : lastOrActiveConfiguration, monitor);
	}

	/**
	 * Starts a harvester container of the configuration's image (pulled when missing; a container of
	 * the same name is replaced): it runs this bundle's headless harvester application on the
	 * configuration's target URL, or on its source file copied into the container.
	 */
	public IStatus startDistantDockerHarvest(HarvestingConfiguration configuration, IProgressMonitor monitor) {
		HarvestingConfiguration cfg = configuration != null ? configuration : lastOrActiveConfiguration;
		if (cfg == null) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "No harvesting configuration to run.");
		}
		lastOrActiveConfiguration = cfg;
		DockerClient docker = DockerDoctor.instance.isDockerAvailable() ? DockerDoctor.instance.getClient() : null;
		if (docker == null) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "The Docker engine is not available.");
		}
		String name = containerName(cfg);
		try {
			if (docker.listImagesCmd().withImageNameFilter(cfg.getDockerImage()).exec().isEmpty()) {
				ThreddsLogUtil.info(TAG, "Pulling harvester image " + cfg.getDockerImage());
				docker.pullImageCmd(cfg.getDockerImage()).exec(new PullImageResultCallback()).awaitCompletion();
			}
			if (DockerDoctor.instance.inspectContainer(name) != null) {
				docker.removeContainerCmd(name).withForce(true).exec();
			}
			File source = file(cfg.getSourceFile());
			String target = new File(cfg.getTargetFile().isEmpty() ? "harvested_catalog.thredds" : cfg.getTargetFile()).getName();
			List<String> env = new ArrayList<>(List.of("APPLICATION_ID=" + APPLICATION_ID, "WORKSPACE_DIR=" + DISTANT_DATA_DIR,
					"HARVEST_DEST_FILE=" + DISTANT_DATA_DIR + "/" + target, "HARVEST_TARGET_URL=" + cfg.getTargetUrl(),
					"HARVEST_RESOLUTIONS=" + cfg.getResolutionsString(), "HARVEST_NB_THREADS=" + cfg.getNbThreads(),
					"HARVEST_CONTINUOUS=" + cfg.isContinuous(), "HARVEST_INTERVAL_SECONDS=" + cfg.getIntervalSeconds()));
			if (cfg.getTargetUrl().trim().isEmpty() && source.isFile()) {
				env.add("ORIGINAL_THREDDS_FILE=" + DISTANT_DATA_DIR + "/" + source.getName());
			}
			String id = docker.createContainerCmd(cfg.getDockerImage()).withName(name).withEnv(env).exec().getId();
			if (cfg.getTargetUrl().trim().isEmpty() && source.isFile()) {
				docker.copyArchiveToContainerCmd(id).withHostResource(source.getAbsolutePath()).withRemotePath(DISTANT_DATA_DIR).exec();
			}
			docker.startContainerCmd(id).exec();
			distantContainerName = name;
			distantDockerHarvestRunning = true;
			notifyStateChanged(true);
			ThreddsLogUtil.info(TAG, "Harvester container " + name + " (" + id + ") started from " + cfg.getDockerImage());
			return Status.OK_STATUS;
		} catch (Exception e) {
			ThreddsLogUtil.error(TAG, "Failed to start the harvester container " + name + ": " + e.getMessage(), e);
			return new Status(IStatus.ERROR, PLUGIN_ID, "Failed to start the harvester container: " + e.getMessage(), e);
		}
	}

	/** Stops the harvester container. */
	public IStatus stopDistantDockerHarvest(IProgressMonitor monitor) {
		String name = distantContainerName != null ? distantContainerName : containerName(lastOrActiveConfiguration);
		try {
			DockerContainerInspectInfo info = DockerDoctor.instance.isDockerAvailable() ? DockerDoctor.instance.inspectContainer(name) : null;
			if (info != null && info.isRunning()) {
				DockerDoctor.instance.stopContainer(name);
			}
			return Status.OK_STATUS;
		} catch (Exception e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Failed to stop the harvester container " + name + ": " + e.getMessage(), e);
		} finally {
			if (distantDockerHarvestRunning) {
				distantDockerHarvestRunning = false;
				notifyStateChanged(isHarvestingRunning());
			}
		}
	}

	/**
	 * Launches an EC2 instance of the configuration's harvester image (else the account's newest one tagged
	 * Application=thredds-harvester), with a volume from its
	 * snapshot, that runs the harvester container (generateEc2UserDataScript).
	 */
	public IStatus launchEc2SnapshotHarvest(HarvestingConfiguration configuration, IProgressMonitor monitor) {
		HarvestingConfiguration cfg = configuration != null ? configuration : lastOrActiveConfiguration;
		if (cfg == null) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "No harvesting configuration to run.");
		}
		lastOrActiveConfiguration = cfg;
		try (Ec2Client ec2 = Ec2Client.builder().region(Region.of(cfg.getAwsRegion())).build()) {
			if (cfg.getHarvesterAmiId().isEmpty()) { // the account's newest harvester image, as the EC2 wizard bakes and tags them
				ec2.describeImages(r -> r.owners("self").filters(Filter.builder().name("tag:Application").values("thredds-harvester").build()))
						.images().stream().filter(i -> i.state() == ImageState.AVAILABLE).max(Comparator.comparing(Image::creationDate))
						.ifPresent(i -> cfg.setHarvesterAmiId(i.imageId()));
			}
			if (cfg.getHarvesterAmiId().isEmpty()) {
				return new Status(IStatus.ERROR, PLUGIN_ID, "No harvester image (AMI) is configured or tagged for the EC2 harvest.");
			}
			String script = generateEc2UserDataScript(cfg.getDockerImage(), cfg.getTargetUrl(), cfg.getResolutionsString(),
					cfg.getNbThreads(), cfg.getIntervalSeconds(), cfg.isContinuous());
			RunInstancesRequest.Builder request = RunInstancesRequest.builder().imageId(cfg.getHarvesterAmiId())
					.instanceType(cfg.getEc2InstanceType()).minCount(1).maxCount(1)
					.userData(Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8)));
			if (!cfg.getEc2KeyPairName().isEmpty()) {
				request.keyName(cfg.getEc2KeyPairName());
			}
			if (!cfg.getEc2SubnetId().isEmpty()) {
				request.subnetId(cfg.getEc2SubnetId());
			}
			if (!cfg.getEc2SecurityGroupId().isEmpty()) {
				request.securityGroupIds(cfg.getEc2SecurityGroupId());
			}
			if (!cfg.getSnapshotId().isEmpty()) {
				request.blockDeviceMappings(BlockDeviceMapping.builder().deviceName("/dev/sdf").ebs(EbsBlockDevice.builder()
						.snapshotId(cfg.getSnapshotId()).volumeSize(cfg.getEc2DiskSizeGb()).deleteOnTermination(true).build()).build());
			}
			String instanceId = ec2.runInstances(request.build()).instances().get(0).instanceId();
			cfg.setEc2InstanceId(instanceId);
			ec2HarvestRunning = true;
			notifyStateChanged(true);
			ThreddsLogUtil.info(TAG, "EC2 harvester instance " + instanceId + " launched from " + cfg.getHarvesterAmiId());
			return Status.OK_STATUS;
		} catch (Exception e) {
			ThreddsLogUtil.error(TAG, "Failed to launch the EC2 harvester: " + e.getMessage(), e);
			return new Status(IStatus.ERROR, PLUGIN_ID, "Failed to launch the EC2 harvester: " + e.getMessage(), e);
		}
	}

	/** Stops the local harvester and the harvester container, and forgets the EC2 harvest. */
	public IStatus stopAllHarvesting(IProgressMonitor monitor) {
		ThreddsHarvester harvester = activeLocalHarvester;
		if (harvester != null) {
			harvester.stop();
		}
		IStatus status = stopDistantDockerHarvest(monitor);
		ec2HarvestRunning = false;
		notifyStateChanged(isHarvestingRunning());
		return status;
	}

	/**
	 * Publishes what the configuration's mappings name to a server: each source item (a file) goes to
	 * the folder of its subspace (a catalog to the catalog's subspace folder) under its target name,
	 * and is recorded as a published resource of the server.
	 */
	public IStatus publishToServer(HarvestingConfiguration configuration, ThreddsServer server, IProgressMonitor monitor) {
		MultiStatus result = new MultiStatus(PLUGIN_ID, 0, "Publishing to " + server.getName(), null);
		List<DatasetScanSubspace> subspaces = DatasetScanSubspace.extractSubspaces(server);
		for (HarvestingPublishMapping mapping : configuration.getPublishMappings()) {
			String folder = server.getRemoteDataPath();
			for (DatasetScanSubspace subspace : subspaces) {
				if (subspace.getName().equalsIgnoreCase(mapping.getTargetSubspaceOrSection())) {
					folder = subspace.getRemoteDestinationPath();
				}
			}
			File source = file(mapping.getSourceItem());
			String name = mapping.getTargetFileName().isEmpty() ? source.getName() : mapping.getTargetFileName();
			String remote = folder + "/" + name;
			try {
				ThreddsSftpClient.getInstance().writeFileBytes(server, remote, java.nio.file.Files.readAllBytes(source.toPath()));
				ThreddsPublishedResource pub = new ThreddsPublishedResource(source.getAbsolutePath(), remote, mapping.isCatalog()
						? ThreddsPublishedResource.ResourceKind.THREDDS_CATALOG : ThreddsPublishedResource.ResourceKind.LOCAL_FILE,
						mapping.getTargetSubspaceOrSection());
				pub.setFileSize(source.length());
				pub.setLastSyncTime(new Date());
				pub.setSynced(true);
				server.addPublishedResource(pub);
				result.add(Status.OK_STATUS);
			} catch (Exception e) {
				result.add(new Status(IStatus.ERROR, PLUGIN_ID, "Failed to publish " + source + ": " + e.getMessage(), e));
			}
		}
		ThreddsServerRegistry.getInstance().notifyServerChanged(server);
		return result;
	}

	/** The boot script of an EC2 harvester instance: Docker, then the harvester container. */
	public static String generateEc2UserDataScript(String containerImage, String targetUrl, String resolutions, int nbThreads,
			int intervalSeconds, boolean continuous) {
		return "#!/bin/bash\n"
				+ "set -e\n"
				+ "(command -v docker >/dev/null || (yum install -y docker || apt-get install -y docker.io))\n"
				+ "systemctl start docker || service docker start\n"
				+ "mkdir -p /opt/thredds/data /opt/thredds/logs\n"
				+ "docker pull " + containerImage + "\n"
				+ "docker rm -f thredds-harvester 2>/dev/null || true\n"
				+ "docker run -d --name thredds-harvester --restart unless-stopped -p 8080:8080"
				+ " -v /opt/thredds/data:" + DISTANT_DATA_DIR + " -v /opt/thredds/logs:/usr/local/logs"
				+ " -e APPLICATION_ID=" + APPLICATION_ID + " -e WORKSPACE_DIR=" + DISTANT_DATA_DIR
				+ " -e HARVEST_TARGET_URL=\"" + targetUrl + "\" -e HARVEST_RESOLUTIONS=\"" + resolutions + "\""
				+ " -e HARVEST_NB_THREADS=" + nbThreads + " -e HARVEST_CONTINUOUS=" + continuous
				+ " -e HARVEST_INTERVAL_SECONDS=" + intervalSeconds + " " + containerImage + "\n";
	}

	/** A path of a harvesting configuration or launch: a workspace file's (its location), else a file of this machine. */
	public static File file(String path) {
		IFile file = path.isEmpty() || new Path(path).segmentCount() < 2 ? null : ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path));
		return file != null && file.exists() ? file.getLocation().toFile() : new File(path);
	}

	private static String containerName(HarvestingConfiguration configuration) {
		return configuration != null ? configuration.getDockerContainerName() : "thredds-harvester";
	}
}
