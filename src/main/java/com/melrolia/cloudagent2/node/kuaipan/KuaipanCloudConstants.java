/*
 * Collects the Kuaipan endpoint URLs, OAuth parameter keys, status codes and limits that the
 * Kuaipan node classes share. Endpoint hosts are read once, when the class is initialized, from
 * the system properties kuaipan.openapi, kuaipan.content and kuaipan.www, and fall back to the
 * built-in defaults. A property therefore takes effect only if it is set before this class is
 * first loaded.
 */
package com.melrolia.cloudagent2.node.kuaipan;

public class KuaipanCloudConstants {
    /**
     * The same string is the content provider authority in KuaipanCloudProvider and the authority
     * that the service's FileListUtil reports, so changing it changes both.
     */
    public static final String KUAIPAN_CLOUD_TYPE = "com.melrolia.cloudagent2.node.kuaipan";
    
    // open key
    public final static String TOKEN = "token";
    public final static String TOKEN_SECRET = "token_secret";
    public final static String ACCESS_TOKEN = "access_token";
    public final static String ACCESS_TOKEN_SECRET = "access_token_secret";
    
    
    public static final int LOGIN_SUCCESS = 0;
    /**
     * Derived from LOGIN_SUCCESS, so it evaluates to 1.
     */
    public static final int LOGIN_FAIL = LOGIN_SUCCESS + 1;
    
    public static final String EXPIRE_IN = "expires_in";
    
    // API
    private static final String URL_API = System.getProperty("kuaipan.openapi", "https://openapi.kuaipan.cn") + "/1/";
    /**
     * File operations such as create_folder, delete, move and copy sit under the fileops path,
     * while metadata, account_info and shares sit directly under the versioned API base.
     */
    private static final String URL_FILE_API = URL_API + "fileops/";
    /**
     * Downloads and uploads go to a separate content host with its own property, not to the
     * openapi host.
     */
    private static final String URL_TRANSFER_API = System.getProperty("kuaipan.content", "https://api-content.dfs.kuaipan.cn") + "/1/fileops/";
    private static final String URL_OPEN_API = System.getProperty("kuaipan.openapi", "https://openapi.kuaipan.cn") + "/open/";
    /**
     * Resolves to the same base as URL_OPEN_API, so API_THUMBNAIL_INFO and API_THUMBNAIL_ADDRESS
     * differ only in their last path segment.
     */
    private static final String URL_THUMBNAIL_API = System.getProperty("kuaipan.openapi", "https://openapi.kuaipan.cn") + "/open/";
    static final String URL_WWW = System.getProperty("kuaipan.www", "https://www.kuaipan.cn");
    
    public static final String ROOT_PATH = "/";
    
    public static final String URL_ACCESS_TOKEN = URL_OPEN_API + "accessToken";
    public static final String URL_REQUEST_TOKEN = URL_OPEN_API + "requestToken";
    
    public static final String API_CREATE_FOLDER = URL_FILE_API  + "create_folder";
    public static final String API_META_DATA     = URL_API       + "metadata";
    public static final String API_ACCOUNT_INFO  = URL_API       + "account_info";
    public static final String API_DELETE        = URL_FILE_API  + "delete";
    public static final String API_MOVE          = URL_FILE_API  + "move";
    public static final String API_COPY          = URL_FILE_API  + "copy";
    public static final String API_SHARE         = URL_API       + "shares";
    public static final String API_DOWNLOAD      = URL_TRANSFER_API + "download_file";
    public static final String API_UPLOAD        = URL_TRANSFER_API + "upload_locate";
    public static final String API_THUMBNAIL_ADDRESS = URL_OPEN_API  + "thumbnail302";
    public static final String API_THUMBNAIL_INFO    = URL_THUMBNAIL_API + "thumbnail";
    
    /**
     * A fixed string that is not built from URL_WWW, so the kuaipan.www property does not change
     * it.
     */
    public static final String REGISTER_PAGE    = "http://www.kuaipan.cn/user/reg/";
    
    public static final int REQUEST_LOGIN = 0;
    /**
     * Derived from REQUEST_LOGIN, so it evaluates to 1.
     */
    public static final int REQUEST_CAN_NOT_LOGIN = REQUEST_LOGIN + 1;
    
    public static final int LIMIT_SIZE_OF_UPLOAD = 300000000;//300M
    
    /**
     * Not final, so both flags can be switched at run time; the service checks DEBUG before each
     * of its verbose log calls.
     */
    public static boolean VERBOSE = true; 
    public static boolean DEBUG = true; 
}
