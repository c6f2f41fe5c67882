/*
 * Maps each CloudNodeService operation onto FoxCloudAccessUtility. Bundles and strings from the
 * utility go back to the caller unchanged. Downloads and uploads are wrapped in CancelableTasks
 * that build their utility inside run(), so cancel() can only reach a task that has started.
 * Resume requests do not start a task: they report completion through the callback right away and
 * return null. Copy and move pass the shared FileListUtil, which lists folders through a fresh
 * utility for each call.
 */
package com.melrolia.cloudagent2.node.foxdriver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeService;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;

/**
 * Cloud node for FoxDriver: each operation builds a fresh FoxCloudAccessUtility for the account.
 * FoxCloud offers no streaming and no resumed transfers.
 */
public class FoxDriverService extends CloudNodeService {
    private static final String TAG = "FoxDriverService";
    /**
     * Created by the first getFileListUtil call and kept for the rest of this service's life.
     */
    private FileListUtil mFileListUtil = null;

    @Override
    public CancelableTask createDownloadFileTask(final long accountId, final String itemId,
            final long sourceFileId, final String targetFilePath, final IDownloadCallback callback) {
        return new CancelableTask() {
            // volatile so that a cancel() on another thread sees the utility that run() assigned.
            volatile FoxCloudAccessUtility utility;

            @Override
            public void run() {
                // Built on the thread that calls run(), not when the task is created.
                utility = new FoxCloudAccessUtility(mContext, accountId);
                utility.downloadFile(itemId, sourceFileId, targetFilePath, callback);
            }

            @Override
            public void cancel() {
                // A cancel that comes before run() has built the utility is not seen.
                if (utility != null) {
                    utility.cancel();
                }
            }
        };
    }

    @Override
    public CancelableTask createUploadFileTask(final long accountId, final String itemId,
            final String sourceFilePath, final long targetFolderId, final String targetFileName,
            final IUploadCallback callback) {
        return new CancelableTask() {
            // Same volatile handoff between run() and cancel() as in the download task.
            volatile FoxCloudAccessUtility utility;

            @Override
            public void run() {
                utility = new FoxCloudAccessUtility(mContext, accountId);
                utility.uploadFile(itemId, sourceFilePath, targetFolderId, targetFileName, callback);
            }

            @Override
            public void cancel() {
                // As with download, a cancel that arrives before run() has assigned the utility
                // has no effect.
                if (utility != null) {
                    utility.cancel();
                }
            }
        };
    }

    @Override
    public CancelableTask createResumeDownloadFileTask(long accountId, String itemId, long sourceFileId,
            String targetFilePath, long byteFrom, IDownloadCallback callback) {
        Log.w(TAG, "createResumeDownloadFileTask() : not support");
        try {
            // Completion with status 1 is sent at once without any transfer, and the caller gets
            // no task back. A failing callback is only logged.
            callback.resDownloadFileComplete(1, sourceFileId, targetFilePath, itemId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public CancelableTask createResumeUploadFileTask(long accountId, String itemId, String sourceFilePath,
            long targetFolderId, String targetFileName, long byteFrom, IUploadCallback callback) {
        Log.w(TAG, "createResumeUploadFileTask() : not support");
        try {
            // Same immediate completion as download resume, with 0 as the last argument.
            callback.resUploadFileComplete(1, sourceFilePath, targetFolderId, itemId, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String doGetFileStreamingUrl(long accountId, long fileId) {
        // A null URL here means streaming is not available for any file.
        return null;
    }

    @Override
    public Bundle doGetThumbnail(long accountId, long fileId, int width, int height, String thumbnailPath) {
        return new FoxCloudAccessUtility(mContext, accountId).getThumbnail(fileId, width, height, thumbnailPath);
    }

    @Override
    public Bundle doDeleteFile(long accountId, long[] fileIdList) {
        return new FoxCloudAccessUtility(mContext, accountId).deleteFile(fileIdList);
    }

    @Override
    public Bundle doCreateFolder(long accountId, long parentFolderId, String newFolderName) {
        return new FoxCloudAccessUtility(mContext, accountId).createFolder(parentFolderId, newFolderName);
    }

    @Override
    public Bundle doRenameFile(long accountId, long fileId, String newFileName) {
        return new FoxCloudAccessUtility(mContext, accountId).renameFile(fileId, newFileName);
    }

    @Override
    public Bundle doCopyFile(long accountId, long[] fileIdList, long targetFolderId) {
        // The FileListUtil lets the utility list folder contents while it copies.
        return new FoxCloudAccessUtility(mContext, accountId).copyFile(fileIdList, targetFolderId, getFileListUtil());
    }

    @Override
    public Bundle doMoveFile(long accountId, long[] fileIdList, long targetFolderId) {
        // Same shared FileListUtil as copy.
        return new FoxCloudAccessUtility(mContext, accountId).moveFile(fileIdList, targetFolderId, getFileListUtil());
    }

    @Override
    public Bundle doGetQuota(long accountId) {
        return new FoxCloudAccessUtility(mContext, accountId).getQuota();
    }

    @Override
    public Intent getLoginActivity() {
        return new Intent(mContext, FoxDriverLoginActivity.class);
    }

    @Override
    public void doLoginCloud(CloudAccountInfo account) {
        // The login activity stores the account.
    }

    @Override
    public boolean doLogoutCloud(long accountId) {
        // Logout reports success without contacting the cloud.
        return true;
    }

    @Override
    public Uri getDatabaseContentUri(long accountId) {
        return FoxDriverProvider.getDatabaseContentUri(accountId);
    }

    @Override
    public String doGetSharedUrl(long accountId, long fileId) {
        return new FoxCloudAccessUtility(mContext, accountId).getSharedUrl(fileId);
    }

    @Override
    public boolean doSharedToUser(long accountId, long[] fileIdList, String[] userList) {
        // Sharing with users is not offered, so this reports false for every request.
        return false;
    }

    @Override
    public Bundle doCommandImpl(long accountId, int commandId, Bundle parameters) {
        // No extra commands are handled, so every command id gets null.
        return null;
    }

    @Override
    public FileListUtil getFileListUtil() {
        if (mFileListUtil == null) {
            // Built on the application context so that the cached object does not hold this
            // service's own context.
            mFileListUtil = new FileListUtil(mContext.getApplicationContext()) {
                @Override
                public ListFileResult getFileList(Context context, long accountId, long folderId) {
                    // Uses the context handed in by the caller, and each listing builds a new
                    // utility for the account.
                    return new FoxCloudAccessUtility(context, accountId).getFileList(folderId);
                }

                @Override
                public String getRootPath() {
                    // Matches FoxDriverProvider.getServerRootPath.
                    return "/";
                }

                @Override
                public Uri getFileUri(long accountId) {
                    return FoxDriverProvider.getFileContentUri(accountId);
                }

                @Override
                public String getAuthority() {
                    return FoxDriverProvider.AUTHORITY;
                }
            };
        }
        return mFileListUtil;
    }
}
