/*
 * Describes one entry of an app's stream list and loads that list. StreamInfoLoader builds the
 * list link from the app id, downloads and parses a JSON array on the loader's thread, and makes
 * one StreamInfo per element. Any failure, even one bad element, makes the whole result null. An
 * empty array gives an empty list, so callers can tell "no streams" from "failed".
 */
package com.talvetix.datatype;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import com.talvetix.corelibrary.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * One stream of the app's stream list, as the stream-list server gives it.
 */
public class StreamInfo {

	private static final String TAG = StreamInfo.class.getSimpleName();

	private final String _name;
	private final String _url;
	private final String _mobileUrl;
	private final boolean _showAlbumArt;
	private final String _preRollUrl;
	private final int _preRollSetting;

	private StreamInfo(JSONObject json) throws JSONException {
		// name and url are required and throw when missing; the fields below are optional.
		_name = json.getString("name");
		_url = json.getString("url");
		// Absent optional fields default to "" for strings, false for showAlbumArt and 0 for
		// preRollSetting.
		_mobileUrl = json.optString("mobileUrl");
		_showAlbumArt = json.optBoolean("showAlbumArt");
		_preRollUrl = json.optString("preRollUrl");
		_preRollSetting = json.optInt("preRollSetting");
	}

	public String getName() {
		return _name;
	}

	/**
	 * The WiFi URL on WiFi, else the mobile-data URL; a stream without one plays its WiFi URL.
	 */
	public String getUrl(boolean isWiFi) {
		// For example, with url "a" and mobileUrl "", both getUrl(true) and getUrl(false) give
		// "a".
		return (isWiFi || TextUtils.isEmpty(_mobileUrl)) ? _url : _mobileUrl;
	}

	public boolean showAlbumArt() {
		return _showAlbumArt;
	}

	public String getPreRollUrl() {
		return _preRollUrl;
	}

	public int getPreRollSetting() {
		return _preRollSetting;
	}

	/**
	 * Loads the stream list of an app id; the result is null when the fetch or the parse fails.
	 */
	public static class StreamInfoLoader extends AsyncTaskLoader<List<StreamInfo>> {

		private final int _appId;

		public StreamInfoLoader(Context context, int appId) {
			super(context);
			_appId = appId;
		}

		@Override
		protected void onStartLoading() {
			// No result is cached, so every start of the loader fetches the list again.
			forceLoad();
		}

		@Override
		public List<StreamInfo> loadInBackground() {
			// The app id fills the format's placeholder, so each app id reads its own list.
			final String link = getContext().getString(R.string.stream_list_url_format, _appId);
			try {
				final Scanner scanner = new Scanner(new URL(link).openStream(), "UTF-8");
				final JSONArray list;
				try {
					list = new JSONArray(scanner.useDelimiter("\\A").next());
				} finally {
					scanner.close();
				}
				// If any element fails to parse, the streams built so far are thrown away with the
				// exception.
				final List<StreamInfo> streams = new ArrayList<StreamInfo>(list.length());
				for (int i = 0; i < list.length(); i++) {
					streams.add(new StreamInfo(list.getJSONObject(i)));
				}
				return streams;
			} catch (Exception exception) {
				Log.e(TAG, "Unable to load the streams from " + link, exception);
				return null;
			}
		}
	}
}
