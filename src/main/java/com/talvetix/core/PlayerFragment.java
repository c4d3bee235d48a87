/*
 * A support-library fragment that plays live audio streams through a bound MediaService, with a
 * play/stop button, a volume slider for the music stream and a spinner for choosing among streams
 * that a loader supplies. The stream list arrives through onLoadFinished and the service through
 * the ServiceConnection, and checkMedia runs once both are present. It either matches the views to
 * what the service is already playing or reselects the current stream. Play requests pass through
 * playStream, which can first run a Wi-Fi pre-roll via PreRollManager or a per-stream pre-roll via
 * SimplePreRollManager; their callbacks then start the real stream. Service callbacks are reposted
 * through _handler before they touch views. For links containing live365.com, a self-rescheduling
 * task polls a metadata feed in place of the service's metadata.
 */
package com.talvetix.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.corelibrary.R;
import com.talvetix.datatype.Live365MetaData;
import com.talvetix.datatype.StreamInfo;
import com.talvetix.media.MediaService;
import com.talvetix.media.MediaService.StreamType;
import com.talvetix.media.MediaServiceListener;

import java.util.List;
import java.util.Locale;

public class PlayerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, LoaderManager.LoaderCallbacks<List<StreamInfo>>, MediaServiceListener, PreRollManager.PreRollListener, SimplePreRollManager.SimplePreRollListener, PlayerAdFragment.PlayerAdFragmentListener {
	
	/**
	 * Argument keys written by newInstance and read back in onAttach.
	 */
	private static final String ARG_APP_ID = "appId";
	private static final String ARG_COLOR = "color";
	private static final String ARG_AUTO_START = "autoStart";
	private static final String ARG_PREROLL_ID = "preRollId";
	private static final String ARG_PREROLL_SETTING = "preRollSetting";
	private static final String ARG_BOLD_SONG_NAME = "boldSongName";
	/**
	 * Request code for the video pre-roll activity; onActivityResult only acts on this value.
	 */
	private static final int REQUEST_VIDEO = 15;
	
	private PlayerListener _listener;

	private ImageButton _playButton;
	private TextView _statusText;
	private SeekBar _volumeSlider;
	private Spinner _streamSpinner;
	private ImageButton _chooseStreamButton;
	
	private String _customMetaFeedLink;
	private int _appId;
	private AudioManager _audioManager;
	private ConnectivityManager _connectivityManager;
	private MediaService _mediaService;
	private PreRollManager _preRollManager;
	private SimplePreRollManager _simplePreRollManager;
	private PlayerAdFragment _adFragment;
	/**
	 * Zero means no background override is applied in onCreateView.
	 */
	private int _color = 0;
	private boolean _boldSongName = false;
	private boolean _shouldAutoStart = false;
	/**
	 * The spinner reports a selection when its adapter is first set; that first selection must not
	 * turn on auto-start, but later picks do.
	 */
	private boolean _firstLoad = true;
	/**
	 * True while an audio pre-roll plays through the service; it makes onStopped start the real
	 * stream and keeps showStopped from resetting the views.
	 */
	private boolean _isInPreRoll = false;
	private List<StreamInfo> _streams;
	/**
	 * Index into _streams; updateStreams resets it to 0 whenever the list changes.
	 */
	private int _currentStreamIndex = 0;
	/**
	 * Last text shown, used to skip repeated metadata; selectStream and hideNowPlaying clear it.
	 */
	private String _lastMetaData;
	/**
	 * Held from the start of a pre-roll until the pre-roll manager confirms it.
	 */
	private String _confirmationLink;
	
	private Handler _handler = new Handler();
	
