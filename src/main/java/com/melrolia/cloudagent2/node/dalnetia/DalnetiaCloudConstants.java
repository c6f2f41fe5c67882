/*
 * Holds the Dalnetia node's constants: cloud endpoints built from base URLs that system properties
 * can override, path templates with a leading %s placeholder, HTTP header names and status codes,
 * application credentials, token lifetime, and identifiers for the account type, the cloud type
 * and intent actions.
 */
package com.melrolia.cloudagent2.node.dalnetia;

public class DalnetiaCloudConstants {
    /**
     * The property is read once, when the class initializes, and the default is used if it is
     * unset. Setting the property after the class loads has no effect, and every API_* constant
     * derived from this base is fixed at that point as well.
     */
    public static final String URL_API_TPE = System.getProperty("dalnetia.gw", "https://gw.dalnetia.com") + "/api/";
    public static final String URL_AUTH_TPE = System.getProperty("dalnetia.auth", "https://auth.dalnetia.com") + "/auth/api/auth/";
    public static final String API_LOGIN = URL_AUTH_TPE + "login";
    public static final String API_ACCESSTOKEN = URL_AUTH_TPE + "accessToken";
    public static final String API_USERS = URL_API_TPE + "users";
    public static final String API_DEVICES = URL_API_TPE + "devices";
    /**
     * The %s fills the path segment between devices and accessPoints.
     */
    public static final String API_ACCESSPOINT = URL_API_TPE + "devices/%s/accessPoints";
    public static final String API_STORAGE = URL_API_TPE + "storage";
    public static final String REGISTER_PAGE = "https://dalnetia.com/";

    // URLs for device
    public static final String API_BOX_STORAGES = "%s/api/storages/";
    /**
     * Each API_BOX template puts its %s before /api, so String.format prepends one value to the
     * path.
     */
    public static final String API_BOX_VERSION = "%s/api/version";
    public static final String API_BOX_FILES = "%s/api/files";
    public static final String API_BOX_BATCH = "%s/api/batch";

    // Audio
    public static final String API_BOX_STREAM_AUDIO = "%s/api/music/stream/";
    public static final String API_BOX_MUSIC_ALL = "%s/api/music/all";
    public static final String API_BOX_MUSIC_FOLDER = "%s/api/music/folders";
    // Photo thumbnails
    public static final String API_BOX_CREATE_THUMBNAIL = "%s/api/photos/create";
    /**
     * Ends with a slash so that one more segment can be appended directly.
     */
    public static final String API_BOX_GETTHUMBNAIL = "%s/api/photos/thumbnail/";
    // Photo folders
    public static final String API_BOX_PHOTOLIST = "%s/api/photos/folders";
    // video
    public static final String API_BOX_STREAM_VIDEO = "%s/api/video/stream/";
    public static final String API_BOX_VIDEOLIST = "%s/api/video/folders";

    /**
     * Aliases the folder template, so the music list and the music folder endpoints are the same
     * string.
     */
    public static final String API_BOX_MUSICLIST = API_BOX_MUSIC_FOLDER;

    // Common Http header
    public static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_HEADER_CONTENT = "application/json";
    // Common status code
    public static final int STATUS_LOGIN_FAILED = 461;
    public static final int STATUS_FILE_NOT_FOUND = 464;
    public static final int STATUS_FILE_EXIST = 469;
    /**
     * 401 is the standard HTTP Unauthorized code, which this class names as token expiry.
     */
    public static final int STATUS_TOKEN_EXPIRED = 401;
    /**
     * The standard HTTP success codes 200, 201, 202, 205 and 206 follow.
     */
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_SUCCESS_CREATED = 201;
    public static final int STATUS_SUCCESS_ACCEPT = 202;
    public static final int STATUS_PARTIAL_CONTENT = 206;
    public static final int STATUS_SUCCESS_RESET_CONTENT = 205;

    // Cloud application identifier
    public static final String DALNETIA_APPLICATION_ID = "YOUR_DALNETIA_APPLICATION_ID";
    public static final String DALNETIA_APPLICATION_PASSWORD = "YOUR_DALNETIA_APPLICATION_PASSWORD";

    // Expire time for access token
    public static final long EXPIRED_LENGTH = 30 * 60 * 1000L; // by ms

    // Account type in system account manager
    public static final String DALNETIA_ACCOUNT_TYPE = "com.popocloud.android.account";
    
    /**
     * Serves both as the provider authority and as the type used to list accounts in
     * logoutAccount.
     */
    public static final String DALNETIA_CLOUD_TYPE = "com.melrolia.cloudagent2.node.dalnetia";
    
    public static final String INTENT_ACTION_ACCOUNT_ADD = "dalnetia.navigator.account.add";
    public static final String INTENT_ACTION_TOKEN_EXPIRE = "dalnetia.navigator.token.expired";
}
