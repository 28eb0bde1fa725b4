/*
 * Stand-ins for the servers the jobs talk to, on 127.0.0.1 and one port:
 * - /thredds/ : a THREDDS data server over a content folder of NetCDF files (catalogs, fileServer,
 *   ncml, dodsC, wms), read again at every request, so files uploaded there appear at once;
 * - /wms : the WMS of the whole content folder with a basemap layer, in place of the public WMS
 *   servers (ows.terrestris.de, gibs.earthdata.nasa.gov, nowcoast.noaa.gov);
 * - /api/interpreter : the Overpass API (overpass-api.de), from a small OSM data file;
 * - the paths of a Docker engine's API (see Docker), its containers' files in --docker-data DIR,
 *   running applications of the workbench install --eclipse DIR;
 * - / (any other path): the Amazon EC2 API (Ec2), a plain stand-in keeping an account in memory
 *   (the AWS SDK posts EC2 calls to the root of its endpoint);
 * and, with --s3-port, Amazon S3 on that port: s3proxy (Maven Central) over jclouds' filesystem store,
 * each bucket a folder of the S3 data folder, for the credentials standin / standin.
 * With --thredds-home DIR, DIR is the content folder of the THREDDS server as a remote host holds it
 * (catalog.xml, threddsConfig.xml), DIR/public the folder served (a link to it when it is elsewhere).
 * Started by run.sh: StandInServers [--port 8080] [--content DIR] [--overpass-data FILE.json]
 * [--s3-port N --s3-data DIR] [--thredds-home DIR] [--docker-data DIR] [--eclipse DIR] [--system-programs DIR]
 */
