/*
 * Resolves a link to its final address with a HEAD request, relying on HttpURLConnection following
 * redirects, so getURL reports where the chain ended.
 */
package saki.videomodule.util;

import java.net.HttpURLConnection;
import java.net.URL;

public class UrlTranslate {
	/**
	 * Asks the link's server where the link leads and returns the address that finally answers
	 * once redirects are followed. Called on NetThread, which waits for the answer.
	 * When the server can't be reached the link comes back unchanged, and the player still tries it.
	 */
	public static String getFromServer(final String link) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
			connection.setRequestMethod("HEAD");
			// The code is read only to make the request happen; any status, 404 included, still
			// returns the final URL, e.g. /moved/B redirected to /videos/B.mp4.
			connection.getResponseCode();
			connection.disconnect();
			return connection.getURL().toString();
		} catch (Exception e) {
			e.printStackTrace();
			return link;
		}
	}
}
