package org.lanvivio.capella.datascience.thredds.server.ui.wizards;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.aws.deploy.controller.ec2.AwsLaunchEc2InstanceInfo;
import org.eclipse.aws.deploy.controller.utils.AWSEC2Utils;
import org.eclipse.aws.dploy.ui.ec2.wizards.AbstractAwsLaunchInstanceWizard;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.lanvivio.capella.datascience.thredds.server.harvester.HarvestingRunnerService;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;

import software.amazon.awssdk.services.ec2.model.BlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.EbsBlockDevice;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceType;
import software.amazon.awssdk.services.ec2.model.ModifyNetworkInterfaceAttributeRequest;
import software.amazon.awssdk.services.ec2.model.ResourceType;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TagSpecification;

/**
 * Native AWS EC2 Launch Wizard specialized for THREDDS Harvester server nodes.
 */
public class AwsThreddsHarvesterEc2LaunchWizard extends AbstractAwsLaunchInstanceWizard implements INewWizard {

	/**
	 * Wizard ID.
	 */
	public static final String ID = "org.lanvivio.capella.datascience.thredds.server.ui.wizards.AwsThreddsHarvesterEc2LaunchWizard";

	private final AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage harvesterPage;
	/** Optional: if set, the launched EC2 instance IP will be written back into this ThreddsServer. */
	private ThreddsServer targetServer;
	/** Instances launched in the last launch. */
	private List<Instance> launchedInstances = new ArrayList<>();
	/** Effective Harvester AMI ID used in the last launch (may differ from the one entered in UI). */
	private String effectiveAmiId;

	/**
	 * Creates the wizard with no associated target server.
	 */
	public AwsThreddsHarvesterEc2LaunchWizard() {
		// With no target server, no server host is updated after the launch.
		this(null);
	}

	/**
	 * Creates the wizard and optionally associates a ThreddsServer to update
	 * with the launched EC2 instance IP after launch.
	 *
	 * @param targetServer server to update, or null if not linked to a server
	 */
	public AwsThreddsHarvesterEc2LaunchWizard(ThreddsServer targetServer) {
		this.targetServer = targetServer;
		setWindowTitle("Launch THREDDS Harvester EC2 Instance");
		setNeedsProgressMonitor(true);
		this.harvesterPage = new AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage(this);
		// The base wizard reads its page through launchConfigurationSelectionPage, so the
		// harvester page must be put in that field here, in the constructor, before the pages are
		// added.
		this.launchConfigurationSelectionPage = harvesterPage;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// No special initialization required
	}

	/**
	 * Retrieves the active harvester configuration page.
	 */
	public AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage getHarvesterPage() {
		return harvesterPage;
	}

	/**
	 * Returns the EC2 instances launched in the last launch performed by
	 * {@link #performFinish()}. Empty if no launch has been performed.
	 */
	public List<Instance> getLaunchedInstances() {
		// Returns the live field. The deploy job replaces it after performFinish has returned, so
		// a caller reading it earlier gets the old list.
		return launchedInstances;
	}

	/**
	 * Returns the effective Harvester AMI ID used in the last launch, which may
	 * differ from the one selected in the UI (e.g. freshly built AMI).
	 *
	 * @return the AMI ID, or null if not yet resolved
	 */
	public String getEffectiveAmiId() {
		return effectiveAmiId;
	}

	/**
	 * Returns the ThreddsServer associated with this wizard, if any.
	 *
	 * @return the target server, or null
	 */
	public ThreddsServer getTargetServer() {
		return targetServer;
	}

	/**
	 * Sets the ThreddsServer to update with the launched EC2 instance IP.
	 *
	 * @param targetServer the server to update, or null to disable auto-update
	 */
	public void setTargetServer(ThreddsServer targetServer) {
		this.targetServer = targetServer;
	}

