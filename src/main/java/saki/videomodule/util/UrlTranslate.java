package saki.videomodule.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UrlTranslate {
	/**
	 * Asks the link's server where the link leads and returns the address that finally answers
	 * once redirects are followed. Called on NetThread; the request runs on a worker thread.
	 * When the server can't be reached the link comes back unchanged, and the player still tries it.
	 */
	public static String getFromServer(final String link) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			return executor.submit(new Callable<String>() {
				@Override
				public String call() throws IOException {
					HttpURLConnection connection = (HttpURLConnection) new URL(link)
							.openConnection();
					connection.setRequestMethod("HEAD");
					connection.getResponseCode();
					connection.disconnect();
					return connection.getURL().toString();
				}
			}).get();
		} catch (Exception e) {
			e.printStackTrace();
			return link;
		} finally {
			executor.shutdown();
		}
	}
}
