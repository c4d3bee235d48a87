package com.talvetix.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.talvetix.medialibrary.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class MediaService extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
		AudioManager.OnAudioFocusChangeListener, IMetadataListener {

	public enum StreamType { LIVE_STREAM, PODCAST, ALARM };
	
	public static final int STREAM_COMMAND_STOP = 1;
	public static final int STREAM_COMMAND_PLAY = 2;
	public static final int STREAM_COMMAND_STOP_ALARM = 3;

	public static final String EXTRA_STREAM_COMMAND = "streamCommand";
	public static final String EXTRA_STREAM_TYPE = "streamType";
	public static final String EXTRA_CAPTURE_METADATA = "captureMeta";
	public static final String EXTRA_SHOW_NOTIFICATION = "showNotification";
	public static final String EXTRA_PLAY_ALARM = "alarmMode";

	private static final String TAG = MediaService.class.getSimpleName();

	private static final String META_PARSE_CHAR = "~";
	private static final String META_IGNORE_1 = "BREAK -";
	private static final String META_IGNORE_2 = "TARGETED -";
	private static final String META_IGNORE_3 = "ENDBREAK -";
	private static final String META_IGNORE_4 = "TARGETSPOT -";
	private static final String META_IGNORE_5 = "NORMAL -";

	private static final String PLS = ".pls";
	private static final String M3U = ".m3u";

	// Shared event handler
	private final Handler _handler = new Handler();

	// This is the MediaPlayer engine that powers this service
	private MediaPlayer _mediaPlayer;

	// URL of stream we're currently playing
	private String _lastStreamUrl;
	
	// PreRoll URL (if it exists)
	private String _preRollUrl;
	
	// Type of stream we're currently playing (live/recorded)
	private StreamType _lastStreamType;

	// Text of last metadata broadcast
	private String _lastMetadata = "";
	
	// Receiver for audio becoming noisy (e.g. headphones unplugged)
	private NoisyAudioStreamReceiver _noisyAudioStreamReceiver;

	// Implementation of the binder the client will receive upon connecting
	private final LocalBinder _binder = new LocalBinder();
	
	// Listeners for the media events of the service
	private ArrayList<MediaServiceListener> _listeners = new ArrayList<MediaServiceListener>(1);
	
	// Display this service's notification if defined
	private Notification _notification;
	
	// Proxy will potentially be used for capturing metadata
	private MetadataStreamProxy _proxy;
	
	// Holds if the stream we're currently playing uses metadata
	private boolean _lastStreamUsesMetadata = false;
	
	// Indicate if we're in the process of preparing to play media
	private boolean _isPreparing = false;
	
	// Indicate if a pause is pending
	private boolean _pauseWhenPrepared = false;
	
	// Is the player paused? 
	private boolean _isPaused = false;
	
	// Indicates if an asynchronous playback thread has been cancelled
	private boolean _isCancelled = false;
	
	// Indicates the user is in pre-roll
	private boolean _isInPreRoll = false;
	
	// Indicates if the notification should be ongoing or not
	private boolean _useOngoingNotification = true;
	
	// Flags if a live call is active
	private boolean _isActivePhoneState = false;
	
	// Was playing before a call comes in
	private boolean _wasPlayingBeforeCall = false;
	
	// Was playing before a transient audio focus loss
	private boolean _wasPlayingBeforeDuck = false;
	
	// Is audio focus currently granted?
	private boolean _hasAudioFocus = false;

	@Override
	public void onCreate() {
		super.onCreate();

		//register phone state listener
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		// Register the receiver for android.media.AUDIO_BECOMING_NOISY
		_noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
		registerReceiver(_noisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		
		// Use string id to indicate if notification is ongoing or not
        int cancelableNotificationId = this.getResources().getIdentifier("settings_cancelable_notification", "string",
                this.getPackageName());
        // getIdentifier returns 0 when the string resource is missing. Only the value "yes" makes
        // the notification dismissable.
        if (cancelableNotificationId != 0 && "yes".equals(getString(cancelableNotificationId))) {
           _useOngoingNotification = false;
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(_noisyAudioStreamReceiver);
		
		TelephonyManager telephonyManager=(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager!=null){
			telephonyManager.listen(_phoneStateListener,PhoneStateListener.LISTEN_NONE);
		}

		//clean up mediaplayer 
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		
		// Stop the proxy if it is currently available
		if (_proxy != null) {
			_proxy.stop();
			_proxy = null;
		}
		
		// Abandon audio focus   
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// The flag is cleared only if the system grants the abandon request.
		int audiofocusResult = audioManager.abandonAudioFocus(this);
		if (audiofocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			_hasAudioFocus = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		
		// With START_STICKY the system may restart the service with a null intent, which is
		// ignored here.
		if (intent != null) {

			// Any stream/playback commands?
			if (intent.hasExtra(EXTRA_STREAM_COMMAND)) {
				// A missing or unknown command value, such as the default 0, matches no case.
				switch (intent.getIntExtra(EXTRA_STREAM_COMMAND, 0)) {

					// Stop the stream
					case STREAM_COMMAND_STOP:

						if (_mediaPlayer != null) {
							stop();
						}
						
						// End the service
						stopSelf();
						
						break;

					// Stream the specified url.
					case STREAM_COMMAND_PLAY:

						String streamAddress = intent.getDataString();
						if (streamAddress != null) {
							StreamType streamType = StreamType.LIVE_STREAM;
							try {
								// valueOf throws on a missing extra or an unknown name; both keep
								// LIVE_STREAM.
								streamType = StreamType.valueOf(intent.getStringExtra(EXTRA_STREAM_TYPE));
							} catch (Exception ex) {
								// Keep the default stream type
							}
							boolean captureMetaData = intent.getBooleanExtra(EXTRA_CAPTURE_METADATA, false);
							playStream(streamAddress, streamType, captureMetaData);
						}

						break;
						
					case STREAM_COMMAND_STOP_ALARM:
						
						// Stops only an alarm, so an alarm-stop command cannot end a normal
						// stream.
						if (_mediaPlayer != null
								&& _lastStreamType == StreamType.ALARM) {
							stop();
						}
						
						break;
				}
			}
			
			// Initiate an alarm sound?
			if (intent.hasExtra(EXTRA_PLAY_ALARM)) {
				// The extra is a raw resource id, and it is played even after a command above.
				playAlarm(intent.getIntExtra(EXTRA_PLAY_ALARM, 0));
			}
			
			// Show the notification?
			if (intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false)) {
				showNotification(true);
			}
		}

		// We want this service to continue running until it is explicitly stopped
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Show the notification?
		if (intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false)) {
			showNotification(true);
		}
		
		return _binder;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		
		// Don't send up updates for alarms
		if (_lastStreamType != StreamType.ALARM) {
			// Alarm sounds are local looping resources, so their progress is not reported.
			sendBufferingUpdateToListeners(percent);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Log.d(TAG, "onCompletion");
		
		// Just finished pre-roll?
		if (_isInPreRoll) {
			// Cleared before loading, so the main stream's own completion reports stopped instead
			// of loading again.
			_isInPreRoll = false;
			
			// Begin loading the audio
			sendBufferingToListeners();
			// The same player is reused. _lastStreamUrl still holds the main stream set by
			// playStream.
			new PlayMPTask(mediaPlayer).execute(_lastStreamUrl, _lastStreamUsesMetadata ? "yes" : "no");
		} else {
			sendStoppedToListeners();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Log.e(TAG, "MediaPlayer error: " + what + ":" + extra);
		
		_isPreparing = false;
		_isPaused = false;
		
		// Accept any errors as gracefully recovered by doing a standard stop, after which they
		// can attempt to play the stream again
		sendStoppedToListeners();

		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		boolean handled = true;
		Log.d(TAG, "MediaPlayer info: " + what + ":" + extra);
		
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:	// Notify listeners of buffering
				sendBufferingToListeners();
				break;
				
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:	// Notify listeners that playing has resumed
				sendPlayingToListeners();
				break;
			
			default:
				handled = false;
		}
		
		return handled;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		
		// Media has been seeked
		Log.d(TAG, "onSeekComplete");
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Log.d(TAG, "onPrepared");
		
		// Cleanup
		_isPreparing = false;
		// Cleared on every prepare, so a pre-roll plays at most once per playStream call.
		_preRollUrl = null;
		
		// Attempt to play to MediaPlayer object, however, if something goes wrong it will
		// be caught below.
		try {

			// Stop any future streaming if playing has been cancelled
			if (!_isCancelled) {

				// Should this stream be paused once it finishes loading?
				if (_pauseWhenPrepared) {
					_pauseWhenPrepared = false;

					// Show the paused alert
					sendPausedToListeners();

				// If in active call we need to pause playing until the call is over
				} else if (_isActivePhoneState) {
					// The stream stays prepared but silent. The call-idle handler restarts or
					// resumes it.
					_wasPlayingBeforeCall = true;
				} else {
					_isPaused = false;
					mediaPlayer.start();
					
					// Notify listeners that the stream is playing
					sendPlayingToListeners();
				}
				
			// Stop playing the media
			} else {
				// Cancelled while loading: the prepared player is stopped and reset to Idle
				// instead of started.
				_isPaused = false;
				_isInPreRoll = false;
				mediaPlayer.stop();

				// Notify listeners that the stream is stopped
				sendStoppedToListeners();
				mediaPlayer.reset();
			}
		} catch (IllegalStateException exception) {
			
			// Mark as not in preroll so we don't skip it if called
			_isInPreRoll = false;
			
			Log.e(TAG, "IllegalStateException after on prepared.", exception);

			// Indicate the media player has stopped
			sendStoppedToListeners();
		}
	}
	
	@Override
	public void onMetadataReceived(final String streamTitle, Map<String, String> metadataItems) {
		// This may be called off the main thread. All state changes are posted to _handler, which
		// is bound to the thread that created the service.
		Log.v(TAG, "METADATA: " + metadataItems.toString());
		
		// Process on the media service thread
		_handler.post(new Runnable() {

			@Override
			public void run() {

				// Clean up metadata
				String[] titleParts = streamTitle.split(META_PARSE_CHAR);
				String metaData = streamTitle;
				if (titleParts.length > 1) {
					// Example: "Artist~Title~123" becomes "Artist - Title". Fields after the
					// second are dropped.
					metaData = titleParts[0] + " - " + titleParts[1];
				}

				// Ignore some metadata
				if (metaData.contains(META_IGNORE_1)
					|| metaData.contains(META_IGNORE_2)
					|| metaData.contains(META_IGNORE_3)
					|| metaData.contains(META_IGNORE_4)
					|| metaData.contains(META_IGNORE_5)) {
					// Ad and break markers blank the text, and blank text never replaces
					// _lastMetadata below.
					metaData = "";
				} else {
					try {
						// Decodes "+" and "%xx" escapes, so "A%20B+C" becomes "A B C".
						metaData = URLDecoder.decode(metaData, "UTF-8");
					} catch (UnsupportedEncodingException exception) {
						Log.e(TAG, "UnsupportedEncodingException decoding metadata", exception);
						metaData = "";
					} catch (IllegalArgumentException exception) {
						// A '%' without two hex digits after it, as in "50% Rock", is no escape,
						// so the text is kept as it came.
					}
				}

				// Ensure the metadata is not empty
				if (!"".equals(metaData)) {
					// Non-empty text is kept even when not playing, so the next playing event
					// carries it.
					_lastMetadata = metaData;

					// Only display if playing
					if (!_isPreparing && isPlaying()) {
						sendPlayingToListeners();
					}
				}
			}
		});
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.d(TAG, "onAudioFocusChange " + (_mediaPlayer != null && isPlaying() ? "is playing" : "not playing"));
		
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				Log.d(TAG, "AUDIOFOCUS_GAIN");
				// Resume only if the pause came from a transient focus loss, not from the user.
				if (_wasPlayingBeforeDuck) {
					Log.d(TAG, "audiofocus gain when was playing");
					_wasPlayingBeforeDuck = false;
					resume();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				Log.d(TAG, "AUDIOFOCUS_LOSS");
				// Permanent loss: playback stops and focus is given up, so the next playStream
				// must request it again.
				stop();
				
				AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
				int audiofocusResult = audioManager.abandonAudioFocus(this);
				if (audiofocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					_hasAudioFocus = false;
				}
				break;
			// Ducking is handled like a transient loss, by pausing fully.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT " + (_isActivePhoneState ? "active phone state" : "not active phone state"));
				// Pause while playing and remember to resume on audio focus gain
				if (_mediaPlayer != null && isPlaying()) {
					Log.d(TAG, "transient audiofocus loss while playing");
					_wasPlayingBeforeDuck = true;
					pause();
				} else {
					_wasPlayingBeforeDuck = false;	
				}
				break;
		}	
		
	}
	
	/**
	 * Listen for state phone changes to determine if a call is active or not 
	 */
	private PhoneStateListener _phoneStateListener = new PhoneStateListener() {
		 public void onCallStateChanged(int state, String incomingNumber) {  
             switch (state) {                    
                 case TelephonyManager.CALL_STATE_OFFHOOK:
                 case TelephonyManager.CALL_STATE_RINGING:
                	 Log.d(TAG, "CALL_STATE_RINGING|OFFHOOK");
                     // Ringing and off-hook both count as an active call. onPrepared checks this
                     // flag so a stream that finishes loading during a call stays silent.
                     _isActivePhoneState = true;
                     
                     // We need to check if the user was already playing before marking this state
                     if (_mediaPlayer != null && isPlaying()) {
                    	 
                    	 // Mark as we were playing for resume afterwards
                    	 _wasPlayingBeforeCall = true;
                    	 
	                     // Pause only for non-live streams; simply stop for live stream
	                     if (_lastStreamType == StreamType.LIVE_STREAM) {
	                    	 // A live stream is stopped rather than paused and is reloaded when
	                    	 // the call ends.
	                    	 stop();
	                     } else {
	                    	 pause();
	                     }
                     }
                     break;   
                 case TelephonyManager.CALL_STATE_IDLE:
                	 Log.d(TAG, "CALL_STATE_IDLE");
                	 _isActivePhoneState = false;
                	 if (_wasPlayingBeforeCall) {
                		 
                		 // reset to false so this only executes once
                		 _wasPlayingBeforeCall = false;
                		 // Posted so that reloading or resuming runs on the service's handler
                		 // thread, not inside the telephony callback.
                		 _handler.post(new Runnable() {
                		
							@Override
							public void run() {
								
								// Live streams are restarted, others are resumed
								if (_lastStreamType == StreamType.LIVE_STREAM) {
									// Stopped live streams must be fully reloaded; resume() cannot
									// restart them.
									playStream(_lastStreamUrl, _lastStreamType, _lastStreamUsesMetadata);
								} else {
									resume();
								}
							}
                		 	
                		 });
                            
                	 }
                     break;
             }
         }
          
	 }; 
	 
	/**
	 * Client binder to this service.
	 */
	public class LocalBinder extends Binder {
		
		public MediaService getService() {
			return MediaService.this;
		}
	}
	
	/**
	 * Register a listener to listen to this service's events.
	 * @param listener
	 */
	public void registerListener(MediaServiceListener listener) {
		// Duplicates are ignored, so each listener gets one callback per event.
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}
	
	/**
	 * Unregister a listener that's currently listening to this service's events.
	 * @param listener
	 */
	public void unregisterListener(MediaServiceListener listener) {
		_listeners.remove(listener);
	}
	
	/**
	 * Show the media service's notification if it has one. 
	 */
	public void showNotification(boolean show) {
		if (show) {
			// The notification is built once and reused. It stays null when the package has no
			// launch intent, and then nothing is posted.
			if (_notification == null) {
				ApplicationInfo applicationInfo = getApplicationInfo();
				String appName = getString(applicationInfo.labelRes);

				PendingIntent contentIntent;
				Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				if (notificationIntent != null) {
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

					_notification = new NotificationCompat.Builder(this).setSmallIcon(
								applicationInfo.icon).setContentTitle(appName).setContentText(
								getString(R.string.mediaplayer_notification_click_to_return)).setTicker(
								getString(R.string.mediaplayer_notification_format, appName))
							.setOngoing(_useOngoingNotification)
							.setContentIntent(contentIntent).build();
				}
				
			}
			
			// If we're playing, post the notification
			if (isPlaying()) {
				showNotification();
			}
			
		} else {
			
			// Cancel the notification
			hideNotification();
			// Discarded so that the next show rebuilds it with current settings.
			_notification = null;
		}
	}
	
	/**
	 * Play the specified raw resource as alarm music.
	 * @param rawResource
	 */
	public void playAlarm(int rawResource) {
		// Example: resource id 42 gives "raw:42". This can never equal a stream URL, so a later
		// playStream always reloads.
		_lastStreamUrl = "raw:" + rawResource;
		_lastStreamUsesMetadata = false;
		_lastStreamType = StreamType.ALARM;
		_lastMetadata = "";
		_pauseWhenPrepared = false;
		_isPaused = false;
		_isPreparing = false;
		_isCancelled = false;
		
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
		}
		
		_mediaPlayer = new MediaPlayer();
		_mediaPlayer.setOnBufferingUpdateListener(this);
		_mediaPlayer.setOnCompletionListener(this);
		_mediaPlayer.setOnErrorListener(this);
		_mediaPlayer.setOnInfoListener(this);
		_mediaPlayer.setOnPreparedListener(this);
		_mediaPlayer.setOnSeekCompleteListener(this);
		_mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		
		AssetFileDescriptor alarmFileDescriptor = getResources().openRawResourceFd(rawResource);
		if (alarmFileDescriptor != null) {
			
			try {
				_mediaPlayer.setDataSource(alarmFileDescriptor.getFileDescriptor(),
						alarmFileDescriptor.getStartOffset(), alarmFileDescriptor.getLength());
	            // The player keeps its own reference, so the descriptor can be closed once
	            // setDataSource returns.
	            alarmFileDescriptor.close();
			} catch (IOException exception) {
				Log.e(TAG, "IOException getting alarm data source: " + exception.getMessage(), exception);
				_mediaPlayer.release();
				_mediaPlayer = null;
				return;
			}
			
			_mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			// The alarm repeats until STREAM_COMMAND_STOP_ALARM or another stop.
			_mediaPlayer.setLooping(true);
			
			try {
				// A synchronous prepare is used for a local resource. Because _isPreparing stays
				// false, onPrepared starts nothing a second time.
				_mediaPlayer.prepare();
				_mediaPlayer.start();
			} catch (IllegalStateException exception) {
				Log.e(TAG, "IllegalStateException while preparing to play alarm.", exception);
				_mediaPlayer.release();
				_mediaPlayer = null;
			} catch (IOException exception) {
				Log.e(TAG, "IOException while preparing to play alarm.");
				_mediaPlayer.release();
				_mediaPlayer = null;
			}
			
		} else {
			Log.e(TAG, "Failed to get file descriptor for alarm.");
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
	}

	/**
	 * Stream the specified url.
	 * @param streamUrl
	 */
	public void playStream(String streamUrl, StreamType streamType, boolean captureMetadata) {
		playStream(streamUrl, null, streamType, captureMetadata);
	}
	
	/**
	 * Stream the specified url, playing the preRoll first if one is given.
	 * @param streamUrl
	 * @param preRollUrl
	 * @param streamType
	 * @param captureMetadata
	 */
	public void playStream(String streamUrl, String preRollUrl, StreamType streamType, boolean captureMetadata) {
		
		// By default there is no pause when prepared
		_pauseWhenPrepared = false;
		_isPaused = false;

		// Stream already playing, preparing, or even paused?
		if ((_mediaPlayer != null)
			&& (_lastStreamUrl != null)
			&& (_lastStreamUrl.equals(streamUrl))) {

			// Currently preparing?
			if (_isPreparing) {
				
				// Notify the listener to force buffering state
				sendBufferingToListeners();
				// The same URL is already loading; starting a second prepare would restart it.
				return;
				
			} else {
				try {
					
					// Only send out the playing event if it is playing
					if (_mediaPlayer.isPlaying()) {
						// The same URL is already audible, so listeners are only told again. A
						// paused stream with this URL falls through and is reloaded from the
						// start.
						sendPlayingToListeners();
						return;
					}
				} catch (IllegalStateException exception) {
					Log.w(TAG, "IllegalStateException while checking if stream should play.", exception);
				}
			}
		}
		
		// Set the desired last metadata to nothing
		_lastMetadata = "";
		
		// Set on every path past this point. onPrepared clears it, and a non-null value marks that
		// the pre-roll is played first.
		_preRollUrl = preRollUrl;
		
		// Request audio focus
		if (!_hasAudioFocus) {
			// Requested only while not held. _hasAudioFocus is cleared only when abandoning focus
			// is granted.
			AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			int audiofocusResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			// When focus is denied, nothing is loaded and no event is sent. Only the pause flags
			// cleared above have changed.
			if (audiofocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
				return;
			} else {
				_hasAudioFocus = true;
			}
		}
		
		// Ensure media player is initialized
		if (_mediaPlayer == null || _isPreparing) {
			// Releasing a player that is still preparing discards its pending prepare, so a
			// superseded stream cannot reach onPrepared on the new player.
			initializeMediaPlayer();
		}
		
		// Start the metadata proxy if needed
		if (captureMetadata) {
			try {
				if (_proxy == null) {
					// The proxy is created once and reused. One that is no longer alive is
					// stopped and started again so it reconnects.
					_proxy = MetadataStreamProxy.newInstance(this);
					_proxy.start();
				} else if (!_proxy.isAlive()) {
					
					// Have the proxy re-connect to the server.
					_proxy.stop();
					_proxy.start();
				}
			} catch (IOException exception) {
				Log.e(TAG, "Unable to start proxy: " + exception.getMessage(), exception);
				
				// Try to capture the media without using metadata in case something is wrong
				captureMetadata = false;
			}
		}
		
		// Setup for the new stream
		_lastStreamUrl = streamUrl;
		_lastStreamType = streamType;
		_lastStreamUsesMetadata = captureMetadata;
		// Set before the task runs, so isPlaying and isBuffering report true and pause() is
		// deferred until onPrepared.
		_isPreparing = true;
		_isCancelled = false;
		
		// Play the preRoll now?
		if (_preRollUrl != null) {
			// The pre-roll plays without the metadata proxy. The main stream is queued from
			// onCompletion with the saved metadata flag, so the proxy was started above.
			_isInPreRoll = true;
			new PlayMPTask(_mediaPlayer).execute(_preRollUrl, "no");
		} else {
			// captureMetadata may have been turned off above if the proxy failed to start, so
			// playback goes straight to the source.
			new PlayMPTask(_mediaPlayer).execute(_lastStreamUrl, captureMetadata ? "yes" : "no");
		}
		
		// Notify listeners to indicate stream is buffering
		sendBufferingToListeners();
	}

	/**
	 * Stop playing the current stream. If a stream is currently being prepared, then the start
	 * up will be cancelled.
	 */
	public boolean stop() {
		boolean result = true;
		hideNotification();
		
		_isPaused = false;
		
		// Is there a media player available?
		if (_mediaPlayer != null) {
			
			// If the player is currently preparing
			if (_isPreparing) {
				// MediaPlayer.stop is not valid while preparing, so the player is replaced
				// instead. This also drops the pending prepare. In this branch the result is
				// always true.
				initializeMediaPlayer();
				sendStoppedToListeners();
			} else {
				result = true;
				
				try {
					_mediaPlayer.stop();
				} catch (IllegalStateException exception) {
					Log.e(TAG, "IllegalStateException while stopping stream.", exception);
					result = false;
				}
				
				// Returns the player to Idle so the next PlayMPTask can reuse it.
				_mediaPlayer.reset();
				_lastMetadata = "";

				sendStoppedToListeners();
			}
		}
		
		return result;
	}

	/**
	 * Pause the current stream. If the stream hasn't finished buffering, then the stream is held in a
	 * paused state once it is ready. If there is no media player, then this method fails. Also note that
	 * there can only ever be one stream at a time within the MediaService, so this method always affects
	 * the current stream.
	 */
	public boolean pause() {
		boolean result;

		// Is there a media player available?
		if (_mediaPlayer == null) {
			result = false;
		} else {

			// If the player is currently preparing
			if (_isPreparing) {

				// Set internal flag this service is in a "paused" state
				_pauseWhenPrepared = true;
				// The pause cannot be applied yet. onPrepared sees _pauseWhenPrepared and skips
				// start().
				_isPaused = true;
				result = true;
			} else {
				result = true;
				
				// Attempt to pause the stream
				try {
					_mediaPlayer.pause();
					sendPausedToListeners();
				} catch (IllegalStateException exception) {
					Log.e(TAG, "IllegalStateException while pausing stream.", exception);
					result = false;
				}
				
				// Paused only if MediaPlayer.pause succeeded.
				_isPaused = result;
			}
		}
		
		return result;
	}
	
	/**
	 * Resume a previously paused stream.
	 */
	public boolean resume() {
		boolean result;
		
		// Remove any paused flag the stream may have been waiting for
		_pauseWhenPrepared = false;
		_isPaused = false;
		
		// If currently preparing than the stream will start playing as soon as its finished buffering
		if (_isPreparing) {
			// Clearing _pauseWhenPrepared above is enough; onPrepared will then start playback.
			result = true;
		} else {
			result = true;
			
			try {
				_mediaPlayer.start();
				sendPlayingToListeners();
			} catch (IllegalStateException exception) {
				Log.e(TAG, "IllegalStateException while resuming stream.", exception);
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Get the url of the last stream requested.
	 */
	public String getStreamUrl() {
		return _lastStreamUrl;
	}

	/**
	 * Get the StreamType of the last stream requested.
	 */
	public StreamType getStreamType() {
		return _lastStreamType;
	}
	
	/**
	 * Get the last metadata found for the current stream. If the proxy is not capturing metadata, then
	 * this field always contains an empty string.
	 */
	public String getMetadata() {
		return _lastMetadata;
	}

	/**
	 * Determine if a stream is currently being buffered. Returns false if stream is paused.
	 */
	public boolean isBuffering() {
		// True only while preparing a stream the user has not paused.
		return !_pauseWhenPrepared && !_isPaused && (_mediaPlayer != null) && _isPreparing;
	}
	
	/**
	 * Determine if a stream is currently playing. If a stream is being buffered, then
	 * it's considered it is playing.
	 */
	public boolean isPlaying() {

		// Has a player been created?
		if (!_pauseWhenPrepared && !_isPaused && (_mediaPlayer != null)) {

			// If the player currently preparing to play, then it's also playing
			if (_isPreparing) {
				// Preparing counts as playing, so callers such as the call and focus handlers
				// treat a loading stream as audible.
				return true;
			} else {

				// Ask the player if it's playing
				try {
					return _mediaPlayer.isPlaying();
				} catch (IllegalStateException exception) {
					Log.w(TAG, "IllegalStateException while checking if playing.", exception);

					// Don't kill the application, just pretend it's not playing
				}
			}
		}

		// Assume stream isn't playing
		return false;
	}
	
	/**
	 * Determine if a stream is currently paused. If a stream has never been played before this is false.
	 */
	public boolean isPaused() {
		return _isPaused;
	}
	
	/**
	 * Get the MediaPlayer's current playback position.
	 */
	public int getCurrentPosition() {
		return (_mediaPlayer == null) ? 0 : _mediaPlayer.getCurrentPosition();
	}
	
	/**
	 * Get the MediaPlayer's current stream's duration.
	 */
	public int getDuration() {
		// Duration is not known until prepared, so 0 is returned meanwhile.
		return ((_mediaPlayer == null) || _isPreparing) ? 0 : _mediaPlayer.getDuration();
	}
	
	/**
	 * Seek to the specified position in milliseconds.
	 * @param position
	 */
	public void seekTo(int position) {
		if (_mediaPlayer != null) {
			
			try {
				_mediaPlayer.seekTo(position);
			} catch (IllegalStateException exception) {
				Log.e(TAG, "IllegalStateException while seeking to position.", exception);
			}
		}
	}

	/**
	 * Initialize a media player by releasing any current one and creating a new one.
	 */
	private void initializeMediaPlayer() {
		_isPaused = false;

		// Ensure current player is released
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
		}

		// Create new media player
		_mediaPlayer = new MediaPlayer();

		// Setup listeners
		_mediaPlayer.setOnBufferingUpdateListener(this);
		_mediaPlayer.setOnCompletionListener(this);
		_mediaPlayer.setOnErrorListener(this);
		_mediaPlayer.setOnInfoListener(this);
		_mediaPlayer.setOnPreparedListener(this);
		_mediaPlayer.setOnSeekCompleteListener(this);
		// Keeps the CPU awake during playback with the screen off; this needs the WAKE_LOCK
		// permission.
		_mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

		// Reset all flags
		_isCancelled = false;
		_isPreparing = false;
		_isInPreRoll = false;
		_lastMetadata = "";
	}
	
	/**
	 * Show the notification. 
	 */
	private void showNotification() {
		if (_notification != null) {
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(R.id.mediaservice_notification, _notification);
		}
	}
	
	/**
	 * Hide any notification being displayed.
	 */
	private void hideNotification() {
		if (_notification != null) {
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(R.id.mediaservice_notification);
		}
	}
	
	/**
	 * Notify the listeners buffering has started.
	 */
	private void sendBufferingToListeners() {
		for (MediaServiceListener listener : _listeners) {
			listener.onBuffering();
		}
	}
	
	/**
	 * Notify the listeners the buffer has updated.
	 * @param percent
	 */
	private void sendBufferingUpdateToListeners(int percent) {
		for (MediaServiceListener listener : _listeners) {
			listener.onBufferingUpdate(percent);
		}
	}
	
	/**
	 * Notify the listeners playing has started or resumed.
	 */
	private void sendPlayingToListeners() {
		// A playing event always posts the notification if one exists. Paused and stopped events
		// remove it.
		showNotification();
		
		for (MediaServiceListener listener : _listeners) {
			listener.onPlaying(_lastMetadata);
		}
	}
	
	/**
	 * Notify the listeners playing has been paused.
	 */
	private void sendPausedToListeners() {
		hideNotification();
		
		for (MediaServiceListener listener : _listeners) {
			listener.onPaused();
		}
	}
	
	/**
	 * Notify the listeners playing has stopped for some reason.
	 */
	private void sendStoppedToListeners() {
		hideNotification();
		
		for (MediaServiceListener listener : _listeners) {
			listener.onStopped();
		}
	}
    
	/**
	 * m3u parser.
	 * @param streamUrl
	 * @return
	 */
	private String parseM3u(String streamUrl) {
		
	    StringBuffer buffer = new StringBuffer();
	    InputStream inpStream = null;
	    
	    try {
	    	URL urlStream = new URL(streamUrl);
	    	
	    	URLConnection conn = urlStream.openConnection();
	    	conn.connect();
	    	
	    	inpStream = conn.getInputStream();
	    
	    	boolean skip = false;
	    	int ch;

	    	buffer.delete(0, buffer.length());
	
	    	while ( (ch = inpStream.read()) != -1) {
	    		// From '#' to the end of the line is dropped, including a '#' in mid-line.
	    		// Example: "#EXTM3U\nabc\n" becomes "abc".
	    		if ((char)ch == '#') {
	    			skip = true;
	    		}
	    		if (!skip) {
	    			buffer.append((char)ch);
	    		}
	    		if ((char)ch == '\n') {
	    			skip = false;
	    		}
	    	}
	    	
	    } catch (Exception exception) {
	    	Log.e(TAG, "Exception parsing M3U.", exception);
	    } finally {
	    	// Closed after a read error too
	    	try {
	    		if (inpStream != null) {
	    			inpStream.close();
	    		}
	    	} catch (IOException exception) {
	    		Log.e(TAG, "IOException closing playlist.", exception);
	    	}
	    }
	    
	    // Every line that is not a comment is kept, joined by newlines; only outer whitespace is
	    // trimmed. Any failure yields "".
	    return (buffer == null || buffer.length() <= 0) ? "" : buffer.toString().trim();
	}

	/**
	 * pls parser.
	 * @param streamUrl
	 * @return
	 */
	private String parsePls(String streamUrl) {
		String fileUrl = "";
	    InputStream inpStream = null;
	    try {
	    	URL urlStream = new URL(streamUrl);
	    	
	    	URLConnection conn = urlStream.openConnection();
	    	conn.connect();
	    	
	    	inpStream = conn.getInputStream();

	    	StringBuffer buffer = new StringBuffer();

	    	int ch;
	    	while ( (ch = inpStream.read()) != -1) {
	    		buffer.append((char)ch);
	    	}
	
	    	// Takes the text after the first "File1=" up to the newline. Example:
	    	// "File1=abc\r\nTitle1=x" gives "abc", since trim removes the "\r". A missing key
	    	// throws, is caught, and leaves "".
	    	fileUrl = buffer.toString().split("File1=")[1].split("\n")[0].trim();
	    	
	    } catch (Exception exception) {
	    	Log.e(TAG, "Exception parsing PLS.", exception);
	    } finally {
	    	// Closed after a read error too
	    	try {
	    		if (inpStream != null) {
	    			inpStream.close();
	    		}
	    	} catch (IOException exception) {
	    		Log.e(TAG, "IOException closing playlist.", exception);
	    	}
	    }
	    
	    return fileUrl;
	}
	
	/**
	 * Loads a URL into the player captured at creation, off the main thread, because playlist
	 * parsing does blocking network reads. Only prepareAsync is started here; playback begins
	 * later in onPrepared.
	 */
	private class PlayMPTask extends AsyncTask<String, Void, Boolean> {

		// Capture the current media player instance locally so the asyncronous tasks do not attempt to execute
		// against older instances if they get cancelled
		private MediaPlayer _currentMediaPlayer;
		
		public PlayMPTask(MediaPlayer currentMediaPlayer) {
			_currentMediaPlayer = currentMediaPlayer;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			String streamUrl = params[0];
			// AsyncTask params are all Strings, so the metadata flag travels as "yes" or "no"; any
			// other value means no capture.
			boolean captureMetadata = "yes".equals(params[1]);
			
			// Parse url if necessary
			if (streamUrl.contains(PLS)) {
				// The extension is matched anywhere in the URL, not only at its end. A parser that
				// fails returns "", and that empty string is passed on as the data source.
				streamUrl = parsePls(streamUrl);
			} else if (streamUrl.contains(M3U)) {
				streamUrl = parseM3u(streamUrl);
			}

			// Attempt to play this URL using the media player
			if (_currentMediaPlayer != null && !_isCancelled) {
				
				try {
					// Returns the player to Idle, which setDataSource requires, whatever state an
					// earlier stream left it in. On a player already released by
					// initializeMediaPlayer this throws, which the catch turns into a stopped
					// event.
					_currentMediaPlayer.reset();
					
					// Should the stream be captured through the metadata proxy?
					if (captureMetadata) {
						streamUrl = String.format(Locale.US, "http://127.0.0.1:%d/%s", _proxy.getListeningPort(), streamUrl);
					}
					
					_currentMediaPlayer.setDataSource(streamUrl);
					_currentMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					_currentMediaPlayer.setLooping(false);
					// Returns at once; onPrepared or onError follows later. A true result only
					// means preparing began.
					_currentMediaPlayer.prepareAsync();
					
					result = true;
				} catch (Exception exception) {
					Log.e(TAG, "Exception while starting media player.", exception);
				}
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// False covers a failed setup and also a skipped one, where the player was null or
			// playback was cancelled.
			if (!result) {
				sendStoppedToListeners();
			}
		}
	}
	
	/**
	 * Class used to handle ACTION_AUDIO_BECOMING_NOISY
	 * 
	 */
	private class NoisyAudioStreamReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				
				// Unplugging headphones stops live streams and pauses the others, the same split
				// as for phone calls.
				if (_lastStreamType == StreamType.LIVE_STREAM) {
					
					stop();
				} else {
					
					pause();
				}
			}
		}
		
	}
	
}
