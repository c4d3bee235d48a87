/*
 * Hosts a PlayerFragment in the main layout's player container and acts as its PlayerListener. It
 * turns the fragment's callbacks into the now-playing text, the activity title and debug log
 * lines. The fragment is added only on a fresh start; after a re-creation the fragment manager
 * restores the one already there, so this activity keeps no player state of its own.
 */
package com.talvetix.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;

import com.talvetix.core.PlayerFragment;
import com.talvetix.corelibrary.R;
import com.talvetix.datatype.StreamInfo;

/**
 * The launcher activity: hosts the player screen and shows what it reports.
 */
public class MainActivity extends FragmentActivity implements PlayerFragment.PlayerListener {

	private static final String TAG = MainActivity.class.getSimpleName();

	// The app whose streams the stream-list server serves, and its managed pre-roll
	private static final int APP_ID = 100;
	private static final int PLAYER_COLOR = 0xFFE3F2FD;
	private static final String PREROLL_ID = "talvetix-audio";
	private static final int PREROLL_SETTING = 3;

	private TextView _nowPlaying;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		_nowPlaying = (TextView) findViewById(R.id.mainNowPlaying);
		// With a saved state the fragment manager re-creates the earlier fragment, and adding
		// another here would put two players in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.mainPlayerContainer, PlayerFragment.newInstance(APP_ID, PLAYER_COLOR, false, PREROLL_ID, PREROLL_SETTING, true))
					.commit();
		}
	}

	@Override
	public void onPlayerStreamsLoaded(boolean hasStreams) {
		// A report with streams leaves the text as it is; only a report of no streams shows the
		// message.
		if (!hasStreams) {
			_nowPlaying.setText(R.string.main_no_streams);
		}
	}

	@Override
	public void onShowNowPlaying(String metaData, int streamIndex) {
		_nowPlaying.setText(metaData);
	}

	@Override
	public void onShowNowPlaying(String title, String artist, String albumArtLink, int streamIndex) {
		// For example, title "Song" and artist "Band" show "Song - Band"; the art link and stream
		// index are not used here.
		_nowPlaying.setText(title + " - " + artist);
	}

	@Override
	public void onHideNowPlaying() {
		// A null text leaves the view empty, clearing whatever either onShowNowPlaying put there.
		_nowPlaying.setText(null);
	}

	@Override
	public void onStreamSelected(StreamInfo stream) {
		setTitle(stream.getName());
	}

	@Override
	public void tagEvent(int stringResId) {
		// Events arrive as string resource ids and are only written to the debug log.
		Log.d(TAG, getString(stringResId));
	}
}
