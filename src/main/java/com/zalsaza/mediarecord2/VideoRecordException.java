/*
 * Checked exception for recording failures that carries an integer error code, such as the
 * camera-open or file-open constants; the message-only constructor leaves the code at 0.
 */
package com.zalsaza.mediarecord2;

public class VideoRecordException extends Exception {
	public static final int ERROR_CODE_OPEN_CAMERA_FAIL = -1; 
	public static final int ERROR_CODE_OPEN_FILE_FAIL = -3;
    private static final long serialVersionUID = 1L;

    private int mErrorCode = 0;
    
    public VideoRecordException(int error_code, String msg) {
    	super(msg);
    	mErrorCode = error_code;
    }
    
    public VideoRecordException(String msg) {
        super(msg);
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