	/**
	 * Polling ends when _customMetaFeedLink becomes null, because the task neither fetches nor
	 * reschedules without it.
	 */
	private Runnable _customMetaHandler = new Runnable() {
		public void run() {
			if(_customMetaFeedLink != null) {
				Log.d(PlayerFragment.class.getSimpleName(), "Getting Custom Meta from " + _customMetaFeedLink);

				new Live365MetaData.Live365MetaDataTask() {
					@Override
					protected void onPostExecute(Live365MetaData result) {
						// The link is checked again because onStop or showStopped may have cleared
						// it while the fetch ran; skipping the reschedule here ends the chain.
						if(result != null && _customMetaFeedLink != null) {
							// A title of "Song" with artist "Band" gives "Song - Band".
							String metaData = result.getTitle() + " - " + result.getArtist();
							Log.d(PlayerFragment.class.getSimpleName(), "Received Custom Meta: " + metaData);
							if(!metaData.equals(_lastMetaData)) {
								_lastMetaData = metaData;
								final StreamInfo stream = _streams.get(_currentStreamIndex);
								if(!stream.showAlbumArt()) {
									_statusText.setText(metaData);
								} else {
									_listener.onShowNowPlaying(result.getTitle(), result.getArtist(), result.getAlbumArtLink(), _currentStreamIndex);
								}
							}
							// The refresh value is in seconds and postDelayed takes milliseconds,
							// so a refresh of 30 waits 30000 ms. A fetch that overlapped this one
							// has queued the poll too, so that is dropped to keep one chain.
							_handler.removeCallbacks(_customMetaHandler);
							_handler.postDelayed(_customMetaHandler, result.getRefresh() * 1000);
						}
					}
				}.execute(_customMetaFeedLink);
			}
		}
	};
	
