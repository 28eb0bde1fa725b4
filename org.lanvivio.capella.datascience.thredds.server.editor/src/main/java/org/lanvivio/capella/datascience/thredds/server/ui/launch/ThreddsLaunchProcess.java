/*
 * Presents a THREDDS server as an Eclipse debug process with no output streams. The constructor
 * seeds the terminated flag from the server's current status and subscribes to both the server
 * registry and the launch manager. Registry events for the same server id keep the flag in step
 * and fire TERMINATE or CHANGE debug events so the Debug view refreshes. terminate() schedules a
 * user job that stops the server through the lifecycle manager for its type. It marks the process
 * terminated at once rather than when the job ends.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsCondaLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsRemoteSftpLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;

/**
 * Debug-framework process that stands in for a THREDDS server, so the server appears in the Debug
 * view and can be stopped there. Its terminated state follows the server's status through registry
 * events, until its launch or its server is removed.
 */
public class ThreddsLaunchProcess extends PlatformObject implements IProcess, ThreddsServerRegistry.IThreddsServerListener, ILaunchListener {

    private final ILaunch launch;
    private final ThreddsServer server;
    private final Map<String, String> attributes = new HashMap<>();
    /**
     * Local terminated flag. isTerminated and canTerminate also check the live server status, so a
     * STOPPED server reads as terminated even while this flag is false.
     */
    private boolean terminated = false;

    public ThreddsLaunchProcess(ILaunch launch, ThreddsServer server) {
        this.launch = launch;
        this.server = server;
        // A server that is already STOPPED when the launch is made starts out terminated, before
        // any registry event arrives.
        this.terminated = (server.getServerStatus() == ServerStatus.STOPPED);
        ThreddsServerRegistry.getInstance().addListener(this);
        // Both listeners are released when the launch is removed.
        DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
    }

    @Override
    public String getLabel() {
        return "THREDDS Server: " + server.getName() + " [" + server.getServerType().getLabel() + " - " + server.getHttpBaseUrl() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public ILaunch getLaunch() {
        return launch;
    }

    @Override
    public IStreamsProxy getStreamsProxy() {
        // Returning null means no console streams are attached to this process.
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
        // There is no real exit code: 0 is reported once the flag is set and 1 while it is clear.
        return terminated ? 0 : 1;
    }

    @Override
    public boolean canTerminate() {
        // The reverse of isTerminated: the flag or a STOPPED status each block termination on
        // their own.
        if (terminated) {
            return false;
        }
        if (server.getServerStatus() == ServerStatus.STOPPED) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isTerminated() {
        if (terminated) {
            return true;
        }
        if (server.getServerStatus() == ServerStatus.STOPPED) {
            return true;
        }
        return false;
    }

    @Override
    public void terminate() throws DebugException {
        // The stop runs in a background job, so terminate returns without waiting. A server type
        // other than the three handled just returns OK without stopping anything.
        Job stopJob = new Job("Stopping THREDDS Server: " + server.getName()) { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                if (server.getServerType() == ServerType.DOCKER) {
                    return ThreddsDockerLifecycleManager.getInstance().stopServer(server, monitor);
                } else if (server.getServerType() == ServerType.CONDA) {
                    return ThreddsCondaLifecycleManager.getInstance().stopServer(server, monitor);
                } else if (server.getServerType() == ServerType.REMOTE_SFTP) {
                    return ThreddsRemoteSftpLifecycleManager.getInstance().stopServer(server, monitor);
                }
                return Status.OK_STATUS;
            }
        };
        stopJob.setUser(true);
        stopJob.schedule();
        // The flag and the TERMINATE event follow scheduling, not the job's outcome. A later
        // serverChanged with a non-STOPPED status clears the flag again.
        terminated = true;
        fireTerminateEvent();
    }

    private void fireTerminateEvent() {
        DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] {
            new DebugEvent(this, DebugEvent.TERMINATE)
        });
    }

    private void fireChangeEvent() {
        DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] {
            new DebugEvent(this, DebugEvent.CHANGE)
        });
    }

    @Override
    public void serverChanged(ThreddsServer s) {
        // Ids are compared with equals, so any instance carrying this server's id counts, not only
        // the one held here.
        if (s != null && s.getId().equals(server.getId())) {
            if (s.getServerStatus() == ServerStatus.STOPPED) {
                terminated = true;
                fireTerminateEvent();
            } else {
                terminated = false;
                fireChangeEvent();
            }
        }
    }

    @Override
    public void serverAdded(ThreddsServer s) {
        // No op
    }

    @Override
    public void serverRemoved(ThreddsServer s) {
        if (s != null && s.getId().equals(server.getId())) {
            terminated = true;
            // Only the registry listener is dropped here; the launch listener stays registered
            // until launchRemoved runs.
            ThreddsServerRegistry.getInstance().removeListener(this);
            fireTerminateEvent();
        }
    }

    @Override
    public void launchRemoved(ILaunch removed) {
        // Identity comparison: only the exact launch passed to the constructor ends both
        // subscriptions.
        if (removed == launch) {
            ThreddsServerRegistry.getInstance().removeListener(this);
            DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
        }
    }

    @Override
    public void launchAdded(ILaunch added) {
        // No op
    }

    @Override
    public void launchChanged(ILaunch changed) {
        // No op
    }
}
