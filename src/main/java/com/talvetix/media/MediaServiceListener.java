/*
 * Playback state callbacks; a listener that updates views has to move the work to the main thread
 * itself.
 */
package com.talvetix.media;

/**
 * Events of MediaService, sent to each registered listener. They may arrive off the main thread.
 */
public interface MediaServiceListener {
	void onBuffering();
	void onBufferingUpdate(int percent);
	void onPlaying(String metaData);
	void onPaused();
	void onStopped();
}
