package org.lanvivio.capella.datascience.thredds.server.harvester;

import org.eclipse.core.runtime.jobs.Job;

/**
 * A Job able to be repeated.
 */
public abstract class RepeatingJob extends Job {

	/** Delay between 2 executions. */
	protected long repeatDelay = 10000;

	/**
	 * Constructor.
	 * @param jobName_p the job name
	 */
	public RepeatingJob(final String jobName_p) {
		super(jobName_p);
	}

	/**
	 * Optional delay between 2 executions.
	 */
	public RepeatingJob(final String jobName_p, final long repeatDelay_p) {
		super(jobName_p);
		// This overrides the default of 10000 that the one-argument constructor keeps. The value
		// is stored as given, with no check for zero or negative.
		repeatDelay = repeatDelay_p;
	}

	/**
	 * @return Returns the repeatDelay.
	 */
	public long getRepeatDelay() {
		return repeatDelay;
	}

	/**
	 * @param repeatDelay_p The repeatDelay to set.
	 */
	public void setRepeatDelay(final long repeatDelay_p) {
		repeatDelay = repeatDelay_p;
	}

}
