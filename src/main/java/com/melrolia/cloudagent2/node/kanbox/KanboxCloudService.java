/*
 * Each call reads the account row through mContentResolver into a KanboxAccount and wraps it with
 * the account id in a KanboxAccessUtil. Transfer tasks build their utility when the task is
 * created, so cancel() already has a target before run(). Delete and rename get an int status from
 * the utility, which CloudNodeResponse packs into a Bundle. Other operations return the utility's
 * Bundle or string directly. Copy and move share actionMoveCopy and differ only in its last flag.
 * Resumed transfers, shared links, sharing with users and extra commands are not offered.
 */
package com.melrolia.cloudagent2.node.kanbox;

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
 * Cloud node service that builds a new KanboxAccessUtil per call, with the KanboxAccount rebuilt
 * from the stored account row.
 */
public class KanboxCloudService extends CloudNodeService {
    private static final String TAG = "KanboxCloudService";

    // Per instance, since it reads the account through this service.
    private FileListUtil mFileListUtil = null;

    /**
     * getAccount can return null, for a missing row or a failed query, and that null is passed to
     * the utility unchanged.
     */
    private KanboxAccessUtil getAccessUtil(Context context, long accountId) {
        return new KanboxAccessUtil(context, accountId, getAccount(accountId));
    }

