/*
 * Robolectric tests that drive the player through the harness and check which address the service
 * ends up playing: playlist entries, a stream with its own pre-roll, the counting rule of
 * SimplePreRollManager, and the managed audio and video pre-rolls with their companion view and
 * confirmation request. Each test acts through clicks or dialog items and then polls with waitFor
 * until the service plays the expected address. Request counts are read before an action and
 * compared afterwards, so the tests never depend on an absolute number of requests.
 */
package com.talvetix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.talvetix.PlayerHarness;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.corelibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playlists, a stream's own pre-roll and the managed pre-roll.
 */
@RunWith(RobolectricTestRunner.class)
public class PreRollTest {

	/**
	 * The stream that pressing play with Wi-Fi on is expected to reach, once any managed ad is
	 * over.
	 */
	private static final String STREAM = PlayerHarness.STUB + "/radio?wifi";

	/**
	 * JUnit makes a new instance for every test, so each test gets its own harness.
	 */
	private final PlayerHarness _harness = new PlayerHarness();

	@Test
	public void playlistsPlayTheStreamInside() {
		_harness.launch();
		final String[] inside = {PlayerHarness.STUB + "/radio?pls", PlayerHarness.STUB + "/radio?m3u"};
		for (int i = 0; i < inside.length; i++) {
			_harness.click(R.id.playerChooseStreamButton);
			// Dialog items 3 and 4 are paired with inside[0] and inside[1], so reordering the
			// stream list breaks this pairing.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3 + i);
			final String url = inside[i];
			_harness.waitFor("playing " + url, () -> _harness.service.isPlaying() && _harness.proxied(url).equals(url));
		}
		// The status reflects the last pick, the M3U entry.
		assertEquals("Playing Talvetix M3U", _harness.status());
	}

	@Test
	public void streamPreRollPlaysThenTheStream() {
		_harness.launch();
		_harness.click(R.id.playerChooseStreamButton);
		// Item 5 is the stream that carries its own pre-roll.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		_harness.waitFor("pre-roll", () -> _harness.service.isPlaying() && !_harness.service.isBuffering());
		// The clip plays first, before the stream's own address.
		assertEquals(PlayerHarness.STUB + "/silence.wav", _harness.dataSource());

		// Advances the clock so the pre-roll can end before the stream is awaited.
		_harness.idleFor(Duration.ofSeconds(1));
		final String stream = PlayerHarness.STUB + "/radio?preroll";
		_harness.waitFor("stream", () -> _harness.service.isPlaying() && _harness.proxied(stream).equals(stream));
		assertEquals("Playing Talvetix Pre-roll", _harness.status());
	}

	@Test
	public void preRollIsDueFirstThenEverySettingTh() {
		final List<String> answers = new ArrayList<String>();
		// With a setting of 2, the four calls answer "ad", null, "ad", null: the first call is
		// due, then every second one after it.
		final SimplePreRollManager everySecond = new SimplePreRollManager("ad", 2, answers::add);
		for (int i = 0; i < 4; i++) {
			everySecond.doPreRoll();
		}
		// A setting of 0 is never due, so this single call answers null.
		new SimplePreRollManager("ad", 0, answers::add).doPreRoll();
		assertArrayEquals(new String[] {"ad", null, "ad", null, null}, answers.toArray());
	}

	@Test
	public void audioPreRollPlaysWithCompanionThenConfirmsAndPlaysTheStream() throws Exception {
		_harness.setWiFi(true);
		final PlayerFragment fragment = _harness.launch();
		// Counted before play, so the last wait looks for exactly one new confirmation.
		final int confirmations = PlayerHarness.requests("/ads/confirm.txt?talvetix-audio");
		_harness.click(R.id.playerPlayButton);
		final String ad = PlayerHarness.STUB + "/silence.wav?ad";
		_harness.waitFor("ad", () -> _harness.service.isPlaying() && _harness.proxied(ad).equals(ad));
		// The companion is a child fragment of the player, found by the tag "ad".
		final PlayerAdFragment companion = (PlayerAdFragment) fragment.getChildFragmentManager().findFragmentByTag("ad");
		final WebView webView = (WebView) companion.getView().findViewById(R.id.playerAdWebView);
		assertEquals(PlayerHarness.STUB + "/ads/companion.html", shadowOf(webView).getLastLoadedUrl());

		_harness.idleFor(Duration.ofSeconds(1));
		_harness.waitFor("stream", () -> _harness.service.isPlaying() && _harness.proxied(STREAM).equals(STREAM));
		assertEquals("Playing Talvetix Radio", _harness.status());
		_harness.waitFor("confirmation", () -> PlayerHarness.requests("/ads/confirm.txt?talvetix-audio") == confirmations + 1);
		// Fragment removal may still be pending, so being removed or already detached both pass.
		assertTrue(companion.isRemoving() || !companion.isAdded());
	}

