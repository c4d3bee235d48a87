/*
 * Exercises PlayerFragment inside MainActivity against the local server and the harness's shared
 * MediaService. It covers stream loading and the empty case, and play and stop with status text
 * and notification. It also covers network-dependent URLs, picking a stream, the volume slider and
 * the host's start and stop calls. The last tests cover a new fragment taking over a playing
 * service and stopping before the service connects.
 */
package com.talvetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import com.talvetix.PlayerHarness;
import com.talvetix.activity.MainActivity;
import com.talvetix.corelibrary.R;
import com.talvetix.datatype.StreamInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

	/**
	 * JUnit makes a new test instance per test, so each test gets a fresh harness and service.
	 */
	private final PlayerHarness _harness = new PlayerHarness();

	@Test
	public void streamsLoadAndOfferThePicker() {
		_harness.launch();
		assertEquals("Talvetix Radio", _harness.fragment().getCurrentStream().getName());
		assertEquals(View.VISIBLE, _harness.activity.findViewById(R.id.playerChooseStreamButton).getVisibility());
		// Nothing has set the now-playing text yet, because the player is idle.
		assertEquals("", _harness.text(R.id.mainNowPlaying).toString());
	}

	@Test
	public void emptyOrFailedStreamListHidesThePickerAndTellsTheHost() {
		final PlayerFragment fragment = _harness.launch();
		// App 999 makes the load fail and return null, while app 0 returns an empty array and so
		// an empty list.
		assertNull(new StreamInfo.StreamInfoLoader(_harness.app, 999).loadInBackground());
		final List<StreamInfo> empty = new StreamInfo.StreamInfoLoader(_harness.app, 0).loadInBackground();
		assertTrue(empty.isEmpty());
		// Passed to the running fragment by hand, with no loader, to drive its empty-list path.
		fragment.onLoadFinished(null, empty);
		assertEquals(View.GONE, _harness.activity.findViewById(R.id.playerChooseStreamButton).getVisibility());
		// The fragment reported no streams, and MainActivity's onPlayerStreamsLoaded(false) set
		// this text.
		assertEquals("No streams", _harness.text(R.id.mainNowPlaying).toString());
	}

	@Test
	public void playAndStopShowStatusAndNotification() {
		_harness.launch();
		// Recording starts before the click, so the first entry is the buffering text.
		final List<String> history = _harness.statusHistory();
		_harness.click(R.id.playerPlayButton);
		_harness.waitFor("playing", () -> _harness.status().equals("Playing Talvetix Radio"));
		assertEquals("Buffering…", history.get(0));
		// Mobile data plays the stream's mobile URL
		assertEquals("http://127.0.0.1:8765/radio?mobile", _harness.proxied("http://127.0.0.1:8765/radio?mobile"));
		// Tapping the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(_harness.notification().contentIntent).getSavedIntent().getComponent().getClassName());

		// The same button toggles: the second click stops playback, resets the status and removes
		// the notification.
		_harness.click(R.id.playerPlayButton);
		assertEquals("Press play to listen", _harness.status());
		assertNull(_harness.notification());
	}

	@Test
	public void streamUrlFollowsTheNetwork() {
		final List<StreamInfo> streams = new StreamInfo.StreamInfoLoader(_harness.app, 100).loadInBackground();
		// The loader runs on the test thread; stream 0 has both URLs and stream 1 only the WiFi
		// one.
		assertEquals("http://127.0.0.1:8765/radio?wifi", streams.get(0).getUrl(true));
		assertEquals("http://127.0.0.1:8765/radio?mobile", streams.get(0).getUrl(false));
		// Without a mobile URL the WiFi one plays
		assertEquals(streams.get(1).getUrl(true), streams.get(1).getUrl(false));

		_harness.setWiFi(true);
		_harness.launch();
		_harness.replace(PlayerFragment.newInstance(100, false));
		_harness.waitFor("streams", () -> _harness.fragment().getCurrentStream() != null);
		_harness.click(R.id.playerPlayButton);
		_harness.waitFor("playing", () -> _harness.status().startsWith("Playing"));
		// proxied returns the url only when the service's source is the proxy path ending in it;
		// otherwise the real source shows in the failure.
		assertEquals("http://127.0.0.1:8765/radio?wifi", _harness.proxied("http://127.0.0.1:8765/radio?wifi"));
	}

	@Test
	public void pickingAStreamPlaysItAndTellsTheHost() {
		_harness.launch();
		_harness.click(R.id.playerChooseStreamButton);
		// Item 1 is the second stream of the list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		_harness.waitFor("playing", () -> _harness.status().equals("Playing Talvetix Album Art"));
		// The title comes from MainActivity.onStreamSelected.
		assertEquals("Talvetix Album Art", _harness.activity.getTitle());
		assertEquals("Talvetix Album Art", _harness.fragment().getCurrentStream().getName());
	}

	@Test
	public void sliderSetsMusicVolumeAndDisplayFollowsIt() {
		final PlayerFragment fragment = _harness.launch();
		final SeekBar slider = (SeekBar) _harness.activity.findViewById(R.id.playerVolumeBar);
		final AudioManager audioManager = (AudioManager) _harness.app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());
		// Calls the listener as a user drag would (fromUser true), which sets STREAM_MUSIC to the
		// slider's progress.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 3, true);
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Flag 0 shows no volume UI; the slider only catches up when updateVolumeDisplay is
		// called.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		fragment.updateVolumeDisplay();
		assertEquals(5, slider.getProgress());
	}

	@Test
	public void hostCallsStartStopAndAutoStart() {
		final PlayerFragment fragment = _harness.launch();
		fragment.startPlayback();
		_harness.waitFor("playing", () -> _harness.service.isPlaying() && _harness.status().startsWith("Playing"));
		fragment.stopPlayback();
		_harness.waitFor("stopped", () -> _harness.status().equals("Press play to listen"));
		assertFalse(_harness.service.isPlaying());

		// Auto-start plays as soon as the streams load
		_harness.replace(PlayerFragment.newInstance(100, true));
		_harness.waitFor("auto-start", () -> _harness.status().equals("Playing Talvetix Radio"));
		fragment.setAutoStart(false);
	}

	@Test
	public void returningPlayerAdoptsTheServiceStream() throws Exception {
		_harness.setWiFi(true);
		_harness.launch();
		_harness.click(R.id.playerChooseStreamButton);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		_harness.waitFor("playing", () -> _harness.service.isPlaying() && !_harness.service.isBuffering());
		// The ad request count so far, to show that the new player adds none.
		final int adRequests = PlayerHarness.requests("/ads/talvetix-audio.json");

		// Setting 1 makes PreRollManager due on every doPreRoll call, because n % 1 is always 0,
		// so any pre-roll request would raise the count.
		final PlayerFragment second = _harness.replace(PlayerFragment.newInstance(100, false, "talvetix-audio", 1));
		// The selected play button shows that the new player took over the playing state from the
		// service.
		_harness.waitFor("adopted", () -> second.getCurrentStream() != null && _harness.activity.findViewById(R.id.playerPlayButton).isSelected());
		// Gives any background ad request time to reach the server before the count is read again.
		Thread.sleep(300);
		_harness.idle();
		assertEquals("Talvetix Album Art", second.getCurrentStream().getName());
		assertEquals("Playing Talvetix Album Art", _harness.status());
		// Adopting plays no pre-roll
		assertEquals(adRequests, PlayerHarness.requests("/ads/talvetix-audio.json"));
	}

	@Test
	public void stopLetsGoOfTheServiceBeforeOrAfterItConnects() {
		final PlayerFragment fragment = _harness.launch();
		// Callbacks queued just before the player stops run after it has let go of the service
		fragment.onBuffering();
		fragment.onPlaying("");
		_harness.replace(PlayerFragment.newInstance(100, false));
		// A quick screen change stops this player before its service connection arrives
		final int unbound = shadowOf(_harness.app).getUnboundServiceConnections().size();
		_harness.replace(PlayerFragment.newInstance(100, false));
		// No idle ran since the replace above, so that fragment unbinds before its connection ever
		// arrived.
		assertEquals(unbound + 1, shadowOf(_harness.app).getUnboundServiceConnections().size());
		// Runs the callbacks queued above; the test passes if they run without throwing.
		_harness.idle();
	}
}
