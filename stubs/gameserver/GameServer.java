// Stand-in for the game's server, which can't be had here: the /register and /unregister endpoints that
// ServerUtilities posts to, on the JDK's HTTP server, keeping the registered devices in memory by regId.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer implements HttpHandler {

	private final HttpServer server;
	private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();

	/**
	 * Starts serving on localhost at the given port, 0 for a free one.
	 */
	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/register", this);
		server.createContext("/unregister", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The fields that the device with this regId registered with, or null when it is not registered.
	 */
	public Map<String, String> getDevice(String regId) {
		return devices.get(regId);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String regId = fields.get("regId");
		if (regId != null) {
			if (exchange.getRequestURI().getPath().equals("/register")) {
				devices.put(regId, fields);
			} else {
				devices.remove(regId);
			}
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
