/*
 * Plays a playlist of video links fetched as JSON, full screen, with bottom text, a title and a QR
 * image governed by a second remote JSON of ad settings. onCreate builds the views, restores the
 * last index from a private cache file, starts the NetThread looper and sends it InitData.
 * NetThread fetches both JSON documents and answers LoadFinish to the UI handler, which starts the
 * item at currentIndex. Each playNow resolves the entry's link on NetThread and hands the address
 * back to the UI thread. Keys, swipes and completion move the index, and LockNext holds off
 * further moves until the new item prepares or fails.
 */
package saki.videomodule.origin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import saki.channel.ent.R;
import saki.videomodule.ui.GIFView;
import saki.videomodule.util.AdUtil;
import saki.videomodule.util.NetworkUtil;
import saki.videomodule.util.UrlTranslate;

public class MainActivity extends Activity {
	private static final String blank = "                                                                                                            ";
	public String mUrl = "";
	/**
	 * Background looper that runs the network fetches; handlerNet is bound to it in onCreate, and
	 * onDestroy quits it.
	 */
	final HandlerThread thread = new HandlerThread("NetThread");
	final HandlerUI UIhandler = new HandlerUI();
	/**
	 * Set true only at the end of initUI.
	 */
	boolean isReady = false;
	/**
	 * Position in array of the item being played; DataStore saves it before each play and DataLoad
	 * reads it back at creation.
	 */
	int currentIndex = 0;
	/**
	 * Read from the playlist's ListRandom flag; when true, playNext picks a random entry instead
	 * of the next one.
	 */
	boolean ListRandom = false;
	/**
	 * Set by playNext and playPrevious and cleared by onPrepared, onError or an entry without a
	 * link, so key presses or swipes made while an item loads are ignored.
	 */
	boolean LockNext = false;
	/**
	 * X coordinate of the last ACTION_DOWN, compared with the ACTION_UP position to detect a
	 * swipe.
	 */
	private int touch_x = 0;
	/**
	 * Horizontal travel in pixels that a touch must exceed to count as a swipe.
	 */
	private final int distance_min = 300;
	VideoView MainVideoView;
	RelativeLayout Infomation;
	RelativeLayout ProcessingView;
	Handler handlerNet;
	TextView ADtitle;
	TextView ScrollText;
	GIFView gifView1;
	private JSONObject jsonRemote;
	ImageView QRCode;
	ImageView AvatarView;
	/**
	 * Playlist entries from the "links" key; each entry is read for its "link" and "title".
	 */
	JSONArray array;
	JSONArray ads;
	/**
	 * Ad settings document: its flags hide or show the bottom text, the QR image and the title,
	 * and its ADimage URL supplies the QR bitmap.
	 */
	private JSONObject adRemote;
	/**
	 * Playback position in milliseconds, saved with the instance state and sought to after
	 * LoadFinish.
	 */
	int stopPosition;

