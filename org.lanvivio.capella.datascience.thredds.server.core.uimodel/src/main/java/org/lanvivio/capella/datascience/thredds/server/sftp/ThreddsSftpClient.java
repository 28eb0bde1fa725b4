package org.lanvivio.capella.datascience.thredds.server.sftp;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.IThreddsDockerEndpointResolver;
import org.lanvivio.capella.datascience.thredds.server.model.IThreddsDockerFileBridge;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsDockerEndpoint;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;

/**
 * Thread-safe SFTP client utility to browse THREDDS server directories and perform uploads.
 * Automatically handles sessions, passwords, and keys via JSch when possible.
 * Falls back to Docker Container Direct File Bridge when socket connection fails.
 */
public class ThreddsSftpClient {

    /**
     * Plugin identifier placed in each Status this class constructs; the shared OK_STATUS and
     * CANCEL_STATUS constants carry their own.
     */
    private static final String PLUGIN_ID = "org.lanvivio.capella.datascience.thredds.server.core.uimodel"; //$NON-NLS-1$
    /**
     * Created eagerly, so the session map and probe caches below are shared by every caller of
     * getInstance.
     */
    private static final ThreddsSftpClient INSTANCE = new ThreddsSftpClient();

    /**
     * One JSch session per server id. getOrCreateSession writes it under its lock, while
     * isSftpReachable and closeSession read or remove entries without that lock, which the
     * concurrent map allows.
     */
    private final Map<String, Session> activeSessions = new ConcurrentHashMap<>();
    /** The server's host, port, user, key and password each session was opened with, by server id. */
    private final Map<String, String> sessionTargets = new ConcurrentHashMap<>();
    /**
     * Static and volatile so that a resolver installed on one thread is seen by I/O threads. While
     * it is null, DOCKER servers connect to the configured or default host and port only.
     */
    private static volatile IThreddsDockerEndpointResolver endpointResolver;
    /**
     * Static and volatile like the resolver. While it is null, isDockerBridgeAvailable returns
     * false for every server, so no operation takes the bridge route or the bridge retry.
     */
    private static volatile IThreddsDockerFileBridge dockerFileBridge;

    // Socket connection check cache (debounces repeated port checks)
    private final Map<String, Long> lastSftpCheckTime = new ConcurrentHashMap<>();
    /**
     * Last probe result per server id. It is read only while the matching timestamp in
     * lastSftpCheckTime is under 5000 ms old, and both maps are written together after each probe.
     */
    private final Map<String, Boolean> sftpAvailableCache = new ConcurrentHashMap<>();

    /**
     * Private so that getInstance is the only way to reach the shared sessions and caches.
     */
    private ThreddsSftpClient() {
    }

    public static ThreddsSftpClient getInstance() {
        return INSTANCE;
    }

    /**
     * Installs the resolver that getOrCreateSession consults for DOCKER servers. Passing null
     * turns the lookup off.
     */
    public static void setDockerEndpointResolver(IThreddsDockerEndpointResolver resolver) {
        endpointResolver = resolver;
    }

    public static IThreddsDockerEndpointResolver getDockerEndpointResolver() {
        return endpointResolver;
    }

    /**
     * Installs the bridge used for every bridge route and retry in this class. Passing null leaves
     * only SFTP.
     */
    public static void setDockerFileBridge(IThreddsDockerFileBridge bridge) {
        dockerFileBridge = bridge;
    }

    public static IThreddsDockerFileBridge getDockerFileBridge() {
        return dockerFileBridge;
    }

    public static boolean isLocalhost(String host) {
        if (host == null || host.trim().isEmpty()) {
            return true;
        }
        String h = host.trim().toLowerCase();
        return "localhost".equals(h) || //$NON-NLS-1$
               "127.0.0.1".equals(h) || //$NON-NLS-1$
               "::1".equals(h) || //$NON-NLS-1$
               "0.0.0.0".equals(h); //$NON-NLS-1$
    }

