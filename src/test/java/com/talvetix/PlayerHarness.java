/*
 * Shared fixture for the Robolectric tests. The constructor creates MediaService, registers its
 * binder so the app's bindService reaches this instance, and sets the network to mobile data.
 * launch starts MainActivity and waits until the player fragment has a current stream, so tests
 * begin with the list loaded. The other helpers read views, the service's media player and
 * notification, and the local server's request log, and they run the main looper. waitFor
 * alternates looper runs with short sleeps, because loaders and AsyncTasks finish on real
 * background threads.
 */
package com.talvetix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.talvetix.activity.MainActivity;
import com.talvetix.core.PlayerFragment;
import com.talvetix.corelibrary.R;
import com.talvetix.media.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part for the tests: MediaService bound as the system would bind it, media
 * info for Robolectric's MediaPlayer (.wav files last a second, streams an hour), the network type, and
 * MainActivity launched as the launcher would. The stand-in in stubs/ must be running on port 8765.
 */
public class PlayerHarness {

	/**
	 * Base of the URLs the tests expect; its /requests path lists each served path, one per line.
	 */
	public static final String STUB = "http://127.0.0.1:8765";

	public final Application app = RuntimeEnvironment.getApplication();
	public final MediaService service;
	public MainActivity activity;

	public PlayerHarness() {
		// MediaInfo takes a duration in ms and a preparation delay. A source containing ".wav"
		// lasts 1000 and any other source 3600000 (one hour), and both prepare without delay.
		ShadowMediaPlayer.setMediaInfoProvider(source ->
				new ShadowMediaPlayer.MediaInfo(ReflectionHelpers.<String>getField(source, "dataSource").contains(".wav") ? 1000 : 3600000, 0));
		// Built with the intent the app would start it with, carrying EXTRA_SHOW_NOTIFICATION.
		final Intent intent = new Intent(app, MediaService.class).putExtra(MediaService.EXTRA_SHOW_NOTIFICATION, true);
		service = Robolectric.buildService(MediaService.class, intent).create().get();
		// Makes every bindService for MediaService receive this service's binder, so the fragment
		// and the tests share one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), service.onBind(intent));
		// Tests start on mobile data; setWiFi(true) switches the network type.
		setWiFi(false);
	}

	public PlayerFragment launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The stream list is fetched from the local server on a background thread, so launch waits
		// for it.
		waitFor("streams", () -> fragment().getCurrentStream() != null);
		return fragment();
	}

	public PlayerFragment replace(PlayerFragment fragment) {
		// commitNow runs the transaction at once, so the old fragment is torn down and the new one
		// created before this returns.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainPlayerContainer, fragment).commitNow();
		return fragment;
	}

	public PlayerFragment fragment() {
		return (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainPlayerContainer);
	}

	public void setWiFi(boolean wifi) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	public void click(int id) {
		// The click posts work to the main looper, and idle runs it before the test goes on.
		activity.findViewById(id).performClick();
		idle();
	}

	/** Every text that the status shows from now on. */
	public java.util.List<String> statusHistory() {
		// Only changes after this call are recorded, one entry with the new text for each change.
		final java.util.List<String> history = new java.util.ArrayList<String>();
		((TextView) activity.findViewById(R.id.playerStatus)).addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence text, int start, int before, int count) {
				history.add(text.toString());
			}

			public void afterTextChanged(android.text.Editable text) {
			}
		});
		return history;
	}

	public String status() {
		return text(R.id.playerStatus).toString();
	}

	public CharSequence text(int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}

	public MediaPlayer player() {
		// Reads the service's private _mediaPlayer by reflection, so renaming that field breaks
		// these tests.
		return ReflectionHelpers.getField(service, "_mediaPlayer");
	}

	/** What the service's media player was last given to play. */
	public String dataSource() {
		final Object source = shadowOf(player()).getDataSource();
		// Gives "" when no source has been set yet, so callers compare strings and never null.
		return source == null ? "" : ReflectionHelpers.<String>getField(source, "dataSource");
	}

	/** The stream URL that MediaService hands its player through the metadata proxy. */
	public String proxied(String url) {
		final String source = dataSource();
		return source.matches("http://127\\.0\\.0\\.1:\\d+/.*") && source.endsWith("/" + url) ? url : source;
	}

	public Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(com.talvetix.medialibrary.R.id.mediaservice_notification);
	}

	/** How often the stand-in has served this path (with its query) so far. */
	public static int requests(String path) {
		try (Scanner scanner = new Scanner(new URL(STUB + "/requests").openStream(), "UTF-8")) {
			int count = 0;
			while (scanner.hasNextLine()) {
				// Counts exact line matches, so the query string has to match too.
				count += scanner.nextLine().equals(path) ? 1 : 0;
			}
			return count;
		} catch (java.io.IOException exception) {
			// Wrapped as unchecked so tests need not declare IOException; an unreachable server
			// fails the test here.
			throw new RuntimeException(exception);
		}
	}

	/** The media player's part: reads the proxied stream until the test ends. */
	public void listen() throws Exception {
		// The connection is opened on the test thread, so a refused connection throws straight to
		// the test.
		final InputStream in = new URL(dataSource()).openStream();
		final Thread reader = new Thread(() -> {
			try (InputStream stream = in) {
				final byte[] buffer = new byte[8192];
				// Keeps the proxy copying audio and parsing metadata for as long as the test runs.
				while (stream.read(buffer) >= 0 && !Thread.currentThread().isInterrupted()) {
				}
			} catch (Exception ended) {
				// The proxy closed the stream
			}
		});
		// A daemon thread never keeps the JVM alive after the tests finish.
		reader.setDaemon(true);
		reader.start();
	}

	/** Plays a URL on the service, without the metadata proxy, until it plays. */
	public void play(String url, MediaService.StreamType type) {
		service.playStream(url, type, false);
		waitFor("playing " + url, () -> service.isPlaying() && !service.isBuffering());
	}

	public void idle() {
		// Runs only tasks already due; tasks posted with a delay need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void idleFor(Duration duration) {
		// Advances the looper clock by the duration, running the delayed tasks that fall due, then
		// runs what they posted.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		idle();
	}

	/** Runs the main looper while background tasks finish, for ten seconds at most. */
	public void waitFor(String what, BooleanSupplier condition) {
		// Uses wall-clock time, because the background fetches run on real threads.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException exception) {
				throw new RuntimeException(exception);
			}
		}
		// The status is added only when an activity exists, since status() reads its views.
		fail("Timed out waiting for " + what + (activity != null ? ", status: " + status() : ""));
	}
}