	@Override
	public boolean performFinish() {
		AwsLaunchEc2InstanceInfo launchInfos = getInstanceLaunchInfos();
		// The page returns null while required fields are missing. Returning false keeps the
		// wizard open.
		if (launchInfos == null) {
			MessageDialog.openWarning(getShell(), "Configuration Incomplete", "Please complete all required fields on the launch configuration page.");
			return false;
		}

		String containerImage = harvesterPage.getContainerImage();
		String targetUrl = harvesterPage.getTargetUrl();
		String resolutions = harvesterPage.getResolutions();
		final int nbThreads = harvesterPage.getNbThreads();
		int volumeSize = harvesterPage.getEbsVolumeSize();
		String vpcId = launchInfos.getVpc() != null ? launchInfos.getVpc().getUuid() : null;
		String instanceTypeStr = AWSEC2Utils.instance.toInstanceType(launchInfos.getInstanceType()).toString();
		final Image baseImage = launchInfos.vmImge;
		// A non-positive instance count from the launch info is treated as 1.
		int count = launchInfos.instancesNumber > 0 ? launchInfos.instancesNumber : 1;

		AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage.HarvesterLaunchMode launchMode = harvesterPage.getLaunchMode();
		Image selectedHarvesterAmi = harvesterPage.getSelectedHarvesterAmi();
		String keyPairName = harvesterPage.getSelectedKeyPairName();
		String privateKeyPath = harvesterPage.getSelectedPrivateKeyPath();

		// Launch the EC2 instance in a background job, not on the UI thread
		Job deployJob = new Job("Deploy THREDDS Harvester on AWS EC2") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask("Deploying THREDDS Harvester on AWS EC2...", 100);
				try {
					Image targetAmi = baseImage;
					// Stays the base AMI ID in direct mode. It is "" when there is no base image,
					// and the dialog then shows "N/A".
					String amiId = baseImage != null ? baseImage.imageId() : "";

					// Step 1: Ensure AWS EC2 SSH key pair
					monitor.subTask("Ensuring EC2 SSH key pair on AWS...");
					AwsHarvesterAmiService.ResolvedKeyPair resolvedKey =
							AwsHarvesterAmiService.ensureEc2KeyPair(ec2Client, keyPairName, privateKeyPath);
					// If key resolution returns null, the values chosen in the UI are used
					// unchanged.
					String effectiveKeyPairName = resolvedKey != null ? resolvedKey.getKeyName() : keyPairName;
					String effectivePrivateKeyPath = resolvedKey != null
							? resolvedKey.getPrivateKeyPath() : privateKeyPath;

					// Step 2: Resolve or build AMI
					if (launchMode == AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage.HarvesterLaunchMode.REUSE_HARVESTER_AMI
							&& selectedHarvesterAmi != null) {
						monitor.subTask("Checking Harvester AMI availability: " + selectedHarvesterAmi.imageId());
						targetAmi = AwsHarvesterAmiService.waitForAmiAvailable(ec2Client, selectedHarvesterAmi.imageId(), 1200L, monitor);
						amiId = targetAmi.imageId();
						// Progress totals per mode, counting the 50 after the launch: reuse gives
						// 30 + 50 = 80, build gives 50 + 50 = 100, direct gives 20 + 50 = 70, out
						// of 100.
						monitor.worked(30);
					} else if (launchMode == AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage.HarvesterLaunchMode.BUILD_HARVESTER_AMI) {
						monitor.subTask("Building & Tagging new Harvester AMI from Docker image (" + containerImage + ")...");
						String newAmiId = AwsHarvesterAmiService.buildHarvesterAmi(containerImage, baseImage, vpcId, instanceTypeStr, volumeSize, effectiveKeyPairName, monitor, ec2Client, ec2Manager);
						amiId = newAmiId;
						// This Image carries only the new ID. getDefaultSshUser below therefore
						// sees no other image attributes in build mode.
						targetAmi = Image.builder().imageId(newAmiId).build();
						monitor.worked(50);
					} else {
						monitor.subTask("Direct launch with cloud-init on base AMI...");
						monitor.worked(20);
					}

					// Written from the job thread. getEffectiveAmiId returns null until the job
					// gets this far.
					effectiveAmiId = amiId;

					// Step 3: Launch the EC2 instance
					monitor.subTask("Launching Harvester EC2 instance(s)...");
					// createHarvesterEc2Instance calls ensureEc2KeyPair again, this time with the
					// key name and path already resolved in step 1. The result may be an immutable
					// empty list when there is no base image.
					launchedInstances = createHarvesterEc2Instance(
							vpcId, instanceTypeStr, targetAmi, count, volumeSize, containerImage, targetUrl, resolutions, nbThreads, amiId, launchMode, effectiveKeyPairName, effectivePrivateKeyPath, monitor);
					monitor.worked(50);

					if (launchedInstances != null && !launchedInstances.isEmpty()) {
						// Capture the first instance's public/private IP
						Instance first = launchedInstances.get(0);
						// The public IP may not be assigned yet, in which case it is null.
						String publicIp = first.publicIpAddress();

						// Register the launched EC2 instance as the active execution target in HarvestingConfiguration
						HarvestingConfiguration config = HarvestingRunnerService.getInstance().getLastOrActiveConfiguration();
						if (config == null) {
							config = new HarvestingConfiguration();
						}
						config.setName("EC2 Harvester: " + first.instanceId());
						config.setExecutionMode(HarvestingConfiguration.ExecutionMode.EC2_INSTANCE);
						config.setDockerImage(containerImage);
						config.setHarvesterAmiId(effectiveAmiId);
						config.setTargetUrl(targetUrl);
						config.setEc2InstanceId(first.instanceId());
						config.setEc2InstanceType(instanceTypeStr);
						config.setEc2DiskSizeGb(volumeSize);
						if (effectiveKeyPairName != null) {
							config.setEc2KeyPairName(effectiveKeyPairName);
						}
						if (effectivePrivateKeyPath != null) {
							config.setEc2PrivateKeyPath(effectivePrivateKeyPath);
						}
						if (publicIp != null) {
							config.setEc2InstanceIp(publicIp);
						}
						HarvestingRunnerService.getInstance().setLastOrActiveConfiguration(config);
						HarvestingRunnerService.getInstance().notifyStateChanged(true);

						// Step 4: Update targetServer if one was provided
						if (targetServer != null && publicIp != null && !publicIp.isEmpty()) {
							targetServer.setHost(publicIp);
							targetServer.setServerType(ServerType.REMOTE_SFTP);
							ThreddsServerRegistry.getInstance().notifyServerChanged(targetServer);
						}

						// Show success dialog with SSH command hint, deferred to UI thread
						final String sshUser = AwsHarvesterAmiService.getDefaultSshUser(targetAmi != null ? targetAmi : baseImage);
						// MessageDialog must run on the UI thread, and this code runs inside a
						// background Job.
						new UIJob("EC2 Harvester Launch Notification") {
							@Override
							public IStatus runInUIThread(IProgressMonitor uiMon) {
								// Falls back to the display's active shell when no workbench
								// window is active, for example during shutdown.
								Shell activeShell = PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow() != null
										? PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()
										: Display.getDefault().getActiveShell();
								// Prefers a full ssh command when a private key path is known,
								// then only the key pair name, then no hint at all.
								String sshHint = (effectivePrivateKeyPath != null && !effectivePrivateKeyPath.isEmpty())
										? "\n\nSSH Command:\n  ssh -oStrictHostKeyChecking=accept-new -i "
										  + effectivePrivateKeyPath + " " + sshUser + "@"
										  + (publicIp != null ? publicIp : "<ip>")
										: (effectiveKeyPairName != null && !effectiveKeyPairName.isEmpty()
										? "\n\nKey Pair: " + effectiveKeyPairName : "");
								MessageDialog.openInformation(activeShell,
										"EC2 Harvester Launched",
										"THREDDS Harvester EC2 instance launched successfully!\n\n"
										+ "Instance ID: " + first.instanceId() + "\n"
										+ "Public IP: " + (publicIp != null ? publicIp : "Pending assignment") + "\n"
										+ "Harvester AMI: " + (effectiveAmiId != null && !effectiveAmiId.isEmpty() ? effectiveAmiId : "N/A") + "\n"
										+ "Container Image: " + containerImage + "\n"
										+ "Deployment Mode: " + (launchMode != null ? launchMode.getLabel() : "Standard") + "\n"
										+ "Instance Type: " + instanceTypeStr
										+ sshHint);
								return Status.OK_STATUS;
							}
						}.schedule();
					}
					// Also returned when no instance came back. In that case no configuration is
					// registered and no dialog is shown.
					return Status.OK_STATUS;
				} catch (Exception e) {
					ThreddsLogUtil.error("AwsThreddsHarvesterEc2LaunchWizard",
							"Failed to deploy EC2 Harvester: " + e.getMessage(), e);
					final String errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
					new UIJob("EC2 Harvester Launch Error") {
						@Override
						public IStatus runInUIThread(IProgressMonitor uiMon) {
							Shell activeShell = PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow() != null
									? PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()
									: Display.getDefault().getActiveShell();
							MessageDialog.openError(activeShell,
									"EC2 Launch Failed",
									"Could not launch EC2 instance: " + errMsg);
							return Status.OK_STATUS;
						}
					}.schedule();
					// Returns CANCEL_STATUS instead of an error status, so the job framework does
					// not report the failure a second time. The UIJob above already shows it.
					return Status.CANCEL_STATUS;
				} finally {
					monitor.done();
				}
			}
		};
		// Marks the job as user-initiated, so its progress is shown to the user and not hidden in
		// the background.
		deployJob.setUser(true);
		deployJob.schedule();

		// Returns before the deploy job has run, so the wizard closes at once. The launched
		// instances, the effective AMI ID and the harvesting configuration are only set later,
		// from the job thread.
		return true;
	}

	/**
	 * Creates the Harvester EC2 instance(s) from the given parameters.
	 * <p>
	 * Convenience overload – uses the base AMI ID as the harvester AMI ID and the
	 * CLOUD_INIT_DIRECT launch mode.
	 * </p>
	 */
	public List<Instance> createHarvesterEc2Instance(
			String vpcId, String instanceType, Image vmImage, int instanceCount, int volumeSize,
			String containerImage, String targetUrl, String resolutions, int nbThreads,
			IProgressMonitor monitor) throws Exception {
		// An empty AMI ID is passed when vmImage is null, so no HarvesterAmi tags are written.
		return createHarvesterEc2Instance(vpcId, instanceType, vmImage, instanceCount, volumeSize,
				containerImage, targetUrl, resolutions, nbThreads,
				vmImage != null ? vmImage.imageId() : "",
				AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage.HarvesterLaunchMode.CLOUD_INIT_DIRECT,
				monitor);
	}

	/**
	 * Creates the physical EC2 instance on AWS using the specified VPC, instance type,
	 * AMI, and user-data script generated from the Docker image configuration.
	 * <p>
	 * Convenience overload – delegates with a null key-pair name.
	 * </p>
	 */
	public List<Instance> createHarvesterEc2Instance(
			String vpcId, String instanceType, Image vmImage, int instanceCount, int volumeSize,
			String containerImage, String targetUrl, String resolutions, int nbThreads,
			String harvesterAmiId,
			AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage.HarvesterLaunchMode launchMode,
			IProgressMonitor monitor) throws Exception {
		return createHarvesterEc2Instance(vpcId, instanceType, vmImage, instanceCount, volumeSize,
				containerImage, targetUrl, resolutions, nbThreads,
				harvesterAmiId, launchMode, (String) null, monitor);
	}

	/**
	 * Creates the physical EC2 instance on AWS using the specified VPC, instance type,
	 * AMI, and user-data script generated from the Docker image configuration.
	 * <p>
	 * Convenience overload – delegates with a null private-key path.
	 * </p>
	 */
	public List<Instance> createHarvesterEc2Instance(
			String vpcId, String instanceType, Image vmImage, int instanceCount, int volumeSize,
			String containerImage, String targetUrl, String resolutions, int nbThreads,
			String harvesterAmiId,
			AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage.HarvesterLaunchMode launchMode,
			String keyPairName, IProgressMonitor monitor) throws Exception {
		return createHarvesterEc2Instance(vpcId, instanceType, vmImage, instanceCount, volumeSize,
				containerImage, targetUrl, resolutions, nbThreads,
				harvesterAmiId, launchMode, keyPairName, null, monitor);
	}

	/**
	 * Creates the physical EC2 instance on AWS using the specified VPC, instance type,
	 * AMI, and user-data script generated from the Docker image configuration.
	 * <p>
	 * The key pair is resolved from {@code keyPairName} and {@code privateKeyPath}; when a
	 * key pair name results, it is set as the {@code KEY_PAIR_NAME} parameter.
	 * A direct SDK launch is tried first; otherwise the standard launch is used.
	 * </p>
	 */
	public List<Instance> createHarvesterEc2Instance(
			String vpcId, String instanceType, Image vmImage, int instanceCount, int volumeSize,
			String containerImage, String targetUrl, String resolutions, int nbThreads,
			String harvesterAmiId,
			AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage.HarvesterLaunchMode launchMode,
			String keyPairName, String privateKeyPath, IProgressMonitor monitor) throws Exception {
		Map<String, String> params = new HashMap<>();
		
		// Base network defaults
		params.put("VPC_CIDR_BLOCK", "10.0.0.0/16");
		params.put("PUBLIC_SUBNET_CIDR_BLOCK", "10.0.1.0/24");
		params.put("PRIVATE_SUBNET_CIDR_BLOCK", "10.0.2.0/24");
		params.put("PUBLIC_ROUTE_TABLE_CIDR_BLOCK", "0.0.0.0/0");
		params.put("PRIVATE_ROUTE_TABLE_CIDR_BLOCK", "0.0.0.0/0");
		params.put("SECURITY_GROUP_NAME", "thredds-security-group");
		params.put("SECURITY_GROUP_DESCRIPTION", "THREDDS Harvester Server Security Group");
		
		// Security group rules map for Harvester (SSH, HTTP, THREDDS, FTP)
		params.put("PORTS_TO_OPEN", "[22:22|tcp|0.0.0.0/0],[80:80|tcp|0.0.0.0/0],[8080:8080|tcp|0.0.0.0/0],[21:21|tcp|0.0.0.0/0],[20:20|tcp|0.0.0.0/0],[21100:21110|tcp|0.0.0.0/0]");

		// --- Resolve the effective key pair (shared path for both branches) ---
		AwsHarvesterAmiService.ResolvedKeyPair resolvedKey =
				AwsHarvesterAmiService.ensureEc2KeyPair(ec2Client, keyPairName, privateKeyPath);
		// Prefers the trimmed name returned by resolution, then the trimmed caller name. A blank
		// or missing name gives null, and no KEY_PAIR_NAME or keyName is set.
		String effectiveKeyPair = (resolvedKey != null && resolvedKey.getKeyName() != null
				&& !resolvedKey.getKeyName().trim().isEmpty())
				? resolvedKey.getKeyName().trim()
				: (keyPairName != null && !keyPairName.trim().isEmpty() ? keyPairName.trim() : null);
		if (effectiveKeyPair != null) {
			// Explicitly override the template's key-pair default
			params.put("KEY_PAIR_NAME", effectiveKeyPair);
		}
		params.put("KEY_PAIR_FORMAT", "PEM");
		params.put("KEY_PAIR_TYPE", "RSA");
		
		params.put("IMAGE_ID", vmImage != null ? vmImage.imageId() : "");
		params.put("INSTANCE_TYPE", instanceType);
		// Min and max are equal, so the direct run asks AWS for exactly instanceCount instances or
		// none.
		params.put("INSTANCE_MIN_COUNT", String.valueOf(instanceCount));
		params.put("INSTANCE_MAX_COUNT", String.valueOf(instanceCount));
		params.put("EBS_VOLUME_SIZE", String.valueOf(volumeSize));
		
		if (vpcId != null) {
			params.put("VPC_ID", vpcId);
		}

		String dockerTag = AwsHarvesterAmiService.extractDockerTag(containerImage);
		Map<String, String> tagsMap = new HashMap<>();
		tagsMap.put("Name", "THREDDS-Harvester-EC2");
		tagsMap.put("Application", "thredds-harvester");
		// The same image reference is stored under several tag keys, so lookups by any of these
		// keys find it.
		tagsMap.put("ContainerImage", containerImage);
		tagsMap.put("DockerImage", containerImage);
		tagsMap.put("DockerImageUri", containerImage);
		tagsMap.put("DockerImageTag", dockerTag);
		tagsMap.put("Reference", containerImage);
		tagsMap.put("Source", "Eclipse-Capella-Datascience");
		if (launchMode != null) {
			tagsMap.put("DeploymentMode", launchMode.name());
		}
		// No AMI tags are added when the AMI ID is empty. This happens when no image was given.
		if (harvesterAmiId != null && !harvesterAmiId.isEmpty()) {
			tagsMap.put("HarvesterAmi", harvesterAmiId);
			tagsMap.put("HarvesterAmiId", harvesterAmiId);
		}

		String userDataScript = HarvestingRunnerService.generateEc2UserDataScript(containerImage, targetUrl, resolutions, nbThreads, 3600, true);
		// RunInstances expects user data in base64. The script is encoded from UTF-8 bytes, so
		// non-ASCII characters are kept.
		String base64UserData = Base64.getEncoder().encodeToString(userDataScript.getBytes(StandardCharsets.UTF_8));
		params.put("USER_DATA", base64UserData);

		// Resolve public subnet + security group so instance lands on reachable network
		if (ec2Client != null) {
			AwsHarvesterAmiService.VpcNetworkResolution netRes =
					AwsHarvesterAmiService.resolveVpcNetwork(ec2Client, vpcId);
			if (netRes != null) {
				if (netRes.getSubnetId() != null && !netRes.getSubnetId().isEmpty()) {
					params.put("SUBNET_ID", netRes.getSubnetId());
				}
				if (netRes.getSecurityGroupId() != null && !netRes.getSecurityGroupId().isEmpty()) {
					params.put("SECURITY_GROUP_ID", netRes.getSecurityGroupId());
				}
				if (netRes.getVpcId() != null && !netRes.getVpcId().isEmpty()) {
					// A VPC resolved from the network overrides the caller's vpcId for logging and
					// parameters.
					params.put("VPC_ID", netRes.getVpcId());
				}
			}
		}

		ThreddsLogUtil.info("AwsThreddsHarvesterEc2LaunchWizard", "Creating EC2 Instance for Harvester Image: " + containerImage 
				+ " (AMI: " + (vmImage != null ? vmImage.imageId() : "none") + ", type: " + instanceType + ", VPC: " + params.get("VPC_ID") + ", Subnet: " + params.get("SUBNET_ID") + ", SG: " + params.get("SECURITY_GROUP_ID") + ")");

		// First try direct EC2 instance run on SDK v2 with user data, tags, block device and network settings
		try {
			// Without a client or an image the direct run is skipped, and the code moves on to the
			// fallback below.
			if (ec2Client != null && vmImage != null) {
				List<Tag> tagsList = new ArrayList<>();
				tagsMap.forEach((k, v) -> tagsList.add(Tag.builder().key(k).value(v).build()));

				// The root volume is sized from the page's EBS size, uses gp3, and is deleted when
				// the instance is terminated.
				BlockDeviceMapping ebsBlock = BlockDeviceMapping.builder()
						.deviceName("/dev/xvda")
						.ebs(EbsBlockDevice.builder()
								.volumeSize(volumeSize)
								.volumeType("gp3")
								.deleteOnTermination(true)
								.build())
						.build();

				RunInstancesRequest.Builder reqBuilder = RunInstancesRequest.builder()
						.imageId(vmImage.imageId())
						.instanceType(InstanceType.fromValue(instanceType))
						.minCount(instanceCount)
						.maxCount(instanceCount)
						.userData(base64UserData)
						.blockDeviceMappings(ebsBlock)
						.tagSpecifications(TagSpecification.builder()
								.resourceType(ResourceType.INSTANCE)
								.tags(tagsList)
								.build());

				if (params.get("SUBNET_ID") != null && !params.get("SUBNET_ID").isEmpty()) {
					reqBuilder.subnetId(params.get("SUBNET_ID"));
				}
				if (params.get("SECURITY_GROUP_ID") != null && !params.get("SECURITY_GROUP_ID").isEmpty()) {
					reqBuilder.securityGroupIds(params.get("SECURITY_GROUP_ID"));
				}
				// Only attach a key-pair name when a non-blank one was resolved
				if (effectiveKeyPair != null && !effectiveKeyPair.trim().isEmpty()) {
					reqBuilder.keyName(effectiveKeyPair.trim());
				}

				RunInstancesResponse runResp = ec2Client.runInstances(reqBuilder.build());
				List<Instance> instances = runResp.instances();

				// Request public IP association on the network interfaces for direct SSH connection
				instances.forEach(inst -> {
					inst.networkInterfaces().forEach(ni -> {
						try {
							ec2Client.modifyNetworkInterfaceAttribute(ModifyNetworkInterfaceAttributeRequest.builder()
									.networkInterfaceId(ni.networkInterfaceId())
									.associatePublicIpAddress(true)
									.build());
						} catch (Throwable t) {
							ThreddsLogUtil.warn("AwsThreddsHarvesterEc2LaunchWizard", "Could not associate public IP on network interface "
									+ ni.networkInterfaceId() + ": " + t.getMessage());
						}
					});
				});
				return instances;
			}
		} catch (Throwable directEx) {
			ThreddsLogUtil.warn("AwsThreddsHarvesterEc2LaunchWizard", "Direct EC2 run notice: " + directEx.getMessage());
		}

		if (vmImage != null) {
			// The standard launch receives the tags, the encoded user data and the resolved key
			// pair name.
			return createEc2Instance(vpcId, instanceType, vmImage, instanceCount, tagsMap, base64UserData, effectiveKeyPair);
		}
		// An empty list means nothing was launched. performFinish then skips the registration and
		// the dialog.
		return List.of();
	}
}
