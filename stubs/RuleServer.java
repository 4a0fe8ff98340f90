/*
 * Stand-in for the violation query service, which can't be had here.
 * java stubs/RuleServer.java PORT DATAFILE answers GET /?chepai_no=PLATE with the JSON array of
 * that plate's rows. The data file is read again on each request: one row a line, the plate, a
 * tab, the row as a JSON object.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class RuleServer {
	public static void main(final String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				String plate = query != null && query.startsWith("chepai_no=")
						? URLDecoder.decode(query.substring(10), "UTF-8") : "";
				List<String> rows = new ArrayList<String>();
				for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
					String[] parts = line.split("\t", 2);
					if (parts.length == 2 && parts[0].equals(plate))
						rows.add(parts[1]);
				}
				byte[] body = ("[" + String.join(",", rows) + "]").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		System.out.println("RuleServer on port " + args[0]);
	}
}
