/*
 * Read-only pair of a SimplefiedResponse and a url string: the constructor sets both and the two
 * getters only read them back.
 */
package com.melrolia.onedrive.api;

import com.melrolia.foxcloud.api.SimplefiedResponse;

public class ThumbnailResponse {
	private SimplefiedResponse simplefiedResponse;
	private String url;

	public ThumbnailResponse(SimplefiedResponse simplefiedResponse, String url) {
		super();
		this.simplefiedResponse = simplefiedResponse;
		this.url = url;
	}

	public SimplefiedResponse getSimplefiedResponse() {
		return simplefiedResponse;
	}

	public String getUrl() {
		return url;
	}

}
