/*
 * Turns a saved harvester launch configuration into a running harvest. launch reads every
 * attribute with a default and copies the values into a HarvestingConfiguration, which it hands to
 * HarvestingRunnerService as the active configuration. It logs a summary and then branches on the
 * execution mode. Distant docker and EC2 snapshot modes register a placeholder process and
 * schedule a job that delegates to the runner service. Local mode schedules a job that builds a
 * ThreddsHarvester, registers its process, publishes it to the service, and runs it either once or
 * on a repeating interval until stopped. In every mode launch returns as soon as its job is
 * scheduled.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.lanvivio.capella.datascience.thredds.server.harvester.HarvestingRunnerService;
import org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvester;
import org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvesterUtils;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration;

public class ThreddsHarvesterLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

	/**
	 * All real work happens in scheduled jobs, so the caller of launch is not blocked, and
	 * failures inside those jobs come back as job statuses rather than as a CoreException.
	 */
	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {

		// These attribute keys must match the ones ThreddsHarvesterLaunchShortcut writes. The
		// defaults for resolutions, thread count, continuous flag, interval and autoSave equal the
		// values the shortcut stores, so a configuration missing one of those keys behaves like a
		// freshly created one.
		String sourcePath = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.sourceFile", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String targetPath = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.targetFile", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String directUrl = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.targetUrl", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String resolutions = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.resolutions", "odap,ncml,wms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The default thread count is never below 2: on a 1-CPU machine it is 2, and on 8 CPUs it
		// is 8.
		int nbThreads = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.nbThreads", Math.max(2, Runtime.getRuntime().availableProcessors())); //$NON-NLS-1$
		boolean continuous = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.continuous", false); //$NON-NLS-1$
		int intervalSeconds = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.interval", 3600); //$NON-NLS-1$
		boolean autoSave = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.autoSave", true); //$NON-NLS-1$

		// Load Docker & EC2 Infrastructure modes settings
		String execModeStr = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.executionMode", HarvestingConfiguration.ExecutionMode.LOCAL.name()); //$NON-NLS-1$
		HarvestingConfiguration.ExecutionMode execMode;
		// valueOf throws for any name that is not an exact enum constant (for example lowercase
		// "local") and for null, so anything unrecognised quietly runs in LOCAL mode.
		try {
			execMode = HarvestingConfiguration.ExecutionMode.valueOf(execModeStr);
		} catch (Exception e) {
			execMode = HarvestingConfiguration.ExecutionMode.LOCAL;
		}

		String dockerImage = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.dockerImage", "harvester-registry.example/thredds-harvester:latest"); //$NON-NLS-1$ //$NON-NLS-2$
		String awsRegion = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.awsRegion", "us-east-1"); //$NON-NLS-1$ //$NON-NLS-2$
		String containerName = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.containerName", "thredds-harvester"); //$NON-NLS-1$ //$NON-NLS-2$
		String snapshotId = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2SnapshotId", ""); //$NON-NLS-1$ //$NON-NLS-2$
		int diskSizeGb = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2DiskSize", HarvestingConfiguration.DEFAULT_DISK_SIZE_GB); //$NON-NLS-1$
		String instanceType = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2InstanceType", "t3.medium"); //$NON-NLS-1$ //$NON-NLS-2$
		String vpcId = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2VpcId", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// Entries are matched exactly and are not trimmed, so "odap, ncml" yields " ncml", which
		// fails the ncml check below. A blank or empty string leaves the list empty and turns
		// every format off.
		List<String> resList = new ArrayList<>();
		if (resolutions != null && !resolutions.trim().isEmpty()) {
			resList.addAll(Arrays.asList(resolutions.split(","))); //$NON-NLS-1$
		}

		// Build the active task configuration object
		HarvestingConfiguration harvestConfig = new HarvestingConfiguration();
		// harvestConfig is what the docker and EC2 jobs receive; the local job uses the captured
		// local variables instead, so a change here does not alter local runs.
		harvestConfig.setName(configuration.getName());
		harvestConfig.setSourceFile(sourcePath);
		harvestConfig.setTargetFile(targetPath);
		harvestConfig.setTargetUrl(directUrl);
		harvestConfig.setEnableOdap(resList.contains("odap")); //$NON-NLS-1$
		harvestConfig.setEnableNcml(resList.contains("ncml")); //$NON-NLS-1$
		harvestConfig.setEnableWms(resList.contains("wms")); //$NON-NLS-1$
		harvestConfig.setEnableWcs(resList.contains("wcs")); //$NON-NLS-1$
		harvestConfig.setEnableUddc(resList.contains("uddc")); //$NON-NLS-1$
		harvestConfig.setNbThreads(nbThreads);
		harvestConfig.setContinuous(continuous);
		harvestConfig.setIntervalSeconds(intervalSeconds);
		harvestConfig.setAutoSave(autoSave);
		harvestConfig.setExecutionMode(execMode);
		harvestConfig.setDockerImage(dockerImage);
		harvestConfig.setAwsRegion(awsRegion);
		harvestConfig.setDockerContainerName(containerName);
		harvestConfig.setSnapshotId(snapshotId);
		harvestConfig.setEc2DiskSizeGb(diskSizeGb);
		harvestConfig.setEc2InstanceType(instanceType);
		harvestConfig.setEc2VpcId(vpcId);

		// Save as active/last launched configuration in manager
		HarvestingRunnerService.getInstance().setLastOrActiveConfiguration(harvestConfig);

		ThreddsLogUtil.info("ThreddsHarvesterLauncher", "======================================================="); //$NON-NLS-1$ //$NON-NLS-2$
		ThreddsLogUtil.info("ThreddsHarvesterLauncher", "Launching THREDDS Harvester Application (mode: " + mode + ", execMode: " + execMode + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		ThreddsLogUtil.info("ThreddsHarvesterLauncher", "  - Source: " + (sourcePath.isEmpty() ? (directUrl.isEmpty() ? "<none>" : directUrl) : sourcePath)); //$NON-NLS-1$ //$NON-NLS-2$
		ThreddsLogUtil.info("ThreddsHarvesterLauncher", "  - Target: " + (targetPath.isEmpty() ? "<auto>" : targetPath)); //$NON-NLS-1$ //$NON-NLS-2$
		ThreddsLogUtil.info("ThreddsHarvesterLauncher", "  - Resolutions: " + resList); //$NON-NLS-1$
		ThreddsLogUtil.info("ThreddsHarvesterLauncher", "  - Concurrent Threads: " + nbThreads); //$NON-NLS-1$ //$NON-NLS-2$
		ThreddsLogUtil.info("ThreddsHarvesterLauncher", "  - Continuous 24/7: " + continuous + (continuous ? " (" + intervalSeconds + "s)" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only the docker and EC2 modes log extra settings; LOCAL mode adds nothing beyond the
		// common lines.
		if (execMode == HarvestingConfiguration.ExecutionMode.DISTANT_DOCKER) {
			ThreddsLogUtil.info("ThreddsHarvesterLauncher", "  - Distant Docker Image: " + dockerImage); //$NON-NLS-1$ //$NON-NLS-2$
			ThreddsLogUtil.info("ThreddsHarvesterLauncher", "  - Container Name: " + containerName); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (execMode == HarvestingConfiguration.ExecutionMode.EC2_SNAPSHOT) {
			ThreddsLogUtil.info("ThreddsHarvesterLauncher", "  - EC2 Snapshot ID: " + snapshotId); //$NON-NLS-1$ //$NON-NLS-2$
			ThreddsLogUtil.info("ThreddsHarvesterLauncher", "  - Instance Type: " + instanceType); //$NON-NLS-1$ //$NON-NLS-2$
			ThreddsLogUtil.info("ThreddsHarvesterLauncher", "  - Disk Size (GB): " + diskSizeGb); //$NON-NLS-1$ //$NON-NLS-2$
			ThreddsLogUtil.info("ThreddsHarvesterLauncher", "  - VPC: " + vpcId); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ThreddsLogUtil.info("ThreddsHarvesterLauncher", "======================================================="); //$NON-NLS-1$ //$NON-NLS-2$

		// In the distant modes the process gets a null harvester, so it is marked terminated only
		// through terminate() or a stateChanged(false) callback from the runner service.
		if (execMode == HarvestingConfiguration.ExecutionMode.DISTANT_DOCKER) {
			ThreddsHarvesterLaunchProcess process = new ThreddsHarvesterLaunchProcess(launch, "Distant Docker Harvester [" + dockerImage + "]", null); //$NON-NLS-1$ //$NON-NLS-2$
			launch.addProcess(process);

			Job dockerJob = new Job("Distant Docker Harvester Application") { //$NON-NLS-1$
				@Override
				protected IStatus run(IProgressMonitor mon) {
					// The runner service's returned status becomes the job result, so errors
					// surface in the Progress view rather than in launch.
					return HarvestingRunnerService.getInstance().startDistantDockerHarvest(harvestConfig, mon);
				}
			};
			dockerJob.setUser(true); // Show progress in standard Eclipse Progress view
			dockerJob.schedule();
			return;
		}

		// Mirrors the docker branch, but labels the process with the snapshot id and delegates to
		// the EC2 launch method.
		if (execMode == HarvestingConfiguration.ExecutionMode.EC2_SNAPSHOT) {
			ThreddsHarvesterLaunchProcess process = new ThreddsHarvesterLaunchProcess(launch, "EC2 Snapshot Harvester [" + snapshotId + "]", null); //$NON-NLS-1$ //$NON-NLS-2$
			launch.addProcess(process);

			Job ec2Job = new Job("AWS EC2 Snapshot Harvester Application") { //$NON-NLS-1$
				@Override
				protected IStatus run(IProgressMonitor mon) {
					return HarvestingRunnerService.getInstance().launchEc2SnapshotHarvest(harvestConfig, mon);
				}
			};
			ec2Job.setUser(true); // Show progress in standard Eclipse Progress view
			ec2Job.schedule();
			return;
		}

		// Run as an asynchronous background job to prevent UI blockage
		Job harvestJob = new Job("THREDDS Harvester [" + (sourcePath.isEmpty() ? directUrl : sourcePath) + "]") { //$NON-NLS-1$ //$NON-NLS-2$

			// Written by run and read by canceling, which can execute on another thread. If
			// canceling arrives before run creates the harvester, it only unpublishes.
			private ThreddsHarvester harvester;

			@Override
			protected IStatus run(IProgressMonitor mon) {
				// directUrl takes precedence over sourcePath when both are set, even though the
				// job name and the log line both prefer sourcePath.
				try {
					// 1. Prepare the resource
					if (directUrl != null && !directUrl.trim().isEmpty()) {
						// Create resource from direct URL
						IFile createdResource = ThreddsHarvesterUtils.createNewThreddsResource(List.of(directUrl.trim()));
						// The URL is first turned into a new workspace resource, and the harvester
						// reads that resource's file-system location.
						harvester = new ThreddsHarvester(createdResource.getLocation().toFile(), targetPath, resList, nbThreads);
					} else if (!sourcePath.isEmpty()) {
						// An existing workspace file, else an external file
						harvester = new ThreddsHarvester(HarvestingRunnerService.file(sourcePath), targetPath, resList, nbThreads);
					} else {
						// No source given: let the harvester choose its own source
						harvester = new ThreddsHarvester(autoSave, nbThreads);
					}

					// On failure the job returns before any process is added to the launch, but
					// the finally block still stops and saves the harvester.
					if (harvester.getEditingDomain() == null) {
						return new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.thredds.server.editor", "Failed to initialize Harvesting EditingDomain."); //$NON-NLS-1$ //$NON-NLS-2$
					}

					// 2. Register creation of ThreddsHarvesterLaunchProcess
					ThreddsHarvesterLaunchProcess process = new ThreddsHarvesterLaunchProcess(launch, "THREDDS Local Harvester", harvester); //$NON-NLS-1$
					// Unlike the distant modes, this process is added from the job thread, so the
					// launch has no process until the harvester has been built.
					launch.addProcess(process);

					// 2b. Publish this local harvester to the runner service
					HarvestingRunnerService.getInstance().setActiveLocalHarvester(harvester);

					// 3. Start harvester threads
					harvester.start();

					// 4. Run once, or loop until the monitor is cancelled or the harvester stopped (Stop Harvester, Terminate)
					if (!continuous) {
						ThreddsLogUtil.info("ThreddsHarvesterLauncher", "One-shot harvest execution in progress..."); //$NON-NLS-1$ //$NON-NLS-2$
						// One-shot flow: wait, then save. The finally block saves a second time
						// after stopping.
						harvester.awaitCompletion(0);
						harvester.doSave(harvester.getEditingDomain());
						ThreddsLogUtil.info("ThreddsHarvesterLauncher", "THREDDS Harvester completed successfully."); //$NON-NLS-1$ //$NON-NLS-2$
						return Status.OK_STATUS;
					} else {
						// Continuous loop - 24/7 service
						long cycle = 1;
						// Cycle 1 is the run started by start(). With intervalSeconds 3600, the
						// loop sleeps up to 3600 one-second ticks and then triggers cycle 2, and
						// so on. An interval of 0 or less skips the sleep, so cycles run back to
						// back.
						while (!mon.isCanceled() && harvester.isRunning()) {
							ThreddsLogUtil.info("ThreddsHarvesterLauncher", "Daemon cycle #" + cycle + " active. Next cycle in " + intervalSeconds + " seconds."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							// Sleep for intervalSeconds, waking up every second to verify cancellation
							for (int i = 0; i < intervalSeconds; i++) {
								if (mon.isCanceled() || !harvester.isRunning()) {
									break;
								}
								// Sleeping in one-second slices means Stop or Cancel is noticed
								// within about a second, not after a whole interval.
								Thread.sleep(1000);
							}
							// The check is repeated after the sleep so that a stop arriving during
							// the wait does not start one more cycle.
							if (mon.isCanceled() || !harvester.isRunning()) {
								break;
							}

							cycle++;
							ThreddsLogUtil.info("ThreddsHarvesterLauncher", "Triggering 24/7 harvest cycle #" + cycle + "..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							// Each triggered cycle is awaited and saved before the next wait
							// begins.
							harvester.triggerHarvestCycle();
							// Wait for cycle completion
							harvester.awaitCompletion(0);
							// Auto-save complete state
							harvester.doSave(harvester.getEditingDomain());
						}
						return Status.OK_STATUS;
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag cleared by the throw and reports the job as
					// cancelled rather than failed.
					Thread.currentThread().interrupt();
					return Status.CANCEL_STATUS;
				} catch (Throwable t) {
					// Catching Throwable also turns Errors into an ERROR status carrying the
					// cause, instead of letting them escape the job.
					ThreddsLogUtil.error("ThreddsHarvesterLauncher", "Error in harvester execution: " + t.getMessage(), t); //$NON-NLS-1$ //$NON-NLS-2$
					return new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.thredds.server.editor", "Harvester error: " + t.getMessage(), t); //$NON-NLS-1$ //$NON-NLS-2$
				} finally {
					// Unpublish the local harvester, then stop and save it
					HarvestingRunnerService.getInstance().setActiveLocalHarvester(null);
					// Runs on every exit path. harvester is null only when construction itself
					// threw.
					if (harvester != null) {
						harvester.stop();
						harvester.doSave(harvester.getEditingDomain());
					}
				}
			}

			@Override
			protected void canceling() {
				// Stopping the harvester makes isRunning false, which ends the continuous loop at
				// its next check.
				HarvestingRunnerService.getInstance().setActiveLocalHarvester(null);
				if (harvester != null) {
					harvester.stop();
				}
			}
		};
		harvestJob.setUser(true); // Show progress in standard Eclipse Progress view
		// launch returns right after scheduling; the harvest outlives this call.
		harvestJob.schedule();
	}
}
