/*
 * Plays the URI from the launching intent's data in a VideoView that fills the content view. It
 * closes itself when playback ends or the player reports an error, so the caller gets control back
 * either way.
 */
package com.talvetix.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays a video pre-roll, the intent's data, full screen and finishes when it completes or fails.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final VideoView videoView = new VideoView(this);
		setContentView(videoView);
		// Both listeners are set before the URI and start, so an early completion or error still
		// reaches finish().
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setVideoURI(getIntent().getData());
		videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		finish();
		// Returning true marks the error as handled, so VideoView shows no error dialog and
		// onCompletion is not called as well.
		return true;
	}
}