	/**
	 * On connect the fragment registers for service callbacks and calls checkMedia, so the views
	 * pick up a stream that was already playing.
	 */
	private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			_mediaService = ((MediaService.LocalBinder) service).getService();
			_mediaService.registerListener(PlayerFragment.this);
			checkMedia();
		}

		public void onServiceDisconnected(ComponentName name) {
			_mediaService = null;
		}
	};
	
	/**
	 * The host activity must implement this; onAttach casts the activity to it.
	 */
	public interface PlayerListener {
		void onPlayerStreamsLoaded(boolean hasStreams);
		void onShowNowPlaying(String metaData, int streamIndex);
		void onShowNowPlaying(String title, String artist, String albumArtLink, int streamIndex);
		void onHideNowPlaying();
		void onStreamSelected(StreamInfo stream);
		void tagEvent(int stringResId);
	}
	
	/**
	 * The shorter overloads fill in defaults: color 0, no pre-roll id, pre-roll setting 0 and no
	 * bold song name.
	 */
	public static PlayerFragment newInstance(final int appId, final boolean autoStart) {
		return newInstance(appId, 0, autoStart, null, 0, false);
	}
	
	public static PlayerFragment newInstance(final int appId, final int color, final boolean autoStart) {
		return newInstance(appId, color, autoStart, null, 0, false);
	}
	
	public static PlayerFragment newInstance(final int appId, final boolean autoStart, final String preRollId, final int preRollSetting) {
		return newInstance(appId, 0, autoStart, preRollId, preRollSetting, false);
	}
	
	public static PlayerFragment newInstance(final int appId, final int color, final boolean autoStart, final String preRollId, final int preRollSetting) {
		return newInstance(appId, color, autoStart, preRollId, preRollSetting, false);
	}
	
	/**
	 * Values go into the arguments bundle rather than fields, so they are still there when
	 * onAttach reads them after the fragment is recreated.
	 */
	public static PlayerFragment newInstance(final int appId, final int color, final boolean autoStart, final String preRollId, final int preRollSetting, final boolean boldSongName) {
		final PlayerFragment fragment = new PlayerFragment();
		final Bundle args = new Bundle(6);
		args.putInt(ARG_APP_ID, appId);
		args.putInt(ARG_COLOR, color);
		args.putBoolean(ARG_AUTO_START, autoStart);
		args.putString(ARG_PREROLL_ID, preRollId);
		args.putInt(ARG_PREROLL_SETTING, preRollSetting);
		args.putBoolean(ARG_BOLD_SONG_NAME, boldSongName);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host that does not implement PlayerListener fails here with a message naming the
			// activity.
			_listener = (PlayerListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implemenet PlayerFragment.PlayerListener.");
		}
		
		_audioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
		_connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		final Bundle args = getArguments();
		_appId = args.getInt(ARG_APP_ID);
		_color = args.getInt(ARG_COLOR);
		_boldSongName = args.getBoolean(ARG_BOLD_SONG_NAME);
		_shouldAutoStart = args.getBoolean(ARG_AUTO_START);
		
		final String preRollId = args.getString(ARG_PREROLL_ID);
		// The Wi-Fi pre-roll manager exists only for a non-empty id; without it playStream goes
		// straight to the per-stream checks.
		if(preRollId != null && preRollId.length() > 0) {
			final int preRollSetting = args.getInt(ARG_PREROLL_SETTING);
			_preRollManager = new PreRollManager(preRollId, preRollSetting, this);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_player,  container, false);
		_playButton = (ImageButton) view.findViewById(R.id.playerPlayButton);
		_playButton.setOnClickListener(this);
		_chooseStreamButton = (ImageButton) view.findViewById(R.id.playerChooseStreamButton);
		_chooseStreamButton.setOnClickListener(this);
		// Hidden until updateStreams finds more than one stream.
		_chooseStreamButton.setVisibility(View.GONE);
		_statusText = (TextView) view.findViewById(R.id.playerStatus);
		_statusText.setSelected(true);
		_streamSpinner = (Spinner) view.findViewById(R.id.playerStreamSpinner);
		_streamSpinner.setOnItemSelectedListener(this);
		_volumeSlider = (SeekBar) view.findViewById(R.id.playerVolumeBar);
		// The slider's range equals the music stream's maximum, so a progress value is a volume
		// index as it stands.
		_volumeSlider.setMax(_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		_volumeSlider.setOnSeekBarChangeListener(this);
		
		if(_color != 0) {
			view.setBackgroundColor(_color);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hardware volume keys then adjust the music stream that the slider shows.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loader id 0; the stream list comes back in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		final Context context = getActivity();
		final Intent mediaServiceIntent = new Intent(context, MediaService.class);
		// The service is started as well as bound, which keeps it running after onStop unbinds.
		mediaServiceIntent.putExtra(MediaService.EXTRA_SHOW_NOTIFICATION, true);
		context.startService(mediaServiceIntent);
		context.bindService(mediaServiceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
		updateVolumeDisplay();
		// A feed link that is still set restarts polling, and the earlier post is removed first so
		// only one chain runs.
		if(_customMetaFeedLink != null) {
			_handler.removeCallbacks(_customMetaHandler);
			_handler.post(_customMetaHandler);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		_customMetaFeedLink = null;
		_handler.removeCallbacks(_customMetaHandler);
		if(_mediaService != null) {
			_mediaService.unregisterListener(this);
			// Don't Stop Playback
			_mediaService = null;
			_playButton.setSelected(false);
		}
		// Only the binding is dropped. The service was also started with startService, so
		// playback goes on after the fragment stops. onStart always binds, so this unbinds even
		// when the connection has not arrived yet.
		getActivity().unbindService(_mediaServiceConnection);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code counts as the video having finished: the pre-roll is confirmed and the
		// stream starts with the pre-roll check off.
		if(requestCode == REQUEST_VIDEO) {
			if(_preRollManager != null) {
				_preRollManager.confirm(_confirmationLink);
			}
			_confirmationLink = null;
			playStream(false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The choose button opens the spinner's own dropdown; every other clicked view toggles
		// playback.
		if(v.getId() == R.id.playerChooseStreamButton) {
			_streamSpinner.performClick();
		} else {
			doTogglePlayButton();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(_firstLoad) {
			_firstLoad = false;
		} else {
			// A later pick sets auto-start, so selectStream starts the new stream even when
			// nothing was playing.
			_shouldAutoStart = true;
		}
		selectStream(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Nothing
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// updateVolumeDisplay sets progress with fromUser false, so syncing the slider never
		// writes the volume back.
		if(fromUser) {
			_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Nothing
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Nothing
	}

	@Override
	public Loader<List<StreamInfo>> onCreateLoader(int id, Bundle args) {
		return new StreamInfo.StreamInfoLoader(getActivity(), _appId);
	}

	@Override
	public void onLoadFinished(Loader<List<StreamInfo>> loader, List<StreamInfo> data) {
		_streams = data;
		updateStreams();
		// The listener only learns whether the list is non-empty; null and empty both give false.
		_listener.onPlayerStreamsLoaded(data != null && data.size() > 0);
	}

	@Override
	public void onLoaderReset(Loader<List<StreamInfo>> loader) {
		_streams = null;
		updateStreams();
	}

	@Override
	public void onBuffering() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// A callback queued before onStop runs after the fragment has let go of the
				// service. checkMedia brings the views up to date once it is bound again.
				if(_mediaService == null) {
					return;
				}
				// Buffering counts as playing only for live streams; other types show the stopped
				// state.
				if(_mediaService.getStreamType() == StreamType.LIVE_STREAM) {
					showPlaying(true);
				} else {
					showStopped();
				}
			}
		});
	}

	@Override
	public void onBufferingUpdate(int percent) {
		
	}

	@Override
	public void onPlaying(final String metaData) {
		// The CPU wake lock is released as soon as playback starts, before the view update is
		// posted.
		AlarmReceiver.AlarmWakeLock.releaseCpuLock();
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// Dropped after onStop, as in onBuffering.
				if(_mediaService == null) {
					return;
				}
				if(_mediaService.getStreamType() == StreamType.LIVE_STREAM ) {
					showPlaying(false);
					// Service metadata is ignored while a custom feed is polled, and also when
					// empty or unchanged.
					if(_customMetaFeedLink == null && metaData != null && metaData.length() > 0 && !metaData.equals(_lastMetaData)) {
						updateMetaData(metaData);
					}
				} else {
					showStopped();
				}
			}
		});
	}

	@Override
	public void onPaused() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				showStopped();
			}
		});
	}
	
	@Override
	public void onStopped() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// During an audio pre-roll, a stop means the ad finished: it is confirmed, the
				// companion ad is dismissed and the real stream starts with the pre-roll check
				// off; playStream clears _isInPreRoll.
				if(_isInPreRoll) {
					_preRollManager.confirm(_confirmationLink);
					_confirmationLink = null;
					if(_adFragment != null) {
						_adFragment.dismiss();
						_adFragment = null;
					}
					playStream(false);
					showPlaying(true);
				} else {
					showStopped();
				}
			}
		});
	}
	
	@Override
	public void playNoPreRoll() {
		// The check is off so the Wi-Fi pre-roll manager is not asked again for this play.
		playStream(false);
	}

	@Override
	public void playAudioPreRoll(String mediaLink, String companionLink, String confirmationLink) {
		_isInPreRoll = true;
		_confirmationLink = confirmationLink;
		// The pre-roll audio plays through the same service as a live stream, so its end arrives
		// in onStopped.
		_mediaService.playStream(mediaLink, StreamType.LIVE_STREAM, true);
		if(companionLink != null) {
			// A companion ad still on screen is dismissed before the new one is shown.
			if(_adFragment != null) {
				_adFragment.dismiss();
			}
			_adFragment = PlayerAdFragment.newInstance(companionLink);
			_adFragment.setListener(this);
			_adFragment.show(getChildFragmentManager(), "ad");
		}
	}

	@Override
	public void playVideoPreRoll(String mediaLink, String confirmationLink) {
		_confirmationLink = confirmationLink;
		final Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaLink), getActivity(), VideoPlayerActivity.class);
		// The video plays in its own activity; the stream starts from onActivityResult.
		startActivityForResult(videoIntent, REQUEST_VIDEO);
	}
	
	@Override
	public void onPreRollResult(String link) {
		if(_mediaService != null) {
			final String streamLink = _streams.get(_currentStreamIndex).getUrl(isWiFiNetwork());
			if(link != null) {
				// A non-null link from the pre-roll manager goes to the service with the stream
				// link; otherwise the stream plays on its own.
				_mediaService.playStream(streamLink, link, StreamType.LIVE_STREAM, true);
			} else {
				_mediaService.playStream(streamLink, StreamType.LIVE_STREAM, true);
			}
			if(useCustomMetaHandler(streamLink)) {
				startCustomMetaHandler(streamLink);
			} else {
				_customMetaFeedLink = null;
			}
			_shouldAutoStart = false;
		}
	}

	@Override
	public void onPlayerAdClosed() {
		// Closing the companion ad is handled as if the pre-roll audio had stopped.
		onStopped();
	}




	
	public void setAutoStart(boolean autoStart) {
		_shouldAutoStart = autoStart;
		// With no service yet, the flag stays set and checkMedia starts playback once the service
		// connects.
		if(autoStart && _mediaService != null) {
			playStream();
		}
	}
	
	public String getLastMetaData() {
		return _lastMetaData;
	}
	
	public StreamInfo getCurrentStream() {
		// Null when no streams are loaded or the index is past the end.
		if(_streams != null && _streams.size() > _currentStreamIndex) {
			return _streams.get(_currentStreamIndex);
		}
		return null;
	}
	
	public void updateVolumeDisplay() {
		_volumeSlider.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
	
	public void stopPlayback() {
		if(_mediaService != null) {
			_mediaService.stop();
		} else {
			// Without a service nothing plays yet, so clearing the flag cancels a pending
			// auto-start.
			_shouldAutoStart = false;
		}
	}
	
	public void startPlayback() {
		setAutoStart(true);
	}
	
	
	
// =============================================================================
// private instance methods
// =============================================================================
	

	private void doTogglePlayButton() {
		// Clicks are ignored until the service connects; a selected button means playing.
		if(_mediaService != null) {
			if(_playButton.isSelected()) {
				// Stopping during a pre-roll goes through onStopped, which ends the ad and starts
				// the stream rather than stopping.
				if(_isInPreRoll) {
					onStopped();
				} else {
					_listener.tagEvent(R.string.localytics_stop);
					_mediaService.stop();
					showStopped();
				}
			} else {
				_listener.tagEvent(R.string.localytics_play);
				playStream();
			}
		}
	}

	private void showPlaying(boolean isBuffering) {
		Log.d(PlayerFragment.class.getSimpleName(), "showPlaying " + (isBuffering ? "isBuffering" : "notIsBuffering"));
		_playButton.setSelected(true);
		// Buffering shows its own text and clears now-playing; when playing, a custom feed is
		// polled at once, and otherwise the text names the current stream.
		if(isBuffering) {
			_statusText.setText(R.string.player_buffering);
			hideNowPlaying();
		} else if(_customMetaFeedLink != null) {
			_handler.removeCallbacks(_customMetaHandler);
			_handler.post(_customMetaHandler);
		} else {
			_statusText.setText(getString(R.string.player_playing_format, _streams.get(_currentStreamIndex).getName()));
		}
	}

	private void showStopped() {
		// During a pre-roll the stop of the ad audio must not reset the views; clearing the feed
		// link ends polling.
		if(!_isInPreRoll) {
			_playButton.setSelected(false);
			_statusText.setText(R.string.player_press_play_to_listen);
			_customMetaFeedLink = null;
			_handler.removeCallbacks(_customMetaHandler);
			hideNowPlaying();
		}
	}

	private void updateStreams() {
		_currentStreamIndex = 0;
		if(_streams == null) {
			_chooseStreamButton.setVisibility(View.GONE);
		} else {
			// The adapter is only filled for two or more streams, so with a single stream the
			// spinner keeps whatever adapter it had.
			if(_streams.size() > 1) {
				_chooseStreamButton.setVisibility(View.VISIBLE);
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
				for(StreamInfo stream : _streams) {
					adapter.add(stream.getName());
				}
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				_streamSpinner.setAdapter(adapter);
			} else {
				_chooseStreamButton.setVisibility(View.GONE);
			}
			checkMedia();
		}
	}
	
	private void updateMetaData(final String metaData) {
		_lastMetaData = metaData;
		final StreamInfo stream = _streams.get(_currentStreamIndex);
		if(!stream.showAlbumArt()) {
			// For "Band - Song", indexOf("-") is 5, so characters 6 to the end, " Song", are bold.
			if(_boldSongName && !TextUtils.isEmpty(metaData) && metaData.contains("-")) {
				final SpannableString fancyMetaData = new SpannableString(metaData);
				fancyMetaData.setSpan(new StyleSpan(Typeface.BOLD), metaData.indexOf("-") + 1, metaData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				_statusText.setText(fancyMetaData);
			} else {
				_statusText.setText(metaData);
			}
		} else {
			showNowPlaying();
		}
	}
	
	private void selectStream(int index) {
		if(index != _currentStreamIndex) {
			// Another stream drops the cached simple pre-roll manager, so the new stream's own
			// pre-roll URL is used next time.
			_simplePreRollManager = null;
		}
		_currentStreamIndex = index;
		_lastMetaData = null;
		if(_shouldAutoStart || _playButton.isSelected()) {
			// An auto-started play skips the Wi-Fi pre-roll; a switch made while already playing
			// goes through it.
			playStream(!_shouldAutoStart);
		}
		_listener.onStreamSelected(_streams.get(_currentStreamIndex));
	}
	
	private void playStream() {
		playStream(true);
	}
	
	private void playStream(boolean checkPreRoll) {
		// Checks run in order: the Wi-Fi pre-roll when asked for, on Wi-Fi and configured; then
		// the stream's own pre-roll URL; then direct play.
		_isInPreRoll = false;
		if(_mediaService != null) {
			boolean isWiFi = isWiFiNetwork();
			if(checkPreRoll && isWiFi && _preRollManager != null) {
				_preRollManager.doPreRoll();
			} else {
				final StreamInfo streamInfo = _streams.get(_currentStreamIndex);
				if(!TextUtils.isEmpty(streamInfo.getPreRollUrl())) {
					// The manager is kept across plays of the same stream and is only rebuilt
					// after selectStream changes streams.
					if(_simplePreRollManager == null) {
						_simplePreRollManager = new SimplePreRollManager(streamInfo.getPreRollUrl(), streamInfo.getPreRollSetting(), this);
					}
					_simplePreRollManager.doPreRoll();
				} else {
					final String streamLink = streamInfo.getUrl(isWiFi);
					_mediaService.playStream(streamLink, StreamType.LIVE_STREAM, true);
					if(useCustomMetaHandler(streamLink)) {
						startCustomMetaHandler(streamLink);
					} else {
						_customMetaFeedLink = null;
					}
				}
			}
			_shouldAutoStart = false;
		} else {
			// With no service the button shows buffering and auto-start is set, so checkMedia
			// plays the stream once connected.
			showPlaying(true);
			_shouldAutoStart = true;
		}
	}
	
	private void showNowPlaying() {
		_listener.onShowNowPlaying(_lastMetaData, _currentStreamIndex);
	}
	
	private void hideNowPlaying() {
		_lastMetaData = null;
		_listener.onHideNowPlaying();
	}
	
	private void checkMedia() {
		if(_streams != null && _mediaService != null) {
			// The playing URL is matched without case against both the Wi-Fi and the other URL of
			// each stream; the first match becomes current, and no match leaves the views
			// unchanged.
			if(_mediaService.isPlaying()) {
				final String streamUrl = _mediaService.getStreamUrl();
				for(int i = 0; i < _streams.size(); i++) {
					final StreamInfo stream = _streams.get(i);
					if(streamUrl.equalsIgnoreCase(stream.getUrl(true)) || streamUrl.equalsIgnoreCase(stream.getUrl(false))) {
						_currentStreamIndex = i;
						_streamSpinner.setSelection(i);
						showPlaying(_mediaService.isBuffering());
						if(useCustomMetaHandler(streamUrl)) {
							startCustomMetaHandler(streamUrl);
						} else {
							_customMetaFeedLink = null;
							updateMetaData(_mediaService.getMetadata());
						}
						
						_shouldAutoStart = false;
						return;
					}
				}
			} else if(_streams.size() > _currentStreamIndex) {
				selectStream(_currentStreamIndex);
			} else {
				_currentStreamIndex = 0;
			}
		}
	}
	
	private boolean useCustomMetaHandler(String streamLink) {
		// Lower-casing with a fixed locale keeps the match independent of the device language.
		return streamLink.toLowerCase(Locale.US).contains("live365.com");
	}
	
	private void startCustomMetaHandler(String streamLink) {
		_handler.removeCallbacks(_customMetaHandler);
		// The last path segment, "abc" for a link ending in /abc, is formatted into the feed
		// address; with no segment nothing is polled and the old link is left as it was.
		final String handle = Uri.parse(streamLink).getLastPathSegment();
		if(handle != null) {
			_customMetaFeedLink = getString(R.string.player_custom_meta_feed_format, handle);
			_handler.post(_customMetaHandler);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private boolean isWiFiNetwork() {
		// No active network, or one not connected, counts as not Wi-Fi; from API 13 Ethernet also
		// counts as Wi-Fi.
		final NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
		if(info != null && info.isConnected()) {
			final int type = info.getType();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
			} else {
				return type == ConnectivityManager.TYPE_WIFI;
			}
		}
		return false;
	}

	
	
	
}
