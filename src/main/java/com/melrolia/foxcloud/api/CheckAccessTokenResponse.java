/*
 * Immutable holder that pairs a SimplefiedResponse with token and account details. Everything is
 * set once in the constructor and only read back through getters.
 */
package com.melrolia.foxcloud.api;

public class CheckAccessTokenResponse {
	private SimplefiedResponse simplefiedResponse;
	private long tokenExpiration;
	private String refreshToken;
	private long limitPerDay;
	private String accessToken;
	private String email;
	private String name;
	private String displayName;

	/**
	 * refreshToken comes before accessToken and both are Strings, so swapping them compiles
	 * silently; limitPerDay sits between the two.
	 */
	public CheckAccessTokenResponse(SimplefiedResponse simplefiedResponse,
			long tokenExpiration, String refreshToken, long limitPerDay,
			String accessToken, String email, String name, String displayName) {
		this.simplefiedResponse = simplefiedResponse;
		this.tokenExpiration = tokenExpiration;
		this.refreshToken = refreshToken;
		this.limitPerDay = limitPerDay;
		this.accessToken = accessToken;
		this.email = email;
		this.name = name;
		this.displayName = displayName;
	}

	public SimplefiedResponse getSimplefiedResponse() {
		return simplefiedResponse;
	}

	public long getTokenExpiration() {
		return tokenExpiration;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getLimitPerDay() {
		return limitPerDay;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

}
