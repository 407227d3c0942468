package com.zalsaza.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * One worker thread that runs tasks one after another. Each start() runs the task last set with
 * setmMainHandler on the worker, then hands its result to callbackResult on the given handler's
 * thread (the main thread when the handler is null).
 */
public class MediaHandlerThread {

    public interface IMediaRunnable {
        boolean run();

        void callbackResult(boolean result);
    }

    private final HandlerThread mThread;
    private Handler mWorkHandler;
    private Handler mMainHandler;
    private IMediaRunnable mRunnable;

    public MediaHandlerThread(String name) {
        mThread = new HandlerThread(name);
    }

    public synchronized void setmMainHandler(Handler mainHandler, IMediaRunnable runnable) {
        mMainHandler = mainHandler != null ? mainHandler : new Handler(Looper.getMainLooper());
        mRunnable = runnable;
    }

    public synchronized void start() {
        if (mWorkHandler == null) {
            mThread.start();
            mWorkHandler = new Handler(mThread.getLooper());
        }
        final IMediaRunnable task = mRunnable;
        final Handler mainHandler = mMainHandler;
        mWorkHandler.post(new Runnable() {
            public void run() {
                final boolean result = task.run();
                mainHandler.post(new Runnable() {
                    public void run() {
                        task.callbackResult(result);
                    }
                });
            }
        });
    }

    public void release() {
        mThread.quitSafely();
    }
}
