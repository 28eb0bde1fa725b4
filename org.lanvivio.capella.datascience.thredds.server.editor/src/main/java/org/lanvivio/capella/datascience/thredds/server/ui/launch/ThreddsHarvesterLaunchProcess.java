/*
 * Represents one harvester launch as an IProcess, so the debug views can show and terminate it. An
 * instance wraps either a local harvester or, when given null, a distant docker or EC2 run. Each
 * instance registers itself with HarvestingRunnerService as a state listener when it is
 * constructed. Both terminate() and a stateChanged(false) call on a distant process set the
 * terminated flag and fire a TERMINATE debug event.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.lanvivio.capella.datascience.thredds.server.harvester.HarvestingRunnerService;
import org.lanvivio.capella.datascience.thredds.server.harvester.ThreddsHarvester;

/**
 * Custom IProcess interface representing the active THREDDS harvester running in Eclipse Launch mode.
 */
public class ThreddsHarvesterLaunchProcess extends PlatformObject implements IProcess, HarvestingRunnerService.IDistantHarvestStateListener {

	private final ILaunch launch;
	private final String processLabel;
	private final ThreddsHarvester localHarvester;
	private final Map<String, String> attributes = new HashMap<>();
	/**
	 * Flips from false to true once and never goes back; canTerminate, isTerminated and
	 * getExitValue all read it.
	 */
	private boolean terminated = false;

	public ThreddsHarvesterLaunchProcess(ILaunch launch, String label, ThreddsHarvester localHarvester) {
		this.launch = launch;
		this.processLabel = label;
		this.localHarvester = localHarvester;
		// Registering in the constructor means every instance, local or distant, receives
		// runner-service state changes from the moment it exists.
		HarvestingRunnerService.getInstance().addStateListener(this);
	}

	@Override
	public String getLabel() {
		return processLabel != null ? processLabel : "THREDDS Harvester Application";
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public IStreamsProxy getStreamsProxy() {
		return null;
	}

	@Override
	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	@Override
	public String getAttribute(String key) {
		return attributes.get(key);
	}

	@Override
	public int getExitValue() throws DebugException {
		// Reports 0 once terminated and 1 while the run is still active.
		return terminated ? 0 : 1;
	}

	@Override
	public boolean canTerminate() {
		return !terminated;
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}

	@Override
	public void terminate() throws DebugException {
		if (localHarvester != null) {
			localHarvester.stop();
		}
		// Also stop any distant harvest through the runner service
		Job stopJob = new Job("Stopping THREDDS Harvester") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				return HarvestingRunnerService.getInstance().stopDistantDockerHarvest(monitor);
			}
		};
		stopJob.setUser(true);
		stopJob.schedule();

		// The flag is set and the event fired immediately, without waiting for stopJob to finish.
		this.terminated = true;
		fireTerminateEvent();
	}

	private void fireTerminateEvent() {
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, DebugEvent.TERMINATE) });
	}

	@Override
	public void stateChanged(boolean running) {
		// Only a distant process (null harvester) ends itself on a not-running notification; a
		// local process ends only through terminate().
		if (!running && localHarvester == null) {
			// If it was a distant process, mark terminate when done
			this.terminated = true;
			fireTerminateEvent();
		}
	}
}
