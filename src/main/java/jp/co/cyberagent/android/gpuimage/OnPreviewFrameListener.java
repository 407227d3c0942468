/*
 * Callback receiving a preview frame's raw bytes with its width and height.
 */
package jp.co.cyberagent.android.gpuimage;

public interface OnPreviewFrameListener {
    void onPreviewFrame(byte[] data, int width, int height);
}
