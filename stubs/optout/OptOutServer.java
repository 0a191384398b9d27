// Stand-in for the opt-out web service that MainActivity.URL names, which can't be reached from here.
// GET /optout/?gadid=ID&opt_out=true|false stores the choice for ID in memory and answers Optout or Optin.
package optout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OptOutServer {

	public final Map<String, Boolean> choices = new ConcurrentHashMap<>();

	/** Set by a test: each request gets 200 with this body, and nothing is stored. */
	public volatile String reply;

	private final HttpServer server;

	public OptOutServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/optout/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/optout/?gadid=";
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", "UTF-8"));
		}
		String id = query.get("gadid");
		String optOut = query.get("opt_out");
		int status = 400;
		String body = "Bad request";
		if (reply != null) {
			status = 200;
			body = reply;
		} else if (id != null && !id.isEmpty() && ("true".equals(optOut) || "false".equals(optOut))) {
			boolean optedOut = Boolean.parseBoolean(optOut);
			choices.put(id, optedOut);
			status = 200;
			body = optedOut ? "Optout" : "Optin";
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
