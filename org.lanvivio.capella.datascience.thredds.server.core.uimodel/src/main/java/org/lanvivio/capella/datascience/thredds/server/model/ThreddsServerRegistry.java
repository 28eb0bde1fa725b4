package org.lanvivio.capella.datascience.thredds.server.model;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of all configured THREDDS servers.
 * Singleton pattern.
 */
public class ThreddsServerRegistry {

    private static final ThreddsServerRegistry INSTANCE = new ThreddsServerRegistry();

    /**
     * Copy-on-write lists let listeners and iterating callers run while servers or listeners are
     * added or removed. Each loop sees a snapshot taken when it started.
     */
    private final List<ThreddsServer> servers = new CopyOnWriteArrayList<>();
    private final List<IThreddsServerListener> listeners = new CopyOnWriteArrayList<>();

    private ThreddsServerRegistry() {
    }

    public static ThreddsServerRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Initialize registry with default servers. System properties point them elsewhere: the Docker
     * server's HTTP port (thredds.docker.httpPort), and the remote server's host, ports, user, SSH key
     * and content folder (thredds.remote.host, .httpPort, .sftpPort, .user, .keyPath, .contentPath).
     */
    public void initializeDefaultServers() {
        // Defaults are seeded only into an empty registry, so calling this again after any server
        // exists does nothing.
        if (servers.isEmpty()) {
            // local docker TDS default configuration
            ThreddsServer localDocker = new ThreddsServer("Local THREDDS Docker", ServerType.DOCKER);
            localDocker.setHost("localhost");
            localDocker.setHttpPort(Integer.getInteger("thredds.docker.httpPort", 8080));
            localDocker.setSftpPort(2222);
            localDocker.setDockerImage("unidata/thredds-docker:5.9");
            localDocker.setDockerContainerName("thredds");
            localDocker.setSftpUser("thredds");
            localDocker.setRemoteContentPath("/usr/local/tomcat/content/thredds");
            localDocker.setRemoteDataPath("/usr/local/tomcat/content/thredds/public/testdata");
            // Defaults go straight into the list, not through addServer, so listeners get no
            // serverAdded event for them.
            servers.add(localDocker);

            ThreddsServer remoteTds = new ThreddsServer("Remote TDS Cloud (SFTP)", ServerType.REMOTE_SFTP);
            remoteTds.setHost(System.getProperty("thredds.remote.host", "thredds.example.org"));
            remoteTds.setHttpPort(Integer.getInteger("thredds.remote.httpPort", 8080));
            remoteTds.setSftpPort(Integer.getInteger("thredds.remote.sftpPort", 22));
            remoteTds.setSftpUser(System.getProperty("thredds.remote.user", "thredds"));
            remoteTds.setSftpKeyPath(System.getProperty("thredds.remote.keyPath", ""));
            String remoteContent = System.getProperty("thredds.remote.contentPath", "/usr/local/tomcat/content/thredds");
            remoteTds.setRemoteContentPath(remoteContent);
            remoteTds.setSftpHomeDir(remoteContent);
            remoteTds.setRemoteDataPath(remoteContent + "/public/data");
            servers.add(remoteTds);
        }
    }

    /**
     * Synchronize registry with runtime discovered Docker containers.
     * Matching existing Docker servers are updated and reused instead of
     * adding duplicates; unmatched ones are added.
     */
    public synchronized void syncDiscoveredDockerServers(List<ThreddsServer> discovered) {
        if (discovered == null || discovered.isEmpty()) {
            return;
        }
        for (ThreddsServer disc : discovered) {
            ThreddsServer matched = null;
            ThreddsServer fallback = null;
            for (ThreddsServer existing : servers) {
                // Only DOCKER entries can be matched. REMOTE_SFTP entries are never overwritten by
                // discovery.
                if (existing.getServerType() != ServerType.DOCKER) {
                    continue;
                }
                // 1. Match by Container ID
                if (disc.getDockerContainerId() != null && disc.getDockerContainerId().equals(existing.getDockerContainerId())) {
                    matched = existing;
                    break;
                }
                // 2. Match by Container Name
                if (disc.getDockerContainerName() != null && disc.getDockerContainerName().equalsIgnoreCase(existing.getDockerContainerName())) {
                    matched = existing;
                    break;
                }
                // 3. Existing server without a container ID yet, if the discovered one is running
                //    or the existing one has no container name
                if (fallback == null && (existing.getDockerContainerId() == null || existing.getDockerContainerId().isEmpty()) 
                        && (disc.getServerStatus() == ServerStatus.RUNNING || existing.getDockerContainerName() == null || existing.getDockerContainerName().isEmpty())) {
                    fallback = existing;
                }
            }
            if (matched == null) {
                matched = fallback;
            }
            if (matched != null) {
                // Update existing server metadata with discovered runtime parameters
                matched.setName(disc.getName());
                matched.setDockerContainerName(disc.getDockerContainerName());
                matched.setDockerContainerId(disc.getDockerContainerId());
                matched.setDockerImage(disc.getDockerImage());
                matched.setHttpPort(disc.getHttpPort());
                matched.setSftpPort(disc.getSftpPort());
                matched.setHost(disc.getHost());
                matched.setServerStatus(disc.getServerStatus());
                notifyServerChanged(matched);
            } else {
                // Not found, add to registry
                addServer(disc);
            }
        }
    }

    /**
     * Get all servers.
     */
    public List<ThreddsServer> getServers() {
        // This is a read-only live view, not a copy, so callers see later additions and removals.
        return Collections.unmodifiableList(servers);
    }

    /**
     * Add a server.
     */
    public void addServer(ThreddsServer server) {
        // Null servers and servers already present by equals are ignored, and neither fires an
        // event.
        if (server != null && !servers.contains(server)) {
            servers.add(server);
            // Listeners run on the caller's thread after the add. If one throws, the remaining
            // listeners are not called.
            for (IThreddsServerListener listener : listeners) {
                listener.serverAdded(server);
            }
        }
    }

    /**
     * Remove a server.
     */
    public void removeServer(ThreddsServer server) {
        if (server != null) {
            // serverRemoved fires only if the server was actually in the list.
            if (servers.remove(server)) {
                for (IThreddsServerListener listener : listeners) {
                    listener.serverRemoved(server);
                }
            }
        }
    }

    /**
     * Notify listeners of server change.
     */
    public void notifyServerChanged(ThreddsServer server) {
        if (server != null) {
            for (IThreddsServerListener listener : listeners) {
                listener.serverChanged(server);
            }
        }
    }

    /**
     * Find a server by ID.
     */
    public ThreddsServer findServerById(String id) {
        // A null ID yields null. If several servers share an ID, the first in list order wins.
        if (id == null) return null;
        for (ThreddsServer s : servers) {
            if (id.equals(s.getId())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Get a server by ID. Alias for findServerById.
     */
    public ThreddsServer getServerById(String id) {
        return findServerById(id);
    }

    /**
     * Add listener.
     */
    public void addListener(IThreddsServerListener listener) {
        // Duplicate registrations are ignored, so each listener gets exactly one call per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove listener.
     */
    public void removeListener(IThreddsServerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Registry change listener interface.
     */
    public interface IThreddsServerListener {
        void serverAdded(ThreddsServer server);
        void serverRemoved(ThreddsServer server);
        void serverChanged(ThreddsServer server);
    }
}
