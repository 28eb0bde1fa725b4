/*
 * Stand-in for the AWS toolkit's AwsLaunchEc2InstanceInfo (the maker's own bundle, not served): what
 * the EC2 launch page has chosen: the VPC, the instance type (its API name, e.g. "t3.medium"), the
 * machine image, the number of instances and the key pair.
 */
package org.eclipse.aws.deploy.controller.ec2;

import software.amazon.awssdk.services.ec2.model.Image;

public class AwsLaunchEc2InstanceInfo {

	/** A VPC by its id. */
	public static class AwsVpc {
		private final String uuid;

		public AwsVpc(String uuid) {
			this.uuid = uuid;
		}

		public String getUuid() {
			return uuid;
		}
	}

	public Image vmImge;

	public int instancesNumber;

	private final AwsVpc vpc;

	private final String instanceType;

	private String keyPairName;

	public AwsLaunchEc2InstanceInfo(AwsVpc vpc, String instanceType, Image vmImage, int instancesNumber) {
		this.vpc = vpc;
		this.instanceType = instanceType;
		this.vmImge = vmImage;
		this.instancesNumber = instancesNumber;
	}

	public AwsVpc getVpc() {
		return vpc;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public void setKeyPairName(String keyPairName) {
		this.keyPairName = keyPairName;
	}
}
