/*
 * Part of the server stand-ins (see StandInServers): a Docker engine's HTTP API, the part docker-java
 * calls here (DOCKER_HOST=tcp://127.0.0.1:PORT): ping and version; images (list, pull: any name is
 * pulled); containers (create, start, stop, restart, inspect, list, remove); exec (create, start with
 * the output as a multiplexed stream, inspect) and archives (put, get). A container's own files are a
 * folder of the data folder, seen by it as /usr/local (the rest of the file system is this machine's):
 * exec commands, their environment and archive paths are read under it; with --system-programs,
 * exec commands find the stand-ins of apt-get, service, systemctl and sudo first, which keep the
 * container's services (installed, running) in its own state file. What a container runs:
 * - an Eclipse application when its environment names one (APPLICATION_ID, the harvester image): the
 *   workbench of --eclipse runs it headless, its workspace WORKSPACE_DIR, until it ends;
 * - else, for a THREDDS image, the THREDDS stand-in on the host port published for 8080, over its
 *   /usr/local/tomcat/content/thredds/public (sample files in testdata, catalog.xml and
 *   threddsConfig.xml beside it, as the image brings them);
 * - else nothing: it is running until stopped.
 */
package org.lanvivio.stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class Docker implements Http.Handler {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final Pattern OWN_PATH = Pattern.compile("(?<![\\w./-])/usr/local(?=/|$|[\\s'\";|&)])");
	private static final String JSON_TYPE = "application/json";

	/** A pulled image: its id by name (repository:tag). */
	private final Map<String, String> images = new ConcurrentHashMap<>();
	private final Map<String, Container> containers = new ConcurrentHashMap<>();
	private final Map<String, Exec> execs = new ConcurrentHashMap<>();
	private final Path data;
	private final Path eclipse;
	private final Path systemPrograms;

	private static final class Container {
		String id;
		String name;
		String image;
		List<String> env = new ArrayList<>();
		/** Host port by container port ("8080/tcp"). */
		Map<String, String> ports = new LinkedHashMap<>();
		Path root;
		String created = Instant.now().toString();
		String startedAt = "0001-01-01T00:00:00Z";
		String finishedAt = "0001-01-01T00:00:00Z";
		volatile boolean running;
		volatile int exitCode;
		HttpServer thredds;
		Process process;
	}

	private static final class Exec {
		Container container;
		List<String> cmd = new ArrayList<>();
		volatile boolean running;
		volatile int exitCode;
	}

	/**
	 * data: where the containers' files go; eclipse: the workbench install (null: no application runs);
	 * systemPrograms: the stand-ins of apt-get, service, systemctl and sudo that exec commands find first
	 * on their PATH, each container's services in its own state file (null: this machine's programs).
	 */
	Docker(Path data, Path eclipse, Path systemPrograms) {
		this.data = data;
		this.eclipse = eclipse;
		this.systemPrograms = systemPrograms;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> containers.values().forEach(this::stop)));
	}

	/** Whether a request path is one of the engine's (with or without its /v1.NN prefix). */
	static boolean serves(String path) {
		return path.matches("(/v[0-9.]+)?/(_ping|version|info|images|containers|exec)(/.*)?");
	}

	@Override
	public void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/");
		String method = exchange.getRequestMethod();
		Map<String, String> query = Http.parameters(exchange);
		String[] parts = path.substring(1).split("/");
		if (path.equals("/_ping")) {
			Http.send(exchange, 200, "text/plain", "OK");
		} else if (path.equals("/version") || path.equals("/info")) {
			// These values are fixed here. The Docker engine reports its real version, API version
			// and host details. ApiVersion stays 1.41 whatever /v1.NN prefix the request used.
			json(exchange, 200, Map.of("Version", "stand-in", "ApiVersion", "1.41", "Os", "linux", "Containers", containers.size(),
					"Images", images.size(), "OperatingSystem", "Docker engine stand-in"));
		} else if (path.equals("/images/json")) {
			listImages(exchange, query);
		} else if (path.equals("/images/create") && method.equals("POST")) {
			pull(exchange, query);
		} else if (path.equals("/containers/json")) {
			listContainers(exchange, query);
		} else if (path.equals("/containers/create") && method.equals("POST")) {
			create(exchange, query.get("NAME"));
		} else if (parts[0].equals("containers") && parts.length >= 2) {
			Container c = container(parts[1]);
			String action = parts.length > 2 ? parts[2] : "";
			switch (method + " " + action) {
			case "GET json":
				json(exchange, 200, inspect(c));
				break;
			case "POST start":
				if (c.running) {
					empty(exchange, 304);
				} else {
					start(c);
					empty(exchange, 204);
				}
				break;
			case "POST stop":
			// Kill is handled as stop here, and any signal parameter is ignored. The process is
			// destroyed gracefully and forced after 20 seconds. A container that is not running
			// answers 304, where the Docker engine answers 409.
			case "POST kill":
				if (!c.running) {
					empty(exchange, 304);
				} else {
					stop(c);
					empty(exchange, 204);
				}
				break;
			case "POST restart":
				stop(c);
				start(c);
				empty(exchange, 204);
				break;
			case "DELETE ":
				if (c.running && !"true".equals(query.get("FORCE")) && !"1".equals(query.get("FORCE"))) {
					throw new Http.Failure(409, "You cannot remove a running container " + c.id + ". Stop the container before attempting removal or force remove");
				}
				stop(c);
				containers.remove(c.id);
				empty(exchange, 204);
				break;
			case "POST exec":
				createExec(exchange, c);
				break;
			case "PUT archive":
				putArchive(exchange, c, query.get("PATH"));
				break;
			case "GET archive":
			case "HEAD archive":
				getArchive(exchange, c, query.get("PATH"));
				break;
			default:
				throw new Http.Failure(404, "page not found: " + method + " " + path);
			}
		} else if (parts[0].equals("exec") && parts.length == 3) {
			Exec exec = execs.get(parts[1]);
			if (exec == null) {
				throw new Http.Failure(404, "No such exec instance: " + parts[1]);
			}
			if (parts[2].equals("start") && method.equals("POST")) {
				startExec(exchange, exec);
			} else if (parts[2].equals("json")) {
				json(exchange, 200, Map.of("ID", parts[1], "Running", exec.running, "ExitCode", exec.exitCode,
						"ContainerID", exec.container.id, "ProcessConfig", Map.of("entrypoint", exec.cmd.get(0), "arguments", exec.cmd.subList(1, exec.cmd.size()))));
			} else {
				throw new Http.Failure(404, "page not found: " + method + " " + path);
			}
		} else {
			throw new Http.Failure(404, "page not found: " + method + " " + path);
		}
	}

	private void listImages(HttpExchange exchange, Map<String, String> query) throws IOException {
		String reference = query.get("FILTER");
		String filters = query.get("FILTERS");
		if (filters != null && !filters.isEmpty() && JSON.readTree(filters).has("reference")) {
			reference = JSON.readTree(filters).get("reference").get(0).asText();
		}
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, String> image : images.entrySet()) {
			if (reference == null || image.getKey().equals(reference) || image.getKey().equals(reference + ":latest")) {
				list.add(Map.of("Id", image.getValue(), "RepoTags", List.of(image.getKey()), "Created", 0, "Size", 0));
			}
		}
		json(exchange, 200, list);
	}

	/** Pulls an image: any name is found; the progress comes as a stream of JSON messages. */
	private void pull(HttpExchange exchange, Map<String, String> query) throws IOException {
		String name = Http.required(query, "FROMIMAGE");
		String tag = query.getOrDefault("TAG", "");
		if (!name.contains(":") || name.lastIndexOf(':') < name.lastIndexOf('/')) {
			name += ":" + (tag.isEmpty() ? "latest" : tag);
		}
		// No registry is contacted. The id is a name-based UUID of repository:tag, so the same
		// name always gets the same id. The Docker engine's image ids are content digests.
		String id = "sha256:" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
		boolean known = images.containsKey(name);
		images.put(name, id);
		StringBuilder stream = new StringBuilder();
		stream.append(JSON.writeValueAsString(Map.of("status", "Pulling from " + name.substring(0, name.lastIndexOf(':')), "id", name.substring(name.lastIndexOf(':') + 1)))).append('\n');
		stream.append(JSON.writeValueAsString(Map.of("status", "Digest: " + id))).append('\n');
		stream.append(JSON.writeValueAsString(Map.of("status", known ? "Status: Image is up to date for " + name : "Status: Downloaded newer image for " + name))).append('\n');
		Http.send(exchange, 200, JSON_TYPE, stream.toString());
	}

	private void listContainers(HttpExchange exchange, Map<String, String> query) throws IOException {
		boolean all = "true".equals(query.get("ALL")) || "1".equals(query.get("ALL"));
		List<Object> list = new ArrayList<>();
		for (Container c : containers.values()) {
			if (!all && !c.running) {
				continue;
			}
			List<Object> ports = new ArrayList<>();
			c.ports.forEach((port, host) -> ports.add(Map.of("PrivatePort", Integer.parseInt(port.split("/")[0]), "PublicPort", Integer.parseInt(host),
					"Type", port.contains("/") ? port.split("/")[1] : "tcp", "IP", "0.0.0.0")));
			list.add(Map.of("Id", c.id, "Names", List.of("/" + c.name), "Image", c.image, "ImageID", images.getOrDefault(c.image, ""),
					"Command", "", "Created", Instant.parse(c.created).getEpochSecond(), "State", state(c),
					"Status", c.running ? "Up" : "Exited (" + c.exitCode + ")", "Ports", ports));
		}
		json(exchange, 200, list);
	}

	private void create(HttpExchange exchange, String name) throws IOException {
		JsonNode body = JSON.readTree(exchange.getRequestBody());
		String image = body.path("Image").asText();
		String tagged = image.contains(":") && image.lastIndexOf(':') > image.lastIndexOf('/') ? image : image + ":latest";
		if (!images.containsKey(tagged)) {
			throw new Http.Failure(404, "No such image: " + image);
		}
		Container c = new Container();
		c.id = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
		c.name = name != null && !name.isEmpty() ? name : "standin_" + c.id.substring(0, 8);
		for (Container other : containers.values()) {
			if (other.name.equals(c.name)) {
				throw new Http.Failure(409, "Conflict. The container name \"/" + c.name + "\" is already in use by container \"" + other.id + "\".");
			}
		}
		c.image = image;
		body.path("Env").forEach(e -> c.env.add(e.asText()));
		body.path("HostConfig").path("PortBindings").fields().forEachRemaining(binding -> {
			for (JsonNode b : binding.getValue()) {
				if (!b.path("HostPort").asText().isEmpty()) {
					c.ports.put(binding.getKey(), b.path("HostPort").asText());
				}
			}
		});
		c.root = Files.createDirectories(data.resolve("containers").resolve(c.id));
		Files.createDirectories(c.root.resolve("usr/local"));
		String workspace = environment(c).get("WORKSPACE_DIR"); // an application's image brings its workspace folder
		if (workspace != null) {
			Files.createDirectories(Path.of(own(c, workspace)));
		}
		containers.put(c.id, c);
		json(exchange, 201, Map.of("Id", c.id, "Warnings", List.of()));
	}

	/** The container of an id, a unique id prefix or a name. */
	private Container container(String idOrName) {
		for (Container c : containers.values()) {
			if (c.id.equals(idOrName) || c.name.equals(idOrName) || ("/" + c.name).equals(idOrName)) {
				return c;
			}
		}
		List<Container> prefixed = containers.values().stream().filter(c -> c.id.startsWith(idOrName)).toList();
		if (prefixed.size() != 1) {
			throw new Http.Failure(404, "No such container: " + idOrName);
		}
		return prefixed.get(0);
	}

	private synchronized void start(Container c) throws IOException {
		Map<String, String> env = environment(c);
		c.exitCode = 0;
		if (env.containsKey("APPLICATION_ID") && eclipse != null) {
			runApplication(c, env);
		} else if (c.image.toLowerCase().contains("thredds") && c.ports.containsKey("8080/tcp")) {
			Path content = c.root.resolve("usr/local/tomcat/content/thredds");
			if (!Files.isDirectory(content.resolve("public/testdata"))) {
				SampleData.write(content.resolve("public/testdata"));
				Catalogs.serverFiles(content, "/usr/local/tomcat/content/thredds/public");
			}
			c.thredds = StandInServers.start(Integer.parseInt(c.ports.get("8080/tcp")), content.resolve("public"), Overpass.sample());
		}
		c.running = true;
		c.startedAt = Instant.now().toString();
	}

	/** Runs the application headless in the workbench install, in the container's workspace, until it ends. */
	private void runApplication(Container c, Map<String, String> env) throws IOException {
		Path configuration = Files.createDirectories(c.root.resolve("eclipse-configuration"));
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String workspace = own(c, env.getOrDefault("WORKSPACE_DIR", "/usr/local/workspace"));
		Files.createDirectories(Path.of(workspace));
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx1g",
				"-Dosgi.framework=file:" + jar("org.eclipse.osgi-"), "-Dosgi.install.area=file:" + eclipse + "/",
				"-jar", jar("org.eclipse.equinox.launcher-").toString(), "-configuration", "file:" + configuration + "/",
				"-clean", "-consoleLog", "-nosplash", "-application", env.get("APPLICATION_ID"), "-data", workspace));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(Files.createDirectories(c.root.resolve("usr/local/logs")).resolve("application.log").toFile());
		env.forEach((k, v) -> builder.environment().put(k, own(c, v)));
		Process process = builder.start();
		c.process = process;
		process.onExit().thenAccept(p -> {
			if (c.process == p) {
				c.exitCode = p.exitValue();
				c.running = false;
				c.finishedAt = Instant.now().toString();
			}
		});
	}

	private Path jar(String prefix) throws IOException {
		try (Stream<Path> jars = Files.list(eclipse.resolve("plugins"))) {
			return jars.filter(j -> j.getFileName().toString().startsWith(prefix) && j.toString().endsWith(".jar")).findFirst()
					.orElseThrow(() -> new IOException("no " + prefix + "*.jar in " + eclipse));
		}
	}

	private void stop(Container c) {
		if (c.thredds != null) {
			StandInServers.stop(c.thredds);
			c.thredds = null;
		}
		Process process = c.process;
		c.process = null;
		if (process != null) {
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
			try {
				if (!process.waitFor(20, TimeUnit.SECONDS)) {
					process.destroyForcibly();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The exit code is set to 143 after any stop that ends a process, whatever the process
			// returned. The Docker engine reports the process's own exit status.
			c.exitCode = 143;
		}
		if (c.running) {
			c.running = false;
			c.finishedAt = Instant.now().toString();
		}
	}

	private Map<String, Object> inspect(Container c) {
		Map<String, Object> ports = new LinkedHashMap<>();
		Map<String, Object> bindings = new LinkedHashMap<>();
		Map<String, Object> exposed = new LinkedHashMap<>();
		c.ports.forEach((port, host) -> {
			ports.put(port, List.of(Map.of("HostIp", "0.0.0.0", "HostPort", host)));
			bindings.put(port, List.of(Map.of("HostIp", "", "HostPort", host)));
			exposed.put(port, Map.of());
		});
		Map<String, Object> state = new LinkedHashMap<>();
		state.put("Status", state(c));
		state.put("Running", c.running);
		state.put("ExitCode", c.exitCode);
		state.put("StartedAt", c.startedAt);
		state.put("FinishedAt", c.finishedAt);
		Map<String, Object> inspect = new LinkedHashMap<>();
		inspect.put("Id", c.id);
		inspect.put("Name", "/" + c.name);
		inspect.put("Created", c.created);
		inspect.put("Image", images.getOrDefault(c.image, c.image));
		inspect.put("State", state);
		inspect.put("Config", Map.of("Image", c.image, "Env", c.env, "ExposedPorts", exposed));
		inspect.put("HostConfig", Map.of("PortBindings", bindings));
		inspect.put("NetworkSettings", Map.of("Ports", ports, "IPAddress", "127.0.0.1",
				"Networks", Map.of("bridge", Map.of("IPAddress", "127.0.0.1"))));
		return inspect;
	}

	private static String state(Container c) {
		return c.running ? "running" : c.startedAt.startsWith("0001") ? "created" : "exited";
	}

	private void createExec(HttpExchange exchange, Container c) throws IOException {
		if (!c.running) {
			throw new Http.Failure(409, "Container " + c.id + " is not running");
		}
		JsonNode body = JSON.readTree(exchange.getRequestBody());
		Exec exec = new Exec();
		exec.container = c;
		body.path("Cmd").forEach(a -> exec.cmd.add(a.asText()));
		if (exec.cmd.isEmpty()) {
			throw new Http.Failure(400, "No exec command specified");
		}
		String id = UUID.randomUUID().toString().replace("-", "");
		execs.put(id, exec);
		json(exchange, 201, Map.of("Id", id));
	}

	/** Runs the command and answers its output and errors as the multiplexed stream of a non-TTY exec. */
	private void startExec(HttpExchange exchange, Exec exec) throws IOException, InterruptedException {
		Container c = exec.container;
		List<String> command = exec.cmd.stream().map(a -> own(c, a)).toList();
		// The command runs on this machine, with the container's folder as its working directory;
		// only /usr/local paths are redirected. The Docker engine runs it inside the container's
		// file system and working directory.
		ProcessBuilder builder = new ProcessBuilder(command).directory(c.root.toFile());
		if (systemPrograms != null) {
			builder.environment().put("PATH", systemPrograms + ":/usr/sbin:/usr/bin:/sbin:/bin");
			builder.environment().put("THREDDS_STANDIN_STATE", c.root.resolve("services.state").toString());
		}
		environment(c).forEach((k, v) -> builder.environment().put(k, own(c, v)));
		exec.running = true;
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		try {
			Process process = builder.start();
			process.getOutputStream().close();
			byte[][] out = new byte[2][];
			Thread errors = new Thread(() -> out[1] = readAll(process.getErrorStream()));
			errors.start();
			out[0] = readAll(process.getInputStream());
			errors.join();
			exec.exitCode = process.waitFor();
			// Output is sent only after the process ends: all standard output in one frame, then
			// all errors in another. The Tty setting is ignored. The Docker engine streams the
			// frames interleaved, as they come.
			frame(frames, 1, withoutRoot(c, out[0]));
			frame(frames, 2, withoutRoot(c, out[1]));
		} catch (IOException e) {
			exec.exitCode = 126;
			frame(frames, 2, (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			exec.running = false;
		}
		Http.send(exchange, 200, "application/vnd.docker.multiplexed-stream", frames.toByteArray());
	}

	private static byte[] readAll(InputStream in) {
		try (in) {
			return in.readAllBytes();
		} catch (IOException e) {
			return new byte[0];
		}
	}

	private static void frame(ByteArrayOutputStream frames, int stream, byte[] payload) {
		if (payload.length == 0) {
			return;
		}
		frames.writeBytes(new byte[] { (byte) stream, 0, 0, 0, (byte) (payload.length >>> 24), (byte) (payload.length >>> 16),
				(byte) (payload.length >>> 8), (byte) payload.length });
		frames.writeBytes(payload);
	}

	/** Extracts a tar (or a gzip-compressed tar) into a folder of the container's own files. */
	private void putArchive(HttpExchange exchange, Container c, String path) throws IOException, InterruptedException {
		Path dir = ownPath(c, path);
		if (!Files.isDirectory(dir)) {
			throw new Http.Failure(404, "Could not find the file " + path + " in container " + c.name);
		}
		byte[] archive = exchange.getRequestBody().readAllBytes();
		boolean gzip = archive.length > 1 && (archive[0] & 0xff) == 0x1f && (archive[1] & 0xff) == 0x8b;
		Process tar = new ProcessBuilder("tar", gzip ? "-xz" : "-x", "-f", "-", "-C", dir.toString()).redirectErrorStream(true).start();
		try (OutputStream in = tar.getOutputStream()) {
			in.write(archive);
		}
		String output = new String(tar.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (tar.waitFor() != 0) {
			throw new Http.Failure(400, "cannot extract the archive: " + output);
		}
		Http.send(exchange, 200, "text/plain", new byte[0]);
	}

	/** A tar of a file or folder of the container's own files. */
	private void getArchive(HttpExchange exchange, Container c, String path) throws IOException {
		Path file = ownPath(c, path);
		if (!Files.exists(file)) {
			throw new Http.Failure(404, "Could not find the file " + path + " in container " + c.name);
		}
		String stat = JSON.writeValueAsString(Map.of("name", file.getFileName().toString(), "size", Files.size(file), "mode",
				Files.isDirectory(file) ? 2147484141L : 420, "mtime", Files.getLastModifiedTime(file).toInstant().toString(), "linkTarget", ""));
		exchange.getResponseHeaders().set("X-Docker-Container-Path-Stat", Base64.getEncoder().encodeToString(stat.getBytes(StandardCharsets.UTF_8)));
		Process tar = new ProcessBuilder("tar", "-c", "-f", "-", "-C", file.getParent().toString(), file.getFileName().toString()).start();
		Http.send(exchange, 200, "application/x-tar", tar.getInputStream().readAllBytes());
	}

	/** A path of the container's own files (under /usr/local), on this machine. */
	private static Path ownPath(Container c, String path) {
		String normal = path == null ? "" : Path.of(path).normalize().toString();
		// Only /usr/local and the paths below it can be read or written, and any other path gives
		// 404. The Docker engine serves the container's whole file system.
		if (!normal.equals("/usr/local") && !normal.startsWith("/usr/local/")) {
			throw new Http.Failure(404, "Could not find the file " + path + " in the container's own files (/usr/local)");
		}
		return c.root.resolve(normal.substring(1));
	}

	/** A command argument or environment value with the container's own paths (/usr/local...) on this machine. */
	private static String own(Container c, String text) {
		return OWN_PATH.matcher(text).replaceAll(Matcher.quoteReplacement(c.root + "/usr/local"));
	}

	/** The output without the container's root; each byte one ISO-8859-1 character, so that binary output stays whole. */
	private static byte[] withoutRoot(Container c, byte[] output) {
		String root = new String(c.root.toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		return new String(output, StandardCharsets.ISO_8859_1).replace(root, "").getBytes(StandardCharsets.ISO_8859_1);
	}

	private static Map<String, String> environment(Container c) {
		Map<String, String> env = new LinkedHashMap<>();
		for (String e : c.env) {
			int eq = e.indexOf('=');
			env.put(eq < 0 ? e : e.substring(0, eq), eq < 0 ? "" : e.substring(eq + 1));
		}
		return env;
	}

	private static void empty(HttpExchange exchange, int status) throws IOException {
		exchange.sendResponseHeaders(status, -1);
	}

	private static void json(HttpExchange exchange, int status, Object value) throws IOException {
		Http.send(exchange, status, JSON_TYPE, JSON.writeValueAsBytes(value));
	}
}
