/*
 * Read-only holder of token fields paired with a SimplefiedResponse. The constructor takes all six
 * values in one call, and no field has a setter, so a changed token means building a new instance.
 */
package com.melrolia.onedrive.api;

import com.melrolia.foxcloud.api.SimplefiedResponse;

public class TokenInfoResponse {
	private SimplefiedResponse simplefiedResponse;

	private long expires;
	private String tokenType;
	private String scope;
	private String refreshToken;
	private String accessToken;

	/**
	 * Values are stored as passed, without checks, so a null string argument comes back unchanged
	 * from its getter.
	 */
	public TokenInfoResponse(SimplefiedResponse simplefiedResponse,
			long expires, String tokenType, String scope, String refreshToken,
			String accessToken) {
		super();
		this.simplefiedResponse = simplefiedResponse;
		this.expires = expires;
		this.tokenType = tokenType;
		this.scope = scope;
		this.refreshToken = refreshToken;
		this.accessToken = accessToken;
	}

	public long getExpires() {
		return expires;
	}

	public String getTokenType() {
		return tokenType;
	}

	public String getScope() {
		return scope;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public SimplefiedResponse getSimplefiedResponse() {
		return simplefiedResponse;
	}
	
}
