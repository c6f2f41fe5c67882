/*
 * Holds one shared item, combining file fields with share fields such as sharer, type, permission
 * and expiration. Three constructors each fill a different subset of fields. Fields a constructor
 * does not touch keep their initializer value, "" for Strings and 0 for numbers, so getters on
 * them never return null. Passing null explicitly into a constructor still stores null.
 */
package com.melrolia.foxcloud.api;

public class CommonShareInfo {
	// struct root
	private String parentId = "";
	private String fileId = "";
	private String path = "";
	private String name = "";
	private long size = 0;
	private long ctime = 0; // created timestamp
	private long mtime = 0; // modified timestamp
	private String md5 = "";
	private String mimeType = "";
	private String sharer = "";
	private String shareWith = "";
	// struct share
	private int shareType = 0;
	private int permission = 0;
	private long expiration = 0;
	private String token = "";
	private String password = "";

	/**
	 * Share-only form: parentId, fileId, path, size, ctime, mtime, md5, mimeType and shareWith
	 * keep their defaults. Note that name comes after token in the argument order.
	 */
	public CommonShareInfo(String sharer, int shareType, int permission,
			String token, String name, String password, long expiration) {
		// struct share
		this.sharer = sharer;
		this.shareType = shareType;
		this.permission = permission;
		this.expiration = expiration;
		this.token = token;
		this.name = name;
		this.password = password;
	}

	/**
	 * Full form with token and password; shareWith is not taken and stays "".
	 */
	public CommonShareInfo(String parentId, String fileId, String path,
			String name, long size, long ctime, long mtime, String md5,
			String mimeType, String sharer, int shareType, int permission,
			long expiration, String token, String password) {
		// struct root
		this.parentId = parentId;
		this.fileId = fileId;
		this.path = path;
		this.name = name;
		this.size = size;
		this.ctime = ctime;
		this.mtime = mtime;
		this.md5 = md5;
		this.mimeType = mimeType;

		// struct share
		this.sharer = sharer;
		this.shareType = shareType;
		this.permission = permission;
		this.expiration = expiration;
		this.token = token;
		this.password = password;
	}

	/**
	 * Form for a share addressed to someone: it sets shareWith, while token and password stay "".
	 */
	public CommonShareInfo(String parentId, String fileId, String path,
			String name, long size, long ctime, long mtime, String md5,
			String mimeType, String sharer, String shareWith, int shareType,
			int permission, long expiration) {
		// struct root
		this.parentId = parentId;
		this.fileId = fileId;
		this.path = path;
		this.name = name;
		this.size = size;
		this.ctime = ctime;
		this.mtime = mtime;
		this.md5 = md5;
		this.mimeType = mimeType;

		// struct share
		this.sharer = sharer;
		this.shareWith = shareWith;
		this.shareType = shareType;
		this.permission = permission;
		this.expiration = expiration;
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

	public String getSharer() {
		return sharer;
	}

	public String getShareWith() {
		return shareWith;
	}

	public int getShareType() {
		return shareType;
	}

	public int getPermission() {
		return permission;
	}

	public long getExpiration() {
		return expiration;
	}

}
