/*
 * Stand-in for the AWS toolkit's AWSEC2Utils (the maker's own bundle, not served): the AWS SDK's
 * instance type for an instance type's API name.
 */
package org.eclipse.aws.deploy.controller.utils;

import software.amazon.awssdk.services.ec2.model.InstanceType;

public final class AWSEC2Utils {

	public static AWSEC2Utils instance = new AWSEC2Utils();

	private AWSEC2Utils() {
	}

	/** The instance type named so ("t3.medium"); UNKNOWN_TO_SDK_VERSION for a name the SDK does not know. */
	public InstanceType toInstanceType(String instanceType) {
		return InstanceType.fromValue(instanceType);
	}
}
