/*
 * Loads the native gleffect library when the class is first used and exposes its entry points;
 * isSupoorted returns false below API level 15 without calling native code, and otherwise asks the
 * native check.
 */
package com.evterex.gleffect;

import android.os.Build;

public class GLEffectNative {

    static {
        System.loadLibrary("gleffect");
    }

    public static boolean isSupoorted() {
        if (Build.VERSION.SDK_INT < 15) {
            return false;
        }else {
            return isSupoortedNative();
        }
    }

    public static native void clear();

    private static native boolean isSupoortedNative();

    public static native void init(int texture, int width, int height);

    public static native void saveJPEG(String path);

    public static native void waitForJPEGs();
}
