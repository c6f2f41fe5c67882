package com.melrolia.onedrive.api;

import android.util.Log;

import com.melrolia.foxcloud.api.FileInfoResponse;
import com.melrolia.foxcloud.api.ListInfoResponse;
import com.melrolia.foxcloud.api.SimplefiedResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class OneDriveClient.
 */
public class OneDriveClient {

    private static final String TAG = "OneDriveClient";

    /**
     * Both the raw token and the "access_token=..." query fragment are stored; setAccessToken must
     * update both or GET URLs and the send call would carry different tokens.
     */
    private String mAccessToken;
    private String mParamAccessToken;
    /**
     * This map is shared by every call on this client and entries are never removed. A "name" put
     * by createFolder or renameFile, or a "localfilepath" put by uploadFile, is still present for
     * every later request, so one client's calls depend on their order.
     */
    private Map<String, List<String>> mParameter = new HashMap<String, List<String>>();

    /**
     * Instantiates a new one drive client.
     * 
     * @param accessToken
     *            the access token
     */
    public OneDriveClient(String accessToken) {
        mAccessToken = accessToken;
        // The token is inserted without URL encoding, so it is used exactly as given in every
        // query string.
        mParamAccessToken = String.format("access_token=%s", mAccessToken);
    }

    /**
     * Set API access token.
     * 
     * @param accessToken
     *            the new access token
     */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
        mParamAccessToken = String.format("access_token=%s", mAccessToken);
    }

    /**
     * Gets the quota.
     * 
     * @return the quota response
     */
    public QuotaResponse getQuota() {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI httpClient = new SendCommandAPI();

        // The path is relative; the query string already carries the token, and the token is also
        // passed separately to send.
        SendCommandResponse response = httpClient.send(SendCommandUtility.CMD_GET,
                "me/skydrive/quota?" + mParamAccessToken, mParameter,
                SendCommandUtility.CONTENT_TYPE_FORM, SendCommandUtility.ONEDRIVE_COMMAND_TYPE,
                mAccessToken);

        Log.d(TAG, "HTTP status code of getQuota: " + response.getHttpStatusCode());
        return parser.getQuota(response);
    }

    /**
     * Gets the user information.
     * 
     * @return the user information response
     */
    public UserInfoResponse getUserInfo() {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI httpClient = new SendCommandAPI();

        SendCommandResponse response = httpClient.send(SendCommandUtility.CMD_GET,
                SendCommandUtility.FUNCTION_USER + "?" + mParamAccessToken, mParameter,
                SendCommandUtility.CONTENT_TYPE_FORM, SendCommandUtility.ONEDRIVE_COMMAND_TYPE,
                mAccessToken);

        Log.d(TAG, "HTTP status code of getUserInfo: " + response.getHttpStatusCode());
        return parser.getUserInfo(response);
    }

    /**
     * Gets the meta data.
     * 
     * @param fileId
     *            the file id
     * @return the meta data
     */
    public FileInfoResponse getMetaData(String fileId) {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI httpClient = new SendCommandAPI();

        // fileId is used directly as the first path segment, so it must be an identifier the
        // service accepts at the root, such as a folder or file id.
        SendCommandResponse response = httpClient.send(SendCommandUtility.CMD_GET,
                fileId + "?" + mParamAccessToken, mParameter, SendCommandUtility.CONTENT_TYPE_FORM,
                SendCommandUtility.ONEDRIVE_COMMAND_TYPE, mAccessToken);

        Log.d(TAG, "HTTP status code of getMetaData: " + response.getHttpStatusCode());
        return parser.getMetaData(response);
    }

    /**
     * List file.
     * 
     * @param fileId
     *            the file id
     * @return the list info response
     */
    public ListInfoResponse listFile(String fileId) {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI httpClient = new SendCommandAPI();

        SendCommandResponse response = httpClient
                .send(SendCommandUtility.CMD_GET, fileId + "/" + SendCommandUtility.FUNCTION_FILES
                        + "?" + mParamAccessToken, mParameter,
                        SendCommandUtility.CONTENT_TYPE_FORM,
                        SendCommandUtility.ONEDRIVE_COMMAND_TYPE, mAccessToken);

        Log.d(TAG, "HTTP status code of listFile: " + response.getHttpStatusCode());
        return parser.listFile(response);
    }

    /**
     * Creates the folder.
     * 
     * @param newFolderName
     *            the new folder name
     * @param parentId
     *            the parent id
     * @return the file info response
     */
    public FileInfoResponse createFolder(String newFolderName, String parentId) {
        SendCommandParser parser = new SendCommandParser();
        // Overwrites any earlier "name" entry in the shared map; the JSON body sent below is built
        // from this map.
        mParameter.put(SendCommandResponseParamsUtility.RESPONSE_PARAMS_NAME,
                new OneDriveArrayList(newFolderName).getArrayList());

        SendCommandAPI httpClient = new SendCommandAPI();

        // Unlike the GET calls, no access_token query fragment is appended here; the token goes
        // only as the separate argument.
        SendCommandResponse response = httpClient.send(SendCommandUtility.CMD_POST, parentId, mParameter, SendCommandUtility.CONTENT_TYPE_JSON,
                SendCommandUtility.ONEDRIVE_COMMAND_TYPE, mAccessToken);

        Log.d(TAG, "HTTP status code of createFolder: " + response.getHttpStatusCode());
        return parser.createFolder(response);
    }

    /**
     * Delete file.
     * 
     * @param fileId
     *            the file id
     * @return the simplefied response
     */
    public SimplefiedResponse deleteFile(String fileId) {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI httpClient = new SendCommandAPI();

        SendCommandResponse response = httpClient.send(SendCommandUtility.CMD_DELETE,
                fileId + "?" + mParamAccessToken, mParameter,
                SendCommandUtility.CONTENT_TYPE_FORM, SendCommandUtility.ONEDRIVE_COMMAND_TYPE,
                mAccessToken);

        Log.d(TAG, "HTTP status code of delete: " + response.getHttpStatusCode());
        return parser.deleteFile(response);
    }

    /**
     * Rename file.
     * 
     * @param fileId
     *            the file id
     * @param newFileName
     *            the new file name
     * @return the file info response
     */
    public FileInfoResponse renameFile(String fileId, String newFileName) {
        SendCommandParser parser = new SendCommandParser();
        // Reuses the same "name" key as createFolder, so whichever of the two ran last decides the
        // name held in the shared map.
        mParameter.put(SendCommandResponseParamsUtility.RESPONSE_PARAMS_NAME,
                new OneDriveArrayList(newFileName).getArrayList());

        SendCommandAPI httpClient = new SendCommandAPI();

        SendCommandResponse response = httpClient
                .send(SendCommandUtility.CMD_PUT,
                        fileId, mParameter, SendCommandUtility.CONTENT_TYPE_JSON,
                        SendCommandUtility.ONEDRIVE_COMMAND_TYPE, mAccessToken);

        Log.d(TAG, "HTTP status code of rename: " + response.getHttpStatusCode());

        return parser.getCommonFileInfo(response);
    }

    /**
     * Move file.
     * 
     * @param parentId
     *            the parent id
     * @param fileId
     *            the file id
     * @return the file info response
     */
    public FileInfoResponse moveFile(String parentId, String[] fileId) {
        SendCommandParser parser = new SendCommandParser();

        // Get the parameters: the JSON body sent below carries the target folder as "destination".
        mParameter.put("destination", new OneDriveArrayList(parentId).getArrayList());

        SendCommandAPI httpClient = new SendCommandAPI();

        // Only fileId[0] is sent; an empty array throws ArrayIndexOutOfBoundsException.
        SendCommandResponse response = httpClient
                .send(SendCommandUtility.CMD_MOVE, fileId[0], mParameter, SendCommandUtility.CONTENT_TYPE_JSON,
                        SendCommandUtility.ONEDRIVE_COMMAND_TYPE, mAccessToken);
        Log.d(TAG, "HTTP status code of move: " + response.getHttpStatusCode());

        return parser.getCommonFileInfo(response);
    }

    /**
     * Copy file.
     * 
     * @param parentId
     *            the parent id
     * @param fileId
     *            the file id
     * @return the file info response
     */
    public FileInfoResponse copyFile(String parentId, String[] fileId) {
        SendCommandParser parser = new SendCommandParser();

        // Get the parameters: the JSON body sent below carries the target folder as "destination".
        mParameter.put("destination", new OneDriveArrayList(parentId).getArrayList());

        SendCommandAPI httpClient = new SendCommandAPI();

        // Live copies one item per COPY request, so each file is sent in turn; the result is that
        // of the last file, or of the first that fails. An empty array gives a parse error.
        SendCommandResponse response = new SendCommandResponse();
        for (int i = 0; i < fileId.length; i++) {
            response = httpClient
                    .send(SendCommandUtility.CMD_COPY, fileId[i], mParameter,
                            SendCommandUtility.CONTENT_TYPE_JSON,
                            SendCommandUtility.ONEDRIVE_COMMAND_TYPE, mAccessToken);
            if (response.getHttpStatusCode() != 201) {
                break;
            }
        }
        Log.d(TAG, "HTTP status code of copy: " + response.getHttpStatusCode());

        return parser.getCommonFileInfo(response);
    }

    /**
     * Gets the thumbnail.
     * 
     * @param fileId
     *            the file id
     * @param width
     *            the width of the thumbnail
     * @param height
     *            the height of the thumbnail
     * @return the thumbnail response
     */
    public ThumbnailResponse getThumbnail(String fileId, int width, int height) {
        SendCommandParser parser = new SendCommandParser();

        ShareDownloadResponse sharedUrlResponse;
        // Thumbnails need two round trips: first a shared link, then a preview request for that
        // link.
        sharedUrlResponse = getSharedUrl(fileId);
        String url = sharedUrlResponse.getDownloadURL();

        String parameter = "";
        try {
            // The shared URL is URL-encoded because it is nested inside this query string. If
            // getDownloadURL returns null, URLEncoder throws NullPointerException.
            parameter = String.format("type=%s&url=%s", SendCommandUtility.THUMBNAIL, URLEncoder.encode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this catch cannot run in practice; if it did,
            // parameter would stay empty.
            e.printStackTrace();
        }

        SendCommandAPI httpClient = new SendCommandAPI();

        SendCommandResponse response = httpClient
                .send(SendCommandUtility.CMD_GET, SendCommandUtility.ITEM_PREVIEW + "?" + parameter, mParameter,
                        SendCommandUtility.CONTENT_TYPE_FORM,
                        SendCommandUtility.ONEDRIVE_COMMAND_TYPE, mAccessToken);

        Log.d(TAG, "HTTP status code of getThumbnail: " + response.getHttpStatusCode());

        return parser.getThumbnail(response);
    }

    /**
     * Upload file.
     * 
     * @param localFilePath
     *            the local file path
     * @param parentId
     *            the parent id
     * @param newFileName
     *            the new file name, it is not supported under now
     * @param listener
     *            the one drive upload progress listener
     * @return the file info response
     */
    public FileInfoResponse uploadFile(String localFilePath, String parentId,
            String newFileName, OneDriveUploadProgressListener listener) {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI httpClient = new SendCommandAPI();

        // The upload code reads the source path from the shared map under this key, and the entry
        // stays in the map for later calls on this client.
        mParameter.put("localfilepath",
                new OneDriveArrayList(localFilePath).getArrayList());
        // An empty content type is passed, so uploadtoServer is responsible for choosing the
        // request encoding.
        SendCommandResponse response = httpClient
                .uploadtoServer(SendCommandUtility.CMD_POST, parentId
                        + "/" + SendCommandUtility.FUNCTION_FILES
                        + "?" + mParamAccessToken, mParameter, "",
                        SendCommandUtility.ONEDRIVE_COMMAND_TYPE,
                        mAccessToken, listener);
        Log.d(TAG, "HTTP status code of uploadFile: " + response.getHttpStatusCode());

        return parser.uploadFile(response);
    }

    /**
     * Download file.
     * 
     * @param fileId
     *            the file id
     * @param localFilePath
     *            the local file path
     * @param listener
     *            the one drive download progress listener
     * @return the simplefied response
     */
    public SimplefiedResponse downloadFile(String fileId, String localFilePath,
            OneDriveDownloadProgressListener listener) {

        SendCommandParser parser = new SendCommandParser();
        // Sending the command to server
        SendCommandAPI httpClient = new SendCommandAPI();

        SendCommandResponse response = httpClient
                .send(SendCommandUtility.CMD_GET, fileId + "/"
                        + SendCommandUtility.CONTENT + "?" + mParamAccessToken,
                        mParameter, SendCommandUtility.CONTENT_TYPE_FORM,
                        SendCommandUtility.ONEDRIVE_COMMAND_TYPE,
                        mAccessToken);
        Log.d(TAG, "HTTP status code of downloadFile: " + response.getHttpStatusCode());
        // The body is streamed to localFilePath by the parser, not by this method, so progress and
        // cancellation are reported from there.
        return parser.downloadFile(response, localFilePath, listener);
    }
    
    /**
     * Gets the shared URL of the given file ID.
     * @param fileId Object identifier
     * @return the share download response holding the shared URL
     */
    public ShareDownloadResponse getSharedUrl(String fileId) {
        SendCommandParser parser = new SendCommandParser();

        SendCommandAPI httpClient = new SendCommandAPI();

        SendCommandResponse response = httpClient
                .send(SendCommandUtility.CMD_GET, fileId + SendCommandUtility.SHARED_READ_LINK
                        + "?" + mParamAccessToken, mParameter,
                        SendCommandUtility.CONTENT_TYPE_FORM,
                        SendCommandUtility.ONEDRIVE_COMMAND_TYPE,
                        mAccessToken);

        Log.d(TAG, "HTTP status code of getSharedUrl: " + response.getHttpStatusCode());
        return parser.getSharedUrl(response);
    }

}
