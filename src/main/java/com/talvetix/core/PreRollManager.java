/*
 * Decides for each play request whether a pre-roll is due. When one is due, a background task
 * fetches the ad server's answer for the pre-roll id, and the listener later gets exactly one of
 * three callbacks on the main thread. The count belongs to the instance, so every request that
 * should share one schedule must go through the same manager. After an ad has played, confirm
 * requests its confirmation link in the background and ignores the reply. The listener must also
 * be a Fragment, because its resources build the ad link.
 */
package com.talvetix.core;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.talvetix.corelibrary.R;

import org.json.JSONObject;

import java.net.URL;
import java.util.Scanner;

/**
 * The managed pre-roll: asks the ad server what to play before a stream for a pre-roll id, and
 * confirms an ad once it has played.
 */
public class PreRollManager {

	private static final String TAG = PreRollManager.class.getSimpleName();

	public interface PreRollListener {
		void playNoPreRoll();
		void playAudioPreRoll(String mediaLink, String companionLink, String confirmationLink);
		void playVideoPreRoll(String mediaLink, String confirmationLink);
	}

	private final String _preRollId;
	private final int _preRollSetting;
	private final PreRollListener _listener;
	private int _requestCount = 0;

	public PreRollManager(String preRollId, int preRollSetting, PreRollListener listener) {
		_preRollId = preRollId;
		_preRollSetting = preRollSetting;
		_listener = listener;
	}

	/**
	 * Due on the first request, then on every preRollSetting-th; a setting of 0 or less is never due.
	 */
	public void doPreRoll() {
		// With setting 3 the count before each call runs 0, 1, 2, 3, …, so requests 1, 4, 7 ask
		// for an ad (0%3, 3%3 and 6%3 are 0). The && short-circuit means the count only moves
		// while the setting is positive.
		if (_preRollSetting > 0 && _requestCount++ % _preRollSetting == 0) {
			// The listener is the player fragment, whose app holds the ad server setting
			final String link = ((Fragment) _listener).getString(R.string.preroll_ad_url_format, Uri.encode(_preRollId));
			// The answer comes through onPostExecute, so on this path the listener hears back
			// later, not from inside this call.
			new AdTask().execute(link);
		} else {
			// On this path the listener is called at once, inside doPreRoll.
			_listener.playNoPreRoll();
		}
	}

	public void confirm(String link) {
		// A null link, as from an ad without a confirmation, sends no request.
		if (link != null) {
			new ConfirmTask().execute(link);
		}
	}

	/**
	 * Gets the ad server's answer: {"type": "audio", "video" or "none", "media", "companion",
	 * "confirmation"}. A failed request plays no pre-roll.
	 */
	private class AdTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				final Scanner scanner = new Scanner(new URL(params[0]).openStream(), "UTF-8");
				try {
					// The \A delimiter makes next() return the whole body as one token. An empty
					// body throws, lands in the catch and counts as no pre-roll.
					return new JSONObject(scanner.useDelimiter("\\A").next());
				} finally {
					scanner.close();
				}
			} catch (Exception exception) {
				Log.e(TAG, "Pre-roll request failed: " + params[0], exception);
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject ad) {
			// A missing type reads as "", which matches neither branch and plays no pre-roll.
			final String type = (ad == null) ? "none" : ad.optString("type");
			if ("audio".equals(type)) {
				// An absent companion or confirmation arrives as null, while an absent media
				// arrives as "".
				_listener.playAudioPreRoll(ad.optString("media"), ad.optString("companion", null), ad.optString("confirmation", null));
			} else if ("video".equals(type)) {
				_listener.playVideoPreRoll(ad.optString("media"), ad.optString("confirmation", null));
			} else {
				_listener.playNoPreRoll();
			}
		}
	}

	/**
	 * Static, so it holds no reference to the manager. The reply is opened and closed unread,
	 * because only the request itself matters.
	 */
	private static class ConfirmTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				new URL(params[0]).openStream().close();
			} catch (Exception exception) {
				Log.e(TAG, "Pre-roll confirmation failed: " + params[0], exception);
			}
			return null;
		}
	}
}
