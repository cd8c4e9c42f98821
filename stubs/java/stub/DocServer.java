/*
 * Stand-in for the document system, which can't be had here: GET /NAME answers the file FOLDER/NAME,
 * POST stores the file part of a multipart upload as FOLDER/firmados/<its filename>.
 * Start: java -cp target/classes stub.DocServer PORT FOLDER
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

public class DocServer {

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] answer = new byte[0];
			int status = 200;
			if ("POST".equals(exchange.getRequestMethod())) {
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
				String text = new String(body, StandardCharsets.ISO_8859_1);
				int name = text.indexOf("filename=\"") + 10;
				int start = text.indexOf("\r\n\r\n", name) + 4;
				File file = new File(folder, "firmados/" + text.substring(name, text.indexOf('"', name)));
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), Arrays.copyOfRange(body, start, text.indexOf(boundary, start)));
			} else {
				File file = new File(folder, exchange.getRequestURI().getPath());
				if (file.isFile()) {
					answer = Files.readAllBytes(file.toPath());
				} else {
					status = 404;
				}
			}
			exchange.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}
}
