package com.zalsaza.mediarecord2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The single object that native code reports its events through: each event goes to every added
 * Handler as a Message whose data holds "event_type", "frame_num" and "frame_pts".
 */
public class EventHandler {

    private static final EventHandler sInstance = new EventHandler();

    private final CopyOnWriteArrayList<Handler> mHandlers = new CopyOnWriteArrayList<Handler>();

    public static EventHandler getInstance() {
        return sInstance;
    }

    public void addHandler(Handler handler) {
        mHandlers.add(handler);
    }

    public void removeHandler(Handler handler) {
        mHandlers.remove(handler);
    }

    /**
     * Called by native code.
     */
    public void postEvent(int eventType, int frameNum, long framePts) {
        for (Handler handler : mHandlers) {
            Message msg = handler.obtainMessage();
            Bundle b = msg.getData();
            b.putInt("event_type", eventType);
            b.putInt("frame_num", frameNum);
            b.putLong("frame_pts", framePts);
            handler.sendMessage(msg);
        }
    }
}
