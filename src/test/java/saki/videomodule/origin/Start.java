/*
 * Test host that runs MainActivity under Robolectric with the stub servers, replays the inputs
 * given in the input system property and prints a screen dump at start and after each input;
 * MainActivityTest reuses its launch, send, run and query helpers. Nothing happens in the activity
 * unless run idles the main looper, so each send pumps the looper, waits for the activity's
 * handlerNet queue to drain, and pumps again, so that the network work of one input is done before
 * the next. launch must run before any other helper, since they all read controller.
 */
package saki.videomodule.origin;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import saki.channel.ent.R;
import saki.videomodule.stubs.StubServers;

/**
 * The start: runs MainActivity in its host, Robolectric, with the stand-in servers of stubs/, feeds
 * it the space-separated inputs of -Dinput and prints a screen dump at start and after each one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Player.class)
public class Start {
	/**
	 * Set by launch and replaced on relaunch; every helper reads the current activity through it.
	 */
	ActivityController<MainActivity> controller;

	/** The host's player: like a real VideoView, a new address starts at position 0. */
	@Implements(VideoView.class)
	public static class Player extends ShadowVideoView {
		@Implementation
		@Override
		protected void setVideoURI(Uri uri) {
			super.setVideoURI(uri);
			seekTo(0);
		}
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// The www property names the folder to serve and defaults to stubs/www, relative to the
		// working directory.
		StubServers servers = new StubServers(new File(System.getProperty("www", "stubs/www")));
		try {
			launch();
			dump("start");
			// When input is unset, splitting leaves one empty item, which the check below skips.
			for (String input : System.getProperty("input", "").trim().split("\\s+")) {
				if (!input.isEmpty()) {
					send(input);
					dump(input);
				}
			}
		} finally {
			servers.stop();
		}
	}

	void launch() throws InterruptedException {
		// setup drives the new activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		awaitLoad();
	}

	/**
	 * Polls up to 400 times, each for at least 25 ms, until the player has an address or the hint
	 * shows the playlist error string; it does not fail on a timeout.
	 */
	private void awaitLoad() throws InterruptedException {
		// NetThread's playlist result comes back through the main looper: the video or the error.
		for (int i = 0; i < 400 && video().getVideoURIString() == null
				&& !hint().equals(controller.get().getString(R.string.error_remotejson_null)); i++)
			run(25);
		// Once the playlist outcome shows, a further 200 ms lets the work queued behind it run.
		run(200);
	}

	void send(String input) throws InterruptedException {
		// The limit of 2 keeps everything after the first colon as the value, e.g. swipe:-300
		// gives name swipe and value -300; a bare name gets 0.
		String[] parts = input.split(":", 2);
		String name = parts[0];
		// A value that is not a number throws NumberFormatException and ends the run.
		int value = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		MainActivity activity = controller.get();
		VideoView videoView = (VideoView) activity.findViewById(R.id.MainVideoView);
		if (name.equals("key")) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, value));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, value));
		} else if (name.equals("swipe")) {
			long now = SystemClock.uptimeMillis();
			float x = 1000;
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 540, 0));
			// Drags horizontally at y 540 from x 1000 to 1000 + value over 200 ms, so a positive
			// value drags right.
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x + value, 540, 0));
		} else if (name.equals("prepared")) {
			// The registered listeners are called directly with a null MediaPlayer, since no real
			// player runs.
			video().getOnPreparedListener().onPrepared(null);
		} else if (name.equals("error")) {
			video().getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} else if (name.equals("complete")) {
			video().getOnCompletionListener().onCompletion(null);
		} else if (name.equals("position")) {
			videoView.seekTo(value);
		} else if (name.equals("wait")) {
			run(value);
		} else if (name.equals("pause")) {
			controller.pause();
		} else if (name.equals("resume")) {
			controller.resume();
		} else if (name.equals("recreate")) {
			controller.recreate();
			// recreate rebuilds the activity from its saved state, so the playlist load is awaited
			// again.
			awaitLoad();
		} else if (name.equals("relaunch")) {
			// The old activity is taken fully down before a new one is built, so only what it
			// stored carries over.
			controller.pause().stop().destroy();
			launch();
		} else if (!name.equals("dump")) {
			System.out.println("unknown input: " + input);
		}
		run(100);
		// What NetThread has queued by now, such as resolving a link, ends before the next input.
		final CountDownLatch settled = new CountDownLatch(1);
		// post returns false when the task can't be queued, and then nothing is awaited; otherwise
		// the countdown runs after every earlier handlerNet task, with the wait capped at 10 s.
		if (controller.get().handlerNet.post(settled::countDown))
			settled.await(10, TimeUnit.SECONDS);
		run(50);
	}

	/** Lets the host run: the main looper is idled for ms of real time. */
	static void run(long ms) throws InterruptedException {
		// The main looper is idled after every 10 ms sleep until ms of wall-clock time pass, then
		// once more, so work posted from other threads near the end still runs; run(0) idles
		// twice.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	ShadowVideoView video() {
		return shadowOf((VideoView) controller.get().findViewById(R.id.MainVideoView));
	}

	String text(int id) {
		// Line breaks become a literal backslash-n, so each dump field stays on one line and tests
		// compare the escaped text.
		return ((TextView) controller.get().findViewById(id)).getText().toString().replace("\n", "\\n");
	}

	private String hint() {
		return text(R.id.ProcessHint);
	}

	private String shown(int id) {
		// INVISIBLE and GONE both print as hidden.
		return controller.get().findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}

	/**
	 * Prints one block per label: the finishing state, the player's address, whether it plays and
	 * its position, then the texts and visibility of the overlay views.
	 */
	private void dump(String label) {
		MainActivity activity = controller.get();
		VideoView videoView = (VideoView) activity.findViewById(R.id.MainVideoView);
		System.out.println("=== " + label + (activity.isFinishing() ? " | finishing" : " | running"));
		System.out.println("video: " + video().getVideoURIString() + " | "
				+ (videoView.isPlaying() ? "playing" : "not playing") + " | position "
				+ videoView.getCurrentPosition());
		System.out.println("ProcessingView: " + shown(R.id.ProcessingView) + " | ProcessHint: " + hint());
		System.out.println("Infomation: " + shown(R.id.Infomation) + " | ADtitle: " + text(R.id.ADtitle)
				+ " | CurrentInfo: " + text(R.id.CurrentInfo));
		System.out.println("ScrollText: " + shown(R.id.ScrollText) + " | QRcode: " + shown(R.id.QRcode)
				+ (((ImageView) activity.findViewById(R.id.QRcode)).getDrawable() != null ? ", image" : ", no image"));
	}
}
