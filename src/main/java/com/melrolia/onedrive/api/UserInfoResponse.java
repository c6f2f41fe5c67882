/*
 * Read-only holder of user account fields paired with a SimplefiedResponse. The constructor takes
 * all seven values in one call and the getters only return them, so no field changes after
 * construction.
 */
package com.melrolia.onedrive.api;

import com.melrolia.foxcloud.api.SimplefiedResponse;

public class UserInfoResponse {
	private SimplefiedResponse simplefiedResponse;

	private String name;
	/**
	 * Quota is kept as a String rather than a number, so any arithmetic on it needs parsing first;
	 * the same holds for limitOfUpload.
	 */
	private String quota;
	private String displayName;
	private String language;
	private String imagePath;
	private String limitOfUpload;

	public UserInfoResponse(SimplefiedResponse simplefiedResponse, String name,
			String quota, String displayName, String language,
			String imagePath, String limitOfUpload) {
		super();
		this.simplefiedResponse = simplefiedResponse;
		this.name = name;
		this.quota = quota;
		this.displayName = displayName;
		this.language = language;
		this.imagePath = imagePath;
		this.limitOfUpload = limitOfUpload;
	}

	public String getName() {
		return name;
	}

	public String getQuota() {
		return quota;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getLanguage() {
		return language;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getLimitOfUpload() {
		return limitOfUpload;
	}

	public SimplefiedResponse getSimplefiedResponse() {
		return simplefiedResponse;
	}
	
}
