package org.lanvivio.capella.datascience.thredds.server.model;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The Docker engine side of ThreddsDockerLifecycleManager, set with
 * ThreddsDockerLifecycleManager.setDelegate: each operation sets the server's status and notifies
 * the registry.
 */
public interface IThreddsDockerLifecycleDelegate {

	boolean isDockerAvailable();

	IStatus pullImage(ThreddsServer server, IProgressMonitor monitor);

	IStatus startServer(ThreddsServer server, IProgressMonitor monitor);

	IStatus stopServer(ThreddsServer server, IProgressMonitor monitor);

	IStatus restartServer(ThreddsServer server, IProgressMonitor monitor);

	void refreshStatus(ThreddsServer server);

	/** A server for each THREDDS container of the engine, running or not. */
	List<ThreddsServer> discoverServers();
}
