/*
 * Stand-in for the AWS toolkit's AwsKeyPair (the maker's own bundle, not served): an EC2 key pair by
 * its name and id.
 */
package org.eclipse.aws.dploy.AWS.creds;

public class AwsKeyPair {

	private final String keyName;

	private final String keyPairId;

	public AwsKeyPair(String keyName, String keyPairId) {
		this.keyName = keyName;
		this.keyPairId = keyPairId;
	}

	public String getKeyName() {
		return keyName;
	}

	public String getKeyPairId() {
		return keyPairId;
	}
}
