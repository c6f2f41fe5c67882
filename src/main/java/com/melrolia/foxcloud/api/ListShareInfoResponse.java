/*
 * Pairs a response status object with a list of share info entries. The getters return the same
 * instances passed to the constructor.
 */
package com.melrolia.foxcloud.api;

import java.util.List;

public class ListShareInfoResponse {
	private SimplefiedResponse simplefiedResponse = null;
	private List<CommonShareInfo> list = null;

	public ListShareInfoResponse(SimplefiedResponse simplefiedResponse, List<CommonShareInfo> list) {
        this.list = list;
        this.simplefiedResponse = simplefiedResponse;
    }
	public List<CommonShareInfo> getList() {
		return list;
	}
	public SimplefiedResponse getSimplefiedResponse() {
		return simplefiedResponse;
	}
}
