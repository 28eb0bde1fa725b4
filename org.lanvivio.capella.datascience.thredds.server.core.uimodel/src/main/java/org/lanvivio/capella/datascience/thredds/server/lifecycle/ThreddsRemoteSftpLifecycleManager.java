package org.lanvivio.capella.datascience.thredds.server.lifecycle;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;

/**
 * Client/Remote lifecycle manager for remote SFTP servers.
 *
 * <p>SFTP servers run remotely, so this manager does not provision local containers.
 * Instead, it performs active network probing:</p>
 * <ul>
 *   <li>Checks remote THREDDS web UI/catalog status via HTTP GET.</li>
 *   <li>Checks remote SFTP services listening port (default 22) via TCP socket probes.</li>
 * </ul>
 */
public class ThreddsRemoteSftpLifecycleManager {

    private static final String PLUGIN_ID = "org.lanvivio.capella.datascience.thredds.server.core.uimodel"; //$NON-NLS-1$
    private static final ILog logger = Platform.getLog(Platform.getBundle(PLUGIN_ID));
    private static final ThreddsRemoteSftpLifecycleManager INSTANCE = new ThreddsRemoteSftpLifecycleManager();

    private ThreddsRemoteSftpLifecycleManager() {
        // Private constructor for singleton
    }

    public static ThreddsRemoteSftpLifecycleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Checks whether the remote server's THREDDS web/catalog HTTP endpoint is active on port 8080 (or server custom port).
     *
     * @param server the target SFTP server to probe
     * @param timeoutMs the timeout in milliseconds
     * @return true if the THREDDS HTTP page/service responds with active HTTP code (200-399),
     *         or if the HTTP port accepts a socket connection
     */
    public boolean isHttpReachable(ThreddsServer server, int timeoutMs) {
        if (server == null) {
            return false;
        }
        // A null or blank host falls back to localhost; surrounding spaces are trimmed, so " srv "
        // probes "srv".
        String host = (server.getHost() != null && !server.getHost().trim().isEmpty()) ? server.getHost().trim() : "localhost"; //$NON-NLS-1$
        // Zero or negative ports fall back to 8080.
        int port = (server.getHttpPort() > 0) ? server.getHttpPort() : 8080;

        // Try HttpURLConnection probe to THREDDS base endpoint (/thredds/)
        HttpURLConnection conn = null;
        try {
            String urlStr = "http://" + host + ":" + port + "/thredds/"; //$NON-NLS-1$ //$NON-NLS-2$
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("GET"); //$NON-NLS-1$
            // HttpURLConnection does not follow a redirect to another protocol, so a 3xx can still
            // come back and is counted as up.
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Codes 200 to 399 count as up; a 404 or 500 drops through to the socket check.
            if (code >= 200 && code < 400) {
                return true;
            }
        } catch (Exception ignore) {
            // fall back to TCP socket port check below
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Fallback socket check: an open HTTP port counts as reachable
        try (Socket socket = new Socket()) {
            // Any listener on the port passes, so a 404 or 500 from the HTTP check still yields
            // true here.
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks whether the remote SFTP service is actively listening on the configured SFTP port (default 22).
     *
     * @param server the target SFTP server to probe
     * @return true if port is reachable and accepting socket connections
     */
    public boolean isSftpReachable(ThreddsServer server) {
        if (server == null) {
            return false;
        }
        String host = (server.getHost() != null && !server.getHost().trim().isEmpty()) ? server.getHost().trim() : "localhost"; //$NON-NLS-1$
        // Zero or negative SFTP ports fall back to 22.
        int port = (server.getSftpPort() > 0) ? server.getSftpPort() : 22;

        try (Socket socket = new Socket()) {
            // Connect with a 2 second timeout
            socket.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Probes the remote server status, verifying both HTTP & SFTP reachability,
     * and sets the corresponding ServerStatus in the registry.
     */
    public IStatus refreshStatus(ThreddsServer server) {
        if (server == null) {
            return Status.OK_STATUS;
        }
        // Logs the raw configured ports, so a port of 0 is logged as 0 even though the probes use
        // 8080 and 22.
        ThreddsLogUtil.info("ThreddsRemoteSftpLifecycleManager", //$NON-NLS-1$
                "Probing remote server '" + server.getName() + "' (" + server.getHost() + ":" + server.getHttpPort() + " HTTP, port " + server.getSftpPort() + " SFTP)..."); //$NON-NLS-1$ //$NON-NLS-2$

        // Probes run one after another on the calling thread. When the host does not answer, this
        // can take about 11 s: 3 s connect, 3 s read, 3 s socket fallback and 2 s SFTP.
        boolean httpUp = isHttpReachable(server, 3000);
        boolean sftpUp = isSftpReachable(server);

        // Only both probes failing gives STOPPED.
        if (httpUp && sftpUp) {
            server.setServerStatus(ServerStatus.RUNNING);
            ThreddsLogUtil.info("ThreddsRemoteSftpLifecycleManager", //$NON-NLS-1$
                    "Remote server '" + server.getName() + "' is fully RUNNING (HTTP & SFTP active)"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (!httpUp && !sftpUp) {
            server.setServerStatus(ServerStatus.STOPPED);
            ThreddsLogUtil.info("ThreddsRemoteSftpLifecycleManager", //$NON-NLS-1$
                    "Remote server '" + server.getName() + "' is STOPPED / UNREACHABLE"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            // Partial up state (only one of HTTP / SFTP reachable) is still reported as running
            server.setServerStatus(ServerStatus.RUNNING);
            ThreddsLogUtil.info("ThreddsRemoteSftpLifecycleManager", //$NON-NLS-1$
                    "Remote server '" + server.getName() + "' is partially reachable (HTTP: " + httpUp + ", SFTP: " + sftpUp + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // Notify registry listeners of the status change
        ThreddsServerRegistry.getInstance().notifyServerChanged(server);
        // Always OK; the probe result is carried only by the server's status.
        return Status.OK_STATUS;
    }

    /**
     * Starts / Verifies the remote server.
     * If the SFTP port is reachable, a remote start command is executed first;
     * the status is then refreshed by probing HTTP & SFTP reachability.
     */
    public IStatus startServer(ThreddsServer server, IProgressMonitor monitor) {
        if (server == null) {
            return Status.OK_STATUS;
        }
        // STARTING is published before the blocking probe and remote command, so listeners see the
        // transition at once.
        server.setServerStatus(ServerStatus.STARTING);
        ThreddsServerRegistry.getInstance().notifyServerChanged(server);
        
        ThreddsLogUtil.info("ThreddsRemoteSftpLifecycleManager", "Starting / verifying remote server '" + server.getName() + "'..."); //$NON-NLS-1$ //$NON-NLS-2$

        // If SFTP port is reachable, try triggering a remote start command
        if (isSftpReachable(server)) {
            try {
                // Each alternative runs only if the previous one failed, and the trailing "||
                // true" makes the chain exit successfully even when none of them works.
                String cmd = "sudo systemctl start tomcat 2>/dev/null || sudo systemctl start tomcat9 2>/dev/null || sudo service thredds start 2>/dev/null || true"; //$NON-NLS-1$
                ThreddsSftpClient.getInstance().executeRemoteCommand(server, cmd);
            } catch (Exception ex) {
                // A failed command is only logged; the status still comes from the probe below.
                ThreddsLogUtil.warn("ThreddsRemoteSftpLifecycleManager", "Notice executing remote start command: " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            ThreddsLogUtil.info("ThreddsRemoteSftpLifecycleManager", "SFTP service is not directly reachable on port " + server.getSftpPort() + "; verifying HTTP endpoint directly."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // Wait briefly for remote Tomcat/THREDDS to initialize
        try {
            // An interrupt only cuts the wait short; probing still follows.
            Thread.sleep(1500);
        } catch (InterruptedException ignore) {
        }

        // The final status comes from probing, not from the start command, so it can still end as
        // STOPPED.
        refreshStatus(server);
        return Status.OK_STATUS;
    }

    /**
     * Stops / Verifies the remote server.
     */
    public IStatus stopServer(ThreddsServer server, IProgressMonitor monitor) {
        if (server == null) {
            return Status.OK_STATUS;
        }
        // STOPPED is published before the SFTP probe and remote command, so listeners do not wait
        // on them.
        server.setServerStatus(ServerStatus.STOPPED);
        ThreddsServerRegistry.getInstance().notifyServerChanged(server);

        ThreddsLogUtil.info("ThreddsRemoteSftpLifecycleManager", "Stopping remote server '" + server.getName() + "'..."); //$NON-NLS-1$ //$NON-NLS-2$

        if (isSftpReachable(server)) {
            try {
                String cmd = "sudo systemctl stop tomcat 2>/dev/null || sudo systemctl stop tomcat9 2>/dev/null || sudo service thredds stop 2>/dev/null || true"; //$NON-NLS-1$
                ThreddsSftpClient.getInstance().executeRemoteCommand(server, cmd);
            } catch (Exception ex) {
                ThreddsLogUtil.warn("ThreddsRemoteSftpLifecycleManager", "Notice executing remote stop command: " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        // Set again after the command whatever its outcome. Nothing is probed here, so a host that
        // keeps serving still shows STOPPED.
        server.setServerStatus(ServerStatus.STOPPED);
        ThreddsServerRegistry.getInstance().notifyServerChanged(server);
        return Status.OK_STATUS;
    }
}
