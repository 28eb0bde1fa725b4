package org.lanvivio.capella.datascience.thredds.server.lifecycle;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;

/**
 * ThreddsCondaLifecycleManager handles the discovery, lifecycle orchestration,
 * and health-probing of local servers running in Conda environments.
 * <p>
 * It checks standard system paths and user environment folders to locate the Conda executable.
 */
public class ThreddsCondaLifecycleManager {

	private static final String PLUGIN_ID = "org.lanvivio.capella.datascience.thredds.server.core.uimodel";
	private static final ILog logger = Platform.getLog(Platform.getBundle(PLUGIN_ID));

	/**
	 * This is an eager singleton. Every caller shares activeProcesses, keyed by server id, which
	 * is why the map is concurrent.
	 */
	private static final ThreddsCondaLifecycleManager INSTANCE = new ThreddsCondaLifecycleManager();

	/** Map registering running local Conda processes associated with local server IDs. */
	private final Map<String, Process> activeProcesses = new ConcurrentHashMap<>();

	private ThreddsCondaLifecycleManager() {
		// private singleton constructor
	}

	public static ThreddsCondaLifecycleManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Attempts to find the absolute path to the conda executable binary.
	 * Scans common paths including /opt/homebrew/bin/, /usr/local/bin/, and user folders.
	 * @return absolute path to the conda binary if found, else simply "conda".
	 */
	public String findCondaExecutable() {
		// First check if "conda" or "conda.exe" is found in the PATH
		String pathEnv = System.getenv("PATH");
		// PATH entries are searched in order, and the first executable wins. Within each entry
		// "conda" is checked before "conda.exe".
		if (pathEnv != null) {
			for (String dir : pathEnv.split(File.pathSeparator)) {
				File f = new File(dir, "conda");
				if (f.isFile() && f.canExecute()) {
					return f.getAbsolutePath();
				}
				File fExe = new File(dir, "conda.exe");
				if (fExe.isFile() && fExe.canExecute()) {
					return fExe.getAbsolutePath();
				}
			}
		}

		// Check typical install folders in user home
		String userHome = System.getProperty("user.home");
		String[] candidateDirs = {
			userHome + "/miniforge3/bin",
			userHome + "/miniforge3/condabin",
			userHome + "/miniconda3/bin",
			userHome + "/miniconda3/condabin",
			userHome + "/anaconda3/bin",
			userHome + "/anaconda3/condabin",
			userHome + "/opt/miniforge3/bin",
			userHome + "/opt/miniconda3/bin",
			userHome + "/opt/anaconda3/bin",
			userHome + "/.conda/bin",
			userHome + "/mambaforge/bin",
			"/opt/homebrew/bin",
			"/opt/homebrew/Caskroom/miniforge/base/bin",
			"/opt/homebrew/Caskroom/miniforge/base/condabin",
			"/opt/homebrew/Caskroom/miniconda/base/bin",
			"/usr/local/bin",
			"/opt/conda/bin",
			"/opt/conda/condabin"
		};

		// The first executable found wins: conda, then mamba, then micromamba per folder. Whatever
		// is found receives the same "info --envs" and "run -n" arguments.
		for (String dir : candidateDirs) {
			File f = new File(dir, "conda");
			if (f.isFile() && f.canExecute()) {
				return f.getAbsolutePath();
			}
			File fMamba = new File(dir, "mamba");
			if (fMamba.isFile() && fMamba.canExecute()) {
				return fMamba.getAbsolutePath();
			}
			File fMicromamba = new File(dir, "micromamba");
			if (fMicromamba.isFile() && fMicromamba.canExecute()) {
				return fMicromamba.getAbsolutePath();
			}
		}

		// Default to "conda" which will use standard PATH lookup (and might fail with Cannot run program "conda" if not found)
		return "conda";
	}

	/**
	 * Discover a default local Python binary path, searching standard Conda installations and system folders.
	 */
	public String findPythonExecutable() {
		String userHome = System.getProperty("user.home");
		String[] candidates = {
			userHome + "/miniforge3/bin/python3",
			userHome + "/miniconda3/bin/python3",
			userHome + "/anaconda3/bin/python3",
			"/opt/homebrew/bin/python3",
			"/usr/local/bin/python3",
			"/usr/bin/python3"
		};
		// The first executable candidate in list order wins. The bare "python3" fallback relies on
		// PATH when the process is launched.
		for (String p : candidates) {
			File f = new File(p);
			if (f.isFile() && f.canExecute()) {
				return f.getAbsolutePath();
			}
		}
		return "python3";
	}