    /**
     * Checks if the host is a non-existent placeholder (empty or an example.org/.com/.net domain).
     * Used to skip connection attempts during test connections or SFTP file browsing.
     */
    public static boolean isPlaceholderHost(String host) {
        // Null or blank is treated as a placeholder. testConnection and isSftpReachable substitute
        // "localhost" before calling, so only a raw host from other callers reaches this branch.
        if (host == null || host.trim().isEmpty()) {
            return true;
        }
        String h = host.trim().toLowerCase();
        // Matches each bare domain and any subdomain of it. "data.example.org" matches because of
        // the leading dot in the suffix, but "myexample.org" does not.
        return h.equals("example.org") || h.endsWith(".example.org") || //$NON-NLS-1$ //$NON-NLS-2$
               h.equals("example.com") || h.endsWith(".example.com") || //$NON-NLS-1$ //$NON-NLS-2$
               h.equals("example.net") || h.endsWith(".example.net"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Checks if the Direct Docker File Bridge is available to satisfy file I/O requests
     * when host-side Docker SFTP ports are unmapped or unreachable (e.g. localhost Docker).
     */
    public boolean isDockerBridgeAvailable(ThreddsServer server) {
        // Without a bridge, or without a server to hand it, no fallback is possible.
        if (dockerFileBridge == null || server == null) {
            return false;
        }
        // If it is explicitly a Docker container server, bridge is available. If it's remote, only bridge if host is local.
        if (server.getServerType() == ServerType.DOCKER) {
            // A DOCKER server qualifies whatever its host is, including a remote one.
            return true;
        }
        return isLocalhost(server.getHost());
    }

    /**
     * Tests if a connection to the specified server's SFTP service can be established.
     * Handles Docker Direct File Bridge fallback if SSH session fails.
     */
    public IStatus testConnection(ThreddsServer server) {
        // A missing server is reported as an ERROR status rather than an exception, like every
        // other outcome here.
        if (server == null) {
            return new Status(IStatus.ERROR, PLUGIN_ID, "No server provided.");
        }

        // Start time for the durations in the success and failure log lines.
        long start = System.currentTimeMillis();
        // These defaults repeat the ones in getOrCreateSession. Here they feed only the
        // placeholder check, the log lines and the error text, so they do not show a port or host
        // that the Docker endpoint resolver substitutes there.
        String host = (server.getHost() != null && !server.getHost().isEmpty()) ? server.getHost() : "localhost"; //$NON-NLS-1$
        // The configured port wins when positive; otherwise REMOTE_SFTP uses 22 and every other
        // type uses 2222. For example, a DOCKER server with port 0 is reported as 2222.
        int port = (server.getSftpPort() > 0) ? server.getSftpPort() : (server.getServerType() == ServerType.REMOTE_SFTP ? 22 : 2222);
        String user = (server.getSftpUser() != null && !server.getSftpUser().isEmpty()) ? server.getSftpUser() : "thredds"; //$NON-NLS-1$

        // A placeholder host yields a WARNING without any network attempt or bridge probe.
        if (isPlaceholderHost(host)) {
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Skipping connection test for placeholder host '" + host + "'."); //$NON-NLS-1$ //$NON-NLS-2$
            return new Status(IStatus.WARNING, PLUGIN_ID, 
                    "Server '" + server.getName() + "' is configured with placeholder host '" + host + //$NON-NLS-1$ //$NON-NLS-2$
                    "'. Please configure a reachable IP address or hostname."); //$NON-NLS-1$
        }

        ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
            "Testing SFTP connection to '" + server.getName() + "' (" + user + "@" + host + ":" + port + ")..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        ChannelSftp channel = null;
        try {
            // May reuse a cached session. It throws for a placeholder host reached after the
            // Docker override, and that exception lands in the catch below like any connection
            // error.
            Session session = getOrCreateSession(server);
            // A fresh channel per test; the finally block closes it but leaves the session cached
            // for later calls.
            channel = (ChannelSftp) session.openChannel("sftp"); //$NON-NLS-1$
            // 5000 ms limit for the SFTP subsystem to open on top of the already connected
            // session.
            channel.connect(5000);

            long duration = System.currentTimeMillis() - start;
            // pwd needs a round trip, so success means the SFTP subsystem answers, not just the
            // SSH transport.
            String pwd = channel.pwd();
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "SFTP Connection SUCCESS to '" + server.getName() + "' in " + duration + " ms (remote pwd: " + pwd + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return Status.OK_STATUS;

        } catch (Throwable t) {
            long duration = System.currentTimeMillis() - start;
            // Logged as a warning without stack trace, then fall back to the Docker bridge if possible.
            String rawMsg = t.getMessage() != null ? t.getMessage() : t.toString();
            
            // The failure is logged as a warning because the bridge may still satisfy the test.
            ThreddsLogUtil.warn(ThreddsSftpClient.class.getSimpleName(), 
                "SFTP Connection notice for '" + server.getName() + "' after " + duration + " ms: " + rawMsg); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                
            // With a bridge available, the test counts as passed if the bridge can list the
            // server's content path.
            if (isDockerBridgeAvailable(server)) {
                ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                    "Testing Docker Container Direct File Bridge for '" + server.getName() + "'..."); //$NON-NLS-1$ //$NON-NLS-2$
                try {
                    List<ThreddsRemoteFile> files = dockerFileBridge.listFiles(server, server.getRemoteContentPath());
                    // A non-null listing, even an empty one, is success. A null listing or an
                    // exception from the bridge falls through to the SFTP error below.
                    if (files != null) {
                        ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                            "Docker Direct File Bridge SUCCESS for '" + server.getName() + "' (" + files.size() + " root item(s) reachable)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        // Status code OK with an explanatory message rather than OK_STATUS, so
                        // isOK() is true while the dialog can still explain that the port is not
                        // mapped.
                        return new Status(IStatus.OK, PLUGIN_ID, 
                                "Direct Docker Bridge ACTIVE for '" + server.getName() + "'.\n\n" + //$NON-NLS-1$ //$NON-NLS-2$
                                "SFTP port " + port + " is not mapped/open on host, but container file system is directly connected via Docker (" + //$NON-NLS-1$ //$NON-NLS-2$
                                files.size() + " item(s) reachable)."); //$NON-NLS-1$
                    }
                } catch (Throwable e) {
                    // Container file bridge also failed
                }
            }

            // Built from the defaulted user, host and port, so a blank configuration is shown as
            // thredds@localhost with the default port.
            String userFriendlyMsg = "SFTP connection to " + user + "@" + host + ":" + port + " failed: " + rawMsg + 
                    ".\n\nTroubleshooting Tips:\n" +
                    "1. Ensure the SSH/SFTP server (vsftpd or openssh-server) is running on port " + port + ".\n" +
                    "2. If using Docker locally, click 'Deploy & Configure vsftpd' or switch Server Type to 'Docker'.\n" +
                    "3. If on a remote host, verify the port is open in firewall/security groups and SSH credentials are correct.";

            // The SFTP throwable is attached, not any bridge error, which was swallowed above.
            return new Status(IStatus.ERROR, PLUGIN_ID, userFriendlyMsg, t);
        } finally {
            // Only the channel is closed; the session stays in activeSessions so the next
            // operation skips the handshake.
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }
    }

    /**
     * Gets an existing active session or creates a new one for the specified server.
     */
    public synchronized Session getOrCreateSession(ThreddsServer server) throws Exception {
        // Synchronized, so two threads asking for the same server cannot both open a session and
        // overwrite each other's map entry.
        String key = server.getId();
        Session session = activeSessions.get(key);
        // Fingerprint of the raw, undefaulted fields; null fields appear as "null". For example,
        // changing the port from 2222 to 2223 or editing the password gives a different string, so
        // the cached session is replaced on the next call.
        String target = server.getSftpUser() + "@" + server.getHost() + ":" + server.getSftpPort() + " " + server.getSftpKeyPath() + " " + server.getSftpPassword(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        // Reuse needs a live connection and an unchanged fingerprint; a session opened with older
        // settings is never handed out.
        if (session != null && session.isConnected() && target.equals(sessionTargets.get(key))) {
            return session;
        }
        if (session != null) { // lost, or opened with the fields before they changed
            // Removed from the map before disconnecting, so lookups by other threads stop finding
            // it before it goes down.
            activeSessions.remove(key);
            session.disconnect();
        }

        // A new JSch object per connection, so identities added for one server do not carry over
        // to another.
        JSch jsch = new JSch();
        // Host keys are checked against the user's known_hosts, as ssh does with accept-new.
        jsch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts").getPath()); //$NON-NLS-1$ //$NON-NLS-2$

        // 1. Configure Key if specified
        boolean hasKey = server.getSftpKeyPath() != null && !server.getSftpKeyPath().trim().isEmpty();
        // The trimmed key path is passed to JSch, which loads the key here; an unreadable or
        // invalid key throws and nothing is cached.
        if (hasKey) {
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Adding SSH private key identity: " + server.getSftpKeyPath().trim()); //$NON-NLS-1$
            jsch.addIdentity(server.getSftpKeyPath().trim());
        }

        // 2. Resolve target host and port
        String user = (server.getSftpUser() != null && !server.getSftpUser().isEmpty()) ? server.getSftpUser() : "thredds"; //$NON-NLS-1$
        // Same defaults as testConnection and isSftpReachable: blank user becomes "thredds", blank
        // host "localhost", and the port follows the 22 or 2222 rule.
        String host = (server.getHost() != null && !server.getHost().isEmpty()) ? server.getHost() : "localhost"; //$NON-NLS-1$
        int port = (server.getSftpPort() > 0) ? server.getSftpPort() : (server.getServerType() == ServerType.REMOTE_SFTP ? 22 : 2222);

        // Check if running in Docker and mapped port is available
        if (server.getServerType() == ServerType.DOCKER && endpointResolver != null) {
            try {
                // The resolver reports where the container's SFTP service is reachable from this
                // machine; only its positive port and non-empty host replace the values above.
                ThreddsDockerEndpoint endpoint = endpointResolver.resolveEndpoint(server);
                if (endpoint != null) {
                    if (endpoint.getSftpPort() > 0) {
                        port = endpoint.getSftpPort();
                    }
                    if (endpoint.getHostOrIp() != null && !endpoint.getHostOrIp().isEmpty()) {
                        // Only override host if it's not localhost/127.0.0.1
                        if (!"localhost".equalsIgnoreCase(host) && !"127.0.0.1".equalsIgnoreCase(host)) { //$NON-NLS-1$ //$NON-NLS-2$
                            host = endpoint.getHostOrIp();
                        }
                    }
                }
            } catch (Throwable t) {
                // A resolver failure is not fatal; the connection goes ahead with the configured
                // or default host and port.
                ThreddsLogUtil.warn(ThreddsSftpClient.class.getSimpleName(), "Docker endpoint resolution notice: " + t.getMessage()); //$NON-NLS-1$
            }
        }

        // Checked after the Docker override, so the host actually dialled is the one tested. The
        // IOException reaches each caller's normal SFTP failure path.
        if (isPlaceholderHost(host)) {
            throw new IOException("Cannot connect to placeholder host '" + host + "'. Configure a valid remote server hostname or IP address."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), "Connecting SSH Session to " + user + "@" + host + ":" + port + "..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

        // Create Session
        session = jsch.getSession(user, host, port);

        // Set password if specified
        final String pass = (server.getSftpPassword() != null) ? server.getSftpPassword() : ""; //$NON-NLS-1$
        // An empty password is not set on the session, but the same value is still captured by the
        // prompt handler below.
        if (!pass.isEmpty()) {
            session.setPassword(pass);
        }

        // Setup UserInfo interactive handlers to circumvent TTY/Interactive pauses in headless GUI
        class SftpUserInfo implements UserInfo, UIKeyboardInteractive {
            @Override
            public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
                // No prompts means an empty answer array.
                if (prompt == null) return new String[0];
                String[] responses = new String[prompt.length];
                for (int i = 0; i < prompt.length; i++) {
                    // Every keyboard-interactive prompt gets the password, whatever it asks, so a
                    // server that asks something else receives the password as the answer.
                    responses[i] = pass;
                }
                return responses;
            }
            @Override
            public String getPassphrase() {
                // The passphrase for an encrypted private key is the same configured password
                // string.
                return pass;
            }
            @Override
            public String getPassword() {
                return pass;
            }
            @Override
            public boolean promptPassword(String message) {
                return true; // Grant approval automatically using preset credentials
            }
            @Override
            public boolean promptPassphrase(String message) {
                // Passphrase prompts are approved the same way, with getPassphrase supplying the
                // answer.
                return true;
            }
            @Override
            public boolean promptYesNo(String message) {
                // A new host's key (and the known_hosts file) is accepted and stored; a changed key
                // is refused.
                return !message.contains("REMOTE HOST IDENTIFICATION HAS CHANGED"); //$NON-NLS-1$
            }
            @Override
            public void showMessage(String message) {
                // no-op
            }
        }

        // Installed before connect, so password, passphrase and host-key questions are answered in
        // code instead of blocking on user input.
        session.setUserInfo(new SftpUserInfo());

        Properties config = new Properties();
        // "ask" sends unknown or changed host keys through promptYesNo above, which decides
        // against the known_hosts file set earlier.
        config.put("StrictHostKeyChecking", "ask"); //$NON-NLS-1$ //$NON-NLS-2$
        if (hasKey) {
            // With a key configured, public key authentication is tried first and the password
            // methods remain as fallbacks.
            config.put("PreferredAuthentications", "publickey,password,keyboard-interactive"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            // Without a key, publickey is left out of the list entirely.
            config.put("PreferredAuthentications", "password,keyboard-interactive"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        session.setConfig(config);
        // Socket read timeout for later traffic on the session, separate from the 5000 ms connect
        // limit below.
        session.setTimeout(10000); // 10s socket timeout
        
        // A failed connect throws before the session is stored, so nothing half-open is left in
        // the map.
        session.connect(5000);
        ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
            "SSH Session connected successfully to " + user + "@" + host + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

        // Session and fingerprint are stored together only after a successful connect; the
        // fingerprint check at the top depends on both being present.
        activeSessions.put(key, session);
        sessionTargets.put(key, target);
        return session;
    }

    /**
     * A null server is ignored. The fingerprint entry stays behind, but it is only compared while
     * a session exists for the same id.
     */
    public void closeSession(ThreddsServer server) {
        if (server != null) {
            Session session = activeSessions.remove(server.getId());
            if (session != null && session.isConnected()) {
                session.disconnect();
            }
        }
    }

    /**
     * Disconnects each cached session and empties the map. The probe caches are left alone, so
     * isSftpReachable may return a cached true for up to five seconds afterwards.
     */
    public void closeAllSessions() {
        for (Session s : activeSessions.values()) {
            if (s != null && s.isConnected()) {
                s.disconnect();
            }
        }
        activeSessions.clear();
    }

    /**
     * Checks if the server's SFTP port is actually reachable on the remote host.
     * Caches the result for 5 seconds to prevent flooding synchronous checks.
     */
    public boolean isSftpReachable(ThreddsServer server) {
        // Null server is treated as unreachable, which sends bridge-capable operations to the
        // bridge.
        if (server == null) return false;
        // If the server is considered an active SFTP session, it is reachable
        Session session = activeSessions.get(server.getId());
        // A connected cached session counts as reachable without a probe, even if its fingerprint
        // no longer matches the server's fields.
        if (session != null && session.isConnected()) {
            return true;
        }
        
        String key = server.getId();
        Long lastCheck = lastSftpCheckTime.get(key);
        // Results younger than 5000 ms are reused. For example, a probe at t=0 that failed makes
        // calls at t=3000 return false at once, while a call at t=5000 probes again.
        if (lastCheck != null && (System.currentTimeMillis() - lastCheck) < 5000) {
            Boolean cached = sftpAvailableCache.get(key);
            // A timestamp without a stored value falls through to a fresh probe.
            if (cached != null) return cached;
        }

        // Perform live fast socket check (400ms timeout)
        String host = (server.getHost() != null && !server.getHost().isEmpty()) ? server.getHost() : "localhost";
        // A placeholder host is cached as unreachable without any socket attempt, so a
        // bridge-capable server goes to the bridge.
        if (isPlaceholderHost(host)) {
            lastSftpCheckTime.put(key, System.currentTimeMillis());
            sftpAvailableCache.put(key, false);
            return false;
        }

        // Same port rule as elsewhere, but without the Docker endpoint override, so a DOCKER
        // server is probed on its configured or default port rather than the mapped one.
        int port = (server.getSftpPort() > 0) ? server.getSftpPort() : (server.getServerType() == ServerType.REMOTE_SFTP ? 22 : 2222);
        boolean reachable = false;
        // A bare TCP connect with a 400 ms limit: an open port counts as reachable even if SSH
        // authentication would later fail. try-with-resources closes the socket.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 400);
            reachable = true;
        } catch (Exception e) {
            reachable = false;
        }

        // Timestamp and result are written together so the next call within five seconds can reuse
        // them.
        lastSftpCheckTime.put(key, System.currentTimeMillis());
        sftpAvailableCache.put(key, reachable);
        return reachable;
    }

    /**
     * Lists the files and folders available at the given remote path. A listing that fails with no
     * Docker bridge to fall back on throws an IllegalStateException.
     */
    public List<ThreddsRemoteFile> listFiles(ThreddsServer server, String remoteDirectory) {
        // Fast fallback routing: if socket check indicates SFTP is unreachable and container bridge is active, bypass SSH directly!
        if (isDockerBridgeAvailable(server) && !isSftpReachable(server)) {
            // The bridge's list is returned as it comes, without the dot filtering and the
            // directory-first sort applied to SFTP listings below.
            return dockerFileBridge.listFiles(server, remoteDirectory);
        }

        // Filled from the SFTP listing; stays empty when the directory has no entries besides "."
        // and "..".
        List<ThreddsRemoteFile> result = new ArrayList<>();
        ChannelSftp channel = null;
        try {
            Session session = getOrCreateSession(server);
            channel = (ChannelSftp) session.openChannel("sftp"); //$NON-NLS-1$
            channel.connect(5000);

            // A null or empty directory lists the server's data path. The log line and error
            // message below still show the argument as given.
            String targetDir = (remoteDirectory != null && !remoteDirectory.isEmpty()) ? remoteDirectory : server.getRemoteDataPath();
            
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Listing remote directory on '" + server.getName() + "': " + targetDir); //$NON-NLS-1$ //$NON-NLS-2$

            // Attempt standard absolute listing, fall back to a path relative to the SFTP home directory.
            Vector<ChannelSftp.LsEntry> entries = null;
            try {
                // First attempt: the path exactly as given.
                entries = channel.ls(targetDir);
            } catch (Exception lse) {
                // fallback: try to calculate relative path from server default folder
                String home = server.getSftpHomeDir();
                // Retry only when the target begins with the SFTP home directory. The prefix is
                // stripped so the path resolves against the session's starting directory. For
                // example, with home "/home/thredds", "/home/thredds/data" becomes "data", while
                // "/home/thredds" or "/home/thredds/" becomes ".".
                if (home != null && targetDir.startsWith(home)) {
                    String rel = targetDir.substring(home.length());
                    if (rel.isEmpty() || rel.equals("/")) { //$NON-NLS-1$
                        rel = "."; //$NON-NLS-1$
                    } else if (rel.startsWith("/")) { //$NON-NLS-1$
                        rel = rel.substring(1);
                    }
                    entries = channel.ls(rel);
                } else {
                    // Paths outside the home directory keep the original listing error.
                    throw lse;
                }
            }

            if (entries != null) {
                for (ChannelSftp.LsEntry entry : entries) {
                    String name = entry.getFilename();
                    // The self and parent entries would otherwise appear as folders and lead
                    // recursive walks in circles.
                    if (".".equals(name) || "..".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
                        continue;
                    }

                    SftpATTRS attrs = entry.getAttrs();
                    boolean isDir = attrs.isDir();
                    long size = attrs.getSize();
                    // SFTP times are in seconds. The long literal makes the multiplication 64-bit,
                    // since 1,700,000,000 × 1000 would overflow an int.
                    Date mTime = new Date(attrs.getMTime() * 1000L); // attrs returns time in seconds

                    // Joins without doubling the separator: "/data/" + "a.nc" gives "/data/a.nc",
                    // as does "/data" + "a.nc".
                    String fullPath = targetDir.endsWith("/") ? targetDir + name : targetDir + "/" + name; //$NON-NLS-1$ //$NON-NLS-2$

                    result.add(new ThreddsRemoteFile(server, name, fullPath, isDir, size, mTime));
                }
            }

            // Sort directories first, then files alphabetically (case-insensitive)
            result.sort((a, b) -> {
                // Directories sort before files, then names compare ignoring case; for example
                // [b.nc, A/, a.nc] becomes [A/, a.nc, b.nc].
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            });

            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Found " + result.size() + " items in " + targetDir + " on '" + server.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        } catch (Exception e) {
            // Any SFTP failure, including a session that could not connect, is logged before the
            // bridge is tried.
            ThreddsLogUtil.warn(ThreddsSftpClient.class.getSimpleName(), 
                "SFTP listFiles failed on '" + server.getName() + "' (" + remoteDirectory + "): " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            
            // Exceptions from the bridge here propagate unwrapped, not as the
            // IllegalStateException below.
            if (isDockerBridgeAvailable(server)) {
                ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                    "Falling back to Docker container file listing for '" + server.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                return dockerFileBridge.listFiles(server, remoteDirectory);
            }
            // Without a bridge, the SFTP error is wrapped with the path and server name and kept
            // as the cause.
            throw new IllegalStateException("SFTP listing of " + remoteDirectory + " on '" + server.getName() + "' failed: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } finally {
            // Runs on success, failure and bridge return alike; the session stays cached.
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }

        return result;
    }

    public String executeRemoteCommand(ThreddsServer server, String command) throws Exception {
        // Invalid input returns null rather than throwing, so callers must check for null.
        if (server == null || command == null || command.trim().isEmpty()) {
            return null;
        }
        
        // Fast fallback routing: if socket check indicates SFTP/SSH is unreachable and container bridge is active, bypass SSH directly!
        if (isDockerBridgeAvailable(server) && !isSftpReachable(server)) {
            try {
                // Any failure from the bridge is swallowed and the SSH route below is tried
                // anyway.
                return dockerFileBridge.executeCommand(server, command);
            } catch(Throwable t) {
                // bypass fallback
            }
        }

        // Opened outside the try, so a connection failure propagates with no channel to close.
        Session session = getOrCreateSession(server);
        ChannelExec channel = (ChannelExec) session.openChannel("exec"); //$NON-NLS-1$
        try {
        channel.setCommand(command);
        // The remote command's standard error goes to this process's System.err and is not part of
        // the returned string.
        channel.setErrStream(System.err);
        
        // Taken before connect so the reader is attached before the command starts producing
        // output.
        java.io.InputStream in = channel.getInputStream();
        channel.connect(5000);
        
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Polls until the channel closes: drain whatever bytes are available, loop again if the
        // channel closed with data still pending, otherwise sleep 100 ms. There is no time limit,
        // so the call returns only once the remote side closes the channel.
        while (true) {
            while (in.available() > 0) {
                int i = in.read(buffer, 0, 1024);
                if (i < 0) {
                    break;
                }
                out.write(buffer, 0, i);
            }
            if (channel.isClosed()) {
                if (in.available() > 0) {
                    continue;
                }
                break;
            }
            try { Thread.sleep(100); } catch (Exception e) {}
        }
        // The collected stdout is decoded as UTF-8.
        return out.toString(java.nio.charset.StandardCharsets.UTF_8.name());
        } finally {
            // Each command gets its own exec channel, closed here; the session stays cached.
            channel.disconnect();
        }
    }

    /**
     * maxDepth 0 returns only the entries of remoteDir, 1 adds the entries of its subdirectories,
     * and a negative depth returns an empty list.
     */
    public List<ThreddsRemoteFile> listFilesRecursive(ThreddsServer server, String remoteDir, int maxDepth) {
        List<ThreddsRemoteFile> results = new ArrayList<>();
        collectFilesRecursive(server, remoteDir, maxDepth, results);
        return results;
    }

    private void collectFilesRecursive(ThreddsServer server, String currentDir, int depthRemaining, List<ThreddsRemoteFile> collector) {
        // Guards every level of the recursion, not just the first call.
        if (depthRemaining < 0 || server == null || currentDir == null) {
            return;
        }
        try {
            // Each directory goes through listFiles on its own, so every level makes its own
            // SFTP-or-bridge choice and opens its own channel.
            List<ThreddsRemoteFile> items = listFiles(server, currentDir);
            if (items == null) return;
            for (ThreddsRemoteFile item : items) {
                collector.add(item);
                // Directories whose names end in "_fragments" are included in the result but not
                // descended into.
                if (item.isDirectory() && depthRemaining > 0 && !item.getName().endsWith("_fragments")) { //$NON-NLS-1$
                    collectFilesRecursive(server, item.getFullPath(), depthRemaining - 1, collector);
                }
            }
        } catch (Throwable t) {
            // A failure in one directory is logged and skipped; entries already collected and
            // sibling directories are kept.
            ThreddsLogUtil.warn(ThreddsSftpClient.class.getSimpleName(), "Notice collecting recursive files in " + currentDir + ": " + t.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Creates a directory on the remote server matching the given absolute path.
     */
    public IStatus createDirectory(ThreddsServer server, String remoteDirectoryPath) {
        // Bridge route when SFTP is not answering; the bridge's boolean becomes OK or ERROR.
        if (isDockerBridgeAvailable(server) && !isSftpReachable(server)) {
            boolean ok = dockerFileBridge.createDirectory(server, remoteDirectoryPath);
            return ok ? Status.OK_STATUS : new Status(IStatus.ERROR, PLUGIN_ID, "Failed to create directory in container: " + remoteDirectoryPath); //$NON-NLS-1$
        }

        ChannelSftp channel = null;
        try {
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Creating remote directory on '" + server.getName() + "': " + remoteDirectoryPath); //$NON-NLS-1$ //$NON-NLS-2$

            Session session = getOrCreateSession(server);
            channel = (ChannelSftp) session.openChannel("sftp"); //$NON-NLS-1$
            channel.connect(5000);

            // Creates each missing level and throws IllegalStateException if the final path is
            // still missing, which the catch below handles like any SFTP error.
            ensureRemoteDirectoryExists(channel, remoteDirectoryPath);

            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Successfully created remote directory on '" + server.getName() + "': " + remoteDirectoryPath); //$NON-NLS-1$ //$NON-NLS-2$
            return Status.OK_STATUS;

        } catch (Exception e) {
            ThreddsLogUtil.warn(ThreddsSftpClient.class.getSimpleName(), 
                "SFTP createDirectory failed on '" + server.getName() + "': " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            
            // A bridge that also fails leaves the ERROR status built from the SFTP exception.
            if (isDockerBridgeAvailable(server)) {
                ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                    "Falling back to Docker container direct mkdir for '" + server.getName() + "': " + remoteDirectoryPath); //$NON-NLS-1$ //$NON-NLS-2$
                boolean ok = dockerFileBridge.createDirectory(server, remoteDirectoryPath);
                if (ok) {
                    return Status.OK_STATUS;
                }
            }
            
            return new Status(IStatus.ERROR, PLUGIN_ID, "Failed to create directory: " + e.getMessage(), e); //$NON-NLS-1$
        } finally {
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }
    }

    /**
     * Deletes a file or directory recursively on the remote server.
     */
    public IStatus deleteFile(ThreddsServer server, String remotePath, boolean isDirectory) {
        // Bridge route; the bridge call receives no directory flag, so it is given only the path.
        if (isDockerBridgeAvailable(server) && !isSftpReachable(server)) {
            boolean ok = dockerFileBridge.deleteFile(server, remotePath);
            return ok ? Status.OK_STATUS : new Status(IStatus.ERROR, PLUGIN_ID, "Failed to delete path in container: " + remotePath); //$NON-NLS-1$
        }

        ChannelSftp channel = null;
        try {
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Deleting remote " + (isDirectory ? "directory" : "file") + " on '" + server.getName() + "': " + remotePath); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

            Session session = getOrCreateSession(server);
            channel = (ChannelSftp) session.openChannel("sftp"); //$NON-NLS-1$
            channel.connect(5000);

            // Directories are emptied depth-first before rmdir, since SFTP removes only empty
            // directories.
            if (isDirectory) {
                deleteDirectoryRecursive(channel, remotePath);
            } else {
                // rm is for files only; a directory passed with isDirectory false fails here and
                // goes to the bridge retry.
                channel.rm(remotePath);
            }

            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Successfully deleted remote path on '" + server.getName() + "': " + remotePath); //$NON-NLS-1$ //$NON-NLS-2$
            return Status.OK_STATUS;

        } catch (Exception e) {
            ThreddsLogUtil.warn(ThreddsSftpClient.class.getSimpleName(), 
                "SFTP deleteFile failed on '" + server.getName() + "': " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            
            if (isDockerBridgeAvailable(server)) {
                ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                    "Falling back to Docker container direct delete for '" + server.getName() + "': " + remotePath); //$NON-NLS-1$ //$NON-NLS-2$
                boolean ok = dockerFileBridge.deleteFile(server, remotePath);
                if (ok) {
                    return Status.OK_STATUS;
                }
            }
            
            return new Status(IStatus.ERROR, PLUGIN_ID, "Failed to delete: " + e.getMessage(), e); //$NON-NLS-1$
        } finally {
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }
    }

    /**
     * Lists, deletes children depth-first, then removes the directory itself. A failure part-way
     * leaves the part not yet reached in place and propagates to deleteFile, which may retry
     * through the bridge.
     */
    private void deleteDirectoryRecursive(ChannelSftp channel, String remoteDir) throws Exception {
        @SuppressWarnings("unchecked")
        Vector<ChannelSftp.LsEntry> entries = channel.ls(remoteDir);
        // A null listing skips straight to removing the directory itself.
        if (entries != null) {
            for (ChannelSftp.LsEntry entry : entries) {
                String name = entry.getFilename();
                if (".".equals(name) || "..".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
                    continue;
                }
                String fullPath = remoteDir.endsWith("/") ? remoteDir + name : remoteDir + "/" + name; //$NON-NLS-1$ //$NON-NLS-2$
                // Subdirectories recurse; everything else, including links, is removed with rm.
                if (entry.getAttrs().isDir()) {
                    deleteDirectoryRecursive(channel, fullPath);
                } else {
                    channel.rm(fullPath);
                }
            }
        }
        // Only reached after every child was removed; otherwise an exception has already left the
        // method.
        channel.rmdir(remoteDir);
    }

    /**
     * Creates the given workspace container and any missing parent folders.
     */
    public void ensureContainerTreeExists(IContainer container, IProgressMonitor monitor) throws Exception {
        // Nothing to do for null, the workspace root, or a container that already exists.
        if (container == null || container instanceof IWorkspaceRoot || container.exists()) {
            return;
        }
        // Only folders are created. A missing project is left as it is, and the method returns
        // without error.
        if (container instanceof IFolder) {
            IFolder folder = (IFolder) container;
            IContainer parent = folder.getParent();
            if (!parent.exists()) {
                // Parents are created first through recursion. For example, for /proj/a/b with a
                // missing, a is created, then b.
                ensureContainerTreeExists(parent, monitor);
            }
            if (!folder.exists()) {
                // Created with force and local set to true, reporting to the given monitor.
                folder.create(true, true, monitor);
            }
        }
    }

    /**
     * Downloads a remote VFS file to a local Eclipse IFile. Handles local Docker Direct File Bridge fallback.
     */
    public IStatus downloadFile(ThreddsServer server, String remoteFilePath, IFile targetFile, IProgressMonitor monitor) {
        // Bridge route when SFTP is not answering; the whole file is read into memory.
        if (isDockerBridgeAvailable(server) && !isSftpReachable(server)) {
            try {
                // Parent folders are created before the read, so a failed read can leave new empty
                // folders behind.
                ensureContainerTreeExists(targetFile.getParent(), monitor);
                byte[] bytes = dockerFileBridge.readFile(server, remoteFilePath);
                // A null result is reported as not found or empty; an empty array is written as an
                // empty file.
                if (bytes == null) {
                    return new Status(IStatus.ERROR, PLUGIN_ID, "File not found or empty: " + remoteFilePath); //$NON-NLS-1$
                }
                try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
                    // An existing file is replaced with force and history kept; a new one is
                    // created with force.
                    if (targetFile.exists()) {
                        targetFile.setContents(in, true, true, monitor);
                    } else {
                        targetFile.create(in, true, monitor);
                    }
                }
                return Status.OK_STATUS;
            } catch (Exception e) {
                return new Status(IStatus.ERROR, PLUGIN_ID, "Download failed: " + e.getMessage(), e); //$NON-NLS-1$
            }
        }

        ChannelSftp channel = null;
        // Start time for the elapsed figure in the success log.
        long start = System.currentTimeMillis();
        try {
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Downloading remote file from '" + server.getName() + "': " + remoteFilePath + " -> " + targetFile.getFullPath()); //$NON-NLS-1$ //$NON-NLS-2$

            // Parent folders are made before any network work, as on the bridge route.
            ensureContainerTreeExists(targetFile.getParent(), monitor);

            byte[] bytes = null;
            try {
                Session session = getOrCreateSession(server);
                channel = (ChannelSftp) session.openChannel("sftp"); //$NON-NLS-1$
                channel.connect(5000);
                // The whole remote file is buffered in memory before the workspace write, so a
                // file needs that much heap.
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                channel.get(remoteFilePath, out);
                bytes = out.toByteArray();
            } catch (Exception sftpEx) {
                ThreddsLogUtil.warn(ThreddsSftpClient.class.getSimpleName(), 
                    "SFTP download failed, checking Docker bridge: " + sftpEx.getMessage()); //$NON-NLS-1$
                // Without a bridge, the original SFTP exception is rethrown and reported as the
                // download failure.
                if (!isDockerBridgeAvailable(server)) {
                    throw sftpEx;
                }
                // A null from the bridge is turned into an exception by the check just below.
                bytes = dockerFileBridge.readFile(server, remoteFilePath);
            }

            if (bytes == null) {
                throw new Exception("File content is null for " + remoteFilePath); //$NON-NLS-1$
            }

            // Same replace-or-create write as the bridge route.
            try (ByteArrayInputStream bIn = new ByteArrayInputStream(bytes)) {
                if (targetFile.exists()) {
                    targetFile.setContents(bIn, true, true, monitor);
                } else {
                    targetFile.create(bIn, true, monitor);
                }
            }

            long elapsed = System.currentTimeMillis() - start;
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Downloaded " + bytes.length + " bytes in " + elapsed + " ms (" + remoteFilePath + " -> " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                targetFile.getFullPath() + ")"); //$NON-NLS-1$

            return Status.OK_STATUS;

        } catch (Exception e) {
            ThreddsLogUtil.error(ThreddsSftpClient.class.getSimpleName(), 
                "Failed to download remote file " + remoteFilePath + " from '" + server.getName() + "': " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return new Status(IStatus.ERROR, PLUGIN_ID, "Download failed: " + e.getMessage(), e); //$NON-NLS-1$
        } finally {
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }
    }

    /**
     * Downloads a remote directory recursively to a local Eclipse IContainer.
     */
    public IStatus downloadRemoteDirectory(ThreddsServer server, String remoteDirPath, IContainer targetContainer, IProgressMonitor monitor) {
        try {
            // The target container is created first, so even an empty remote directory yields a
            // local folder.
            ensureContainerTreeExists(targetContainer, monitor);

            // A failed listing throws, which the catch below turns into an ERROR status.
            List<ThreddsRemoteFile> children = listFiles(server, remoteDirPath);
            // A null listing counts as success with nothing copied.
            if (children == null) return Status.OK_STATUS;

            for (ThreddsRemoteFile child : children) {
                // Cancellation is checked between entries, so files already written stay in place.
                if (monitor != null && monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }

                if (child.isDirectory()) {
                    // Local names come straight from the remote entry names.
                    IFolder subFolder = targetContainer.getFolder(new org.eclipse.core.runtime.Path(child.getName()));
                    ensureContainerTreeExists(subFolder, monitor);
                    // The first failing child stops the whole walk, and its status is returned
                    // unchanged.
                    IStatus childStatus = downloadRemoteDirectory(server, child.getFullPath(), subFolder, monitor);
                    if (!childStatus.isOK()) {
                        return childStatus;
                    }
                } else {
                    IFile file = targetContainer.getFile(new org.eclipse.core.runtime.Path(child.getName()));
                    // Each file goes through downloadFile, which makes its own SFTP-or-bridge
                    // choice.
                    IStatus childStatus = downloadFile(server, child.getFullPath(), file, monitor);
                    if (!childStatus.isOK()) {
                        return childStatus;
                    }
                }
            }
            return Status.OK_STATUS;
        } catch (Exception e) {
            ThreddsLogUtil.error(ThreddsSftpClient.class.getSimpleName(), 
                "Failed downloading remote directory " + remoteDirPath + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
            return new Status(IStatus.ERROR, PLUGIN_ID, "Failed downloading directory: " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    /**
     * Convenience method for downloading a remote ThreddsRemoteFile to local workspace.
     */
    public IStatus downloadRemoteResource(ThreddsServer server, ThreddsRemoteFile remoteFile, IContainer targetContainer, IProgressMonitor monitor) {
        // Nothing to download or nowhere to put it is reported as success.
        if (remoteFile == null || targetContainer == null) {
            return Status.OK_STATUS;
        }
        try {
            ensureContainerTreeExists(targetContainer, monitor);
            // A directory is recreated as a same-named subfolder and its tree is downloaded into
            // it; a file lands directly in the target container.
            if (remoteFile.isDirectory()) {
                IFolder subFolder = targetContainer.getFolder(new org.eclipse.core.runtime.Path(remoteFile.getName()));
                ensureContainerTreeExists(subFolder, monitor);
                return downloadRemoteDirectory(server, remoteFile.getFullPath(), subFolder, monitor);
            } else {
                IFile file = targetContainer.getFile(new org.eclipse.core.runtime.Path(remoteFile.getName()));
                return downloadFile(server, remoteFile.getFullPath(), file, monitor);
            }
        } catch (Exception e) {
            ThreddsLogUtil.error(ThreddsSftpClient.class.getSimpleName(), 
                "Failed downloading remote resource " + remoteFile.getName() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
            return new Status(IStatus.ERROR, PLUGIN_ID, "Failed downloading resource: " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    /**
     * Downloads a remote directory recursively directly to a local OS-level filesystem directory.
     */
    public IStatus downloadRemoteDirectoryToLocal(ThreddsServer server, String remoteDirPath, java.io.File localDestDir, IProgressMonitor monitor) {
        // Unlike the workspace variants, missing arguments are reported as an ERROR.
        if (server == null || remoteDirPath == null || localDestDir == null) {
            return new Status(IStatus.ERROR, PLUGIN_ID, "Invalid parameters for downloadRemoteDirectoryToLocal");
        }
        try {
            // The result of mkdirs is not consulted; a directory that could not be made surfaces
            // as an exception from Files.write below.
            if (!localDestDir.exists()) {
                localDestDir.mkdirs();
            }
            List<ThreddsRemoteFile> children = listFiles(server, remoteDirPath);
            if (children != null) {
                for (ThreddsRemoteFile child : children) {
                    if (monitor != null && monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }
                    if (child.isDirectory()) {
                        // The recursive call creates the subdirectory through its own mkdirs.
                        java.io.File subDir = new java.io.File(localDestDir, child.getName());
                        IStatus childStatus = downloadRemoteDirectoryToLocal(server, child.getFullPath(), subDir, monitor);
                        if (!childStatus.isOK()) {
                            return childStatus;
                        }
                    } else {
                        java.io.File targetFile = new java.io.File(localDestDir, child.getName());
                        // readFileBytes makes its own SFTP-or-bridge choice for each file and
                        // returns null only for an invalid path, in which case nothing is written.
                        byte[] data = readFileBytes(server, child.getFullPath());
                        if (data != null) {
                            // Creates the file or truncates an existing one.
                            java.nio.file.Files.write(targetFile.toPath(), data);
                        }
                    }
                }
            }
            return Status.OK_STATUS;
        } catch (Exception e) {
            ThreddsLogUtil.error(ThreddsSftpClient.class.getSimpleName(), 
                "Failed downloading remote directory " + remoteDirPath + " to local: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
            return new Status(IStatus.ERROR, PLUGIN_ID, "Failed downloading directory: " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    /**
     * Reads the raw bytes of a file on the remote THREDDS server.
     */
    public byte[] readFileBytes(ThreddsServer server, String remoteFilePath) throws Exception {
        // Invalid arguments return null instead of throwing.
        if (server == null || remoteFilePath == null || remoteFilePath.trim().isEmpty()) {
            return null;
        }

        // On the bridge route a null read becomes an exception, whereas remoteFileExists treats
        // the same null as a missing file.
        if (isDockerBridgeAvailable(server) && !isSftpReachable(server)) {
            byte[] bytes = dockerFileBridge.readFile(server, remoteFilePath);
            if (bytes != null) {
                return bytes;
            }
            throw new Exception("File content is null or unreadable for " + remoteFilePath); //$NON-NLS-1$
        }

        ChannelSftp channel = null;
        // Collects the whole file in memory.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Reading remote file bytes from '" + server.getName() + "': " + remoteFilePath); //$NON-NLS-1$ //$NON-NLS-2$
            Session session = getOrCreateSession(server);
            channel = (ChannelSftp) session.openChannel("sftp"); //$NON-NLS-1$
            channel.connect(5000);
            channel.get(remoteFilePath, out);
            
            byte[] bytes = out.toByteArray();
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Successfully read " + bytes.length + " bytes from " + remoteFilePath); //$NON-NLS-1$ //$NON-NLS-2$
            return bytes;
        } catch (Exception e) {
            ThreddsLogUtil.warn(ThreddsSftpClient.class.getSimpleName(), 
                "SFTP readFileBytes failed on '" + server.getName() + "': " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            
            // The bridge retry returns only non-null content; otherwise the original SFTP
            // exception is rethrown below.
            if (isDockerBridgeAvailable(server)) {
                ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                    "Falling back to Docker container direct read for '" + server.getName() + "': " + remoteFilePath); //$NON-NLS-1$ //$NON-NLS-2$
                byte[] bytes = dockerFileBridge.readFile(server, remoteFilePath);
                if (bytes != null) {
                    return bytes;
                }
            }
            throw e;
        } finally {
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }
    }

    /**
     * Reads the text content of a file on the remote THREDDS server.
     */
    public String readFileContent(ThreddsServer server, String remoteFilePath) throws Exception {
        // Decodes as UTF-8 whatever the file's real encoding; a null from readFileBytes passes
        // through as null.
        byte[] bytes = readFileBytes(server, remoteFilePath);
        return bytes != null ? new String(bytes, java.nio.charset.StandardCharsets.UTF_8) : null;
    }

    /**
     * Checks if a file exists on the remote server. Handles local Direct Docker File Bridge fallback.
     */
    public boolean remoteFileExists(ThreddsServer server, String remoteFilePath) {
        // Invalid arguments count as not existing.
        if (server == null || remoteFilePath == null || remoteFilePath.trim().isEmpty()) {
            return false;
        }

        // On the bridge route, existence is tested by reading the whole file: non-null content
        // means present, and any exception means absent.
        if (isDockerBridgeAvailable(server) && !isSftpReachable(server)) {
            try {
                byte[] bytes = dockerFileBridge.readFile(server, remoteFilePath);
                return bytes != null;
            } catch (Exception e) {
                return false;
            }
        }

        ChannelSftp channel = null;
        try {
            Session session = getOrCreateSession(server);
            channel = (ChannelSftp) session.openChannel("sftp"); //$NON-NLS-1$
            channel.connect(5000);
            // stat succeeds for files and directories alike, so a directory path also returns
            // true.
            channel.stat(remoteFilePath);
            return true;
        } catch (Exception e) {
            // Every SFTP failure, including a connection failure, is read as "absent" unless the
            // bridge can read the file.
            if (isDockerBridgeAvailable(server)) {
                try {
                    byte[] bytes = dockerFileBridge.readFile(server, remoteFilePath);
                    return bytes != null;
                } catch (Exception e2) {
                    // treat as missing
                }
            }
            return false;
        } finally {
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }
    }

    /**
     * Creates a timestamped backup of an existing remote file.
     */
    public String createTimestampedBackup(ThreddsServer server, String remoteFilePath) throws Exception {
        // Returns null when there is nothing to back up; the existence check is a separate remote
        // round trip.
        if (server == null || remoteFilePath == null || !remoteFileExists(server, remoteFilePath)) {
            return null;
        }

        // Local clock and time zone, to the second, so two backups of the same file within one
        // second share a name and the second overwrites the first.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss"); //$NON-NLS-1$
        String timestamp = sdf.format(new java.util.Date());
        // Sits beside the original as <name>.<yyyyMMdd_HHmmss>.bak in the same directory.
        String backupPath = remoteFilePath + "." + timestamp + ".bak"; //$NON-NLS-1$ //$NON-NLS-2$

        // The copy is a read followed by a write, each with its own routing and channel, so the
        // content travels through this machine.
        String existingContent = readFileContent(server, remoteFilePath);
        writeFileContent(server, backupPath, existingContent);

        ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
            "Created timestamped backup of " + remoteFilePath + " at " + backupPath); //$NON-NLS-1$ //$NON-NLS-2$
        return backupPath;
    }

    /**
     * Ensures a remote directory exists (alias for createDirectory).
     */
    public IStatus ensureRemoteDirectoryExists(ThreddsServer server, String remoteDirectoryPath) {
        // Returns createDirectory's status, unlike the channel overload below, which throws.
        return createDirectory(server, remoteDirectoryPath);
    }

    /**
     * Ensures that the parent directory exists and backs up any existing file before deploying new content.
     */
    public DeploymentResult deployConfigurationFile(ThreddsServer server, String remoteFilePath, String content) throws Exception {
        if (server == null) {
            throw new IllegalArgumentException("Target server cannot be null"); //$NON-NLS-1$
        }
        if (remoteFilePath == null || remoteFilePath.trim().isEmpty()) {
            throw new IllegalArgumentException("Remote file path cannot be empty"); //$NON-NLS-1$
        }

        // Ensure parent directory exists
        String parentDir = remoteFilePath.substring(0, Math.max(0, remoteFilePath.lastIndexOf('/')));
        // The parent is the text before the last slash. For example, "/srv/content/catalog.xml"
        // gives "/srv/content", while "catalog.xml" and "/catalog.xml" give "" and skip creation.
        if (!parentDir.isEmpty()) {
            // The returned status is not checked; a parent that could not be created shows up as a
            // failure of the write below.
            ensureRemoteDirectoryExists(server, parentDir);
        }

        String backupPath = null;
        try {
            // A failed existence check or backup is only logged below, and the deployment goes
            // ahead without a backup.
            if (remoteFileExists(server, remoteFilePath)) {
                backupPath = createTimestampedBackup(server, remoteFilePath);
            }
        } catch (Exception e) {
            ThreddsLogUtil.warn(ThreddsSftpClient.class.getSimpleName(), 
                "Warning: Could not create backup before overwriting " + remoteFilePath + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Write the new contents
        writeFileContent(server, remoteFilePath, content);
        // backupPath is null when there was no earlier file or the backup failed.
        return new DeploymentResult(remoteFilePath, backupPath);
    }

    public void writeFileBytes(ThreddsServer server, String remoteFilePath, byte[] bytes) throws Exception {
        // Bridge route. The parent is created first and its result is not checked; null bytes are
        // written as an empty file, and a false from writeFile becomes an exception.
        if (isDockerBridgeAvailable(server) && !isSftpReachable(server)) {
            String parentDir = remoteFilePath.substring(0, Math.max(0, remoteFilePath.lastIndexOf('/')));
            if (!parentDir.isEmpty()) {
                dockerFileBridge.createDirectory(server, parentDir);
            }
            boolean ok = dockerFileBridge.writeFile(server, remoteFilePath, bytes != null ? bytes : new byte[0]);
            if (ok) return;
            throw new Exception("Failed to write file via Docker bridge: " + remoteFilePath); //$NON-NLS-1$
        }

        ChannelSftp channel = null;
        try {
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Writing remote file bytes to '" + server.getName() + "': " + remoteFilePath + " (" + (bytes != null ? bytes.length : 0) + " bytes)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            Session session = getOrCreateSession(server);
            channel = (ChannelSftp) session.openChannel("sftp"); //$NON-NLS-1$
            channel.connect(5000);

            // Same parent derivation as deployConfigurationFile. The channel overload throws
            // IllegalStateException if the parent cannot be made, which sends the write to the
            // bridge retry below.
            String parentDir = remoteFilePath.substring(0, Math.max(0, remoteFilePath.lastIndexOf('/')));
            if (!parentDir.isEmpty()) {
                ensureRemoteDirectoryExists(channel, parentDir);
            }

            // Null content is written as a zero-byte file; OVERWRITE replaces any existing file.
            try (java.io.InputStream in = new ByteArrayInputStream(bytes != null ? bytes : new byte[0])) {
                channel.put(in, remoteFilePath, ChannelSftp.OVERWRITE);
            }
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Successfully written remote file via SFTP: " + remoteFilePath); //$NON-NLS-1$
        } catch (Exception e) {
            ThreddsLogUtil.warn(ThreddsSftpClient.class.getSimpleName(), 
                "SFTP writeFileBytes failed on '" + server.getName() + "': " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            
            // The bridge retry repeats the parent creation and the write. If it returns false, or
            // there is no bridge, the original SFTP exception is rethrown.
            if (isDockerBridgeAvailable(server)) {
                ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                    "Falling back to Docker container direct write for '" + server.getName() + "': " + remoteFilePath); //$NON-NLS-1$ //$NON-NLS-2$
                String parentDir = remoteFilePath.substring(0, Math.max(0, remoteFilePath.lastIndexOf('/')));
                if (!parentDir.isEmpty()) {
                    dockerFileBridge.createDirectory(server, parentDir);
                }
                boolean ok = dockerFileBridge.writeFile(server, remoteFilePath, bytes != null ? bytes : new byte[0]);
                if (ok) {
                    ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                        "Successfully written remote file via Docker bridge: " + remoteFilePath); //$NON-NLS-1$
                    return;
                }
            }
            throw e;
        } finally {
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }
    }

    /**
     * Writes text content directly to a remote path (overwriting existing).
     */
    public void writeFileContent(ThreddsServer server, String remoteFilePath, String content) throws Exception {
        // Null content becomes an empty file, and text is always encoded as UTF-8.
        byte[] bytes = (content != null) ? content.getBytes(java.nio.charset.StandardCharsets.UTF_8) : new byte[0];
        writeFileBytes(server, remoteFilePath, bytes);
    }

    /**
     * Uploads a workspace resource (File or Folder) to a remote directory.
     */
    public IStatus uploadResource(ThreddsServer server, IResource resource, String targetDirectory, IProgressMonitor monitor) {
        // A null or empty target falls back to the server's data path. The log below still shows
        // the argument as given.
        String baseDir = (targetDirectory != null && !targetDirectory.isEmpty()) ? targetDirectory : server.getRemoteDataPath();

        // Bridge route; the registry is notified here because this path returns before the
        // notification further down.
        if (isDockerBridgeAvailable(server) && !isSftpReachable(server)) {
            try {
                uploadViaDockerBridge(resource, baseDir, server, monitor);
                ThreddsServerRegistry.getInstance().notifyServerChanged(server);
                return Status.OK_STATUS;
            } catch (Exception e) {
                return new Status(IStatus.ERROR, PLUGIN_ID, "Failed uploading resource via Docker bridge: " + e.getMessage(), e); //$NON-NLS-1$
            }
        }

        ChannelSftp channel = null;
        try {
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Pushing/Uploading workspace resource " + resource.getFullPath() + " to '" + server.getName() + "' target dir: " + targetDirectory); //$NON-NLS-1$ //$NON-NLS-2$

            // The inner try separates SFTP failures, which may be retried through the bridge, from
            // failures of the bridge itself, which reach the outer catch.
            try {
                Session session = getOrCreateSession(server);
                channel = (ChannelSftp) session.openChannel("sftp"); //$NON-NLS-1$
                channel.connect(5000);

                // Ensure target directory exists
                ensureRemoteDirectoryExists(channel, baseDir);

                // A file is placed directly in baseDir; a container becomes a same-named
                // subdirectory with its members below it.
                if (resource instanceof IFile) {
                    uploadSingleFile(channel, (IFile) resource, baseDir, server, monitor);
                } else if (resource instanceof IContainer) {
                    uploadContainerRecursive(channel, (IContainer) resource, baseDir, server, monitor);
                }
            } catch (Exception sftpEx) {
                ThreddsLogUtil.warn(ThreddsSftpClient.class.getSimpleName(), 
                    "SFTP upload failed, attempting Docker container bridge: " + sftpEx.getMessage()); //$NON-NLS-1$
                // Without a bridge the SFTP error is rethrown to the outer catch. With one, the
                // whole resource is uploaded again through the bridge, including parts already
                // sent over SFTP.
                if (!isDockerBridgeAvailable(server)) {
                    throw sftpEx;
                }
                uploadViaDockerBridge(resource, baseDir, server, monitor);
            }

            // Notify registry listeners of the server change
            ThreddsServerRegistry.getInstance().notifyServerChanged(server);

            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Upload complete for " + resource.getFullPath() + " to '" + server.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$

            return Status.OK_STATUS;

        } catch (Exception e) {
            // Errors from the bridge retry end here too, with the resource name in the message.
            ThreddsLogUtil.error(ThreddsSftpClient.class.getSimpleName(), 
                "Failed uploading resource " + resource.getName() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
            return new Status(IStatus.ERROR, PLUGIN_ID, "Failed uploading resource " + resource.getName() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }
    }

    /**
     * Uploads an external filesystem file or folder to the remote directory via SFTP or the Docker bridge.
     */
    public IStatus uploadExternalFile(ThreddsServer server, java.io.File file, String targetDirectory, IProgressMonitor monitor) {
        // Same target default and routing as uploadResource, for files outside the workspace.
        String baseDir = (targetDirectory != null && !targetDirectory.isEmpty()) ? targetDirectory : server.getRemoteDataPath();

        if (isDockerBridgeAvailable(server) && !isSftpReachable(server)) {
            try {
                uploadExternalViaDocker(server, file, baseDir, monitor);
                ThreddsServerRegistry.getInstance().notifyServerChanged(server);
                return Status.OK_STATUS;
            } catch (Exception e) {
                return new Status(IStatus.ERROR, PLUGIN_ID, "Failed uploading external file via Docker bridge: " + e.getMessage(), e); //$NON-NLS-1$
            }
        }

        ChannelSftp channel = null;
        try {
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Uploading external file " + file.getAbsolutePath() + " to '" + server.getName() + "' -> " + targetDirectory); //$NON-NLS-1$ //$NON-NLS-2$

            try {
                Session session = getOrCreateSession(server);
                channel = (ChannelSftp) session.openChannel("sftp"); //$NON-NLS-1$
                channel.connect(5000);

                ensureRemoteDirectoryExists(channel, baseDir);
                // A local directory becomes a same-named subdirectory of baseDir with its whole
                // tree below it.
                uploadExternalFileRecursive(channel, file, baseDir, server, monitor);
            } catch (Exception sftpEx) {
                ThreddsLogUtil.warn(ThreddsSftpClient.class.getSimpleName(), 
                    "SFTP external file upload failed, checking Docker bridge: " + sftpEx.getMessage()); //$NON-NLS-1$
                // Without a bridge the SFTP error goes to the outer catch; with one, the whole
                // file or tree is sent again through the bridge.
                if (!isDockerBridgeAvailable(server)) {
                    throw sftpEx;
                }
                uploadExternalViaDocker(server, file, baseDir, monitor);
            }

            ThreddsServerRegistry.getInstance().notifyServerChanged(server);
            return Status.OK_STATUS;

        } catch (Exception e) {
            ThreddsLogUtil.error(ThreddsSftpClient.class.getSimpleName(), 
                "Failed uploading external file " + file.getName() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
            return new Status(IStatus.ERROR, PLUGIN_ID, "Failed uploading external file: " + e.getMessage(), e); //$NON-NLS-1$
        } finally {
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        }
    }

    /**
     * Deploys a unified published resource descriptor to the remote server.
     * Dispatches upload based on resource kind (workspace, local file, S3 URI, or catalog XML).
     */
    public IStatus uploadPublishedResource(ThreddsServer server, ThreddsPublishedResource pub, IProgressMonitor monitor) {
        // Null arguments become an ERROR status; no registry notification happens on this path.
        if (server == null || pub == null) {
            return new Status(IStatus.ERROR, PLUGIN_ID, "Server or published resource is null."); //$NON-NLS-1$
        }

        // Depending on the kind, this holds a workspace path, a local path or file URI, an S3 URI,
        // or a catalog source.
        String path = pub.getLocalWorkspacePath();
        if (path == null || path.trim().isEmpty()) {
            return new Status(IStatus.ERROR, PLUGIN_ID, "Resource path is empty."); //$NON-NLS-1$
        }

        // The recorded remote path names the file, so only its directory part is kept. For
        // example, "data/obs/temp.nc" becomes "data/obs". A value with no slash, or whose only
        // slash is the first character, is kept whole.
        String baseDir = pub.getRemoteRelativePath();
        if (baseDir != null && baseDir.lastIndexOf('/') > 0) {
            baseDir = baseDir.substring(0, baseDir.lastIndexOf('/')); // the recorded path is the file's
        }
        // With no recorded path, catalogs go to the content path and every other kind to the data
        // path.
        if (baseDir == null || baseDir.isEmpty()) {
            baseDir = (pub.getResourceKind() == ThreddsPublishedResource.ResourceKind.THREDDS_CATALOG)
                    ? server.getRemoteContentPath() : server.getRemoteDataPath();
        }

        ThreddsPublishedResource.ResourceKind kind = pub.getResourceKind();
        IStatus status = Status.OK_STATUS;

        try {
            switch (kind) {
                case WORKSPACE_RESOURCE:
                    // Looks the path up as a workspace member; null when nothing is there.
                    IResource res = org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().findMember(new org.eclipse.core.runtime.Path(path));
                    if (res != null && res.exists()) {
                        status = uploadResource(server, res, baseDir, monitor);
                        if (status.isOK()) {
                            pub.setSynced(true);
                            pub.setLastSyncTime(new Date());
                            if (res instanceof IFile) {
                                // Size comes from the file's local location, and is 0 when it has
                                // none; a folder's size is not set.
                                pub.setFileSize(((IFile) res).getLocation() != null ? ((IFile) res).getLocation().toFile().length() : 0L);
                            }
                        }
                    } else {
                        // A path not found in the workspace is tried as an operating-system path
                        // before a WARNING is returned.
                        File f = new File(path);
                        if (f.exists()) {
                            status = uploadExternalFile(server, f, baseDir, monitor);
                            if (status.isOK()) {
                                pub.setSynced(true);
                                pub.setLastSyncTime(new Date());
                                pub.setFileSize(f.length());
                            }
                        } else {
                            status = new Status(IStatus.WARNING, PLUGIN_ID, "Workspace resource not found: " + path); //$NON-NLS-1$
                        }
                    }
                    break;

                case LOCAL_FILE:
                    String filePath = path;
                    if (filePath.startsWith("file://")) { //$NON-NLS-1$
                        try {
                            java.net.URI uri = new java.net.URI(filePath);
                            filePath = uri.getPath();
                        } catch (Exception e) {
                            filePath = filePath.substring(7);
                        }
                    } else if (filePath.startsWith("file:/")) { //$NON-NLS-1$
                        try {
                            java.net.URI uri = new java.net.URI(filePath);
                            filePath = uri.getPath();
                        } catch (Exception e) {
                            filePath = filePath.substring(5);
                        }
                    }
                    File file = new File(filePath);
                    if (file.exists()) {
                        status = uploadExternalFile(server, file, baseDir, monitor);
                        if (status.isOK()) {
                            pub.setSynced(true);
                            pub.setLastSyncTime(new Date());
                            pub.setFileSize(file.length());
                        }
                    } else {
                        status = new Status(IStatus.WARNING, PLUGIN_ID, "Local file not found: " + filePath); //$NON-NLS-1$
                    }
                    break;

                case S3_URL:
                    // S3 uploads mark the record as synced but set no file size.
                    status = uploadS3Resource(server, path, baseDir, monitor);
                    if (status.isOK()) {
                        pub.setSynced(true);
                        pub.setLastSyncTime(new Date());
                    }
                    break;

                case THREDDS_CATALOG:
                    status = uploadCatalogResource(server, path, baseDir, monitor);
                    if (status.isOK()) {
                        pub.setSynced(true);
                        pub.setLastSyncTime(new Date());
                    }
                    break;

                // Any other kind leaves status at OK_STATUS without uploading and without marking
                // the record synced. A null kind throws at the switch and ends in the catch as an
                // ERROR.
                default:
                    break;
            }
        } catch (Exception e) {
            ThreddsLogUtil.error(ThreddsSftpClient.class.getSimpleName(), 
                "Error deploying published resource " + path + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
            status = new Status(IStatus.ERROR, PLUGIN_ID, "Failed deploying " + path + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Notified whatever the outcome. The upload methods also notify on success, so a
        // successful workspace or local upload notifies twice.
        ThreddsServerRegistry.getInstance().notifyServerChanged(server);
        return status;
    }

    /**
     * Resolves and deploys an S3 resource to a remote server.
     * Fetches the object from the S3 endpoint of the aws.endpointUrlS3 setting, else over public HTTPS, if possible;
     * otherwise writes an NcML descriptor referencing the S3 URI.
     */
    public IStatus uploadS3Resource(ThreddsServer server, String s3Uri, String targetDirectory, IProgressMonitor monitor) {
        // Parse S3 URI (e.g. s3://bucket/path/key)
        String cleanUri = s3Uri.trim();
        String withoutScheme = cleanUri;
        if (withoutScheme.startsWith("s3://")) { //$NON-NLS-1$
            withoutScheme = withoutScheme.substring(5);
        } else if (withoutScheme.startsWith("cdms3://")) { //$NON-NLS-1$
            withoutScheme = withoutScheme.substring(8);
        }

        int slashIdx = withoutScheme.indexOf('/');
        String bucket = (slashIdx > 0) ? withoutScheme.substring(0, slashIdx) : withoutScheme;
        String key = (slashIdx > 0 && slashIdx < withoutScheme.length() - 1) ? withoutScheme.substring(slashIdx + 1) : ""; //$NON-NLS-1$

        // The remote file name is the last key segment: "dir/file.nc" gives "file.nc", a key
        // without slashes is used whole, and an empty key uses the bucket name.
        String fileName = key.contains("/") ? key.substring(key.lastIndexOf('/') + 1) : (key.isEmpty() ? bucket : key); //$NON-NLS-1$
        String baseDir = (targetDirectory != null && !targetDirectory.isEmpty()) ? targetDirectory : server.getRemoteDataPath();
        // Joined without doubling the separator, as elsewhere.
        String remotePath = baseDir.endsWith("/") ? baseDir + fileName : baseDir + "/" + fileName; //$NON-NLS-1$ //$NON-NLS-2$

        ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
            "Deploying S3 resource " + cleanUri + " -> '" + server.getName() + "' (" + remotePath + ")"); //$NON-NLS-1$ //$NON-NLS-2$

        if (monitor != null) {
            monitor.subTask("Fetching and deploying S3 object " + fileName); //$NON-NLS-1$
        }

        byte[] data = null;

        // Try to download from the S3 endpoint of the settings (path-style), else the bucket's public HTTPS endpoint
        try {
            // With the aws.endpointUrlS3 property set, the object is fetched path-style as
            // endpoint/bucket/key. Otherwise it is fetched from the bucket's host name under the
            // public S3 domain.
            String endpoint = System.getProperty("aws.endpointUrlS3", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
            String httpsUrl = !endpoint.isEmpty() ? endpoint + "/" + bucket + "/" + key //$NON-NLS-1$ //$NON-NLS-2$
                    : "https://" + bucket + ".s3.amazonaws.com/" + key; //$NON-NLS-1$ //$NON-NLS-2$
            URL url = new URL(httpsUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                // Limits of 3 s to connect and 5 s per read. No credentials are sent, so only
                // objects readable without authentication arrive.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                // Only HTTP 200 counts; any other code leaves data null and leads to the
                // descriptor below.
                if (conn.getResponseCode() == 200) {
                    try (java.io.InputStream in = conn.getInputStream()) {
                        // The whole object is held in memory before upload.
                        data = in.readAllBytes();
                    }
                }
            } finally {
                // The connection is released whether or not the body was read.
                conn.disconnect();
            }
        } catch (Throwable t) {
            // Not fatal, proceed to construct descriptor XML instead
        }

        // If download failed (e.g. private bucket, requires auth, or no internet), 
        // deploy a clean descriptive NcML XML file representing the S3 remote resource
        if (data == null) {
            // The descriptor's location attribute holds the original URI with its scheme, escaped
            // for use inside the attribute.
            String s3Ncml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + //$NON-NLS-1$
                     "<netcdf xmlns=\"http://www.unidata.ucar.edu/namespaces/netcdf/ncml-2.2\" location=\"" + escapeXmlAttr(cleanUri) + "\">\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                     "  <!-- Remote S3 dataset deployed to THREDDS -->\n" + //$NON-NLS-1$
                     "</netcdf>\n"; //$NON-NLS-1$
            data = s3Ncml.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // ".ncml" is appended unless the name already ends in ".nc" or ".ncml". For example,
            // "file.grib2" becomes "file.grib2.ncml", while "file.nc" keeps its name.
            if (!remotePath.endsWith(".nc") && !remotePath.endsWith(".ncml")) { //$NON-NLS-1$ //$NON-NLS-2$
                remotePath = remotePath + ".ncml"; //$NON-NLS-1$
            }
        }

        // The same bytes feed both the upload and the success log below.
        final byte[] payload = data;

        // Upload the payload directly to remote path via SFTP or Docker bridge
        try {
            // Routing is done here instead of through writeFileBytes; the bridge's directory
            // result is not checked, and a false write becomes an exception.
            if (isDockerBridgeAvailable(server) && !isSftpReachable(server)) {
                dockerFileBridge.createDirectory(server, baseDir);
                if (!dockerFileBridge.writeFile(server, remotePath, payload)) {
                    throw new Exception("Failed to write file via Docker bridge: " + remotePath); //$NON-NLS-1$
                }
            } else {
                ChannelSftp channel = null;
                try {
                    Session session = getOrCreateSession(server);
                    channel = (ChannelSftp) session.openChannel("sftp"); //$NON-NLS-1$
                    channel.connect(5000);
                    // Throws IllegalStateException if the directory cannot be made, ending in the
                    // ERROR status below.
                    ensureRemoteDirectoryExists(channel, baseDir);
                    try (java.io.InputStream in = new ByteArrayInputStream(payload)) {
                        // Overwrites any existing object at that remote path. An SFTP failure here
                        // is not retried through the bridge.
                        channel.put(in, remotePath, ChannelSftp.OVERWRITE);
                    }
                } finally {
                    if (channel != null && channel.isConnected()) {
                        channel.disconnect();
                    }
                }
            }

            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Successfully deployed S3 resource " + cleanUri + " (" + payload.length + " bytes) to " + remotePath); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return Status.OK_STATUS;
        } catch (Exception e) {
            ThreddsLogUtil.error(ThreddsSftpClient.class.getSimpleName(), 
                "Failed to deploy S3 resource " + cleanUri + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
            return new Status(IStatus.ERROR, PLUGIN_ID, "Failed deploying S3 resource: " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    /**
     * Resolves and deploys a THREDDS catalog XML file to the remote server.
     * Supports workspace IFile paths, local files, and raw XML content strings.
     */
    public IStatus uploadCatalogResource(ThreddsServer server, String catalogSource, String targetDirectory, IProgressMonitor monitor) {
        // Leading and trailing blanks are removed before any of the three lookups below.
        String source = catalogSource.trim();
        String content = null;
        String fileName = "catalog.xml"; //$NON-NLS-1$

        // A trailing slash is removed so the name below is taken from the last real segment.
        if (source.endsWith("/")) { //$NON-NLS-1$
            source = source.substring(0, source.length() - 1);
        }

        // Both separators are considered. For example, "Project/catalogs/main.xml" yields
        // "main.xml" and "C:\cat\c.xml" yields "c.xml"; with no separator at all the default
        // "catalog.xml" stays.
        int lastSlash = Math.max(source.lastIndexOf('/'), source.lastIndexOf('\\'));
        if (lastSlash >= 0 && lastSlash < source.length() - 1) {
            fileName = source.substring(lastSlash + 1);
        }

        // Try to load workspace resource
        try {
            // First attempt: a workspace file at that path. Failures, including a source that is
            // not a valid path, are ignored.
            IResource res = org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().findMember(new org.eclipse.core.runtime.Path(source));
            if (res instanceof IFile && res.exists()) {
                // Contents are decoded as UTF-8 regardless of the file's declared charset.
                try (java.io.InputStream in = ((IFile) res).getContents()) {
                    content = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                }
            }
        } catch (Throwable t) {
            // ignore
        }

        // Second attempt: a regular file on the local disk, with "file:" URIs decoded to a path
        // first; any error is ignored.
        if (content == null) {
            // Try local filesystem path
            try {
                String filePath = source;
                if (filePath.startsWith("file://")) { //$NON-NLS-1$
                    java.net.URI uri = new java.net.URI(filePath);
                    filePath = uri.getPath();
                } else if (filePath.startsWith("file:/")) { //$NON-NLS-1$
                    java.net.URI uri = new java.net.URI(filePath);
                    filePath = uri.getPath();
                }
                File f = new File(filePath);
                if (f.exists() && f.isFile()) {
                    content = Files.readString(f.toPath(), java.nio.charset.StandardCharsets.UTF_8);
                }
            } catch (Throwable t) {
                // ignore
            }
        }

        // Last attempt: a source that itself begins with an XML declaration is taken as the
        // catalog text.
        if (content == null && source.startsWith("<?xml")) { //$NON-NLS-1$
            content = source;
        }

        // Unresolvable sources are a WARNING and nothing is written.
        if (content == null) {
            return new Status(IStatus.WARNING, PLUGIN_ID, "Could not resolve catalog content from: " + source); //$NON-NLS-1$
        }

        // Unlike the other uploads, the default destination is the content path rather than the
        // data path.
        String baseDir = (targetDirectory != null && !targetDirectory.isEmpty()) ? targetDirectory : server.getRemoteContentPath();
        String remotePath = baseDir.endsWith("/") ? baseDir + fileName : baseDir + "/" + fileName; //$NON-NLS-1$ //$NON-NLS-2$

        try {
            ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                "Deploying THREDDS catalog " + fileName + " (" + content.length() + " chars) -> " + remotePath); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // writeFileContent creates the parent directory and makes its own SFTP-or-bridge
            // choice, retrying through the bridge on SFTP failure.
            writeFileContent(server, remotePath, content);
            return Status.OK_STATUS;
        } catch (Exception e) {
            ThreddsLogUtil.error(ThreddsSftpClient.class.getSimpleName(), 
                "Failed deploying THREDDS catalog: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
            return new Status(IStatus.ERROR, PLUGIN_ID, "Failed deploying catalog: " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    private void uploadExternalFileRecursive(ChannelSftp channel, java.io.File file, String remoteDir, ThreddsServer server, IProgressMonitor monitor) throws Exception {
        // A directory becomes a same-named remote subdirectory, and each child is uploaded beneath
        // it.
        if (file.isDirectory()) {
            String subDir = remoteDir.endsWith("/") ? remoteDir + file.getName() : remoteDir + "/" + file.getName(); //$NON-NLS-1$ //$NON-NLS-2$
            ensureRemoteDirectoryExists(channel, subDir);
            // A null child array, which File.listFiles returns on an I/O error, leaves the remote
            // directory empty.
            java.io.File[] children = file.listFiles();
            if (children != null) {
                for (java.io.File c : children) {
                    uploadExternalFileRecursive(channel, c, subDir, server, monitor);
                }
            }
        } else {
            String remotePath = remoteDir.endsWith("/") ? remoteDir + file.getName() : remoteDir + "/" + file.getName(); //$NON-NLS-1$ //$NON-NLS-2$
            // The directory is checked again for each file, so a single file passed in directly
            // also gets its parent.
            ensureRemoteDirectoryExists(channel, remoteDir);
            
            // Streamed from disk rather than buffered, overwriting any existing remote file.
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                channel.put(in, remotePath, ChannelSftp.OVERWRITE);
            }

            // Register as a published resource
            ThreddsPublishedResource pub = new ThreddsPublishedResource(file.getAbsolutePath(), remotePath);
            // Files uploaded from outside the workspace are recorded by absolute local path,
            // without a catalog dataset URL.
            pub.setFileSize(file.length());
            pub.setLastSyncTime(new Date());
            pub.setSynced(true);
            server.addPublishedResource(pub);
        }
    }

    private void uploadExternalViaDocker(ThreddsServer server, java.io.File file, String remoteDir, IProgressMonitor monitor) throws Exception {
        if (file.isDirectory()) {
            String subDir = remoteDir.endsWith("/") ? remoteDir + file.getName() : remoteDir + "/" + file.getName(); //$NON-NLS-1$ //$NON-NLS-2$
            // The bridge's directory result is not checked; a missing directory shows up as a
            // failed copy below.
            dockerFileBridge.createDirectory(server, subDir);
            java.io.File[] children = file.listFiles();
            if (children != null) {
                for (java.io.File c : children) {
                    uploadExternalViaDocker(server, c, subDir, monitor);
                }
            }
        } else {
            String remotePath = remoteDir.endsWith("/") ? remoteDir + file.getName() : remoteDir + "/" + file.getName(); //$NON-NLS-1$ //$NON-NLS-2$
            dockerFileBridge.createDirectory(server, remoteDir);
            // A false copy result aborts the rest of the tree with an exception.
            boolean ok = dockerFileBridge.copyFile(server, file, remotePath);
            if (!ok) {
                throw new Exception("Docker direct file copy failed for " + remotePath); //$NON-NLS-1$
            }

            // Register as a published resource
            ThreddsPublishedResource pub = new ThreddsPublishedResource(file.getAbsolutePath(), remotePath);
            // Recorded the same way as the SFTP variant of external uploads.
            pub.setFileSize(file.length());
            pub.setLastSyncTime(new Date());
            pub.setSynced(true);
            server.addPublishedResource(pub);
        }
    }

    private void uploadViaDockerBridge(IResource resource, String remoteDir, ThreddsServer server, IProgressMonitor monitor) throws Exception {
        if (resource instanceof IFile) {
            IFile file = (IFile) resource;
            String fileName = file.getName();
            // Same remote path join as the SFTP variant.
            String remotePath = remoteDir.endsWith("/") ? remoteDir + fileName : remoteDir + "/" + fileName; //$NON-NLS-1$ //$NON-NLS-2$

            dockerFileBridge.createDirectory(server, remoteDir);
            
            boolean ok = false;
            // Files with a local disk location are copied from disk; others have their content
            // read through the workspace API and written as bytes.
            if (file.getLocation() != null && file.getLocation().toFile().exists()) {
                // Physical file exists on-disk, copy it directly
                ok = dockerFileBridge.copyFile(server, file.getLocation().toFile(), remotePath);
            } else {
                byte[] bytes = file.getContents().readAllBytes();
                ok = dockerFileBridge.writeFile(server, remotePath, bytes);
            }
            
            if (!ok) {
                throw new Exception("Docker direct resource upload failed for " + remotePath); //$NON-NLS-1$
            }

            // Recorded under the workspace full path, with a size of 0 when the file has no local
            // location.
            ThreddsPublishedResource pub = new ThreddsPublishedResource(file.getFullPath().toString(), remotePath);
            pub.setFileSize(file.getLocation() != null ? file.getLocation().toFile().length() : 0L);
            pub.setLastSyncTime(new Date());
            pub.setSynced(true);
            // The dataset URL is derived from where the file landed; see datasetUrl.
            pub.setCatalogDatasetUrl(datasetUrl(server, remotePath, fileName));
            server.addPublishedResource(pub);

        } else if (resource instanceof IContainer) {
            IContainer container = (IContainer) resource;
            // Containers, projects included, become same-named remote subdirectories, and each
            // member is uploaded beneath them.
            String containerDir = remoteDir.endsWith("/") ? remoteDir + container.getName() : remoteDir + "/" + container.getName(); //$NON-NLS-1$ //$NON-NLS-2$
            dockerFileBridge.createDirectory(server, containerDir);
            for (IResource member : container.members()) {
                uploadViaDockerBridge(member, containerDir, server, monitor);
            }
        }
    }

    private void uploadSingleFile(ChannelSftp channel, IFile file, String remoteDir, ThreddsServer server, IProgressMonitor monitor) throws Exception {
        String fileName = file.getName();
        String remotePath = remoteDir.endsWith("/") ? remoteDir + fileName : remoteDir + "/" + fileName; //$NON-NLS-1$ //$NON-NLS-2$

        // Shows the current file in the progress dialog when a monitor is given.
        if (monitor != null) {
            monitor.subTask("Uploading " + fileName + " to " + remotePath); //$NON-NLS-1$
        }

        ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
            "Uploading file " + file.getFullPath() + " -> " + remotePath); //$NON-NLS-1$ //$NON-NLS-2$

        // Ensure target remote directory exists
        ensureRemoteDirectoryExists(channel, remoteDir);

        // Upload file stream
        try (java.io.InputStream in = file.getContents()) {
            // The progress callback below turns transferred bytes into monitor work units.
            channel.put(in, remotePath, new SftpProgressMonitor() {
                private long total = 0;
                private long transferred = 0;
                @Override
                public void init(int op, String src, String dest, long max) {
                    // The size JSch reports at the start of the transfer; monitor.worked is called
                    // only when it is positive.
                    total = max;
                    transferred = 0;
                }
                @Override
                public boolean count(long count) {
                    // Kept for the byte count in the completion log, whether or not the monitor is
                    // updated.
                    transferred += count;
                    // Report transferred bytes as work units to the progress monitor
                    if (total > 0 && monitor != null) {
                        monitor.worked((int) count);
                    }
                    // Returning true lets the transfer continue; returning false would stop it.
                    return true;
                }
                @Override
                public void end() {
                    // Logs once per file when JSch finishes the transfer.
                    ThreddsLogUtil.info(ThreddsSftpClient.class.getSimpleName(), 
                        "Uploaded: " + fileName + " (" + transferred + " bytes)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }, ChannelSftp.OVERWRITE);
        }

        // Add to Server VFS Registry
        ThreddsPublishedResource pub = new ThreddsPublishedResource(file.getFullPath().toString(), remotePath);
        // Published record keyed by workspace path, with a size of 0 when the file has no local
        // location.
        pub.setFileSize(file.getLocation() != null ? file.getLocation().toFile().length() : 0L);
        pub.setLastSyncTime(new Date());
        pub.setSynced(true);
        // The OPeNDAP URL stored with the record; see datasetUrl.
        pub.setCatalogDatasetUrl(datasetUrl(server, remotePath, fileName));
        server.addPublishedResource(pub);
    }

    private void uploadContainerRecursive(ChannelSftp channel, IContainer container, String remoteDir, ThreddsServer server, IProgressMonitor monitor) throws Exception {
        // The container's own name becomes a level under remoteDir, so uploading folder "obs" to
        // "/data" creates "/data/obs".
        String containerDir = remoteDir.endsWith("/") ? remoteDir + container.getName() : remoteDir + "/" + container.getName(); //$NON-NLS-1$ //$NON-NLS-2$

        // Ensure subdirectory structure
        ensureRemoteDirectoryExists(channel, containerDir);

        // Files are uploaded in place and subcontainers recurse one level deeper.
        for (IResource member : container.members()) {
            if (member instanceof IFile) {
                uploadSingleFile(channel, (IFile) member, containerDir, server, monitor);
            } else if (member instanceof IContainer) {
                uploadContainerRecursive(channel, (IContainer) member, containerDir, server, monitor);
            }
        }
    }

    /**
     * The OPeNDAP URL of an uploaded file: its path under the server's public folder (where each
     * datasetScan path is a folder, see DatasetScanSubspace.resolveRemoteDestination), else testdata/name.
     */
    private static String datasetUrl(ThreddsServer server, String remotePath, String fileName) {
        // Compared as plain strings, with a trailing slash so that a sibling folder such as
        // "public2" does not match.
        String publicDir = server.getRemoteContentPath() + "/public/"; //$NON-NLS-1$
        // For example, with content path "/srv/content", a file at "/srv/content/public/obs/t.nc"
        // gives "obs/t.nc"; a file anywhere else gives "testdata/t.nc".
        String urlPath = remotePath.startsWith(publicDir) ? remotePath.substring(publicDir.length()) : "testdata/" + fileName; //$NON-NLS-1$
        return server.getHttpBaseUrl() + "/dodsC/" + urlPath; //$NON-NLS-1$
    }

    /**
     * Escapes a value for use inside an XML attribute.
     */
    private static String escapeXmlAttr(String s) {
        // The ampersand is replaced first, so entities made by the later replacements are not
        // escaped again. For example, a"b&c becomes a&quot;b&amp;c.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                .replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Ensures a remote path exists, creating it recursively if needed.
     */
    @SuppressWarnings("unchecked")
    public void ensureRemoteDirectoryExists(ChannelSftp channel, String path) {
        // Null, blank and the root itself need no work.
        if (path == null || path.trim().isEmpty() || "/".equals(path.trim())) { //$NON-NLS-1$
            return;
        }

        // Empty segments from leading, trailing or doubled slashes are skipped below.
        String[] parts = path.split("/"); //$NON-NLS-1$
        StringBuilder current = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            // The path is always rebuilt from the root: "a/b" is walked as "/a" then "/a/b", and
            // "/srv//data/" as "/srv" then "/srv/data".
            current.append("/").append(part); //$NON-NLS-1$
            try {
                // cd doubles as the existence test and leaves the channel's working directory at
                // the deepest level reached.
                channel.cd(current.toString());
            } catch (Exception e) {
                // Directory does not exist, try to create it
                try {
                    // Creation errors are swallowed here; whether the full path exists is decided
                    // once by the stat below.
                    channel.mkdir(current.toString());
                    channel.cd(current.toString());
                } catch (Exception creationErr) {
                    // Ignore creation error if race occurred or path is deep
                }
            }
        }
        // A path made only of slashes builds nothing and returns without the check.
        if (current.length() > 0) {
            try {
                channel.stat(current.toString());
            } catch (Exception e) {
                // Unchecked, so callers without a throws clause still propagate it. The
                // channel-based upload paths rely on it to reach their bridge retry.
                throw new IllegalStateException("Could not create remote directory: " + current, e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Immutable result of deployConfigurationFile: the path written and, if one was made, the
     * backup's path.
     */
    public static class DeploymentResult {
        private final String deployedPath;
        private final String backupPath;

        public DeploymentResult(String deployedPath, String backupPath) {
            this.deployedPath = deployedPath;
            this.backupPath = backupPath;
        }

        public String getDeployedPath() {
            return deployedPath;
        }

        public String getBackupPath() {
            return backupPath;
        }

        /**
         * False both for null, when no backup was made, and for an empty path.
         */
        public boolean hasBackup() {
            return backupPath != null && !backupPath.isEmpty();
        }
    }
}
