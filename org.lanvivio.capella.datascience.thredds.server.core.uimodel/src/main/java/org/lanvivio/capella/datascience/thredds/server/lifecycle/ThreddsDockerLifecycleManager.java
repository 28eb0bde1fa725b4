/*
 * Routes server lifecycle requests (pull image, start, stop, restart, refresh and discovery)
 * through one process-wide singleton to a pluggable delegate kept in a static field. Other code
 * must install that delegate with setDelegate before any Docker action can succeed. Until a
 * delegate is registered, the four action methods fail fast: they mark the server as ERROR, notify
 * the registry's listeners and return an ERROR status. Refresh and discovery instead do nothing or
 * return an empty list. discoverAndSyncServers pushes discovery results into the shared
 * ThreddsServerRegistry in one step.
 */
package org.lanvivio.capella.datascience.thredds.server.lifecycle;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.lanvivio.capella.datascience.thredds.server.model.IThreddsDockerLifecycleDelegate;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;

/**
 * Core Docker Desktop lifecycle manager.
 * Delegates all active daemon communication to the registered IThreddsDockerLifecycleDelegate.
 */
public class ThreddsDockerLifecycleManager {

    /**
     * Bundle identifier used as the plugin id of every ERROR status this class builds.
     */
    private static final String PLUGIN_ID = "org.lanvivio.capella.datascience.thredds.server.core.uimodel";

    /**
     * Created eagerly; the constructor is private, so every caller shares this one instance
     * through getInstance.
     */
    private static final ThreddsDockerLifecycleManager INSTANCE = new ThreddsDockerLifecycleManager();
    
    /**
     * Static and volatile, so a delegate set on one thread is seen by lifecycle calls made on any
     * other thread; null means no Docker integration is registered.
     */
    private static volatile IThreddsDockerLifecycleDelegate delegate;

    private ThreddsDockerLifecycleManager() {
    }

    public static ThreddsDockerLifecycleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the Docker Desktop API delegate implementation.
     */
    public static void setDelegate(IThreddsDockerLifecycleDelegate lifecycleDelegate) {
        // Replaces any earlier delegate; passing null puts every method back on its no-delegate
        // fallback.
        delegate = lifecycleDelegate;
    }

    /**
     * Gets the registered Docker Desktop delegate.
     */
    public static IThreddsDockerLifecycleDelegate getDelegate() {
        return delegate;
    }

    /**
     * Checks whether a delegate is registered and reports Docker as available.
     */
    public boolean isDockerAvailable() {
        // Short-circuits on null, so the delegate is asked only when one is registered; with no
        // delegate the answer is false.
        return delegate != null && delegate.isDockerAvailable();
    }

    /**
     * Pulls the server's Docker image.
     */
    public IStatus pullImage(ThreddsServer server, IProgressMonitor monitor) {
        if (delegate != null) {
            return delegate.pullImage(server, monitor);
        }
        // The status is set before the registry notification so listeners read ERROR; startServer,
        // stopServer and restartServer repeat the same three-step fallback.
        server.setServerStatus(ServerStatus.ERROR);
        ThreddsServerRegistry.getInstance().notifyServerChanged(server);
        return new Status(IStatus.ERROR, PLUGIN_ID, "Docker Desktop service is not available in workbench.");
    }

    /**
     * Starts the Docker container.
     */
    public IStatus startServer(ThreddsServer server, IProgressMonitor monitor) {
        if (delegate != null) {
            return delegate.startServer(server, monitor);
        }
        server.setServerStatus(ServerStatus.ERROR);
        ThreddsServerRegistry.getInstance().notifyServerChanged(server);
        return new Status(IStatus.ERROR, PLUGIN_ID, "Docker Desktop service is not available in workbench.");
    }

    /**
     * Stops the Docker container.
     */
    public IStatus stopServer(ThreddsServer server, IProgressMonitor monitor) {
        if (delegate != null) {
            return delegate.stopServer(server, monitor);
        }
        server.setServerStatus(ServerStatus.ERROR);
        ThreddsServerRegistry.getInstance().notifyServerChanged(server);
        return new Status(IStatus.ERROR, PLUGIN_ID, "Docker Desktop service is not available in workbench.");
    }

    /**
     * Restarts the Docker container.
     */
    public IStatus restartServer(ThreddsServer server, IProgressMonitor monitor) {
        if (delegate != null) {
            return delegate.restartServer(server, monitor);
        }
        server.setServerStatus(ServerStatus.ERROR);
        ThreddsServerRegistry.getInstance().notifyServerChanged(server);
        return new Status(IStatus.ERROR, PLUGIN_ID, "Docker Desktop service is not available in workbench.");
    }

    /**
     * Refreshes the container state status.
     */
    public void refreshStatus(ThreddsServer server) {
        if (delegate != null) {
            delegate.refreshStatus(server);
        }
    }
    
    /**
     * Discovers Docker containers using the delegate.
     */
    public List<ThreddsServer> discoverServers() {
        // Returns an immutable empty list rather than null when no delegate is registered, so
        // callers can iterate without a null check.
        if (delegate != null) {
            return delegate.discoverServers();
        }
        return Collections.emptyList();
    }
    
    /**
     * Runs Docker auto-discovery and synchronizes found containers into the registry.
     */
    public void discoverAndSyncServers() {
        if (delegate != null) {
            List<ThreddsServer> discovered = delegate.discoverServers();
            // A null or empty result leaves the registry untouched, so a discovery that finds
            // nothing does not trigger a sync.
            if (discovered != null && !discovered.isEmpty()) {
                ThreddsServerRegistry.getInstance().syncDiscoveredDockerServers(discovered);
            }
        }
    }
}
