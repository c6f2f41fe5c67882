/*
 * Android service that carries out Kuaipan cloud operations for the shared cloud-node framework.
 * For each request it fetches the account's OAuth access token and secret, builds a fresh
 * KuaipanAccessUtils with them, and either returns that object's Bundle or wraps its status with
 * CloudNodeResponse. The token and secret are cached per account in two maps after their first
 * content resolver lookup. Download and upload requests return cancelable tasks that create their
 * access object only when run. Resume, streaming, sharing and command requests get null, false or
 * an immediate callback instead.
 */
package com.melrolia.cloudagent2.node.kuaipan;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeService;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;

import java.util.HashMap;
import java.util.Map;

public class KuaipanCloudService extends CloudNodeService {
    final private String TAG = "KuaipanCloudService";
    
    /**
     * Static, so one instance is shared by every instance of this service; it is created lazily in
     * getFileListUtil.
     */
    private static FileListUtil sFileListUtil = null;
    
    // Access Token Map
    private final Map<Long, String> accessTokenMap = new HashMap<Long, String>();
    // Access Token Secret Map
    private final Map<Long, String> accessTokenSecretMap = new HashMap<Long, String>();

    @Override
    public void onCreate() {
        super.onCreate();
        // mContext and mContentResolver must be set here before any request runs, because every
        // token lookup queries through mContentResolver.
        mContext = this;
        mContentResolver = mContext.getContentResolver();
    }
    
    @Override
    public CancelableTask createDownloadFileTask(final long accountId,
            final String itemId, final long sourceFileId,
            final String targetFilePath, final IDownloadCallback callback) {
        if (KuaipanCloudConstants.DEBUG) 
            Log.v(TAG, "createDownloadFileTask() accountId = " + accountId
                    + ", itemId = " + itemId + ", sourceFileId = " + sourceFileId + ", targetFilerPath = " + targetFilePath);
        // Nothing touches the network until run() is called; the caller decides on which thread
        // the task runs.
        return new CloudNodeService.CancelableTask() {
            // Set only inside run(); an earlier cancel() is kept in canceled and passed on there.
            private volatile KuaipanAccessUtils kuaipanAccessUtils;
            private volatile boolean canceled;

            @Override
            public void run() {
                // The token and secret are looked up when the task runs, not when it is created.
                kuaipanAccessUtils = new KuaipanAccessUtils(KuaipanCloudService.this.mContext, accountId, getAccessToken(accountId), getAccessTokenSecret(accountId));
                // The access object is assigned before the flag is checked, so a cancel at any
                // moment reaches it. If cancel() ran earlier, this check sees the flag; if it runs
                // later, cancel() finds the object non-null.
                if (canceled)
                    kuaipanAccessUtils.cancelDownload();
                // The download is started even after a cancel; how it stops is left to
                // KuaipanAccessUtils once cancelDownload has been called.
                kuaipanAccessUtils.downloadFile(itemId, sourceFileId, targetFilePath, callback);
            }

            @Override
            public void cancel() {
                canceled = true;
                if (kuaipanAccessUtils != null)
                    kuaipanAccessUtils.cancelDownload();
            }
        };
    }