    /**
     * Rebuilds the account from the stored row (tokens, and the quota kept in data1 and data2),
     * or returns null when there is no such account.
     */
    private KanboxAccount getAccount(long accountId) {
        Cursor cursor = null;
        try {
            // Selects at most the row with this _id. The order of the column list fixes the
            // indexes 0 to 4 read below.
            cursor = mContentResolver.query(CloudContract.Account.CONTENT_URI,
                    new String[] { "UserName", "Accesstoken", "Refreshtoken", "data1", "data2" },
                    "_id=?", new String[] { Long.toString(accountId) }, null);
            // A null cursor or an empty result skips to the final return null.
            if (cursor != null && cursor.moveToFirst()) {
                KanboxAccount acc = new KanboxAccount();
                acc.username = cursor.getString(0);
                acc.accessToken = cursor.getString(1);
                acc.refreshToken = cursor.getString(2);
                // Indexes 3 and 4 are data1 and data2, copied as strings without parsing.
                acc.quota_all = cursor.getString(3);
                acc.quota_used = cursor.getString(4);
                return acc;
            }
        } catch (Exception e) {
            // Any failure in the query or the reads is logged and treated as no account.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Runs on every path, including the early return of a found account.
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public CancelableTask createDownloadFileTask(final long accountId, final String itemId,
            final long sourceFileId, final String targetFilePath, final IDownloadCallback callback) {
        return new CloudNodeService.CancelableTask() {
            // The field initializer runs when the task object is built, so the account row is read
            // on the creating thread, before run().
            private final KanboxAccessUtil util = getAccessUtil(mContext, accountId);

            @Override
            public void run() {
                util.downloadFile(itemId, sourceFileId, targetFilePath, callback);
            }

            @Override
            public void cancel() {
                // Acts on the same utility that run() uses, even if run() has not started yet.
                util.cancel();
            }
        };
    }

    @Override
    public CancelableTask createResumeDownloadFileTask(long accountId, String itemId,
            long sourceFileId, String targetFilePath, long byteFrom, IDownloadCallback callback) {
        Log.w(TAG, "createResumeDownloadFileTask() : not support");
        try {
            // Completion with status 1 is reported at once and no task is returned. Unlike upload
            // resume, the callback is not checked for null.
            callback.resDownloadFileComplete(1, sourceFileId, targetFilePath, itemId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public CancelableTask createUploadFileTask(final long accountId, final String itemId,
            final String sourceFilePath, final long targetFolderId, final String targetFileName,
            final IUploadCallback callback) {
        return new CloudNodeService.CancelableTask() {
            private final KanboxAccessUtil util = getAccessUtil(mContext, accountId);

            @Override
            public void run() {
                util.uploadFile(itemId, sourceFilePath, targetFolderId, targetFileName, callback);
            }

            @Override
            public void cancel() {
                util.cancel();
            }
        };
    }

    @Override
    public CancelableTask createResumeUploadFileTask(long accountId, String itemId,
            String sourceFilePath, long targetFolderId, String targetFilename, long byteFrom,
            IUploadCallback callback) {
        Log.w(TAG, "createResumeUploadFileTask() : not support");
        if (callback != null) {
            try {
                // Same immediate status 1 as download resume, with 0L as the last argument.
                callback.resUploadFileComplete(1, sourceFilePath, targetFolderId, itemId, 0L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String doGetFileStreamingUrl(long accountId, long fileId) {
        // Each request reads the account row again and asks a new utility for the URL.
        return getAccessUtil(mContext, accountId).getStreamingURL(fileId);
    }

    @Override
    public String doGetSharedUrl(long accountId, long fileId) {
        // Shared links are not offered, so every file gets null.
        return null;
    }

    @Override
    public boolean doSharedToUser(long accountId, long[] fileIdList, String[] userList) {
        return false;
    }

    @Override
    public Bundle doGetThumbnail(long accountId, long fileId, int width, int height,
            String thumbnailPath) {
        return getAccessUtil(mContext, accountId).getThumbnail(fileId, width, height, thumbnailPath);
    }

    @Override
    public Bundle doDeleteFile(long accountId, long[] fileIdList) {
        // The int status from the utility is packed together with the account and the requested
        // ids.
        int status = getAccessUtil(mContext, accountId).deleteFile(fileIdList);
        return CloudNodeResponse.packetDeleteFileResponse(accountId, fileIdList, status);
    }

    @Override
    public Bundle doCreateFolder(long accountId, long parentFolderId, String newFolderName) {
        return getAccessUtil(mContext, accountId).createFolder(parentFolderId, newFolderName);
    }

    @Override
    public Bundle doRenameFile(long accountId, long fileId, String newFileName) {
        // The Bundle carries the new name along with the status.
        int status = getAccessUtil(mContext, accountId).rename(fileId, newFileName);
        return CloudNodeResponse.packetRenameFileResponse(accountId, fileId, newFileName, status);
    }

    @Override
    public Bundle doCopyFile(long accountId, long[] fileIdList, long targetFolderId) {
        // false selects copy; doMoveFile passes true to the same method.
        return getAccessUtil(mContext, accountId).actionMoveCopy(fileIdList, targetFolderId,
                getFileListUtil(), false);
    }

    @Override
    public Bundle doMoveFile(long accountId, long[] fileIdList, long targetFolderId) {
        return getAccessUtil(mContext, accountId).actionMoveCopy(fileIdList, targetFolderId,
                getFileListUtil(), true);
    }

    @Override
    public Bundle doGetQuota(long accountId) {
        // The utility was given the quota strings read from data1 and data2 of the row.
        return getAccessUtil(mContext, accountId).quota();
    }

    /**
     * Empty: no work is done at login for this node.
     */
    @Override
    public void doLoginCloud(CloudAccountInfo account) {
    }

    @Override
    public boolean doLogoutCloud(long accountId) {
        return true;
    }

    @Override
    public Bundle doCommandImpl(long accountId, int commandId, Bundle bundle) {
        return null;
    }

    @Override
    public Intent getLoginActivity() {
        // Built from the service's application context, not mContext.
        return new Intent(getApplicationContext(), KanboxLoginActivity.class);
    }

    @Override
    public Uri getDatabaseContentUri(long accountId) {
        return KanboxCloudProvider.getDatabaseContentUri(accountId);
    }

    @Override
    public FileListUtil getFileListUtil() {
        // Created once per service instance and reused by copy and move.
        if (mFileListUtil == null) {
            mFileListUtil = new FileListUtil(mContext.getApplicationContext()) {
                @Override
                public ListFileResult getFileList(Context context, long accountId, long folderId) {
                    // Each folder listing reads the account row again through getAccessUtil.
                    return getAccessUtil(context, accountId).getFileList(folderId);
                }

                @Override
                public Uri getFileUri(long accountId) {
                    return KanboxCloudProvider.getFileContentUri(accountId);
                }

                @Override
                public String getAuthority() {
                    return KanboxCloudProvider.AUTHORITY;
                }

                @Override
                public String getRootPath() {
                    // Matches KanboxCloudProvider.getServerRootPath.
                    return "/";
                }
            };
        }
        return mFileListUtil;
    }
}
