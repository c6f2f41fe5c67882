/*
 * Holds a list of TagInfo results with no response status, returning the same list instance it was
 * given.
 */
package com.melrolia.foxcloud.api;

import com.melrolia.onedrive.api.TagInfo;

import java.util.List;

public class ListFileTagInfoResponse {
	private List<TagInfo> list = null;
	
	public ListFileTagInfoResponse(List<TagInfo> list) {
        this.list = list;
    }

	public List<TagInfo> getList() {
		return list;
	}
}
