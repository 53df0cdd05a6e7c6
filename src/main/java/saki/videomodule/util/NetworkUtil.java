/*
 * Fetches a URL's body as text: a one-thread executor runs the read loop while the caller blocks
 * on the future, and the executor is shut down whether the read succeeds or not.
 */
package saki.videomodule.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkUtil {
	/**
	 * GETs kUrl (http or https) on a worker thread and returns the body as UTF-8 text. A failed
	 * request, an error status included, throws.
	 */
	public static String httpsGet(final String kUrl) throws IOException,
			InterruptedException, ExecutionException {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			return executor.submit(new Callable<String>() {
				@Override
				public String call() throws IOException {
					// An IOException thrown here reaches the caller wrapped in ExecutionException
					// by get(), not as the IOException that httpsGet declares.
					InputStream in = new URL(kUrl).openConnection().getInputStream();
					try {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len;
						// Reads 1024-byte chunks until read returns -1; an empty body gives the
						// empty string.
						while ((len = in.read(buffer)) != -1)
							out.write(buffer, 0, len);
						// Decoding once after all bytes are gathered keeps a multi-byte UTF-8
						// character intact even when it spans two chunks.
						return out.toString("UTF-8");
					} finally {
						in.close();
					}
				}
			}).get();
		} finally {
			executor.shutdown();
		}
	}
}
