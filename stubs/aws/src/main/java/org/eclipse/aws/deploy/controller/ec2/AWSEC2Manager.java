/*
 * Stand-in for the AWS toolkit's AWSEC2Manager (the maker's own bundle, not served): holds the EC2
 * client of the AWS SDK, set to the region, credentials and endpoint of the settings
 * (AWSSharedCredsUtil).
 */
package org.eclipse.aws.deploy.controller.ec2;

import org.eclipse.aws.deploy.controller.creds.AWSSharedCredsUtil;

import software.amazon.awssdk.services.ec2.Ec2Client;

public class AWSEC2Manager {

	private Ec2Client ec2Client;

	/** The EC2 client, made at the first call. */
	public synchronized Ec2Client getEc2Client() {
		if (ec2Client == null) {
			ec2Client = AWSSharedCredsUtil.instance.configure(Ec2Client.builder(), "Ec2", null).build();
		}
		return ec2Client;
	}
}
