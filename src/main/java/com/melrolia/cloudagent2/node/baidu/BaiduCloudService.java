/*
 * Turns each CloudNodeService request for a Baidu account into one call on a BaiduAccessUtil built
 * just for that request, then returns the util's Bundle or packs its int status with
 * CloudNodeResponse. Downloads and uploads come back as CancelableTask objects: run() builds the
 * util and does the transfer, and cancel() reaches that same util through a task field. Resume
 * requests, sharing, custom commands, login and logout do no remote work here. Listing, copy and
 * move share one lazily built FileListUtil, whose root path is the one BaiduLogin stores as the
 * account's server address.
 */
package com.melrolia.cloudagent2.node.baidu;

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

/**
 * Cloud node service for Baidu: builds a BaiduAccessUtil per call from the account's access token,
 * read from the account table each time, so a new sign-in takes effect at once.
 */
public class BaiduCloudService extends CloudNodeService {
    private static final String TAG = "BaiduCloudService";

    /**
     * Built on first use by getFileListUtil and then reused for listing, copy and move for as long
     * as the service lives.
     */
    private FileListUtil mFileListUtil = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every task and query below goes through mContext, so these are only usable once onCreate
        // has run.
        mContext = this;
        mContentResolver = mContext.getContentResolver();
    }

    @Override
    public CancelableTask createDownloadFileTask(final long accountId, final String itemId,
            final long sourceFileId, final String targetFilePath, final IDownloadCallback callback) {
        return new CancelableTask() {
            // Held in a field so that cancel() reaches the instance that run() is using; a cancel
            // that comes before run() finds null and does nothing.
            private BaiduAccessUtil baiduAccessUtil;

            @Override
            public void run() {
                baiduAccessUtil = getAccessUtil(mContext, accountId);
                // Audio and video come through the stream download.
                if (isMedia(accountId, sourceFileId)) {
                    baiduAccessUtil.downloadFileFromStream(itemId, sourceFileId, targetFilePath, callback);
                } else {
                    baiduAccessUtil.downloadFile(itemId, sourceFileId, targetFilePath, callback);
                }
            }

            @Override
            public void cancel() {
                if (baiduAccessUtil != null) {
                    baiduAccessUtil.cancel();
                }
            }
        };
    }

    @Override
    public CancelableTask createResumeDownloadFileTask(long accountId, String itemId,
            long sourceFileId, String targetFilePath, long byteFrom, IDownloadCallback callback) {
        // Resume is not offered: the caller gets status 1 at once, on its own thread, and a null
        // task, so callers must cope with a null return.
        Log.w(TAG, "createResumeDownloadFileTask() : not support");
        try {
            // If callback is null, the NullPointerException is caught below and only printed.
            callback.resDownloadFileComplete(1, sourceFileId, targetFilePath, itemId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No task is returned; the failure has already gone out through the callback.
        return null;
    }

    @Override
    public CancelableTask createUploadFileTask(final long accountId, final String itemId,
            final String sourceFilePath, final long targetFolderId, final String targetFileName,
            final IUploadCallback callback) {
        return new CancelableTask() {
            private BaiduAccessUtil baiduAccessUtil;

            @Override
            public void run() {
                baiduAccessUtil = getAccessUtil(mContext, accountId);
                baiduAccessUtil.uploadFile(itemId, sourceFilePath, targetFolderId, targetFileName, callback);
            }

            @Override
            public void cancel() {
                if (baiduAccessUtil != null) {
                    baiduAccessUtil.cancel();
                }
            }
        };
    }

    @Override
    public CancelableTask createResumeUploadFileTask(long accountId, String itemId,
            String sourceFilePath, long targetFolderId, String targetFileName, long byteFrom,
            IUploadCallback callback) {
        Log.w(TAG, "doResumeUploadFile() does not support on Baidu");
        // Unlike the resume download, a null callback is skipped here rather than relying on the
        // catch.
        if (callback != null) {
            try {
                // Status 1 with 0 as the new file id, since nothing was uploaded.
                callback.resUploadFileComplete(1, sourceFilePath, targetFolderId, itemId, 0L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String doGetFileStreamingUrl(long accountId, long fileId) {
        return getAccessUtil(mContext, accountId).getStreamingURL(fileId);
    }

    @Override
    public String doGetSharedUrl(long accountId, long fileId) {
        // Sharing is not offered for Baidu, so there is never a shared link.
        return null;
    }

    @Override
    public boolean doSharedToUser(long accountId, long[] fileIdList, String[] userList) {
        // Always false: nothing is shared.
        return false;
    }

    @Override
    public Bundle doGetThumbnail(long accountId, long fileId, int width, int height, String thumbnailPath) {
        return getAccessUtil(mContext, accountId).thumbnail(fileId, width, height, thumbnailPath);
    }

    @Override
    public Bundle doDeleteFile(long accountId, long[] fileIdList) {
        // The util returns only an int status, which is packed here together with the requested
        // ids into the standard delete response.
        int status = getAccessUtil(mContext, accountId).deleteFile(fileIdList);
        return CloudNodeResponse.packetDeleteFileResponse(accountId, fileIdList, status);
    }

    @Override
    public Bundle doCreateFolder(long accountId, long parentFolderId, String newFolderName) {
        return getAccessUtil(mContext, accountId).makeDir(parentFolderId, newFolderName);
    }

    @Override
    public Bundle doRenameFile(long accountId, long fileId, String newFileName) {
        int status = getAccessUtil(mContext, accountId).rename(fileId, newFileName);
        return CloudNodeResponse.packetRenameFileResponse(accountId, fileId, newFileName, status);
    }

    @Override
    public Bundle doCopyFile(long accountId, long[] fileIdList, long targetFolderId) {
        // The shared FileListUtil is passed in along with the ids and target folder.
        return getAccessUtil(mContext, accountId).copy(fileIdList, targetFolderId, getFileListUtil());
    }

    @Override
    public Bundle doMoveFile(long accountId, long[] fileIdList, long targetFolderId) {
        return getAccessUtil(mContext, accountId).move(fileIdList, targetFolderId, getFileListUtil());
    }

    @Override
    public Bundle doGetQuota(long accountId) {
        return getAccessUtil(mContext, accountId).quota();
    }

    /**
     * Intentionally empty; accounts are added through the activity that getLoginActivity returns.
     */
    @Override
    public void doLoginCloud(CloudAccountInfo account) {
    }

    @Override
    public boolean doLogoutCloud(long accountId) {
        // Reports success without making any remote call or changing any stored data.
        return true;
    }

    @Override
    public Bundle doCommandImpl(long accountId, int commandId, Bundle bundle) {
        return null;
    }

    @Override
    public Intent getLoginActivity() {
        return new Intent(getApplicationContext(), BaiduLoginMainActivity.class);
    }

    @Override
    public Uri getDatabaseContentUri(long accountId) {
        return BaiduProvider.getDatabaseContentUri(accountId);
    }

    @Override
    public FileListUtil getFileListUtil() {
        if (mFileListUtil == null) {
            // Built with the application context, so the cached object does not hold on to the
            // service itself.
            mFileListUtil = new FileListUtil(mContext.getApplicationContext()) {
                @Override
                public ListFileResult getFileList(Context context, long accountId, long folderId) {
                    // Builds a fresh util from whatever context the caller passes, so it always
                    // reads that account's current token.
                    return getAccessUtil(context, accountId).getFileList(folderId);
                }

                @Override
                public Uri getFileUri(long accountId) {
                    return BaiduProvider.getFileContentUri(accountId);
                }

                @Override
                public String getAuthority() {
                    return BaiduProvider.AUTHORITY;
                }

                @Override
                public String getRootPath() {
                    // Matches the serverAddr that BaiduLogin stores for every Baidu account.
                    return "/apps/Contacts_App";
                }
            };
        }
        return mFileListUtil;
    }

    private static BaiduAccessUtil getAccessUtil(Context context, long accountId) {
        // The token comes from the "Accesstoken" column of the account row whose _id is accountId;
        // if there is no such row or the query fails, a null token is passed on.
        return new BaiduAccessUtil(context, accountId, queryString(context,
                CloudContract.Account.CONTENT_URI, "Accesstoken", accountId));
    }

    private boolean isMedia(long accountId, long fileId) {
        // The mime_type is taken from the file's own row; for example "video/mp4" or "audio/mpeg"
        // counts as media, while "image/png" or a missing row does not.
        String mimeType = queryString(mContext, BaiduProvider.getFileContentUri(accountId), "mime_type", fileId);
        return mimeType != null && (mimeType.startsWith("audio/") || mimeType.startsWith("video/"));
    }

    /** One column of the row with this _id, or null. */
    private static String queryString(Context context, Uri uri, String column, long id) {
        Cursor cursor = null;
        try {
            // The result is narrowed to a single column of a single _id, so the first row is the
            // only row that matters.
            cursor = context.getContentResolver().query(uri, new String[] { column }, "_id=?",
                    new String[] { Long.toString(id) }, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The finally block still closes the cursor when this returns.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Query failures are only printed, and the method falls through to return null.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
