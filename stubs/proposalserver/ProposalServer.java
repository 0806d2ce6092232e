// Stand-in for the proposal server, which can't be had here. It keeps each user's profiles in
// memory, keyed by ID, as the JSON bodies that came in: GET ?user=U lists them as a JSON array,
// POST, PUT and DELETE ?user=U&id=I add, replace and remove one; PUT or DELETE of an unknown ID
// answers 404. Start it by hand with: java stubs/proposalserver/ProposalServer.java PORT
package proposalserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProposalServer {

	private final Map<String, Map<String, String>> profilesByUser = new HashMap<>();
	private final HttpServer server;

	public ProposalServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : (rawQuery == null) ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
		}
		Map<String, String> profiles = profilesByUser.computeIfAbsent(query.get("user"), user -> new LinkedHashMap<>());
		String id = query.get("id");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = 200;
		String answer = "";
		switch (exchange.getRequestMethod()) {
			case "GET" -> answer = "[" + String.join(",", profiles.values()) + "]";
			case "POST" -> profiles.put(id, body);
			case "PUT" -> code = (profiles.replace(id, body) == null) ? 404 : 200;
			case "DELETE" -> code = (profiles.remove(id) == null) ? 404 : 200;
			default -> code = 405;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, (bytes.length == 0) ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		new ProposalServer(Integer.parseInt(args[0]));
	}
}
