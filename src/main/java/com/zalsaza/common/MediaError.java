/*
 * Exception carrying a numeric media error code plus a readable description. Codes map to text
 * through a shared string-keyed table. The code-based constructors look the code up there and may
 * append extra detail, while wrapping another exception uses ERROR_UNKNOWN and that exception's
 * text.
 */
package com.zalsaza.common;

import java.util.HashMap;

public class MediaError extends Exception{

	private static final long serialVersionUID = 5482590384056522748L;
	public static final int OK = 0;
	public static final int ERROR_UNKNOWN = 40100;
	public static final int ERROR_IO = 40101;
	public static final int HTTP_INTERNAL_ERROR = 40102;
	public static final int ERROR_PARAMETERS = 40103;
	public static final int ERROR_TIMEOUT = 40104;
	public static final int ERROR_PERMISSION = 40105;
	public static final int ERROR_FILE_NOTFOUND = 40106;
	public static final int ERROR_FILE_EXIST = 40107;
	public static final int ERROR_FILE_ILLEGAL = 40108;
	public static final int ERROR_FORMATS_NO_SUPPORT = 40109;
	public static final int ERROR_NATIVE = 40110;

	/**
	 * Keys are the decimal text of each code, so lookups must convert with String.valueOf; a code
	 * not listed yields null.
	 */
	public static HashMap<String, String> errorDescriptionList = new HashMap<String, String>() {
		private static final long serialVersionUID = 2077113475390396088L;
		{
			put(String.valueOf(OK), "success");
			put(String.valueOf(ERROR_UNKNOWN), "unknown error");
			put(String.valueOf(ERROR_IO), "io error");
			put(String.valueOf(HTTP_INTERNAL_ERROR), "http error");
			put(String.valueOf(ERROR_PERMISSION), "permission error");
			put(String.valueOf(ERROR_PARAMETERS), "parameters error");
			put(String.valueOf(ERROR_TIMEOUT), "timeout error");
			put(String.valueOf(ERROR_FILE_EXIST), "file has exist");
			put(String.valueOf(ERROR_FILE_NOTFOUND), "file not found");
			put(String.valueOf(ERROR_FILE_ILLEGAL), "file is illegal");
			put(String.valueOf(ERROR_FORMATS_NO_SUPPORT), "file formats no support");
			put(String.valueOf(ERROR_NATIVE), "native execute fail");

		}
	};


	private int mErrorCode = OK;
	private String mDescription = "";

	public MediaError(int aErrorCode)
	{
		mErrorCode = aErrorCode;
		mDescription = getErrorDescription(aErrorCode);
	}
	
	/**
	 * For ERROR_TIMEOUT and "socket" this gives "timeout error:socket"; an unlisted code gives
	 * "null:" followed by the extra text.
	 */
	public MediaError(int aErrorCode, String errorExtenInfo)
	{
		mErrorCode = aErrorCode;
		mDescription = getErrorDescription(aErrorCode) + ":" + errorExtenInfo;
	}
	
	/**
	 * The wrapped exception's toString, its class name and message, becomes the description.
	 */
	public MediaError(Exception e)
	{
		mErrorCode = ERROR_UNKNOWN;
		mDescription = e.toString();
	}
	
	public int getErrorCode()
	{
		return mErrorCode;
	}
	
	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * Reads only the shared table, not this instance's fields.
	 */
	public String getErrorDescription(int errorCode)
	{
		return errorDescriptionList.get(String.valueOf(errorCode));
	}
	
	@Override
	public String toString()
	{
		StringBuilder info = new StringBuilder();
		info.append("errorCode:" + mErrorCode);
		info.append("\n");
		// Null appears when the code had no table entry.
		info.append("error Description:" + (mDescription == null ? "null" : mDescription));
		return info.toString();
	}
}
