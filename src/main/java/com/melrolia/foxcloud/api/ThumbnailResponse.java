package com.melrolia.foxcloud.api;

/**
 * A thumbnail as Base64 text (the data URI's part after the comma).
 */
public class ThumbnailResponse {
	private SimplefiedResponse simplefiedResponse;
	private String strBase64;

	public ThumbnailResponse(SimplefiedResponse simplefiedResponse, String strBase64) {
		this.simplefiedResponse = simplefiedResponse;
		this.strBase64 = strBase64;
	}

	public SimplefiedResponse getSimplefiedResponse() {
		return simplefiedResponse;
	}

	/**
	 * Only the Base64 text, without the data URI's prefix; decode it before use.
	 */
	public String getStrBase64() {
		return strBase64;
	}
}
