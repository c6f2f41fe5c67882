package com.melrolia.foxcloud.api;

import android.net.Uri;
import android.util.Log;

import com.melrolia.onedrive.api.ShareDownloadResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for the FoxCloud REST endpoints. Each call builds a new SendCommandAPI and
 * SendCommandParser, sends with service name "foxcloud" and the stored access token, logs the HTTP
 * status, and hands the raw response to the matching parser method.
 */
public class FoxCloudClient {
    private static final String TAG = "FoxCloudClient";
    private String mAccessToken;
    /**
     * Request parameters of the current call. Each call that sends parameters clears it first, so
     * no key of an earlier call is sent again. Calls on one instance share this map across threads
     * without any locking.
     */
    private Map<String, List<String>> mParameter =
        new HashMap<String, List<String>>();

    /**
     * A constructor method. 
     * @param accessToken is the user's access token. 
     */ 
    public FoxCloudClient(String accessToken) {
        // The token is stored as given, with no null or empty check.
        mAccessToken = accessToken;
    }
    /**
     * Set access token.
     * @param accessToken is the user's access token.
     */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }
    
    /**
     * Set OAuth address for gaining token.
     * @param address is the OAuth address.
     */
    public void setOAuthAddress(String address) {
        Log.i(TAG, "setOAuthAddress: " + address);
        // A null or empty address is ignored, so the previously configured OAuth address stays in
        // effect.
        if (address != null && address.length() > 0) {
            SendCommandUtility.setOAuthAddress(address);
        }
    }
    
    /**
     * Set SAS address for accessing foxdrive resource.
     * @param address is the SAS address.
     */
    public void setSASAddress(String address) {
        Log.i(TAG, "setSASAddress: " + address);
        // A null or empty address is ignored, so the previously configured server address stays in
        // effect.
        if (address != null && address.length() > 0) {
            SendCommandUtility.setServerAddress(address);
        }
    }
    /**
     * Check if access token is authorized. 
     * @return result of the token check
     */ 
    public CheckAccessTokenResponse checkAccessToken() {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI api = new SendCommandAPI();
        // The query is built with plain formatting and is not URL-encoded.
        String query = String.format("method=%s", "verify");
        SendCommandResponse response =
            api.send("get", "auth?" + query, mParameter,
                "application/x-www-form-urlencoded", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of checkAccessToken: " +
            response.getHttpStatusCode());
        return parser.checkAccessToken(response);
    }
    
    /**
     * Get user's quota.
     * @return user's quota
     */
    public QuotaResponse getQuota() {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("get", "quota", mParameter,
                "application/x-www-form-urlencoded", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of getQuota: " + response.getHttpStatusCode());
        return parser.getQuota(response);
    }
    
    /**
     * Get user's info.
     * @return user's infomations
     */
    public UserInfoResponse getUserInfo() {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("get", "user", mParameter,
                "application/x-www-form-urlencoded", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of getUserInfo: " + response.getHttpStatusCode());
        return parser.getUserInfo(response);
    }
    
    /**
     * Get metadata.
     * @param fileId is the id of the file/folder.
     * @return metadata
     */
    public FileInfoResponse getMetaData(String fileId) {
        SendCommandParser parser = new SendCommandParser();
        // fileId goes into the query unescaped, so an id holding '&' or '=' would change the query
        // string. A null id becomes "fileid=null".
        String query = String.format("fileid=%s", fileId);
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("get", "files/meta?" + query, mParameter,
                "application/x-www-form-urlencoded", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of getMetaData: " + response.getHttpStatusCode());
        return parser.getMetaData(response);
    }
    
    /**
     * List files and folders of a folder.
     * @param fileId is the id of the file/folder.
     * @return sub-files' list
     */
    public ListInfoResponse listFile(String fileId) {
        SendCommandParser parser = new SendCommandParser();
        String query = String.format("fileid=%s", fileId);
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("get", "files?" + query, mParameter,
                "application/x-www-form-urlencoded", "foxcloud", mAccessToken);
        
        Log.d(TAG, "HTTP status code of listFile: "
            + response.getHttpStatusCode());
        return parser.listFile(response);
    }
    
    /**
     * Create a folder.
     * @param newFolderName is the name of the folder.
     * @param parentId is the id of the parent file/folder.
     * @return common file info of the new folder
     */
    public FileInfoResponse createFolder(String newFolderName, String parentId) {
        SendCommandParser parser = new SendCommandParser();
        mParameter.clear();
        mParameter.put("name", new FoxDriveArrayList(newFolderName)
            .getArrayList());
        mParameter.put("parentid", new FoxDriveArrayList(parentId)
            .getArrayList());
        mParameter.put("mimetype", new FoxDriveArrayList(
            "application/apps.folder").getArrayList());
        
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("post", "files", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG, "HTTP status code of createFolder: "
            + response.getHttpStatusCode());
        return parser.createFolder(response);
    }
    
    /**
     * Delete files.
     * @param files is the list of ids of the files/folders.
     * @return success or error
     */
    public SimplefiedResponse deleteFile(String[] files) {
        SendCommandParser parser = new SendCommandParser();
        mParameter.clear();
        // A null or empty array is passed on unchanged to FoxDriveArrayList.
        mParameter.put("filelist", new FoxDriveArrayList(files).getArrayList());
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("delete", "files", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of delete: " + response.getHttpStatusCode());
        return parser.deleteFile(response);
    }
    
    /**
     * Rename a file.
     * @param parentId is the id of the parent file/folder.
     * @param fileId is the id of the file/folder.
     * @param newName is the new name of the file.
     * @return common file info of the new file
     */
    public FileInfoResponse renameFile(String parentId, String fileId, String newName) {
        SendCommandParser parser = new SendCommandParser();
        // Rename and move both send PUT to "files". They differ only in whether "name" is present.
        mParameter.clear();
        mParameter.put("destid", new FoxDriveArrayList(parentId).getArrayList());
        mParameter.put("filelist", new FoxDriveArrayList(fileId).getArrayList());
        mParameter.put("name", new FoxDriveArrayList(newName).getArrayList());

        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("put", "files", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of rename: " + response.getHttpStatusCode());
        return parser.getCommonFileInfo(response);
    }
    
    /**
     * Move files and folders to a specified folder.
     * @param parentId is the id of the target folder.
     * @param files is the list of ids of the files/folders.
     * @return common file info of the new moved file
     */
    public FileInfoResponse moveFile(String parentId, String[] files) {
        SendCommandParser parser = new SendCommandParser();
        mParameter.clear();
        mParameter.put("destid", new FoxDriveArrayList(parentId).getArrayList());
        mParameter.put("filelist", new FoxDriveArrayList(files).getArrayList());
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("put", "files", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of move: " + response.getHttpStatusCode());
        return parser.getCommonFileInfo(response);
    }
    
    /**
     * Copy files and folders to a specified folder.
     * @param parentId is the id of the target folder.
     * @param files is the list of ids of the files/folders.
     * @return common file info of the new copied file
     */
    public FileInfoResponse copyFile(String parentId, String[] files) {
        SendCommandParser parser = new SendCommandParser();
        mParameter.clear();
        mParameter.put("destid", new FoxDriveArrayList(parentId).getArrayList());
        mParameter.put("filelist", new FoxDriveArrayList(files).getArrayList());
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("post", "files/copy", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of copy: " + response.getHttpStatusCode());
        return parser.getCommonFileInfo(response);
    }
    
    /**
     * Get thumbnail of a pivture.
     * @param fileId is the id of the file/folder.
     * @param width is the width of the thumbnail.
     * @param height is the height of the thumbnail.
     * @return thumbnail
     */
    public ThumbnailResponse getThumbnail(String fileId, int width, int height) {
        SendCommandParser parser = new SendCommandParser();
        // Height is placed before width in the query, the reverse of the parameter order. For
        // example, (id, 160, 120) gives "fileid=id&height=120&width=160".
        String query =
            String.format("fileid=%s&height=%d&width=%d", fileId, height,
                width);
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("get", "photo/thumbnail?" + query,
                mParameter, "application/x-www-form-urlencoded", "foxcloud",
                mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of getThumbnail: " + response.getHttpStatusCode());
        return parser.getThumbnail(response);
    }
    
    /**
     * Upload a file to a specified folder.
     * @param filePath is the local file path.
     * @param parentId is the id of the target folder.
     * @param newFileName is the name of the uploaded file.
     * @param uploadListener receives the upload progress.
     * @return common file info of the new uploaded file
     */
    public FileInfoResponse uploadFile(String filePath, String parentId,
        String newFileName, FoxDriverUploadProgressListener uploadListener) {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI api = new SendCommandAPI();
        mParameter.clear();
        mParameter.put("localfilepath", new FoxDriveArrayList(filePath).getArrayList());
        mParameter.put("parentid", new FoxDriveArrayList(parentId).getArrayList());
        mParameter.put("newFileName", new FoxDriveArrayList(newFileName).getArrayList());
        // Empty content type, false and 0L are passed as given to uploadtoServer. The local path
        // and file name travel in the parameter map rather than as separate arguments.
        SendCommandResponse response =
            api.uploadtoServer("post",
                "upload/files", mParameter, "", "foxcloud",
                mAccessToken, false, 0L, uploadListener);
        
        Log.d(TAG,
            "HTTP status code of uploadFile: " +
            response.getHttpStatusCode());
        return parser.uploadFile(response);
    }
    
    /**
     * Upload a file in large size to server.
     * @param filePath is the local file path.
     * @param parentId is the id of the target folder.
     * @return always null
     */
    public FileInfoResponse uploadLargeFile(String filePath, String parentId) {
        // not implemented
        return null;
    }
    
    /**
     * Download a file.
     * @param fileId is the id of the file.
     * @param filePath is the path to save the downloaded file.
     * @param downloadListener receives the download progress.
     * @return success or error
     */
    public SimplefiedResponse downloadFile(String fileId, String filePath,
        FoxDriverDownloadProgressListener downloadListener) {
        SendCommandParser parser = new SendCommandParser();
        mParameter.clear();
        // The request itself only asks the server for the file. The parser writes it to filePath
        // and reports progress through downloadListener.
        mParameter.put("filelist",
            new FoxDriveArrayList(fileId).getArrayList());
        
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("post", "download/files", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG, "HTTP status code of downloadFile: "
            + response.getHttpStatusCode());
        return parser.downloadFile(response, filePath, downloadListener);
    }
    
    /**
     * Get shared url.
     * @param token is the share token.
     * @param pwd is the share password.
     * @param files is the file list.
     * @return url.
     */
    public ShareDownloadResponse getSharedUrl(String token, String pwd, String[] files) {
        SendCommandParser parser = new SendCommandParser();
        mParameter.clear();
        mParameter.put("token",
            new FoxDriveArrayList(token).getArrayList());
        mParameter.put("password",
            new FoxDriveArrayList(pwd).getArrayList());
        mParameter.put("filelist",
            new FoxDriveArrayList(files).getArrayList());
        
        SendCommandAPI api = new SendCommandAPI();
        // Sent with an empty access token: the share token and password in the body identify the
        // request, not the user's token.
        SendCommandResponse response =
            api.send("post", "share/download", mParameter,
                "application/json", "foxcloud", "");
        
        Log.d(TAG,
            "HTTP status code of getSharedUrl: " + response.getHttpStatusCode());
        return parser.getSharedUrl(response);
    }
    
    /**
     * Get the share info shared with me.
     * @return share info.
     */
    public ListShareInfoResponse getShareWithMe() {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("get", "share/sharewithme", mParameter,
                "application/x-www-form-urlencoded", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of getShareWithMe: " + response.getHttpStatusCode());
        return parser.getShareWithMe(response);
    }
    
    /**
     * Share files/folders/url with a user or an email.
     * @param shareType is the share type.
     * @param files is the file list.
     * @param shareWith is the user's id or email.
     * @param expiration is the expiration time.
     * @return success or fail.
     */
    public ListShareInfoResponse shareTo(int shareType, String[] files, String shareWith, long expiration) {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI api = new SendCommandAPI();
        mParameter.clear();
        mParameter.put("sharetype", new FoxDriveArrayList(String.valueOf(shareType)).getArrayList());
        mParameter.put("sharewith", new FoxDriveArrayList(shareWith).getArrayList());
        mParameter.put("filelist", new FoxDriveArrayList(files).getArrayList());
        // A zero or negative expiration leaves the key out of this call.
        if (expiration > 0) {
            mParameter.put("expiration", new FoxDriveArrayList(String.valueOf(expiration)).getArrayList());
        }
        SendCommandResponse response =
            api.send("post", "share", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of shareTo: " + response.getHttpStatusCode());
        return parser.shareTo(response);
    }
    
    /**
     * Create a share link for files/folders.
     * @param files is the file list.
     * @param name is the share name, used when more than one file is shared.
     * @param password is the share password, empty for none.
     * @param expiration is the expiration time.
     * @return share info of the link
     */
    public ShareInfoResponse shareLink(String[] files, String name, String password, long expiration) {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI api = new SendCommandAPI();
        // The file count is passed to the parser along with the response.
        int count = files.length;
        
        mParameter.clear();
        // Share type 2 is the link share, the same value cancelShare checks when it sends a token.
        mParameter.put("sharetype", new FoxDriveArrayList(String.valueOf(2)).getArrayList());
        mParameter.put("filelist", new FoxDriveArrayList(files).getArrayList());
        // The name is sent only when more than one file is shared.
        if (files.length > 1) {
            mParameter.put("name", new FoxDriveArrayList(name).getArrayList());
        }
        // The password must not be null, or a NullPointerException is thrown here. An empty string
        // means no password is sent.
        if (!password.equals("")) {
            mParameter.put("password", new FoxDriveArrayList(password).getArrayList());
        }
        if (expiration > 0) {
            mParameter.put("expiration", new FoxDriveArrayList(String.valueOf(expiration)).getArrayList());
        }
        SendCommandResponse response =
            api.send("post", "share", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of shareLink: " + response.getHttpStatusCode());
        return parser.shareLink(response, count);
    }
    
    /**
     * Get detail info of a file/folder share.
     * @param fileId is the id of the file/folder.
     * @return share info list
     */
    public ListInfoResponse getShareInfo(String fileId) {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI api = new SendCommandAPI();
        String query = String.format("fileid=%s", fileId);
        SendCommandResponse response =
            api.send("get", "share?" + query, mParameter,
                "application/x-www-form-urlencoded", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of getShareInfo: " + response.getHttpStatusCode());
        return parser.getShareInfo(response);
    }
    
    /**
     * Cancel a share for a file/folder.
     * @param shareType is the type of share.
     * @param shareWith is the user's id or email.
     * @param fileId is the id of the file/folder.
     * @param token is the token for the share.
     * @return success or fail
     */
    public SimplefiedResponse cancelShare(int shareType, String shareWith, String fileId, String token) {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI api = new SendCommandAPI();
        mParameter.clear();
        //the api interface has two types
        if (shareType == 2) {
            mParameter.put("sharetype", new FoxDriveArrayList(String.valueOf(shareType)).getArrayList());
            mParameter.put("token", new FoxDriveArrayList(token).getArrayList());
        } else {
            mParameter.put("sharetype", new FoxDriveArrayList(String.valueOf(shareType)).getArrayList());
            mParameter.put("sharewith", new FoxDriveArrayList(shareWith).getArrayList());
            mParameter.put("fileid", new FoxDriveArrayList(fileId).getArrayList());
        }
        SendCommandResponse response =
            api.send("delete", "share", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of cancelShare: " + response.getHttpStatusCode());
        return parser.cancelShare(response);
    }
    
    /**
     * Get all tags of a user.
     * @return tag list or not
     */
    public ListTagInfoResponse getAllTags() {
        SendCommandParser parser = new SendCommandParser();
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("get", "tag?", mParameter,
                "application/x-www-form-urlencoded", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of getAllTags: " +
            response.getHttpStatusCode());
        return parser.getAllTags(response);
    }
    
    /**
     * Get tags of a file/folder of a user.
     * @param fileId is the id of the file/folder.
     * @return tag list or not
     */
    public ListTagInfoResponse getFileTags(String fileId) {
        SendCommandParser parser = new SendCommandParser();
        String query = String.format("fileid=%s", fileId);
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("get", "tag?" + query, mParameter,
                "application/x-www-form-urlencoded", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of getFileTags: " +
            response.getHttpStatusCode());
        return parser.getFileTags(response);
    }
    
    /**
     * Get files of a tag of a user.
     * @param tagName is the name of the tag.
     * @return file list
     */
    public ListInfoResponse getTagFiles(String tagName) {
        SendCommandParser parser = new SendCommandParser();
        // The tag name is percent-encoded, so spaces and reserved characters stay in the value.
        String query = String.format("tagname=%s", Uri.encode(tagName));
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("get", "tag/filelist?" + query, mParameter,
                "application/x-www-form-urlencoded", "foxcloud", mAccessToken);
        
        // This log label reads getFileTags, even though the method is getTagFiles.
        Log.d(TAG,
            "HTTP status code of getFileTags: " +
            response.getHttpStatusCode());
        return parser.getTagFiles(response);
    }
    
    /**
     * Add a tag.
     * @param tagName is the name of the tag.
     * @return success or fail
     */
    public SimplefiedResponse addTag(String tagName) {
        SendCommandParser parser = new SendCommandParser();
        mParameter.clear();
        mParameter.put("tagname", new FoxDriveArrayList(tagName).getArrayList());
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("post", "tag", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of addTag: " + response.getHttpStatusCode());
        return parser.addTag(response);
    }
    
    /**
     * Set tags for a list of files/folders.
     * @param tagName is the name of tag.
     * @param files is the file list.
     * @return success or fail
     */
    public SimplefiedResponse setFilesTag(String tagName, String[] files) {
        SendCommandParser parser = new SendCommandParser();
        mParameter.clear();
        mParameter.put("tagname", new FoxDriveArrayList(tagName).getArrayList());
        mParameter.put("filelist", new FoxDriveArrayList(files).getArrayList());
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("post", "tag/set", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of setFilesTag: " + response.getHttpStatusCode());
        return parser.setFilesTag(response);
    }
    
    /**
     * Unset tags for a list of files/folders.
     * @param tagName is the name of tag.
     * @param files is the file list.
     * @return success or fail.
     */
    public SimplefiedResponse unsetFilesTag(String tagName, String[] files) {
        SendCommandParser parser = new SendCommandParser();
        mParameter.clear();
        mParameter.put("tagname", new FoxDriveArrayList(tagName).getArrayList());
        mParameter.put("filelist", new FoxDriveArrayList(files).getArrayList());
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("post", "tag/unset", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of unsetFilesTag: " + response.getHttpStatusCode());
        return parser.unsetFilesTag(response);
    }
    
    /**
     * Modify a tag.
     * @param tagName is the name of the old tag.
     * @param newTagName is the new tag name.
     * @return success or fail.
     */
    public SimplefiedResponse modifyTag(String tagName, String newTagName) {
        SendCommandParser parser = new SendCommandParser();
        mParameter.clear();
        mParameter.put("tagname", new FoxDriveArrayList(tagName).getArrayList());
        mParameter.put("newTagname", new FoxDriveArrayList(newTagName).getArrayList());
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("put", "tag", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of modifyTag: " +
            response.getHttpStatusCode());
        return parser.modifyTag(response);
    }
    
    /**
     * Delete a tag.
     * @param tagName is the name of the tag.
     * @return success or fail
     */
    public SimplefiedResponse deleteTag(String tagName) {
        SendCommandParser parser = new SendCommandParser();
        mParameter.clear();
        mParameter.put("tagname", new FoxDriveArrayList(tagName).getArrayList());
        SendCommandAPI api = new SendCommandAPI();
        SendCommandResponse response =
            api.send("delete", "tag", mParameter,
                "application/json", "foxcloud", mAccessToken);
        
        Log.d(TAG,
            "HTTP status code of deleteTag: " +
            response.getHttpStatusCode());
        return parser.deleteTag(response);
    }
}
