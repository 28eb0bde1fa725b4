/*
 * Stand-in for the AWS toolkit's RepeatingJob (the maker's own bundle, not served): a job that its run
 * schedules again after repeatDelay, until it is stopped or its time is up.
 */
package org.eclipse.aws.dploy.model.deployment.utils;

import org.eclipse.core.runtime.jobs.Job;

public abstract class RepeatingJob extends Job {

	/** Milliseconds between two runs. */
	protected long repeatDelay;

	private final long deadline;

	private volatile boolean stopped;

	/** A job that repeats every repeatDelay ms, for timeout ms from now at most. */
	protected RepeatingJob(String name, long repeatDelay, long timeout) {
		super(name);
		this.repeatDelay = repeatDelay;
		this.deadline = System.currentTimeMillis() + timeout;
	}

	/** No more runs: the job is not scheduled again, and a waiting run is cancelled. */
	public void stop() {
		stopped = true;
		cancel();
	}

	/** False once stopped or past the time given. */
	@Override
	public boolean shouldSchedule() {
		return !stopped && System.currentTimeMillis() < deadline;
	}
}
