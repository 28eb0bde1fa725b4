/*
 * Stand-in for the AWS toolkit's AbstractAwsLaunchInstanceWizard (the maker's own bundle, not served):
 * the base of the wizards that launch EC2 instances. It holds the EC2 client (AWSEC2Manager), shows the
 * launch configuration page (a subclass may put its own in launchConfigurationSelectionPage before the
 * pages are added) and runs instances through the AWS SDK.
 */
package org.eclipse.aws.dploy.ui.ec2.wizards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.aws.deploy.controller.ec2.AWSEC2Manager;
import org.eclipse.aws.deploy.controller.ec2.AwsLaunchEc2InstanceInfo;
import org.eclipse.jface.wizard.Wizard;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceType;
import software.amazon.awssdk.services.ec2.model.ResourceType;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.Subnet;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TagSpecification;

public abstract class AbstractAwsLaunchInstanceWizard extends Wizard {

	protected AwsEc2IntancesLaunchConfigurationSelectionPage launchConfigurationSelectionPage;

	protected AWSEC2Manager ec2Manager = new AWSEC2Manager();

	protected Ec2Client ec2Client = ec2Manager.getEc2Client();

	@Override
	public void addPages() {
		if (launchConfigurationSelectionPage == null) {
			launchConfigurationSelectionPage = new AwsEc2IntancesLaunchConfigurationSelectionPage(this);
		}
		addPage(launchConfigurationSelectionPage);
	}

	/** What the launch page has chosen; null while the page lacks a VPC, an image or an instance type. */
	public AwsLaunchEc2InstanceInfo getInstanceLaunchInfos() {
		return launchConfigurationSelectionPage == null ? null : launchConfigurationSelectionPage.getLaunchInfo();
	}

	/**
	 * Runs count instances of the image, of the instance type (its API name), tagged, with the user data
	 * (base64) and the key pair (none when blank), in a subnet of the VPC (one that gives public
	 * addresses first; the default subnet when vpcId is null); the instances as EC2 answers.
	 */
	public List<Instance> createEc2Instance(String vpcId, String instanceType, Image vmImage, int count,
			Map<String, String> tags, String base64UserData, String keyPairName) throws Exception {
		List<Tag> tagList = new ArrayList<>();
		if (tags != null) {
			tags.forEach((key, value) -> tagList.add(Tag.builder().key(key).value(value).build()));
		}
		RunInstancesRequest.Builder request = RunInstancesRequest.builder().imageId(vmImage.imageId())
				.instanceType(InstanceType.fromValue(instanceType)).minCount(count).maxCount(count).userData(base64UserData)
				.tagSpecifications(TagSpecification.builder().resourceType(ResourceType.INSTANCE).tags(tagList).build());
		if (keyPairName != null && !keyPairName.isBlank()) {
			request.keyName(keyPairName.trim());
		}
		if (vpcId != null && !vpcId.isBlank()) {
			List<Subnet> subnets = ec2Client.describeSubnets(r -> r.filters(Filter.builder().name("vpc-id").values(vpcId).build()))
					.subnets();
			subnets.stream().filter(s -> Boolean.TRUE.equals(s.mapPublicIpOnLaunch())).findFirst()
					.or(() -> subnets.stream().findFirst()).ifPresent(subnet -> request.subnetId(subnet.subnetId()));
		}
		return ec2Client.runInstances(request.build()).instances();
	}
}
