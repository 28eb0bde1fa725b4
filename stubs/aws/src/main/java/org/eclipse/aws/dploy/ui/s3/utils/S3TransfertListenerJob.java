/*
 * Stand-in for the AWS toolkit's S3TransfertListenerJob (the maker's own bundle, not served): a job
 * that uploads a local file to an S3 bucket under a key (AWSS3BucketsManager's client), its progress
 * following the bytes sent; cancelling it stops the upload.
 */
package org.eclipse.aws.dploy.ui.s3.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;

import org.eclipse.aws.deploy.controller.s3.AWSS3BucketsManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;

public class S3TransfertListenerJob extends Job {

	private static final String BUNDLE_ID = "org.lanvivio.stubs.aws";

	private final String bucketName;

	private final String localFilePath;

	private final String key;

	public S3TransfertListenerJob(String bucketName, String localFilePath, String key) {
		super("Upload to s3://" + bucketName + "/" + key);
		this.bucketName = bucketName;
		this.localFilePath = localFilePath;
		this.key = key;
		setUser(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		File file = new File(localFilePath);
		long length = file.length();
		monitor.beginTask(getName(), (int) Math.min(length, Integer.MAX_VALUE));
		try (S3Client s3 = new AWSS3BucketsManager(null).getS3Client()) {
			RequestBody body = RequestBody.fromContentProvider(() -> new Progress(file, monitor), length,
					"application/octet-stream");
			s3.putObject(request -> request.bucket(bucketName).key(key), body);
			return Status.OK_STATUS;
		} catch (RuntimeException e) {
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			return new Status(IStatus.ERROR, BUNDLE_ID,
					"Upload of " + localFilePath + " to s3://" + bucketName + "/" + key + " failed: " + e.getMessage(), e);
		} finally {
			monitor.done();
		}
	}

	/** The file's bytes, counted on the monitor; an IOException once the monitor is cancelled. */
	private static final class Progress extends FilterInputStream {
		private final IProgressMonitor monitor;

		Progress(File file, IProgressMonitor monitor) {
			super(openFile(file));
			this.monitor = monitor;
		}

		private static InputStream openFile(File file) {
			try {
				return new FileInputStream(file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			if (monitor.isCanceled()) {
				throw new InterruptedIOException("upload cancelled");
			}
			int read = super.read(buffer, offset, length);
			if (read > 0) {
				monitor.worked(read);
			}
			return read;
		}
	}
}
