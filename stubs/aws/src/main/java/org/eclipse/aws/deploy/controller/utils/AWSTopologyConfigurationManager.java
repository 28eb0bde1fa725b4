/*
 * Stand-in for the AWS toolkit's AWSTopologyConfigurationManager (the maker's own bundle, not served):
 * the account's topology as the toolkit knows it, here the EC2 key pairs, read from EC2 (AWSEC2Manager)
 * at each call.
 */
package org.eclipse.aws.deploy.controller.utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.aws.deploy.controller.ec2.AWSEC2Manager;
import org.eclipse.aws.dploy.AWS.creds.AwsKeyPair;

public final class AWSTopologyConfigurationManager {

	public static AWSTopologyConfigurationManager instance = new AWSTopologyConfigurationManager();

	private final AWSEC2Manager ec2Manager = new AWSEC2Manager();

	private AWSTopologyConfigurationManager() {
	}

	/** The root of the topology. */
	public static class AwsRoot {
		private final KeyPairsRoot keyPairsRoot;

		AwsRoot(KeyPairsRoot keyPairsRoot) {
			this.keyPairsRoot = keyPairsRoot;
		}

		public KeyPairsRoot getKeyPairsRoot() {
			return keyPairsRoot;
		}
	}

	/** The account's EC2 key pairs. */
	public static class KeyPairsRoot {
		private final List<AwsKeyPair> ec2KeyPairs;

		KeyPairsRoot(List<AwsKeyPair> ec2KeyPairs) {
			this.ec2KeyPairs = ec2KeyPairs;
		}

		public List<AwsKeyPair> getEc2KeyPairs() {
			return ec2KeyPairs;
		}
	}

	/** The topology with the key pairs EC2 lists now; EC2's failure is thrown. */
	public AwsRoot getAwsRoot() {
		List<AwsKeyPair> keyPairs = ec2Manager.getEc2Client().describeKeyPairs().keyPairs().stream()
				.map(info -> new AwsKeyPair(info.keyName(), info.keyPairId())).collect(Collectors.toList());
		return new AwsRoot(new KeyPairsRoot(keyPairs));
	}
}
