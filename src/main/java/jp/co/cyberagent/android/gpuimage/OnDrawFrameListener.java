/*
 * Callback given the GL10 interface when a frame is drawn.
 */
package jp.co.cyberagent.android.gpuimage;

import javax.microedition.khronos.opengles.GL10;

public interface OnDrawFrameListener {
    void onDrawFrame(GL10 gl);
}
