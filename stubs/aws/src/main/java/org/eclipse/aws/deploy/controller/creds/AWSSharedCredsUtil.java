/*
 * Stand-in for the AWS toolkit's AWSSharedCredsUtil (the maker's own bundle, not served): the region and
 * credentials of the settings, and the client builders set to them. Each value is taken from a system
 * property (aws.region, aws.accessKeyId, aws.secretAccessKey), else from the default profile of the
 * shared AWS files (~/.aws/config and ~/.aws/credentials), else from a plain default that the stand-in
 * servers accept (us-east-1, standin/standin). aws.endpointUrlEc2 and aws.endpointUrlS3 point the
 * clients at other endpoints than AWS's own, such as the stand-ins of stubs/servers.
 */
package org.eclipse.aws.deploy.controller.creds;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import software.amazon.awssdk.profiles.Profile;
import software.amazon.awssdk.profiles.ProfileFile;
import software.amazon.awssdk.regions.Region;

public final class AWSSharedCredsUtil {

	public static AWSSharedCredsUtil instance = new AWSSharedCredsUtil();

	private AWSSharedCredsUtil() {
	}

	/** The shared credentials in the shared files' names: region, aws_access_key_id, aws_secret_access_key. */
	public Map<String, String> getAwsSharedCreds() {
		Map<String, String> profile = new HashMap<>();
		try {
			ProfileFile.defaultProfileFile().profile("default").map(Profile::properties).ifPresent(profile::putAll);
		} catch (RuntimeException e) {
			// unreadable shared files: the system properties and defaults stand
		}
		Map<String, String> creds = new HashMap<>();
		creds.put("region", System.getProperty("aws.region", profile.getOrDefault("region", "us-east-1")));
		creds.put("aws_access_key_id", System.getProperty("aws.accessKeyId", profile.getOrDefault("aws_access_key_id", "standin")));
		creds.put("aws_secret_access_key", System.getProperty("aws.secretAccessKey", profile.getOrDefault("aws_secret_access_key", "standin")));
		return creds;
	}

	/** The toolkit's preferences: the aws.* system properties by name (aws.certKeystore, aws.endpointUrlS3 ...). */
	public Map<String, Object> getPreferences() {
		Map<String, Object> preferences = new HashMap<>();
		System.getProperties().forEach((name, value) -> {
			if (name.toString().startsWith("aws.")) {
				preferences.put(name.toString(), value);
			}
		});
		return preferences;
	}

	/**
	 * A client builder set to the credentials of the settings, the given region (the settings' when
	 * null) and the endpoint of the property aws.endpointUrl + service (e.g. "Ec2", "S3"), if set.
	 */
	public <B extends AwsClientBuilder<B, ?>> B configure(B builder, String service, Region region) {
		Map<String, String> creds = getAwsSharedCreds();
		builder.region(region != null ? region : Region.of(creds.get("region")));
		builder.credentialsProvider(StaticCredentialsProvider.create(
				AwsBasicCredentials.create(creds.get("aws_access_key_id"), creds.get("aws_secret_access_key"))));
		String endpoint = System.getProperty("aws.endpointUrl" + service);
		if (endpoint != null && !endpoint.isBlank()) {
			builder.endpointOverride(URI.create(endpoint.trim()));
		}
		return builder;
	}
}