    @Override
    public CancelableTask createResumeDownloadFileTask(final long accountId,
            final String itemId, final long sourceFileId,
            final String targetFilePath, long byteFrom,
            final IDownloadCallback callback) {
        Log.w(TAG, "createResumeDownloadFileTask() : not support");
        try {
            // Reports status 1 to the callback at once, and no task is returned. A null callback
            // throws a NullPointerException that the catch below absorbs.
            callback.resDownloadFileComplete(1, sourceFileId, targetFilePath, itemId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public CancelableTask createUploadFileTask(final long accountId,
            final String itemId, final String sourceFilePath,
            final long targetFolderId,
            final String targetFileName, final IUploadCallback callback) {
        if (KuaipanCloudConstants.DEBUG) 
            Log.v(TAG, "createUploadFileTask() accountId = " + accountId
                    + ", itemId = " + itemId + ", sourceFilePath = " + sourceFilePath + ", targetFolderId = " + targetFolderId);
        // Uses the same create-on-run and cancel-flag pattern as the download task, but calls
        // cancelUpload instead.
        return new CloudNodeService.CancelableTask() {
            private volatile KuaipanAccessUtils kuaipanAccessUtils;
            private volatile boolean canceled;

            @Override
            public void run() {
                kuaipanAccessUtils = new KuaipanAccessUtils(KuaipanCloudService.this.mContext, accountId, getAccessToken(accountId), getAccessTokenSecret(accountId));
                if (canceled)
                    kuaipanAccessUtils.cancelUpload();
                // The upload starts even when canceled was already set; stopping it is left to the
                // access object.
                kuaipanAccessUtils.uploadFile(itemId, sourceFilePath, targetFolderId, targetFileName, callback);
            }

            @Override
            public void cancel() {
                canceled = true;
                if (kuaipanAccessUtils != null)
                    kuaipanAccessUtils.cancelUpload();
            }
        };
    }

    @Override
    public CancelableTask createResumeUploadFileTask(final long accountId,
            final String itemId, final String sourceFilePath,
            final long targetFolderId, final String targetFilename,
            final long byteFrom, final IUploadCallback callback) {
        Log.w(TAG, "doResumeUploadFile() does not support on Baidu");
        // Unlike the resume-download path, this method checks the callback for null, then reports
        // status 1 with a byte count of 0.
        if (callback != null){
            try {
                callback.resUploadFileComplete(1, sourceFilePath,
                        targetFolderId, itemId, 0L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String doGetFileStreamingUrl(long accountId, long fileId) { 
        // Streaming URLs are not provided, so callers always get null.
        return null;
    }

    @Override
    public String doGetSharedUrl(long accountId, long fileId) {
        // Shared links are not provided, so this returns null, and doSharedToUser below always
        // returns false.
        return null;
    }

    @Override
    public boolean doSharedToUser(long accountId, long[] fileIdList,
            String[] userList) {
        return false;
    }
    
    @Override
    public Bundle doGetThumbnail(long accountId, long fileId, int width, int height, String thumbnailPath) {
        if (KuaipanCloudConstants.DEBUG) Log.v(TAG, "******doGetThumbnail******");
        // A new access object is created for each call, so calls share no connection state, only
        // the cached token and secret.
        KuaipanAccessUtils kuaipanAccessUtils = new KuaipanAccessUtils(mContext, accountId, getAccessToken(accountId), getAccessTokenSecret(accountId));
        return kuaipanAccessUtils.getThumbnail(fileId, width, height, thumbnailPath);
    }

    @Override
    public Bundle doDeleteFile(long accountId, long[] fileIdList) {
        if (KuaipanCloudConstants.DEBUG) Log.v(TAG, "******doDeleteFile******");
        KuaipanAccessUtils kuaipanAccessUtils = new KuaipanAccessUtils(mContext, accountId, getAccessToken(accountId), getAccessTokenSecret(accountId));
        int status = kuaipanAccessUtils.deleteFile(fileIdList);
        // The single status from deleteFile is applied to the whole id list in the response.
        return CloudNodeResponse.packetDeleteFileResponse(accountId,fileIdList, status);
    }

    @Override
    public Bundle doCreateFolder(long accountId, long parentFolderId, String newFolderName) {
        if (KuaipanCloudConstants.DEBUG) Log.v(TAG, "******doCreateFolder******");
        KuaipanAccessUtils kuaipanAccessUtils = new KuaipanAccessUtils(mContext, accountId, getAccessToken(accountId), getAccessTokenSecret(accountId));
        return kuaipanAccessUtils.createFolder(parentFolderId, newFolderName);
    }

    @Override
    public Bundle doRenameFile(long accountId, long fileId, String newFileName) {
        if (KuaipanCloudConstants.DEBUG) Log.v(TAG, "******doRenameFile******");
        KuaipanAccessUtils kuaipanAccessUtils = new KuaipanAccessUtils(mContext, accountId, getAccessToken(accountId), getAccessTokenSecret(accountId));
        int status = kuaipanAccessUtils.rename(fileId, newFileName);
        return CloudNodeResponse.packetRenameFileResponse(accountId, fileId, newFileName, status);
    }

    @Override
    public Bundle doCopyFile(long accountId, long[] fileIdList, long targetFolderId) {
        if (KuaipanCloudConstants.DEBUG) Log.v(TAG, "******doCopyFile******");
        KuaipanAccessUtils kuaipanAccessUtils = new KuaipanAccessUtils(mContext, accountId, getAccessToken(accountId), getAccessTokenSecret(accountId));
        // The shared FileListUtil is passed in so that the copy uses the same listing helper as
        // the rest of the service; move does the same.
        return kuaipanAccessUtils.copy(fileIdList, targetFolderId, getFileListUtil());
    }

    @Override
    public Bundle doMoveFile(long accountId, long[] fileIdList, long targetFolderId) {
        if (KuaipanCloudConstants.DEBUG) Log.v(TAG, "******doMoveFile******");
        KuaipanAccessUtils kuaipanAccessUtils = new KuaipanAccessUtils(mContext, accountId, getAccessToken(accountId), getAccessTokenSecret(accountId));
        return kuaipanAccessUtils.move(fileIdList, targetFolderId, getFileListUtil());
    }

    @Override
    public Bundle doGetQuota(long accountId) {
        if (KuaipanCloudConstants.DEBUG) Log.v(TAG, "******doGetQuota******");
        KuaipanAccessUtils kuaipanAccessUtils = new KuaipanAccessUtils(mContext, accountId, getAccessToken(accountId), getAccessTokenSecret(accountId));
        return kuaipanAccessUtils.getQuota();
    }
    
    @Override
    public void doLoginCloud(CloudAccountInfo account) {
    }

    @Override
    public boolean doLogoutCloud(long accountId) {
        if (KuaipanCloudConstants.DEBUG) Log.v(TAG, "******doLogoutCloud******");
        // Returns true without clearing the token caches, so the tokens cached for this account
        // stay in the maps.
        return true;
    }

    @Override
    public Bundle doCommandImpl(long accountId, int commandId,
            Bundle bundle) {
        return null;
    }

    @Override
    public Intent getLoginActivity() {
        // Built from the application context and points at KuaipanLoginActivity, the screen the
        // framework launches for login.
        return new Intent(getApplicationContext(),KuaipanLoginActivity.class);
    }

    @Override
    public Uri getDatabaseContentUri(long accountId) {
        return KuaipanCloudProvider.getDatabaseContentUri(accountId);
    }

    @Override
    public FileListUtil getFileListUtil() {
        // The null check and assignment are not synchronized. The helper gets the application
        // context, but its anonymous class still refers to the service instance that first created
        // it for its token lookups.
        if (sFileListUtil == null){
            sFileListUtil = new FileListUtil(mContext.getApplicationContext()) {
                @Override
                public ListFileResult getFileList(Context context, long accountId, long folderId){
                    if (KuaipanCloudConstants.DEBUG) Log.v(TAG, "******getFileList******");
                    // Builds a new access object with the context the FileListUtil passes in, and
                    // uses this service's token caches.
                    return new KuaipanAccessUtils(context, accountId, getAccessToken(accountId), getAccessTokenSecret(accountId)).getFileList(folderId);
                }
    
                @Override
                public Uri getFileUri(long accountId) {
                    return KuaipanCloudProvider.getFileContentUri(accountId);
                }
    
                @Override
                public String getAuthority() {
                    return KuaipanCloudConstants.KUAIPAN_CLOUD_TYPE;
                }
    
                @Override
                public String getRootPath() {
                    return KuaipanCloudConstants.ROOT_PATH;
                }	
            };
        }
        return sFileListUtil;
    }

    private String getAccessTokenSecret(long accountId){
        // Returns the cached value or reads it from the account row; it follows the same pattern
        // as getAccessToken.
        String tokenSecret = accessTokenSecretMap.get(accountId);
        if (tokenSecret == null){
            tokenSecret = getAccessTokenSecretFromDB(accountId);
            accessTokenSecretMap.put(accountId, tokenSecret);
        }
        return tokenSecret;
    }

    private String getAccessTokenSecretFromDB(long accountId){
        String accessToken = null;
        Cursor cursor = null;
        try {
            // Reads the data2 column of the account row whose _id matches, which is where the
            // secret is stored.
            cursor = mContentResolver.query(
                    CloudContract.Account.CONTENT_URI,
                    new String[] { "data2" }, 
                    "_id=?", 
                    new String[] { Long.toString(accountId) }, 
                    null);
            // Only the first matching row is used; if no row matches, the result is null.
            if (cursor != null && cursor.moveToFirst()) {
                accessToken = cursor.getString(0);
            }            
        } catch (Exception e) {
            // Any failure is printed and the method returns null, the same as a missing row.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accessToken;
    }
    
    private String getAccessToken(long accountId){
        // Example: on the first call for account 5 the map misses, the database is queried and the
        // result is stored, so the next call returns the stored value. A null result is stored
        // too, but reading it back gives null again, so the database is queried on every call
        // until a token exists.
        String accessToken = accessTokenMap.get(accountId);
        if (accessToken == null){
            accessToken = getAccessTokenFromDB(accountId);
            accessTokenMap.put(accountId, accessToken);
        }
        return accessToken;
    }

    private String getAccessTokenFromDB(long accountId){
        String accessToken = null;
        Cursor cursor = null;
        try {
            // Reads the Accesstoken column of the account row with the matching _id; errors and
            // missing rows both lead to null.
            cursor = mContentResolver.query(
                    CloudContract.Account.CONTENT_URI,
                    new String[] { "Accesstoken" }, 
                    "_id=?", 
                    new String[] { Long.toString(accountId) }, 
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                accessToken = cursor.getString(0);
            }            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accessToken;
    }
}
