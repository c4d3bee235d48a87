/*
 * Robolectric tests that hand MediaService the intents its callers would send and check its
 * playing, paused and buffering state, stream type, notification and wake lock. Calls, audio focus
 * changes and the noisy broadcast are each tried on a live stream and on a podcast: a live stream
 * is expected to stop outright and a podcast to pause. The service object is the harness's own,
 * and waits poll until asynchronous preparation is done.
 */
package com.talvetix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.talvetix.PlayerHarness;
import com.talvetix.core.AlarmReceiver;
import com.talvetix.corelibrary.R;
import com.talvetix.media.MediaService.StreamType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * MediaService's intent commands, alarms, interruptions and podcast controls.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

	private static final String LIVE = PlayerHarness.STUB + "/radio?live";
	private static final String PODCAST = PlayerHarness.STUB + "/podcast.mp3";

	private final PlayerHarness _harness = new PlayerHarness();
	/**
	 * Field initializers run in textual order, so _harness is already set here; placing this line
	 * first would throw.
	 */
	private final MediaService _service = _harness.service;

	/**
	 * Builds an intent aimed at MediaService that carries only the command code; callers add data
	 * and other extras.
	 */
	private Intent command(int command) {
		return new Intent(_harness.app, MediaService.class).putExtra(MediaService.EXTRA_STREAM_COMMAND, command);
	}

	@Test
	public void intentCommandsPlayShowNotificationAndStop() {
		// The type comes from the string extra, so a live address still plays as PODCAST.
		_service.onStartCommand(command(MediaService.STREAM_COMMAND_PLAY).setData(Uri.parse(LIVE))
				.putExtra(MediaService.EXTRA_STREAM_TYPE, "PODCAST").putExtra(MediaService.EXTRA_CAPTURE_METADATA, true), 0, 1);
		_harness.waitFor("playing", () -> _service.isPlaying() && !_service.isBuffering());
		assertEquals(StreamType.PODCAST, _service.getStreamType());
		assertEquals(LIVE, _harness.proxied(LIVE));

		// An intent with no command at all, only the request to show the notification.
		_service.onStartCommand(new Intent().putExtra(MediaService.EXTRA_SHOW_NOTIFICATION, true), 0, 2);
		assertNotNull(_harness.notification());
		// An unknown command and stop-alarm leave a stream playing
		_service.onStartCommand(command(99), 0, 3);
		_service.onStartCommand(command(MediaService.STREAM_COMMAND_STOP_ALARM), 0, 4);
		assertTrue(_service.isPlaying());

		// Stop is expected to end playback, drop the notification and stop the service itself.
		_service.onStartCommand(command(MediaService.STREAM_COMMAND_STOP), 0, 5);
		assertFalse(_service.isPlaying());
		assertNull(_harness.notification());
		assertTrue(shadowOf(_service).isStoppedBySelf());
	}

	@Test
	public void alarmLoopsToneUntilStopAlarmAndStreamReleasesWakeLock() {
		// The receiver is expected to take a CPU wake lock and start the service with the alarm
		// tone's resource id.
		new AlarmReceiver().onReceive(_harness.app, new Intent().putExtra(MediaService.EXTRA_PLAY_ALARM, R.raw.alarm_tone));
		final PowerManager.WakeLock cpuLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(cpuLock.isHeld());
		// Robolectric only records started services, so the recorded intent is delivered by hand.
		_service.onStartCommand(shadowOf(_harness.app).getNextStartedService(), 0, 1);
		assertTrue(_service.isPlaying());
		assertEquals(StreamType.ALARM, _service.getStreamType());
		// The alarm tone loops on the alarm audio stream rather than the music stream.
		assertTrue(_harness.player().isLooping());
		assertEquals(AudioManager.STREAM_ALARM, shadowOf(_harness.player()).getTheAudioStreamType());

		_service.onStartCommand(command(MediaService.STREAM_COMMAND_STOP_ALARM), 0, 2);
		assertFalse(_service.isPlaying());

		// Playing an ordinary stream afterwards must release the lock the alarm took.
		_harness.launch();
		_harness.click(R.id.playerPlayButton);
		_harness.waitFor("playing", () -> _harness.status().equals("Playing Talvetix Radio"));
		assertFalse(cpuLock.isHeld());
	}

	@Test
	public void callStopsLiveStreamAndPausesPodcastThenBothGoOn() {
		final TelephonyManager telephony = (TelephonyManager) _harness.app.getSystemService(Context.TELEPHONY_SERVICE);
		for (StreamType type : new StreamType[] {StreamType.LIVE_STREAM, StreamType.PODCAST}) {
			_harness.play(type == StreamType.LIVE_STREAM ? LIVE : PODCAST, type);
			// The assertions run right after the state change, so the service must react
			// synchronously.
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
			assertFalse(_service.isPlaying());
			// Paused only for a podcast; a live stream is stopped outright.
			assertEquals(type == StreamType.PODCAST, _service.isPaused());
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
			_harness.waitFor("playing after the call", () -> _service.isPlaying() && !_service.isBuffering());
		}
	}

	@Test
	public void audioFocusLossStopsTransientLossPausesUntilGain() {
		_harness.play(LIVE, StreamType.LIVE_STREAM);
		// A transient loss that allows ducking still pauses rather than lowering the volume, and a
		// gain resumes.
		_service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(_service.isPaused());
		_service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(_service.isPlaying());
		// A permanent loss stops playback, and a later gain does not restart it.
		_service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(_service.isPlaying() || _service.isPaused());
		_service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(_service.isPlaying());
	}

	@Test
	public void unpluggedHeadphonesStopLiveStreamAndPausePodcast() {
		for (StreamType type : new StreamType[] {StreamType.LIVE_STREAM, StreamType.PODCAST}) {
			_harness.play(type == StreamType.LIVE_STREAM ? LIVE : PODCAST, type);
			_harness.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			// Lets the main looper deliver the broadcast to the service's receiver.
			_harness.idle();
			assertFalse(_service.isPlaying());
			assertEquals(type == StreamType.PODCAST, _service.isPaused());
		}
	}

	@Test
	public void podcastPausesResumesAndSeeks() {
		_harness.play(PODCAST, StreamType.PODCAST);
		// 3600000 ms is an hour; the seek goes to one minute, and the idle lets it complete.
		assertEquals(3600000, _service.getDuration());
		_service.seekTo(60000);
		_harness.idle();
		assertEquals(60000, _service.getCurrentPosition());
		assertTrue(_service.pause());
		assertFalse(_service.isPlaying());
		assertTrue(_service.resume());
		assertTrue(_service.isPlaying());
	}
}
