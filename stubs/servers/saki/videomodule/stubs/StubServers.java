/*
 * Stand-in for the two outside servers the app talks to: the channel server behind TV_CHANNEL
 * (HTTP on 127.0.0.1:8000) and the ad host assets.adhost.example (HTTPS on 127.0.0.1:443, with the
 * key the build makes, named by the adhost.keystore setting). Both serve the files of one folder;
 * a missing file is a 404.
 */
package saki.videomodule.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
	private static final char[] PASSWORD = "changeit".toCharArray();
	public final HttpServer http;
	public final HttpsServer https;

	public StubServers(final File root) throws Exception {
		HttpHandler files = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath());
				boolean head = "HEAD".equals(exchange.getRequestMethod());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] body = Files.readAllBytes(file.toPath());
					String type = URLConnection.guessContentTypeFromName(file.getName());
					exchange.getResponseHeaders().set("Content-Type",
							type != null ? type : "application/json; charset=utf-8");
					exchange.sendResponseHeaders(200, head ? -1 : body.length);
					OutputStream out = exchange.getResponseBody();
					if (!head)
						out.write(body);
					out.close();
				}
				exchange.close();
			}
		};
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(System.getProperty("adhost.keystore"));
		keys.load(in, PASSWORD);
		in.close();
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(managers.getKeyManagers(), null, null);

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", files);
		https.createContext("/", files);
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}
}
