/*
 * Immutable description of one remote file: its ids, path, name, size, two timestamps, md5, MIME
 * type and a TagInfo list. Every field is set by the single constructor and read back through
 * getters, and toString renders them for logging.
 */
package com.melrolia.foxcloud.api;

import com.melrolia.onedrive.api.TagInfo;

import java.util.List;

public class CommonFileInfo {
	private String parentId;
	private String fileId;
	private String path;
	private String name;
	private long size;
	private long ctime; // created timestamp
	private long mtime; // modified timestamp
	private String md5;
	private String mimeType;
	/**
	 * The list is stored as passed in, and getList hands back that same reference, so changes made
	 * by a caller show up here.
	 */
	private List<TagInfo> list;

	public CommonFileInfo(String parentId, String fileId, String path,
			String name, long size, long ctime, long mtime, String md5,
			String mimeType, List<TagInfo> list) {
		this.parentId = parentId;
		this.fileId = fileId;
		this.path = path;
		this.name = name;
		this.size = size;
		this.ctime = ctime;
		this.mtime = mtime;
		this.md5 = md5;
		this.mimeType = mimeType;
		this.list = list;
	}

	/**
	 * The output skips the tag list; for example parentId "a", fileId "b" and size 5 give
	 * "[CommonFileInfo: parentId = a, fileId = b, ..., size = 5, ...]" with null fields printed as
	 * "null".
	 */
	public String toString() {
		String parentIdString = "parentId = " + parentId;
		String fileIdString = ", fileId = " + fileId;
		String pathString = ", path = " + path;
		String nameString = ", name = " + name;
		String sizeString = ", size = " + size;
		String ctimeString = ", ctime = " + ctime;
		String mtimeString = ", mtime = " + mtime;
		String md5String = ", md5 = " + md5;
		String mimeTypeString = ", mimeType = " + mimeType;
		return "[CommonFileInfo: " + parentIdString + fileIdString + pathString
				+ nameString + sizeString + ctimeString + mtimeString
				+ md5String + mimeTypeString + "]";
	}

	public String getParentId() {
		return parentId;
	}

	public String getFileId() {
		return fileId;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public long getCtime() {
		return ctime;
	}

	public long getMtime() {
		return mtime;
	}

	public String getMd5() {
		return md5;
	}

	public String getMimeType() {
		return mimeType;
	}

	public List<TagInfo> getList() {
		return list;
	}

}
