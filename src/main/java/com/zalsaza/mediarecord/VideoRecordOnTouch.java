package com.zalsaza.mediarecord;

/**
 * Touch results of the record view: event 144 focus, 145 zoom (value 160 in, 161 out), 137
 * autofocus done (value 1 success, 0 failure).
 */
public interface VideoRecordOnTouch {
    void onMyTouch(int event, int x, int y, int value);
}
