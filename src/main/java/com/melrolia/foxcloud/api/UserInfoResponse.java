package com.melrolia.foxcloud.api;

/**
 * The user's account fields the login stores: the name, the display name and the largest file
 * the user may upload, in bytes.
 */
public class UserInfoResponse {
	private SimplefiedResponse simplefiedResponse;
	private String name;
	private String displayName;
	private long limitOfUpload;

	public UserInfoResponse(SimplefiedResponse simplefiedResponse, String name, long quota,
			String displayName, String language, String imagePath, long limitOfUpload) {
		this.simplefiedResponse = simplefiedResponse;
		this.name = name;
		this.displayName = displayName;
		this.limitOfUpload = limitOfUpload;
	}

	public SimplefiedResponse getSimplefiedResponse() {
		return simplefiedResponse;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * In bytes, as the server reported it; compare a file's length with it before uploading.
	 */
	public long getLimitOfUpload() {
		return limitOfUpload;
	}
}
