/*
 * Stand-in for the AWS toolkit's AWSS3BucketsManager (the maker's own bundle, not served): the buckets
 * and objects of S3, through the AWS SDK's S3 client, set to the credentials and endpoint of the
 * settings (AWSSharedCredsUtil). Addresses are path-style and checksums are sent only where an
 * operation requires them, so that S3-compatible servers such as the stand-in understand the requests.
 */
package org.eclipse.aws.deploy.controller.s3;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.aws.deploy.controller.creds.AWSSharedCredsUtil;

import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.S3Object;

public class AWSS3BucketsManager {

	private final S3Client s3Client;

	/** A manager for the region (the settings' region when null). */
	public AWSS3BucketsManager(Region region) {
		s3Client = AWSSharedCredsUtil.instance.configure(S3Client.builder(), "S3", region).forcePathStyle(true)
				.requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
				.responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED).build();
	}

	public S3Client getS3Client() {
		return s3Client;
	}

	/** The account's buckets. */
	public List<Bucket> gettAllBuckets() {
		return s3Client.listBuckets().buckets();
	}

	/** Every object of the bucket, all pages read. */
	public List<S3Object> gettBucketS3Objects(String bucketName) {
		List<S3Object> objects = new ArrayList<>();
		s3Client.listObjectsV2Paginator(request -> request.bucket(bucketName)).contents().forEach(objects::add);
		return objects;
	}
}
