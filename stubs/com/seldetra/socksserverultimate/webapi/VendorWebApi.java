package com.seldetra.socksserverultimate.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor's web API, which the app calls as www.socksapps.example and
 * www.vendor.example (plain http, port 80; a hosts file of the run points both names at
 * 127.0.0.1). It serves, under /ext_api/android/<web_unique>/:
 * - data_locations.html: "<ip URL>@####@<presets URL>!()()()()!"
 * - ip.html: the caller's own address, then the end marker
 * - dyndns_presets.html: "name*()()()*url" rows joined by "@####@", then the end marker, read from
 *   dyndns_presets.txt beside this file (path relative to the project directory, the working
 *   directory of the tests and the start command).
 */
public final class VendorWebApi {
	static final String END = "!()()()()!";
	static final String PRESETS_FILE = "stubs/com/seldetra/socksserverultimate/webapi/dyndns_presets.txt";

	private HttpServer server;

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ext_api/android/", new ApiHandler());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	static final class ApiHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getPath();
			String dir = path.substring(0, path.lastIndexOf('/') + 1);
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + dir;
			String answer;
			if (path.endsWith("/data_locations.html")) {
				answer = base + "ip.html@####@" + base + "dyndns_presets.html" + END;
			} else if (path.endsWith("/ip.html")) {
				answer = exchange.getRemoteAddress().getAddress().getHostAddress() + END;
			} else if (path.endsWith("/dyndns_presets.html")) {
				List<String> rows = new ArrayList<String>();
				for (String line : Files.readAllLines(Paths.get(PRESETS_FILE), StandardCharsets.UTF_8)) {
					String[] parts = line.split("\t");
					if (!line.startsWith("#") && parts.length == 2) {
						rows.add(parts[0] + "*()()()*" + parts[1]);
					}
				}
				answer = String.join("@####@", rows) + END;
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
