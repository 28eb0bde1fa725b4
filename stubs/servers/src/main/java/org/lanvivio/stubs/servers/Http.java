/*
 * Part of the server stand-ins (THREDDS data server, WMS, Overpass API; see StandInServers): the
 * request parameters and answers over the JDK's com.sun.net.httpserver.
 */
package org.lanvivio.stubs.servers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class Http {

	private Http() {
	}

	/** A request that cannot be answered: its HTTP status and why. */
	static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** Answers one request. */
	interface Handler {
		void handle(HttpExchange exchange) throws Exception;
	}

	/** A handler answering a Failure with its status and message as text, anything else with 500. */
	static HttpHandler of(Handler handler) {
		return exchange -> {
			try {
				handler.handle(exchange);
			} catch (Failure f) {
				send(exchange, f.status, "text/plain; charset=UTF-8", f.getMessage());
			} catch (Exception e) {
				send(exchange, 500, "text/plain; charset=UTF-8", e.toString());
			} finally {
				exchange.close();
			}
		};
	}

	/**
	 * The query parameters, by upper-case name (WMS names are case-insensitive). A name given twice
	 * keeps its last non-empty value, as the clients may send both LAYERS and layers.
	 */
	static Map<String, String> parameters(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null) {
			return parameters;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq)).toUpperCase(Locale.ROOT);
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!value.isEmpty() || !parameters.containsKey(name)) {
				parameters.put(name, value);
			}
		}
		return parameters;
	}

	static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/** A parameter that must be there. */
	static String required(Map<String, String> parameters, String name) {
		String value = parameters.get(name);
		if (value == null || value.isBlank()) {
			throw new Failure(400, "missing parameter " + name);
		}
		return value;
	}

	/** "http://host:port" as the client reached this server. */
	static String base(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
		}
		return "http://" + host;
	}

	static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Text escaped for XML and HTML content and attributes. */
	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
