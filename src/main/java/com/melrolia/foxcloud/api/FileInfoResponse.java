/*
 * Pairs a SimplefiedResponse with the CommonFileInfo it carries. The constructor takes the
 * response first, opposite to the field order.
 */
package com.melrolia.foxcloud.api;

public class FileInfoResponse {
	private CommonFileInfo commonFileInfo;
	private SimplefiedResponse simplefiedResponse;

	public FileInfoResponse(SimplefiedResponse simplefiedResponse,
			CommonFileInfo commonFileInfo) {
		this.commonFileInfo = commonFileInfo;
		this.simplefiedResponse = simplefiedResponse;
	}

	public CommonFileInfo getCommonFileInfo() {
		return commonFileInfo;
	}

	public SimplefiedResponse getSimplefiedResponse() {
		return simplefiedResponse;
	}

}
