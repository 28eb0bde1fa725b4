/*
 * Stand-in for the AWS toolkit's IS3DropHandler (the maker's own bundle, not served): what a plug-in
 * implements to take objects dropped on an S3 bucket or folder (key prefix).
 */
package org.eclipse.aws.dploy.ui.s3.dnd;

public interface IS3DropHandler {

	/** Whether this handler takes the dropped item for the bucket and key prefix. */
	boolean canHandle(Object item, String bucketName, String prefix);

	/** Sends the dropped item to the bucket under the key prefix. */
	void handleDrop(Object item, String bucketName, String prefix) throws Exception;
}
