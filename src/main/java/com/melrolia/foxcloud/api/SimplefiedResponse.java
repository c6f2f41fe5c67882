package com.melrolia.foxcloud.api;

/**
 * The outcome of one API call: error code 0 with "no error" on success, otherwise the server's or
 * the client's error code and message. Used by com.melrolia.onedrive.api as well.
 */
public class SimplefiedResponse {
	private int errorCode;
	private String message;

	public SimplefiedResponse(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	/**
	 * 0 means success; any other value is an error code from the server or the client.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
