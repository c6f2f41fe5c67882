/*
 * Implements a cloud node service by handing most operations to a new SinaVDiskAccessUtility built
 * for the given account id and returning its result. Downloads and uploads are wrapped in
 * CancelableTask objects whose run() and cancel() share a volatile utility reference and a
 * volatile cancel flag, so a cancel takes effect whichever of the two runs first. Resumed
 * transfers are not offered: the callback is told the transfer finished and no task is returned.
 * One FileListUtil is built on first use, cached in a field, and given to copy and move so they
 * list folders through the same utility-backed lookup.
 */
package com.melrolia.cloudagent2.node.sinavdisk;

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

public class SinaVDiskService extends CloudNodeService {

    private static final String TAG = "SinaVDiskService";
    /**
     * Set to the service itself in onCreate and null before it, so every method that builds a
     * utility relies on onCreate having run.
     */
    private Context mContext;
    /**
     * Built lazily by getFileListUtil and then reused for the life of this service instance.
     */
    private FileListUtil mFileListUtil = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // mContentResolver is not declared here, so it comes from CloudNodeService; it is filled
        // from the service context.
        mContentResolver = mContext.getContentResolver();
    }

    @Override
    public CancelableTask createDownloadFileTask(final long accountId, final String itemId,
            final long sourceFileId, final String targetFilePath,
            final IDownloadCallback callback) {

        return new CancelableTask() {
            // Both fields are volatile so that a cancel() on another thread and run() see each
            // other's writes: either run() sees canceled after creating the utility, or cancel()
            // sees the utility, or both, in which case cancelDownload is called twice.
            volatile SinaVDiskAccessUtility sinaVDiskUtil;
            volatile boolean canceled;

            @Override
            public void run() {
                // A new utility per task, so each transfer carries its own cancel state.
                sinaVDiskUtil = new SinaVDiskAccessUtility(mContext, accountId);
                if (canceled) {
                    sinaVDiskUtil.cancelDownload();
                }
                // downloadFile is still called after a pre-run cancel; the cancel has only been
                // handed to the utility before it.
                sinaVDiskUtil.downloadFile(itemId, sourceFileId, targetFilePath, callback);
            }

            @Override
            public void cancel() {
                // cancel() may arrive before run() has created the utility; canceled keeps it,
                // and run() passes it on once the utility is there.
                canceled = true;
                if (sinaVDiskUtil != null) {
                    sinaVDiskUtil.cancelDownload();
                }
            }
        };
    }

    @Override
    public CancelableTask createUploadFileTask(final long accountId, final String itemId,
            final String sourceFilePath, final long targetFolderId, final String targetFileName,
            final IUploadCallback callback) {

        return new CancelableTask() {

            volatile SinaVDiskAccessUtility sinaVDiskUtil;
            volatile boolean canceled;

            @Override
            public void run() {
                // Same ordering as the download task: create the utility, pass on an early cancel,
                // then start the upload.
                sinaVDiskUtil = new SinaVDiskAccessUtility(mContext, accountId);
                if (canceled) {
                    sinaVDiskUtil.cancelUpload();
                }
                sinaVDiskUtil.uploadFile(itemId, sourceFilePath, targetFolderId,
                        targetFileName, callback);
            }

            @Override
            public void cancel() {
                // A cancel issued before run() has built the utility is kept, as for downloads.
                canceled = true;
                if (sinaVDiskUtil != null) {
                    sinaVDiskUtil.cancelUpload();
                }
            }
        };
    }

    @Override
    public String doGetFileStreamingUrl(long accountId, long fileId) {
        SinaVDiskAccessUtility sinaVDiskAccessUtility = new SinaVDiskAccessUtility(mContext,
                accountId);
        return sinaVDiskAccessUtility.getStreamingURL(fileId);
    }

    @Override
    public CancelableTask createResumeDownloadFileTask(final long accountId, final String itemId,
            final long sourceFileId, final String targetFilePath, final long byteFrom,
            final IDownloadCallback callback) {
        // Resuming is not offered: the callback is told at once that the download completed, with
        // status value 1, and null is returned, so callers must accept a null task.
        Log.w(TAG, "createResumeDownloadFileTask() : not support");

        // Any exception from the callback is printed and swallowed, so null is still returned.
        try {
            callback.resDownloadFileComplete(1,
                    sourceFileId, targetFilePath, itemId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public CancelableTask createResumeUploadFileTask(final long accountId, final String itemId,
            final String sourceFilePath, long targetFolderId, final String targetFileName,
            final long byteFrom, final IUploadCallback callback) {
        Log.w(TAG, "doResumeUploadFile() does not support on Baidu");
        // The upload path checks for a null callback before reporting; the result is still null
        // either way.
        if (callback != null) {
            try {
                callback.resUploadFileComplete(1,
                        sourceFilePath, targetFolderId, itemId, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public Bundle doGetThumbnail(long accountId, long fileId, int width, int height,
            String thumbnailPath) {
        SinaVDiskAccessUtility sinaVDiskUtil = new SinaVDiskAccessUtility(mContext, accountId);
        return sinaVDiskUtil.getThumbnail(fileId, width, height, thumbnailPath);
    }

    @Override
    public Bundle doDeleteFile(long accountId, long[] fileIdList) {
        SinaVDiskAccessUtility sinaVDiskUtil = new SinaVDiskAccessUtility(mContext, accountId);
        return sinaVDiskUtil.deleteFile(fileIdList);
    }

    @Override
    public Bundle doCreateFolder(long accountId, long parentFolderId, String newFolderName) {
        SinaVDiskAccessUtility sinaVDiskUtil = new SinaVDiskAccessUtility(mContext, accountId);
        return sinaVDiskUtil.createFolder(parentFolderId, newFolderName);
    }

    @Override
    public Bundle doRenameFile(long accountId, long fileId, String newFileName) {
        SinaVDiskAccessUtility sinaVDiskUtil = new SinaVDiskAccessUtility(mContext, accountId);
        return sinaVDiskUtil.renameFile(fileId, newFileName);
    }

    @Override
    public Bundle doCopyFile(long accountId, long[] fileIdList, long targetFolderId) {
        SinaVDiskAccessUtility sinaVDiskUtil = new SinaVDiskAccessUtility(mContext, accountId);
        // getFileListUtil builds the shared lister on the first copy or move and reuses it
        // afterwards.
        return sinaVDiskUtil.copyFile(fileIdList, targetFolderId, getFileListUtil());
    }

    @Override
    public Bundle doMoveFile(long accountId, long[] fileIdList, long targetFolderId) {
        SinaVDiskAccessUtility sinaVDiskUtil = new SinaVDiskAccessUtility(mContext, accountId);
        // Move gets the same cached lister as copy.
        return sinaVDiskUtil.moveFile(fileIdList, targetFolderId, getFileListUtil());
    }

    @Override
    public Bundle doGetQuota(long accountId) {
        SinaVDiskAccessUtility sinaVDiskUtil = new SinaVDiskAccessUtility(mContext, accountId);
        return sinaVDiskUtil.getQuota();
    }

    @Override
    public Intent getLoginActivity() {
        Log.w(TAG, "getLoginActivity()");
        return new Intent(mContext, SinaVDiskLoginMainActivity.class);
    }

    @Override
    public void doLoginCloud(CloudAccountInfo account) {
        Log.w(TAG, "doLoginCloud(): ");
        // Do nothing here.
    }

    @Override
    public boolean doLogoutCloud(long accountId) {
        Log.w(TAG, "doLogoutCloud(): " + accountId);
        // Reports success without any remote call.
        return true;
    }

    @Override
    public Uri getDatabaseContentUri(long accountId) {
        return SinaVDiskProvider.getDatabaseContentUri(accountId);
    }

    @Override
    public String doGetSharedUrl(long accountId, long fileId) {
        SinaVDiskAccessUtility sinaVDiskUtil = new SinaVDiskAccessUtility(mContext, accountId);
        return sinaVDiskUtil.getSharedUrl(fileId);
    }

    @Override
    public boolean doSharedToUser(long accountId, long[] fileIdList, String[] userList) {
        return false;
    }

    @Override
    public Bundle doCommandImpl(long accountId, int commandId, Bundle parameters) {
        return null;
    }

    @Override
    public FileListUtil getFileListUtil() {
        // First call builds the lister; every later call returns the same object.
        if (mFileListUtil == null) {
            // Holds the application context rather than the service, since the object outlives
            // single calls.
            mFileListUtil = new FileListUtil(mContext.getApplicationContext()) {

                @Override
                public ListFileResult getFileList(Context context, long accountId, long folderId) {
                    // Uses the context passed in, not mContext, and a fresh utility for each
                    // listing.
                    SinaVDiskAccessUtility sinaVDiskUtil = new SinaVDiskAccessUtility(context,
                            accountId);
                    return sinaVDiskUtil.getFileList(folderId);
                }

                @Override
                public String getRootPath() {
                    // Folder paths for this node are rooted at "/".
                    return "/";
                }

                @Override
                public Uri getFileUri(long accountId) {
                    // File rows for an account come from the provider's per-account content URI.
                    return SinaVDiskProvider.getFileContentUri(accountId);
                }

                @Override
                public String getAuthority() {
                    return "com.melrolia.cloudagent2.node.sinavdisk";
                }
            };
        }
        return mFileListUtil;
    }
}
