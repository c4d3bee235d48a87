/*
 * Follows the same schedule as PreRollManager, but uses no network. Each doPreRoll answers the
 * listener at once with the stream's pre-roll URL when one is due and with null otherwise.
 */
package com.talvetix.core;

/**
 * A stream's own pre-roll: answers with its URL when one is due. The count is kept, so the same
 * manager has to serve a stream's repeated plays.
 */
public class SimplePreRollManager {

	public interface SimplePreRollListener {
		void onPreRollResult(String link);
	}

	private final String _preRollUrl;
	private final int _preRollSetting;
	private final SimplePreRollListener _listener;
	private int _requestCount = 0;

	public SimplePreRollManager(String preRollUrl, int preRollSetting, SimplePreRollListener listener) {
		_preRollUrl = preRollUrl;
		_preRollSetting = preRollSetting;
		_listener = listener;
	}

	/**
	 * Due on the first request, then on every preRollSetting-th; a setting of 0 or less is never due.
	 */
	public void doPreRoll() {
		// With setting 2, calls 1, 3 and 5 get the URL and calls 2 and 4 get null; a setting of 0
		// gives null every time.
		_listener.onPreRollResult((_preRollSetting > 0 && _requestCount++ % _preRollSetting == 0) ? _preRollUrl : null);
	}
}
