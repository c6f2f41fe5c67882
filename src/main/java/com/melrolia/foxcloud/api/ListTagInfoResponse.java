/*
 * Pairs a response status object with a list of TagInfo entries. The constructor keeps the passed
 * list instance, and the getter returns it unchanged.
 */
package com.melrolia.foxcloud.api;

import com.melrolia.onedrive.api.TagInfo;

import java.util.List;

public class ListTagInfoResponse {
	private SimplefiedResponse simplefiedResponse = null;
	private List<TagInfo> list = null;
	
	public ListTagInfoResponse(SimplefiedResponse simplefiedResponse, List<TagInfo> list) {
        this.list = list;
        this.simplefiedResponse = simplefiedResponse;
    }

	public List<TagInfo> getList() {
		return list;
	}

	public SimplefiedResponse getSimplefiedResponse() {
		return simplefiedResponse;
	}
}
