/*
 * Robolectric tests of MainActivity. For each case they write the playlist, ad settings and saved
 * state as files in a temporary folder that the stub servers serve, launch the activity through a
 * Start host, feed inputs with host.send and check the player's address, hint texts and view
 * visibility. Start supplies the launching, the input handling and the looper pumping, so each
 * send returns only after the main looper and the activity's handlerNet queue have settled. A new
 * StubServers per test binds fixed ports, so the After step must stop it before the next test
 * begins.
 */
package saki.videomodule.origin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import saki.channel.ent.R;
import saki.videomodule.stubs.StubServers;

/** Each test serves its own data through the stand-in servers and drives MainActivity as Start does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Player.class)
public class MainActivityTest {
	/**
	 * Base of every video link on the HTTP stub, so title T plays at VIDEOS + T + ".mp4".
	 */
	private static final String VIDEOS = "http://127.0.0.1:8000/videos/";
	/**
	 * A new empty folder per test serves as the servers' root, so no served file carries over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder www = new TemporaryFolder();
	private StubServers servers;
	/**
	 * Only Start's helpers are used; its own run test is not invoked here.
	 */
	private final Start host = new Start();

	@Before
	public void startServers() throws Exception {
		servers = new StubServers(www.getRoot());
	}

	@After
	public void stopServers() {
		servers.stop();
	}

	private void serve(String path, String body) throws Exception {
		File file = new File(www.getRoot(), path);
		// mkdirs covers nested paths such as ads/ads.json, and an existing file is overwritten, so
		// a test can change what is served between launches.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
	}

	private void servePlaylist(boolean random, String... titles) throws Exception {
		StringBuilder links = new StringBuilder();
		// Entries are joined with commas, e.g. titles A and B give
		// {"title":"A","link":"...A.mp4"},{"title":"B","link":"...B.mp4"}.
		for (String title : titles)
			links.append(links.length() == 0 ? "" : ",").append("{\"title\":\"").append(title)
					.append("\",\"link\":\"").append(VIDEOS).append(title).append(".mp4\"}");
		serve("channel.json", "{\"ListRandom\":" + random + ",\"links\":[" + links + "]}");
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 400 times, each time pumping the main looper for at least 25 ms, so it gives
		// up after at least 10 s.
		for (int i = 0; i < 400 && !condition.call(); i++)
			Start.run(25);
		// The condition is checked once more so that a timeout fails with this message.
		assertTrue("timed out", condition.call());
	}

	private MainActivity activity() {
		return host.controller.get();
	}

	private VideoView videoView() {
		return (VideoView) activity().findViewById(R.id.MainVideoView);
	}

	private int visibility(int id) {
		return activity().findViewById(id).getVisibility();
	}

	/** Sends the input, then checks the title of the entry that plays. */
	private void expect(String input, String title) throws Exception {
		// The input doubles as the assertion message, so a failure names the step.
		host.send(input);
		assertEquals(input, VIDEOS + title + ".mp4", host.video().getVideoURIString());
	}

	@Test
	public void playsTheEntryAtTheStoredIndexAtItsRedirectedAddress() throws Exception {
		// Entry B points at a path that only redirects, so the address played must be the resolved
		// one.
		serve("channel.json", "{\"ListRandom\":false,\"links\":[{\"title\":\"A\",\"link\":\""
				+ VIDEOS + "A.mp4\"},{\"title\":\"B\",\"link\":\"http://127.0.0.1:8000/moved/B\"}]}");
		// This /moved/ context is more specific than the servers' / context, so it answers these
		// requests instead of the file handler.
		servers.http.createContext("/moved/", exchange -> {
			exchange.getResponseHeaders().set("Location", VIDEOS + "B.mp4");
			// A 302 with length -1 sends no body; UrlTranslate's HEAD follows Location to VIDEOS +
			// "B.mp4".
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		// A saved currentIndex of 1 in the app's cache file makes launch start at B rather than A.
		Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("cache").toPath(),
				"{\"currentIndex\":1}".getBytes());
		host.launch();
		assertEquals(VIDEOS + "B.mp4", host.video().getVideoURIString());
		// text() writes line breaks as a literal backslash-n, hence the escaped form.
		assertEquals("读取中\\nB", host.text(R.id.ProcessHint));
		assertEquals("当前播放:B", host.text(R.id.CurrentInfo));
		assertTrue(videoView().isPlaying());

		// The link's server is asked off the UI thread: while it is slow to answer, the key is
		// handled at once and the player keeps the old address.
		final CountDownLatch answer = new CountDownLatch(1);
		// Every file request under /videos/ now stalls until the latch opens or 5 s pass, and then
		// answers 200 with no body.
		servers.http.createContext("/videos/", exchange -> {
			try {
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		host.send("prepared");
		// The key goes straight to the activity because send would wait for handlerNet's queue,
		// letting the stalled lookup finish first; next from B, the last entry, wraps to A.
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 22));
		assertEquals("读取中\\nA", host.text(R.id.ProcessHint));
		assertEquals(VIDEOS + "B.mp4", host.video().getVideoURIString());
		// Releasing the latch lets the HEAD request finish, after which the player switches to A.
		answer.countDown();
		waitFor(() -> (VIDEOS + "A.mp4").equals(host.video().getVideoURIString()));
	}

	@Test
	public void reportsAPlaylistThatCannotBeHad() throws Exception {
		// With the servers stopped before launch, the playlist request cannot connect.
		servers.stop();
		host.launch();
		assertEquals("无法读取频道列表", host.text(R.id.ProcessHint));
		assertEquals(View.VISIBLE, visibility(R.id.ProcessingView));

		// stop(0) has freed the ports, so new servers can bind them on the same root.
		servers = new StubServers(www.getRoot());
		// A body that is not JSON gives the same error as no answer at all.
		serve("channel.json", "<html>not json</html>");
		host.send("relaunch");
		assertEquals("无法读取频道列表", host.text(R.id.ProcessHint));
		assertNull(host.video().getVideoURIString());
	}

	@Test
	public void showsTheAdsAsTheirFlagsSay() throws Exception {
		servePlaylist(false, "A", "B");
		// Only TitleTextAD is true, so the bottom text and the QR image are hidden and the title
		// is set.
		serve("ads/ads.json", "{\"BottomTextAD\":false,\"QRImageAD\":false,\"TitleTextAD\":true,"
				+ "\"TitleText\":\"Scan me\",\"ADimage\":\"https://assets.adhost.example/ads/qr.png\"}");
		// The image is copied from stubs/www, relative to the working directory, into the served
		// root at the path of the ADimage link.
		Files.copy(new File("stubs/www/ads/qr.png").toPath(), new File(www.getRoot(), "ads/qr.png").toPath());
		host.launch();
		final ImageView qr = (ImageView) activity().findViewById(R.id.QRcode);
		// The image arrives after launch returns, so the test polls for it.
		waitFor(() -> qr.getDrawable() != null);
		// A positive width shows that the served bytes were decoded into a real bitmap.
		assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);
		assertEquals(View.INVISIBLE, visibility(R.id.ScrollText));
		assertEquals(View.INVISIBLE, qr.getVisibility());
		assertEquals("Scan me", host.text(R.id.ADtitle));

		// A missing flag stops the later steps: nothing is hidden, no title, no image.
		serve("ads/ads.json", "{\"QRImageAD\":false,\"TitleTextAD\":true,\"TitleText\":\"Scan me\","
				+ "\"ADimage\":\"https://assets.adhost.example/ads/qr.png\"}");
		host.send("relaunch");
		// Extra time for a late image load, so the null drawable checked below means none came.
		host.send("wait:300");
		assertEquals(View.VISIBLE, visibility(R.id.QRcode));
		// After relaunch the new activity's ADtitle keeps its initial text.
		assertEquals("电视频道", host.text(R.id.ADtitle));
		assertNull(((ImageView) activity().findViewById(R.id.QRcode)).getDrawable());
	}

	@Test
	public void keysAndSwipesMoveThroughTheList() throws Exception {
		servePlaylist(false, "A", "B", "C");
		host.launch();
		// Key 87 moves to the next entry, as key 22 does.
		expect("key:87", "B");
		expect("key:22", "B"); // locked until B is prepared
		host.send("prepared");
		expect("key:22", "C");
		host.send("prepared");
		expect("swipe:301", "A"); // next wraps from the last to the first
		host.send("prepared");
		// A 300-pixel swipe is too short while 301 is enough, so the threshold lies between them;
		// nothing loads, so the processing view stays gone.
		expect("swipe:300", "A");
		assertEquals(View.GONE, visibility(R.id.ProcessingView));
		// A leftward swipe of 300 likewise does nothing.
		expect("swipe:-300", "A");
		assertEquals(View.GONE, visibility(R.id.ProcessingView));
		expect("key:88", "A"); // previous stays on the first
		host.send("prepared");
		// Rightward swipes go next and leftward ones (-400 below) go previous; keys 21 and 88 go
		// previous.
		expect("swipe:400", "B");
		host.send("prepared");
		expect("key:21", "A");
		host.send("prepared");
		expect("key:87", "B");
		host.send("prepared");
		expect("swipe:-400", "A");
		host.send("error"); // a failed prepare lifts the lock too
		expect("key:22", "B");

		// With ListRandom and two entries each next must pick the other one, so the address
		// changes on every one of the ten presses.
		servePlaylist(true, "A", "B");
		host.send("relaunch");
		for (int i = 0; i < 10; i++) {
			String before = host.video().getVideoURIString();
			host.send("prepared");
			host.send("key:22");
			assertNotEquals(before, host.video().getVideoURIString());
		}

		// An entry without a link plays nothing and leaves the lock lifted.
		serve("channel.json", "{\"ListRandom\":false,\"links\":[{\"title\":\"A\",\"link\":\"" + VIDEOS
				+ "A.mp4\"},{\"title\":\"B\"},{\"title\":\"C\",\"link\":\"" + VIDEOS + "C.mp4\"}]}");
		// Saved index 0 starts on A, just before entry B, which has no link.
		Files.write(activity().getFileStreamPath("cache").toPath(), "{\"currentIndex\":0}".getBytes());
		host.send("relaunch");
		// Next lands on B, which plays nothing, so A's address stays; the lock is lifted, so the
		// following key goes on to C without a prepared.
		expect("key:22", "A");
		expect("key:22", "C");
	}

	@Test
	public void playsOnByItself() throws Exception {
		servePlaylist(false, "A", "B");
		host.launch();
		// Preparing hides the processing view; completion plays the next entry and shows the view
		// again.
		host.send("prepared");
		assertEquals(View.GONE, visibility(R.id.ProcessingView));
		expect("complete", "B");
		assertEquals(View.VISIBLE, visibility(R.id.ProcessingView));
	}

	@Test
	public void remembersThePlace() throws Exception {
		servePlaylist(false, "A", "B", "C");
		host.launch();
		expect("key:22", "B");
		// The index survives a full relaunch, and the position then survives recreate.
		expect("relaunch", "B");
		host.send("position:5000");
		expect("recreate", "B");
		assertEquals(5000, videoView().getCurrentPosition());
		expect("key:22", "C");
		// A new entry starts at 0 through Start.Player's seekTo(0).
		assertEquals(0, videoView().getCurrentPosition());
	}

	@Test
	public void backFinishes() throws Exception {
		servePlaylist(false, "A");
		host.launch();
		// Key 4 is Back; relaunch builds a new, unfinished activity before onBackPressed is tried.
		host.send("key:4");
		assertTrue(activity().isFinishing());
		host.send("relaunch");
		assertFalse(activity().isFinishing());
		activity().onBackPressed();
		assertTrue(activity().isFinishing());
	}

	@Test
	public void pauseSuspendsAndResumeRestarts() throws Exception {
		servePlaylist(false, "A");
		host.launch();
		host.send("pause");
		// Pause suspends the player, and resume passes through RESUME to START.
		assertEquals(ShadowVideoView.SUSPEND, host.video().getCurrentVideoState());
		host.send("resume");
		assertEquals(ShadowVideoView.RESUME, host.video().getPrevVideoState());
		assertEquals(ShadowVideoView.START, host.video().getCurrentVideoState());
	}
}
