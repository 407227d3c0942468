package com.zalsaza.mediarecord;

import jp.co.cyberagent.android.gpuimage.OnDrawFrameListener;

/**
 * The record view's draw-frame listener: called with the GL handle for each frame drawn.
 */
public interface VideoRecordOnDraw extends OnDrawFrameListener {
}
