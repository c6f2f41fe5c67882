/*
 * Holds the string constants for the Dropbox node: the type string that also serves as the
 * provider authority, a login page, preference keys, app credentials, and the server root path.
 */
package com.melrolia.cloudagent2.node.dropbox;

public class DropboxCloudConstants {
    
	public final static String DROPBOX_CLOUD_TYPE = "com.melrolia.cloudagent2.node.dropbox";
	
    final static public String REGISTER_PAGE = "https://www.dropbox.com/login";

	public final static String ACCOUNT_PREFS_NAME = "prefs";
	public final static String PREF_ACCESS_KEY = "ACCESS_KEY";
	public final static String PREF_ACCESS_SECRET = "ACCESS_SECRET";
	public final static String PREF_ACCOUNT_SAVED = "ACCOUNT_SAVED";
	
	final static public String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	final static public String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	
	public static final String ROOT_PATH = "/";
}
