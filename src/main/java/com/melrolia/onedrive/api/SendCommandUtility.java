package com.melrolia.onedrive.api;

/**
 * The Class SendCommandUtility. Contains constant variables which stands for
 * OneDrive API commands.
 */
public class SendCommandUtility {

	/**
	 * Command paths in OneDriveClient are relative and are resolved against this base URL.
	 */
	public static final String ONEDRIVE_SERVER = System.getProperty("onedrive.api", "https://apis.live.net/v5.0/");

	public static final String OAUTH_SERVER = System.getProperty("onedrive.oauth", "https://login.live.com/oauth20_token.srf");
	public static final String REDIRECT_URL = "https://login.live.com/oauth20_desktop.srf";

	/**
	 * These client credentials are placeholders and must be replaced before any OAuth request can
	 * succeed.
	 */
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	public static final String ONEDRIVE_COMMAND_TYPE = "onedrive";
	public static final String OAUTH_COMMAND_TYPE = "oauth";

	public static final String OAUTH_ACCESS_TOKEN = "access_token";
	public static final String OAUTH_REFRESH_TOKEN = "refresh_token";
	public static final String OAUTH_TOKEN_TYPE = "token_type";
	public static final String OAUTH_EXPIRES_IN = "expires_in";
	public static final String OAUTH_SCOPE = "scope";

	/**
	 * @category request_parameters Contains constant variables which stands for
	 *           parameters of OneDrive API calls.
	 */
	public static final String ACCESS_TOKEN = "access_token";

	/**
	 * @category command_type Contains constant variables which stands for
	 *           command types.
	 */
	public static final String THUMBNAIL_ALBUM = "album";
	public static final String THUMBNAIL = "thumbnail";

	public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
	public static final String CONTENT_TYPE_JSON = "application/json";

	/**
	 * These are lowercase verb names, not HTTP method strings. "move" and "copy" are not standard
	 * HTTP methods, so the sender has to map them.
	 */
	public static final String CMD_POST = "post";
	public static final String CMD_GET = "get";
	public static final String CMD_PUT = "put";
	public static final String CMD_DELETE = "delete";
	public static final String CMD_MOVE = "move";
	public static final String CMD_COPY = "copy";

	public static final String CONTENT = "content";

	public static final String FUNCTION_AUTH = "auth";
	public static final String FUNCTION_USER = "me";
	public static final String FUNCTION_QUOTA = "quota";
	public static final String FUNCTION_THUMBNAIL = "photo/thumbnail";
	public static final String FUNCTION_FILES = "files";
	public static final String FUNCTION_FILES_META = "files/meta";
	public static final String FUNCTION_TAG = "tag";
	public static final String FUNCTION_SHARE_DOWNLOAD = "share/download";

	public static final String FUNCTION_UPLOAD_FILES = "upload/files";
	public static final String FUNCTION_UPLOAD_LARGE_FILES = "upload/largefile";
	public static final String FUNCTION_DOWNLOAD_FILES = "download/files";

	public static final String FUNCTION_TAG_SET = "tag/set";
	public static final String FUNCTION_TAG_UNSET = "tag/unset";
	public static final String FUNCTION_TAG_FILES = "tag/filelist";
	public static final String FUNCTION_COPY_FILES = "files/copy";

	public static final String MIME_TYPE_FOLDER = "application/apps.folder";

	/**
	 * @category functions+command_type combinations Contains constant variables
	 *           which are combined by the functions and the command types.
	 */
	public static final String USER_ACCOUNT_ROOT = FUNCTION_USER + "/"
			+ "skydrive";
	/**
	 * These combined names are built from the function and command constants above, for example
	 * "me/get".
	 */
	public static final String GET_USER_INFO = FUNCTION_USER + "/" + CMD_GET;
	public static final String GET_QUOTA = FUNCTION_QUOTA + "/" + CMD_GET;
	public static final String GET_METADATA = FUNCTION_FILES_META + "/"
			+ CMD_GET;
	public static final String DELETE_FILE = FUNCTION_FILES + "/" + CMD_DELETE;
	public static final String CREATE_FOLDER = FUNCTION_FILES + "/" + CMD_POST;
	public static final String GET_FILE_LIST = FUNCTION_FILES + "/" + CMD_GET;
	/**
	 * This preview endpoint expects "type" and "url" query parameters, which getThumbnail builds.
	 */
	public static final String ITEM_PREVIEW="skydrive/get_item_preview";
	/**
	 * @category functions+command_type combinations Contains constant variables
	 *           which stands for photo thumbnail commands.
	 */
	public static final String GET_THUMBNAIL = FUNCTION_THUMBNAIL + "/"
			+ CMD_GET;

	/**
	 * @category common return values or fault codes
	 */
	public static final int CANCEL_OPERATION = -10;
	/**
	 * These client-side codes are negative so they cannot collide with HTTP status codes.
	 */
	public static final int CLIENT_PROTOCOL_EXCEPTION = -11;
	public static final int IO_EXCEPTION = -12;
	public static final int JSON_EXCEPTION = -13;

	/**
	 * @category http return : Customized parameters LOCATION specify the caching
	 *           url of remote server.
	 */
	public static final String LOCATION = "Content-Location";
	
	/**
     * Shared read link.
     */
    public static final String SHARED_READ_LINK = "/shared_read_link";


	/**
	 * This field is mutable and static, and starts as null until something assigns it.
	 */
	public static String DYNAMIC_FOXCLOUD_SERVER = null;
}
