/*
 * Collects the string keys used to read fields from OneDrive JSON responses and to fill request
 * parameter maps; the class holds only constants. Keys are matched case-sensitively, so each
 * literal must spell the server field exactly.
 */
package com.melrolia.onedrive.api;

/**
 * The Class SendCommandResponseParamsUtility. Contains constant variables which stands for OneDrive API
 * parameters of HTTP responses.
 */
public class SendCommandResponseParamsUtility {

    public static final String RESPONSE_PARAMS_ACCESS_TOKEN = "access_token";
    /**
     * Differs from RESPONSE_PARAMS_ACCESS_TOKEN above, which holds "access_token"; this one holds
     * "token", so the two names are not interchangeable.
     */
    public static final String RESPONSE_PARAMS_ACCESSTOKEN = "token";
    public static final String RESPONSE_PARAMS_DISPLAYNAME = "display_name";
    public static final String RESPONSE_PARAMS_DOWNLOADURL = "downloadURL";
    public static final String RESPONSE_PARAMS_ERROR_CODE = "error_code";
    public static final String RESPONSE_PARAMS_ERROR_MESSAGE = "error_msg";
    public static final String RESPONSE_PARAMS_EXPIRES = "expires_in";
    public static final String RESPONSE_PARAMS_IMAGEPATH = "imagepath";
    public static final String RESPONSE_PARAMS_LANGUAGE = "language";
    public static final String RESPONSE_PARAMS_PARENTID = "parentid";
    /**
     * Holds "refreshtoken" with no underscore, while RESPONSE_PARAMS_REFRESH_TOKEN below holds
     * "refresh_token"; use the one whose spelling the parsed JSON has.
     */
    public static final String RESPONSE_PARAMS_REFRESHTOKEN = "refreshtoken";
    public static final String RESPONSE_PARAMS_RESULT_SRC = "src";
    public static final String RESPONSE_PARAMS_SCOPE = "scope";
    /**
     * Holds "tokenexpiration", a different key from RESPONSE_PARAMS_EXPIRES, which holds
     * "expires_in".
     */
    public static final String RESPONSE_PARAMS_TOKEN_EXPIRES = "tokenexpiration";
    public static final String RESPONSE_PARAMS_TOKEN_TYPE = "token_type";
    public static final String RESPONSE_PARAMS_REFRESH_TOKEN = "refresh_token";

    /**
     * OneDriveClient.createFolder and renameFile put the new name under this key in the shared
     * parameter map, which is then sent with a JSON content type.
     */
    public static final String RESPONSE_PARAMS_NAME = "name";
    public static final String RESPONSE_PARAMS_SELECTEDLIST_ARRAY = "selectedlist";
    public static final String RESPONSE_PARAMS_DATA_ARRAY = "data";
    public static final String RESPONSE_PARAMS_QUOTA = "quota";
    public static final String RESPONSE_PARAMS_USED = "used";

    public static final String RESPONSE_PARAMS_ID = "id";
    public static final String RESPONSE_PARAMS_CTIME = "ctime";
    public static final String RESPONSE_PARAMS_MTIME = "mtime";
    public static final String RESPONSE_PARAMS_SIZE = "size";
    public static final String RESPONSE_PARAMS_PATH = "path";
    public static final String RESPONSE_PARAMS_MD5 = "md5";
    public static final String RESPONSE_PARAMS_MIMETYPE = "mimetype";
    public static final String RESPONSE_PARAMS_TAGS = "tags";

    public static final String RESPONSE_PARAMS_LIMITOFUPLOAD = "limitofupload";
    public static final String RESPONSE_PARAMS_LIMITPERDAY = "limitperday";

    public static final String RESPONSE_PARAMS_EMAIL = "email";
    public static final String RESPONSE_PARAMS_TAG_NAME = "tagname";
    public static final String RESPONSE_PARAMS_FILEID = "fileid";
    
    
}