	@SuppressLint("HandlerLeak")
	public final class HandlerUI extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// StartPlay and LoadFinish both start the item at currentIndex. LoadFinish comes once
			// per creation, so only its item gets the position restored in onCreate.
			case Messages.StartPlay:
				playNow();
				break;
			case Messages.ImageFinish:
				Log.e("mdebug", "ui handler");
				// NetThread writes this static bitmap before sending ImageFinish, so it is read
				// here only after that write.
				if (Messages.QRImage != null)
					QRCode.setImageBitmap(Messages.QRImage);
				break;
			case Messages.LoadFinish:
				playNow();
				// playNow hands the address to the player through NetThread, and setVideoURI
				// clears an earlier seek, so the restored position follows the same way.
				handlerNet.post(new Runnable() {
					public void run() {
						// NetThread runs posts in order, so this runs after the URL lookup queued
						// by playNow, and the seek lands on the UI queue behind the setVideoURI
						// call.
						runOnUiThread(new Runnable() {
							public void run() {
								MainVideoView.seekTo(stopPosition);
							}
						});
					}
				});
				break;
			default:
				break;
			}
		}
	}

	String cacheFileName = "cache";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		DataLoad();
		// The thread must be started before getLooper, which waits until the thread's looper
		// exists.
		thread.start();
		handlerNet = new Handler(thread.getLooper()) {

			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case Messages.InitData:
					initData();
					// LoadFinish is sent even when the fetch failed; playNow then finds jsonRemote
					// null and shows the error hint instead of playing.
					Message msg2 = UIhandler.obtainMessage();
					msg2.what = Messages.LoadFinish;
					UIhandler.sendMessage(msg2);
					break;
				case Messages.InitImage:
					try {
						Log.e("mdebug", "net handler");
						// Downloads the QR bitmap on NetThread and stores it in the shared static
						// field that the UI handler reads.
						Messages.QRImage = AdUtil.getImageFromUrl(adRemote
								.getString("ADimage"));
						Message msg3 = UIhandler.obtainMessage();
						msg3.what = Messages.ImageFinish;
						UIhandler.sendMessage(msg3);
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached only after a catch ran, because the success path breaks out inside
					// the try.
					Log.e("mdebug", "get bitmap fail");
					break;
				default:
					break;
				}
			};
		};
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			// The playlist URL comes from the manifest's TV_CHANNEL meta-data.
			mUrl = ai.metaData.getString("TV_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// InitData is sent only after mUrl is set, since initData fetches from mUrl on NetThread.
		Message msg = handlerNet.obtainMessage();
		msg.what = Messages.InitData;
		handlerNet.sendMessage(msg);

		// This is the position stored by onSaveInstanceState; LoadFinish hands it to the player.
		if (savedInstanceState != null)
			stopPosition = savedInstanceState.getInt("position");
		MobclickAgent.updateOnlineConfig(this);
		UmengUpdateAgent.update(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The position is captured before pausing so the saved value is where playback stopped.
		this.stopPosition = MainVideoView.getCurrentPosition();
		MainVideoView.pause();
		outState.putInt("position", this.stopPosition);

	}

	protected void onPause() {
		// onResume pairs this with resume and start.
		if (MainVideoView != null)
			MainVideoView.suspend();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (MainVideoView != null) {
			MainVideoView.resume();
			MainVideoView.start();
		}
		MobclickAgent.onResume(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops NetThread's looper; work still queued there no longer runs.
		thread.quit();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	private final void initUI() {
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(saki.channel.ent.R.layout.activity_main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ScrollText = (TextView) findViewById(R.id.ScrollText);
		ScrollText.setSelected(true);
		ScrollText.setMovementMethod(new ScrollingMovementMethod());
		ADtitle = (TextView) findViewById(R.id.ADtitle);
		ADtitle.setText(R.string.app_name);
		MainVideoView = (VideoView) findViewById(R.id.MainVideoView);
		ProcessingView = (RelativeLayout) findViewById(R.id.ProcessingView);
		Infomation = (RelativeLayout) findViewById(R.id.Infomation);
		MainVideoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Runs once the new item can play: hides the loading panel and releases
						// LockNext so navigation works again.
						ProcessingView.setVisibility(View.GONE);
						LockNext = false;
						// The Timer fires on its own thread, so hiding the info panel goes through
						// runOnUiThread; the delay is 10 * 1000 ms, ten seconds after preparing.
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Infomation.setVisibility(View.GONE);

									}
								});

							}
						}, 10 * 1000);
					}

				});
		MainVideoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Finishing an item shows the loading panel and advances, so the list
						// plays on without input.
						ProcessingView.setVisibility(View.VISIBLE);
						playNext();
					}
				});
		MainVideoView
				.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// An item that fails to prepare never reaches onPrepared, so the lock
						// lifts here; false leaves the player's own error handling as it is.
						LockNext = false;
						return false;
					}
				});
		QRCode = (ImageView) findViewById(R.id.QRcode);
		isReady = true;

	}

	// 处理网络数据，json
	private final void initData() {
		try {
			// On a parse failure jsonRemote keeps its earlier value, which checkJson then tests.
			jsonRemote = new JSONObject(getRemoteData(mUrl));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (checkJson()) {
			try {
				// A missing flag throws here and ListRandom keeps its prior value, false at start.
				ListRandom = jsonRemote.getBoolean("ListRandom");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// optJSONArray yields null instead of throwing when links is absent or not an array.
			array = jsonRemote.optJSONArray("links");
			try {
				adRemote = new JSONObject(
						getRemoteData("https://assets.adhost.example/ads/ads.json"));
				// Each view change is posted to the UI thread because initData runs on NetThread.
				if (!adRemote.getBoolean("BottomTextAD")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ScrollText.setVisibility(View.INVISIBLE);
						}
					});
				}
				if (!adRemote.getBoolean("QRImageAD")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							QRCode.setVisibility(View.INVISIBLE);
						}
					});
				}
				if (adRemote.getBoolean("TitleTextAD")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								ADtitle.setVisibility(View.VISIBLE);
								ADtitle.setText(adRemote.getString("TitleText"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
				// 广告图片线程
				Message msg = handlerNet.obtainMessage();
				// Sent to the same looper that is running this method, so the image is fetched
				// only after initData returns and LoadFinish has been sent.
				msg.what = Messages.InitImage;
				handlerNet.sendMessage(msg);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// ads is filled whenever the ad document parsed, even if one of the flag lookups above
			// threw.
			if (adRemote != null)
				ads = adRemote.optJSONArray("ads");
		}
	}

	// 配置/播放线程部分，json
	private final boolean checkJson() {
		// Callable from either thread: the error panel is posted to the UI thread, and the result
		// tells callers whether playlist data exists.
		if (jsonRemote == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ProcessingView.setVisibility(View.VISIBLE);

					TextView tx = (TextView) ProcessingView
							.findViewById(R.id.ProcessHint);
					tx.setText(R.string.error_remotejson_null);
				}
			});
			return false;
		}
		return true;

	}

	private final void playNext() {
		if (LockNext) {

		} else {
			LockNext = true;
			if (ListRandom) {
				// In random mode a draw that differs from the current index is taken as is, and a
				// repeat steps forward by one. With 5 entries and currentIndex 4, a draw of 4
				// gives 5, which the range check below wraps to 0.
				Random rand = new Random();
				int last = currentIndex;
				int ran = rand.nextInt(array.length());
				if (ran != last)
					currentIndex = ran;
				else
					currentIndex += 1;
			} else
				currentIndex += 1;
			// Keeps currentIndex inside the playlist; stepping past the end restarts at the first
			// entry.
			if (currentIndex >= array.length() || currentIndex < 0)
				currentIndex = 0;
			ProcessingView.setVisibility(View.VISIBLE);
			playNow();
		}
	}

	private final void playPrevious() {
		if (LockNext) {

		} else {
			LockNext = true;
			// Going back from the first entry gives -1, which the check below sets to 0, so
			// previous stops at the start instead of wrapping to the last entry.
			currentIndex -= 1;
			if (currentIndex >= array.length() || currentIndex < 0)
				currentIndex = 0;
			ProcessingView.setVisibility(View.VISIBLE);
			playNow();
		}
	}

	private final void playNow() {
		if (checkJson()) {
			// Saves currentIndex before playing so a restart resumes this item.
			DataStore();
			try {
				final String link = array.getJSONObject(currentIndex).getString("link");
				// The hint and info texts come from the entry's "title", and the playable URL is
				// derived from its "link". That asks the link's server, so it runs on NetThread,
				// and the player gets the address back on the UI thread.
				TextView tx = (TextView) ProcessingView
						.findViewById(R.id.ProcessHint);
				tx.setText("读取中\n"
						+ array.getJSONObject(currentIndex).getString("title"));
				handlerNet.post(new Runnable() {
					public void run() {
						final String realUrl = UrlTranslate.getFromServer(link);
						runOnUiThread(new Runnable() {
							public void run() {
								MainVideoView.setVideoURI(Uri.parse(realUrl));
								MainVideoView.start();
							}
						});
					}
				});
			} catch (JSONException e1) {
				e1.printStackTrace();
				// An entry without a link never prepares, so the lock lifts here.
				LockNext = false;
			}
			// The info panel is shown on each play and hidden again ten seconds after the item
			// prepares.
			Infomation.setVisibility(View.VISIBLE);
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						TextView info = (TextView) Infomation
								.findViewById(R.id.CurrentInfo);
						info.setText("当前播放:"
								+ array.getJSONObject(currentIndex).getString(
										"title"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			});

		}

	}

	/**
	 * Reads a file from the app's private files directory line by line, ending each line with a
	 * newline; returns the initial content when the file is absent or reading fails.
	 */
	private final String getLocalData(String kLocalPath) {
		String content = "";
		File f = this.getFileStreamPath(kLocalPath);
		if (f.exists()) {
			try {
				FileInputStream in = new FileInputStream(f);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String line;
				StringBuilder buffer = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					buffer.append(line).append("\n");
				}
				reader.close();
				content = buffer.toString();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	/**
	 * Fetches kUrl through NetworkUtil; any failure is logged and the initial content is returned,
	 * so callers never see an exception.
	 */
	private static String getRemoteData(String kUrl) {
		String content = "";
		try {
			content = NetworkUtil.httpsGet(kUrl);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return content;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Right and media-next advance, left and media-previous go back, Back closes the activity;
		// other keys fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			playNext();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			playPrevious();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Masking keeps multi-touch pointer bits from hiding DOWN and UP.
		int action = MotionEvent.ACTION_MASK & event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touch_x = (int) event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// A positive distance is a rightward swipe and moves forward. Down at 100 and up at
			// 450 gives 350, above 300, so playNext runs; down at 500 and up at 300 gives -200,
			// which is ignored.
			int distance = (int) (event.getX() - touch_x);
			if (Math.abs(distance) > distance_min)
				if (event.getX() - touch_x > 0)
					playNext();
				else
					playPrevious();
			break;
		default:
			// Other actions, such as moves, are reported as unhandled.
			return false;
		}
		return true;
	}

	class config {
		public static final String kLocalData = "playlist.json";
	}

	/**
	 * Overwrites the cache file with a one-field JSON object; a currentIndex of 3 is written as
	 * {"currentIndex":3}.
	 */
	public void DataStore() {

		try {
			FileOutputStream outputStream = this.openFileOutput(cacheFileName,
					Context.MODE_PRIVATE);

			JSONObject cacheJson = new JSONObject();
			Log.e("Mload", "save " + currentIndex);
			cacheJson.put("currentIndex", currentIndex);
			outputStream.write(cacheJson.toString().getBytes());
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole cache file and restores currentIndex from it, returning false and leaving
	 * currentIndex unchanged when the file is missing or not valid JSON. onCreate calls it before
	 * sending InitData, so LoadFinish plays the restored item.
	 */
	public boolean DataLoad() {
		try {
			FileInputStream inputStream = this.openFileInput(cacheFileName);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int len = 0;
			// Reads in 1024-byte chunks until read returns -1 at end of file.
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			inputStream.close();
			byte[] content = outputStream.toByteArray();
			String cacheText = new String(content);

			Log.e("Mload", cacheText);
			JSONObject cacheJson = new JSONObject(cacheText);
			currentIndex = cacheJson.getInt("currentIndex");
			outputStream.close();

			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
