/*
 * Loads a bitmap from a URL by handing the blocking download to a one-thread executor and waiting
 * on its future, so the calling thread still waits until the image is decoded or the read fails.
 */
package saki.videomodule.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdUtil {
	/**
	 * Fetches and decodes the image at kUrl on a worker thread; null when it can't be had.
	 */
	public static Bitmap getImageFromUrl(final String kUrl)
			throws InterruptedException, ExecutionException {
		// A new executor serves each call and is shut down in the finally block, so no worker
		// thread outlives the call.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			return executor.submit(new Callable<Bitmap>() {
				@Override
				public Bitmap call() {
					try {
						InputStream in = new URL(kUrl).openConnection().getInputStream();
						try {
							// BitmapFactory gives null when the bytes are not an image it can
							// decode, so null also covers a readable but wrong body.
							return BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						// Only an IOException becomes null here; any other exception from the task
						// reaches the caller wrapped in ExecutionException by get().
						return null;
					}
				}
			}).get();
		} finally {
			executor.shutdown();
		}
	}
}