	/**
	 * Runs `conda info --envs` to query the list of existing environments.
	 * @return list of discovered environment names.
	 */
	public List<String> getAvailableCondaEnvironments() {
		List<String> envs = new ArrayList<>();

		String condaBin = findCondaExecutable();
		try {
			ProcessBuilder pb = new ProcessBuilder(condaBin, "info", "--envs");
			pb.redirectErrorStream(true);
			Process p = pb.start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					// Output format usually starts with environment name followed by spaces, then path.
					// E.g. "base                  *  /Users/user/miniforge3"
					String[] parts = line.split("\\s+");
					// Lines whose first token is a path list unnamed environments and are skipped.
					// Example: "base  *  /Users/u/miniforge3" yields "base".
					if (parts.length > 0 && !parts[0].startsWith("/")) {
						envs.add(parts[0]);
					}
				}
			}
			// Output is read to the end before waiting, so the child cannot block on a full pipe.
			p.waitFor();
		} catch (Exception e) {
			ThreddsLogUtil.warn("ThreddsCondaLifecycleManager", "Notice probing conda environments: " + e.getMessage());
		}

		// Default environment names when none were discovered
		if (envs.isEmpty()) {
			envs.add("base");
			envs.add("thredds-env");
		}
		return envs;
	}

	/**
	 * Verifies whether a local socket port is listening, waiting at most timeoutMs.
	 */
	public boolean isPortListening(int port, int timeoutMs) {
		try (Socket socket = new Socket()) {
			// Only loopback is probed. Any failure, whether refused, timed out or unreachable,
			// yields false.
			socket.connect(new InetSocketAddress("127.0.0.1", port), timeoutMs);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Starts a local Python HTTP server in the server's Conda environment, serving its data folder.
	 */
	public IStatus startServer(ThreddsServer server, IProgressMonitor monitor) {
		if (server == null) {
			return Status.OK_STATUS;
		}
		// STARTING is published before any work, so listeners see the transition even if startup
		// throws.
		server.setServerStatus(ServerStatus.STARTING);
		ThreddsServerRegistry.getInstance().notifyServerChanged(server);

		try {
			String condaBin = findCondaExecutable();
			String envName = server.getCondaEnvName() != null && !server.getCondaEnvName().trim().isEmpty() ? server.getCondaEnvName().trim() : "base";
			// A port of zero or below falls back to 8080. refreshStatus uses the same rule.
			int port = server.getHttpPort() > 0 ? server.getHttpPort() : 8080;

			ThreddsLogUtil.info("ThreddsCondaLifecycleManager", "Starting Conda server '" + server.getName() + "' using binary [" + condaBin + "] in environment [" + envName + "] on port " + port + "...");

			// Resolve the data folder to serve, creating it if absent
			String dataPath = server.getRemoteDataPath() != null && !server.getRemoteDataPath().isEmpty() ? server.getRemoteDataPath() : System.getProperty("user.home") + "/thredds_data";
			File dataDir = new File(dataPath);
			if (!dataDir.exists()) {
				dataDir.mkdirs();
			}

			// Stop any process previously started for this server
			stopServer(server, monitor);
			// A port already answering here belongs to another process, not the one started below.
			boolean portTaken = isPortListening(port, 200);

			// conda run -n <envName> python -m http.server <port>
			ProcessBuilder pb = new ProcessBuilder(condaBin, "run", "-n", envName, "python", "-m", "http.server", String.valueOf(port));
			// If mkdirs failed, the process runs from the user home instead.
			pb.directory(dataDir.isDirectory() ? dataDir : new File(System.getProperty("user.home")));
			// stderr is merged so the single reader thread drains both streams.
			pb.redirectErrorStream(true);

			Process proc = pb.start();
			// stopServer above already removed any earlier entry for this id. It also set STOPPED
			// and notified, so listeners see STARTING, STOPPED, then RUNNING or ERROR.
			activeProcesses.put(server.getId(), proc);

			// Stream the process output to the log in a background thread
			new Thread(() -> {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						ThreddsLogUtil.info("CondaService[" + server.getName() + "]", line);
					}
				} catch (Exception e) {
					// stream closed
				}
			}, "Conda-Service-" + server.getName()).start();

			// Wait for the process or port to come up (up to 10 seconds)
			boolean started = false;
			// Polls at most 40 × 250 ms = 10 s. Only a live process whose port was free before start
			// and now answers sets started. A process that exits ends the wait.
			for (int i = 0; i < 40; i++) {
				Thread.sleep(250);
				if (!proc.isAlive()) {
					break;
				}
				if (!portTaken && isPortListening(port, 200)) {
					started = true;
					break;
				}
			}

			// Rechecking here reports ERROR for a process that died right after the loop.
			if (started && proc.isAlive()) {
				server.setServerStatus(ServerStatus.RUNNING);
				ThreddsLogUtil.info("ThreddsCondaLifecycleManager", "Conda server '" + server.getName() + "' is RUNNING on port " + port);
			} else {
				server.setServerStatus(ServerStatus.ERROR);
				ThreddsLogUtil.error("ThreddsCondaLifecycleManager", "Conda server '" + server.getName() + "' process failed to start or port not responding");
			}

			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
			// OK is returned even when the status is ERROR. The outcome is carried by the server
			// status. Only exceptions return an error Status.
			return Status.OK_STATUS;

		} catch (Exception e) {
			server.setServerStatus(ServerStatus.ERROR);
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
			ThreddsLogUtil.error("ThreddsCondaLifecycleManager", "Failed to start Conda THREDDS server: " + e.getMessage(), e);
			return new Status(IStatus.ERROR, PLUGIN_ID, "Failed to start Conda THREDDS server: " + e.getMessage(), e);
		}
	}

	/**
	 * Terminates the local process started for the server and marks it as stopped.
	 */
	public IStatus stopServer(ThreddsServer server, IProgressMonitor monitor) {
		if (server == null) {
			return Status.OK_STATUS;
		}
		// The entry is removed before waiting, so the id no longer maps to the process even if the
		// wait is interrupted.
		Process proc = activeProcesses.remove(server.getId());
		if (proc != null && proc.isAlive()) {
			proc.destroy();
			try {
				// This blocks with no timeout until the process exits.
				proc.waitFor();
			} catch (InterruptedException e) {
				// On interrupt the process is killed forcibly instead of waiting further.
				proc.destroyForcibly();
			}
		}
		// The status becomes STOPPED even when no process was tracked for this server.
		server.setServerStatus(ServerStatus.STOPPED);
		ThreddsServerRegistry.getInstance().notifyServerChanged(server);
		ThreddsLogUtil.info("ThreddsCondaLifecycleManager", "Conda server '" + server.getName() + "' STOPPED.");
		return Status.OK_STATUS;
	}

	/**
	 * Updates the server status from its process liveness and port availability.
	 */
	public IStatus refreshStatus(ThreddsServer server) {
		if (server == null) {
			return Status.OK_STATUS;
		}
		// This uses get, not remove, so the tracked process stays registered.
		Process proc = activeProcesses.get(server.getId());
		int port = server.getHttpPort() > 0 ? server.getHttpPort() : 8080;

		boolean alive = proc != null && proc.isAlive();
		boolean portOpen = isPortListening(port, 300);

		// An open port alone reports RUNNING, even with no tracked process, for example one
		// started outside this manager.
		if (alive || portOpen) {
			server.setServerStatus(ServerStatus.RUNNING);
			ThreddsLogUtil.info("ThreddsCondaLifecycleManager", "Conda server '" + server.getName() + "' status: RUNNING (alive: " + alive + ", port " + port + ": " + portOpen + ")");
		} else {
			server.setServerStatus(ServerStatus.STOPPED);
			ThreddsLogUtil.info("ThreddsCondaLifecycleManager", "Conda server '" + server.getName() + "' status: STOPPED");
		}
		ThreddsServerRegistry.getInstance().notifyServerChanged(server);
		return Status.OK_STATUS;
	}

}
