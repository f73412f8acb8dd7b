// A plain stand-in for the app's boot, info, resource and post servers, not the real ones,
// written from the app's calls. It listens on 127.0.0.1:80, serves GET <folder>/<Host without port>/<path>
// (404 when missing) and appends each POST body and a newline to <folder>/posts.txt.
package jp.evvetix.shizuku.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {
	public static final String POST_FILE = "posts.txt";

	private final HttpServer server;
	private final File folder;

	private ContentServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static ContentServer start(File folder) throws IOException {
		return new ContentServer(folder);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		if (ex.getRequestMethod().equals("POST")) {
			try (OutputStream out = new FileOutputStream(new File(folder, POST_FILE), true)) {
				out.write(ex.getRequestBody().readAllBytes());
				out.write('\n');
			}
			ex.sendResponseHeaders(200, -1);
		} else {
			String host = ex.getRequestHeaders().getFirst("Host").split(":")[0];
			File file = new File(folder, host + ex.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] data = Files.readAllBytes(file.toPath());
				ex.sendResponseHeaders(200, data.length);
				ex.getResponseBody().write(data);
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		}
		ex.close();
	}
}
