package com.melrolia.cloudagent2.node.onedrive;

/**
 * The OneDrive node's cloud type, the Live scopes it asks for and Live's sign-in page.
 */
public class OneDriveConstants {
    public static final String CLOUD_TYPE = "com.melrolia.cloudagent2.node.onedrive";

    public static final String[] SCOPES = { "wl.signin", "wl.offline_access", "wl.skydrive_update" };

    /** The setting (system property) onedrive.authorize points it elsewhere. */
    public static final String AUTHORIZE_URL = System.getProperty("onedrive.authorize",
            "https://login.live.com/oauth20_authorize.srf");
}
