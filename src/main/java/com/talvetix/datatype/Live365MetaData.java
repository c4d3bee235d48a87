/*
 * Parses a station's now-playing JSON feed into an unchanging title, artist, optional album-art
 * link and refresh interval. The constructor is private, so instances only come from
 * Live365MetaDataTask. That task downloads the whole feed on a background thread and hands the
 * result to whatever onPostExecute a subclass supplies.
 */
package com.talvetix.datatype;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.Scanner;

/**
 * What a Live365 station plays now, from its now-playing feed.
 */
public class Live365MetaData {

	private static final String TAG = Live365MetaData.class.getSimpleName();

	private final String _title;
	private final String _artist;
	private final String _albumArtLink;
	private final int _refresh;

	private Live365MetaData(JSONObject feed) throws JSONException {
		// title, artist and refresh are required: a missing one throws JSONException, which the
		// task turns into a null result. Only albumArt may be absent, and then it is null.
		_title = feed.getString("title");
		_artist = feed.getString("artist");
		_albumArtLink = feed.optString("albumArt", null);
		_refresh = feed.getInt("refresh");
	}

	public String getTitle() {
		return _title;
	}

	public String getArtist() {
		return _artist;
	}

	public String getAlbumArtLink() {
		return _albumArtLink;
	}

	/**
	 * Seconds until the feed is worth fetching again.
	 */
	public int getRefresh() {
		return _refresh;
	}

	/**
	 * Fetches and parses the feed link; the result is null on any failure.
	 */
	public static class Live365MetaDataTask extends AsyncTask<String, Void, Live365MetaData> {

		@Override
		protected Live365MetaData doInBackground(String... params) {
			try {
				final Scanner scanner = new Scanner(new URL(params[0]).openStream(), "UTF-8");
				try {
					// The \A delimiter reads the whole body as one token; an empty body throws and
					// also yields null.
					return new Live365MetaData(new JSONObject(scanner.useDelimiter("\\A").next()));
				} finally {
					scanner.close();
				}
			} catch (Exception exception) {
				Log.e(TAG, "Unable to read the feed " + params[0], exception);
				return null;
			}
		}
	}
}
