/*
 * Stand-in for the IP-info service and the update host, which can't be had here: one HTTP server
 * on loopback that HttpUtil's client reaches as its proxy, answering each request by its path.
 * /service/getIpInfo.php places the address (ip=myip: the caller's) by the first row of
 * ip_cities.txt in the data folder whose address prefix it starts with; any other path is the
 * file of that path under the data folder.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubServer {
	private final HttpServer server;
	private final File data;

	public StubServer(int port, File dataFolder) throws IOException {
		data = dataFolder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		File file = new File(data, uri.getPath());
		byte[] body;
		if (uri.getPath().equals("/service/getIpInfo.php")) {
			String query = uri.getQuery();
			String ip = query != null && query.startsWith("ip=") ? query.substring(3) : "myip";
			if (ip.equals("myip")) {
				ip = exchange.getRemoteAddress().getAddress().getHostAddress();
			}
			body = ipInfo(ip).getBytes(StandardCharsets.UTF_8);
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		// Sent in ten parts over two seconds, as a slow network would, so that download progress shows
		OutputStream out = exchange.getResponseBody();
		int part = (body.length + 9) / 10;
		try {
			for (int offset = 0; offset < body.length; offset += part) {
				out.write(body, offset, Math.min(part, body.length - offset));
				out.flush();
				Thread.sleep(200);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		exchange.close();
	}

	private String ipInfo(String ip) throws IOException {
		for (String row : Files.readAllLines(new File(data, "ip_cities.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] prefixAndCity = row.trim().split("\\s+", 2);
			if (prefixAndCity.length == 2 && ip.startsWith(prefixAndCity[0])) {
				return "{\"code\":0,\"data\":{\"ip\":\"" + ip + "\",\"city\":\"" + prefixAndCity[1] + "\"}}";
			}
		}
		return "{\"code\":1,\"data\":\"no city for " + ip + "\"}";
	}
}
