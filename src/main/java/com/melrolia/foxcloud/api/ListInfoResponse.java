/*
 * Pairs a response status object with a list of file info entries and renders both as one string
 * for logging.
 */
package com.melrolia.foxcloud.api;

import java.util.Iterator;
import java.util.List;

public class ListInfoResponse {
	private SimplefiedResponse simplefiedResponse = null;
	private List<CommonFileInfo> list = null;

	public ListInfoResponse(SimplefiedResponse simplefiedResponse, List<CommonFileInfo> list) {
        this.list = list;
        this.simplefiedResponse = simplefiedResponse;
    }

	public List<CommonFileInfo> getList() {
		return list;
	}
	public SimplefiedResponse getSimplefiedResponse() {
		return simplefiedResponse;
	}
	
	/**
	 * Requires a non-null list, since its iterator is taken unconditionally. Entries are appended
	 * back to back with no separator between them, followed by the status object's own string
	 * form.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ListInfoResponse: {");
		sb.append("CommonFileInfo list = {");
		Iterator<CommonFileInfo> it = list.iterator();
		while (it.hasNext()) {
			CommonFileInfo commonFileInfo = it.next();
			sb.append(commonFileInfo);
		}
		sb.append("}");
		sb.append(", SimplefiedResponse = " + simplefiedResponse);
		sb.append("}");
		return sb.toString();
	}
}