	@Test
	public void closingTheCompanionEndsTheAd() {
		_harness.setWiFi(true);
		final PlayerFragment fragment = _harness.launch();
		_harness.click(R.id.playerPlayButton);
		_harness.waitFor("companion", () -> fragment.getChildFragmentManager().findFragmentByTag("ad") != null);
		final PlayerAdFragment companion = (PlayerAdFragment) fragment.getChildFragmentManager().findFragmentByTag("ad");
		// Closing the companion ends the ad without the clock being advanced; the stream must
		// follow on that alone.
		companion.getView().findViewById(R.id.playerAdCloseButton).performClick();
		_harness.waitFor("stream", () -> _harness.service.isPlaying() && _harness.proxied(STREAM).equals(STREAM));
	}

	@Test
	public void videoPreRollPlaysInVideoPlayerThenTheStream() throws Exception {
		_harness.setWiFi(true);
		_harness.launch();
		// Replaces the player with one set up for the "talvetix-video" ad.
		_harness.replace(PlayerFragment.newInstance(100, false, "talvetix-video", 1));
		// Play is pressed only once the new fragment has a current stream.
		_harness.waitFor("streams", () -> _harness.fragment().getCurrentStream() != null);
		final int confirmations = PlayerHarness.requests("/ads/confirm.txt?talvetix-video");
		_harness.click(R.id.playerPlayButton);
		// A video ad is expected to start VideoPlayerActivity for a result instead of playing in
		// the service.
		_harness.waitFor("video", () -> shadowOf(_harness.activity).peekNextStartedActivityForResult() != null);
		final Intent video = shadowOf(_harness.activity).getNextStartedActivityForResult().intent;
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());

		// Robolectric only records the started activity, so the test builds it from the same
		// intent and ends its playback itself.
		final VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
		player.onCompletion(null);
		assertTrue(player.isFinishing());
		// The result is handed back by hand; even RESULT_CANCELED must lead on to the stream and
		// one confirmation.
		shadowOf(_harness.activity).receiveResult(video, Activity.RESULT_CANCELED, null);
		_harness.waitFor("stream", () -> _harness.service.isPlaying() && _harness.proxied(STREAM).equals(STREAM));
		_harness.waitFor("confirmation", () -> PlayerHarness.requests("/ads/confirm.txt?talvetix-video") == confirmations + 1);
	}

	@Test
	public void noAdFailedRequestOrNoneDuePlaysTheStreamAtOnce() throws Exception {
		_harness.setWiFi(true);
		_harness.launch();
		final int audioRequests = PlayerHarness.requests("/ads/talvetix-audio.json");
		// Three players that must all skip the ad: one named talvetix-none, one with a name the
		// server does not know, and the audio ad built with a different last argument.
		final PlayerFragment[] players = {
				PlayerFragment.newInstance(100, false, "talvetix-none", 1),
				PlayerFragment.newInstance(100, false, "missing", 1),
				PlayerFragment.newInstance(100, false, "talvetix-audio", 0)};
		for (PlayerFragment player : players) {
			_harness.replace(player);
			_harness.waitFor("streams", () -> player.getCurrentStream() != null);
			// Picked while stopped, the Live365 stream skips the managed pre-roll; play asks for it
			_harness.click(R.id.playerChooseStreamButton);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			_harness.waitFor("picked", () -> _harness.service.isPlaying());
			// Stops and idles so the play click starts from a stopped service.
			player.stopPlayback();
			_harness.idle();
			_harness.click(R.id.playerPlayButton);
			_harness.waitFor("stream", () -> _harness.service.isPlaying() && _harness.status().equals("Northern Lights - Talvetix Band"));
			player.stopPlayback();
			_harness.idle();
		}
		// No case fetched the audio ad description, not even the third, which names that ad.
		assertEquals(audioRequests, PlayerHarness.requests("/ads/talvetix-audio.json"));
	}
}
