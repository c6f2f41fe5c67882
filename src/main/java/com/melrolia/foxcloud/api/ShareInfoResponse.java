package com.melrolia.foxcloud.api;

/**
 * The share a shareLink call created, with the call's outcome.
 */
public class ShareInfoResponse {
	private CommonShareInfo commonShareInfo;
	private SimplefiedResponse simplefiedResponse;

	public ShareInfoResponse(CommonShareInfo commonShareInfo, SimplefiedResponse simplefiedResponse) {
		this.commonShareInfo = commonShareInfo;
		this.simplefiedResponse = simplefiedResponse;
	}

	/**
	 * Check this before using the share: a non-zero error code means the call failed.
	 */
	public SimplefiedResponse getSimplefiedResponse() {
		return simplefiedResponse;
	}
}
