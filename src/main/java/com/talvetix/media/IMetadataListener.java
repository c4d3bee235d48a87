/*
 * Single-method callback through which the proxy reports each metadata block that carried a stream
 * title.
 */
package com.talvetix.media;

import java.util.Map;

/**
 * Receives the in-band (ICY) metadata that MetadataStreamProxy finds in a stream. Called on the
 * proxy's thread.
 */
public interface IMetadataListener {
	/**
	 * streamTitle is never null, and metadataItems also holds it under the StreamTitle key.
	 */
	void onMetadataReceived(String streamTitle, Map<String, String> metadataItems);
}