package org.lanvivio.stubs.servers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.gaul.shaded.org.eclipse.jetty.http.HttpURI;
import org.gaul.shaded.org.eclipse.jetty.server.Connector;
import org.gaul.shaded.org.eclipse.jetty.server.HttpConnectionFactory;
import org.gaul.shaded.org.eclipse.jetty.server.Server;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServers {

	private StandInServers() {
	}

	public static void main(String[] args) throws Exception {
		int port = 8080;
		Path content = Paths.get("content");
		Overpass osm = null;
		int s3Port = 0;
		Path s3Data = Paths.get("s3");
		Path home = null;
		Path dockerData = Paths.get("docker");
		Path eclipse = null;
		Path systemPrograms = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port":
				port = Integer.parseInt(args[i + 1]);
				break;
			case "--content":
				content = Paths.get(args[i + 1]);
				break;
			case "--overpass-data":
				try (InputStream in = Files.newInputStream(Paths.get(args[i + 1]))) {
					osm = new Overpass(in);
				}
				break;
			case "--s3-port":
				s3Port = Integer.parseInt(args[i + 1]);
				break;
			case "--s3-data":
				s3Data = Paths.get(args[i + 1]);
				break;
			case "--thredds-home":
				home = Paths.get(args[i + 1]).toAbsolutePath();
				break;
			case "--docker-data":
				dockerData = Paths.get(args[i + 1]).toAbsolutePath();
				break;
			case "--eclipse":
				eclipse = Paths.get(args[i + 1]).toAbsolutePath();
				break;
			case "--system-programs":
				systemPrograms = Paths.get(args[i + 1]).toAbsolutePath();
				break;
			default:
				throw new IllegalArgumentException("usage: StandInServers [--port N] [--content DIR] [--overpass-data FILE]"
						+ " [--s3-port N --s3-data DIR] [--thredds-home DIR] [--docker-data DIR] [--eclipse DIR] [--system-programs DIR]");
			}
		}
		HttpServer server = start(port, content, osm != null ? osm : Overpass.sample());
		if (home != null) {
			Catalogs.serverFiles(home, home + "/public");
			if (!Files.exists(home.resolve("public"), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
				Files.createSymbolicLink(home.resolve("public"), content.toAbsolutePath());
			}
		}
		Docker docker = new Docker(dockerData, eclipse, systemPrograms);
		Ec2 ec2 = new Ec2();
		server.createContext("/", Http.of(exchange -> {
			if (Docker.serves(exchange.getRequestURI().getPath())) {
				docker.handle(exchange);
			} else {
				ec2.answer(exchange);
			}
		}));
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.out.println("THREDDS stand-in: " + base + "/thredds/catalog.xml (content folder "
				+ content.toAbsolutePath().normalize() + ")");
		System.out.println("WMS stand-in:     " + base + "/wms?service=WMS&version=1.3.0&request=GetCapabilities");
		System.out.println("Overpass stand-in: " + base + "/api/interpreter?data=...");
		System.out.println("EC2 stand-in:     " + base);
		if (s3Port > 0) {
			System.out.println("S3 (s3proxy):     http://127.0.0.1:" + startS3(s3Port, s3Data, content).getPort()
					+ " (buckets: the folders of " + s3Data.toAbsolutePath().normalize() + ")");
		}
		System.out.println("Docker engine stand-in: DOCKER_HOST=tcp://127.0.0.1:" + server.getAddress().getPort() + " (containers in " + dockerData + ")");
	}

	/** Starts the servers on 127.0.0.1 (port 0: a free one); {@link #stop} ends them. */
	static HttpServer start(int port, Path content, Overpass osm) throws IOException {
		Path folder = Files.createDirectories(content).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		Wms wms = new Wms(folder, osm);
		server.createContext("/thredds", Http.of(new Thredds(folder, wms)));
		server.createContext("/wms", Http.of(exchange -> wms.answer(exchange, null)));
		server.createContext("/api/interpreter", Http.of(exchange -> overpass(exchange, osm)));
		server.setExecutor(Executors.newFixedThreadPool(16, task -> {
			Thread thread = new Thread(task, "stand-in server");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return server;
	}

	/**
	 * Starts S3 on 127.0.0.1:port over the folder, for the credentials standin / standin. A missing or
	 * empty folder first gets a bucket "datasets" holding a copy of the content folder's files.
	 */
	static S3Proxy startS3(int port, Path folder, Path content) throws Exception {
		Files.createDirectories(folder);
		try (Stream<Path> buckets = Files.list(folder); Stream<Path> files = Files.walk(content)) {
			if (buckets.findAny().isEmpty()) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					Path copy = folder.resolve("datasets").resolve(content.relativize(file).toString());
					Files.createDirectories(copy.getParent());
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Properties properties = new Properties();
		properties.setProperty("jclouds.filesystem.basedir", folder.toAbsolutePath().toString());
		S3Proxy s3 = S3Proxy.builder()
				.blobStore(ContextBuilder.newBuilder("filesystem").overrides(properties).build(BlobStoreContext.class).getBlobStore())
				.endpoint(URI.create("http://127.0.0.1:" + port)).awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "standin", "standin")
				.build();
		// S3 reads a "%2F" of the path as the "/" it stands for: the AWS SDK sends the "//" of a key as "/%2F" and signs
		// it as "//", while s3proxy checks the signature on the path as it came
		Field server = S3Proxy.class.getDeclaredField("server");
		server.setAccessible(true);
		for (Connector connector : ((Server) server.get(s3)).getConnectors()) {
			connector.getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration().addCustomizer((c, configuration, request) -> request
					.setHttpURI(HttpURI.build(request.getHttpURI()).path(request.getHttpURI().getPath().replaceAll("(?i)%2F", "/"))));
		}
		s3.start();
		return s3;
	}

	static void stop(HttpServer server) {
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	/** The query in "data", of the URL (GET) or of a form body (POST). */
	private static void overpass(HttpExchange exchange, Overpass osm) throws IOException {
		String query = Http.parameters(exchange).get("DATA");
		if (exchange.getRequestMethod().equals("POST")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			query = body.startsWith("data=") ? Http.decode(body.substring(5)) : body;
		}
		if (query == null || query.isBlank()) {
			throw new Http.Failure(400, "no query: send it in the parameter data");
		}
		Http.send(exchange, 200, "application/json", osm.answer(query));
	}
}
