/*
 * Callback interface through which raw video frame bytes are passed to a listener.
 */
package com.zalsaza.mediarecord2;

public interface VideoRecordOnData {
	public void onVideoData(byte[] data);
}
