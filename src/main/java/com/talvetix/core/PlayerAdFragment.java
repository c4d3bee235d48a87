/*
 * Dialog fragment that loads the companion link from its arguments into a WebView. When Close is
 * pressed, it dismisses itself and tells its listener. The link travels in the arguments so it
 * survives re-creation. The listener is a plain field set through setListener and is not kept
 * across a re-creation.
 */
package com.talvetix.core;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talvetix.corelibrary.R;

/**
 * Shows an audio pre-roll's companion ad, with a Close button.
 */
public class PlayerAdFragment extends DialogFragment implements View.OnClickListener {

	private static final String ARG_COMPANION_LINK = "companionLink";

	private PlayerAdFragmentListener _listener;

	public interface PlayerAdFragmentListener {
		void onPlayerAdClosed();
	}

	/**
	 * The link goes into the arguments, not a field, because the framework restores arguments when
	 * it re-creates the fragment.
	 */
	public static PlayerAdFragment newInstance(String companionLink) {
		final PlayerAdFragment fragment = new PlayerAdFragment();
		final Bundle args = new Bundle(1);
		args.putString(ARG_COMPANION_LINK, companionLink);
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(PlayerAdFragmentListener listener) {
		_listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_player_ad, container, false);
		final WebView webView = (WebView) view.findViewById(R.id.playerAdWebView);
		// Loaded each time the view is built, so a re-created dialog loads the ad again.
		webView.loadUrl(getArguments().getString(ARG_COMPANION_LINK));
		view.findViewById(R.id.playerAdCloseButton).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed first, so the listener's work runs with the dialog already
		// closing.
		dismiss();
		_listener.onPlayerAdClosed();
	}
}
