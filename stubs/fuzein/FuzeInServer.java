/*
 * Stand-in for the FuzeIn server, which can't be had here. It is not the real server: it answers
 * every request with status 200 and exactly what it received, the body of a POST or the query
 * string of a GET. Run it alone with: java stubs/fuzein/FuzeInServer.java 8765 (0: a free port).
 */
package fuzein;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class FuzeInServer
{
	/** Starts the stand-in on localhost at the given port, 0 for a free one. */
	public static HttpServer start(int port) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			byte[] answer;
			if ("GET".equals(exchange.getRequestMethod()))
			{
				String query = exchange.getRequestURI().getRawQuery();
				answer = (query == null ? "" : query).getBytes(StandardCharsets.UTF_8);
			}
			else
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1; )
					body.write(buffer, 0, read);
				answer = body.toByteArray();
			}
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("FuzeIn stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
	}
}
