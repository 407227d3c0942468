package com.zalsaza.mediarecord;

/**
 * Receives a recorder's info and error codes with their text.
 */
public interface MediaRecordOnInfoError {
    void onInfoError(int what, String info);
}
