/*
 * Hosts a cloud node as a bound service: onCreate builds one CloudBinder, and onBind hands that
 * same binder to every client. Synchronous binder calls forward straight to the abstract do hooks.
 * Listing runs on a fresh thread through the node's FileListUtil. Transfers are built by the
 * create task methods, registered in mTasks under their item id and run on mExecutor; a cancel
 * call looks the task up by item id and cancels it on the executor. logoutCloud also clears the
 * node's database through the content resolver and tells the agent to drop the account.
 */
package com.melrolia.cloudagent2.shared.cloudnode;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;
import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.cloudagent2.shared.feature.ShareLinkSetting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every cloud node service. Its binder turns the agent's calls into the node's do* hooks
 * (run on the calling binder thread) and create*Task transfers (run on worker threads, one
 * per task, and cancelled by item id).
 */
public abstract class CloudNodeService extends Service {

    /** A transfer; cancel() may come before, during or after run(). */
    public interface CancelableTask extends Runnable {
        /**
         * Called on an executor thread, never the binder thread, and it may run at the same time
         * as run() on another thread.
         */
        void cancel();
    }

    /**
     * These three are set in onCreate and are null before it. mContext is the service itself.
     */
    protected Context mContext;
    protected ContentResolver mContentResolver;
    protected CloudBinder cloudBinder;

    /** Running transfers by item id. */
    private final Map<String, CancelableTask> mTasks = new ConcurrentHashMap<String, CancelableTask>();
    // Unbounded: a queued task could not be cancelled by nodes whose cancel() waits for run().
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mContentResolver = getContentResolver();
        cloudBinder = new CloudBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return cloudBinder;
    }

    /** A null task means the node has already reported the failure to the callback. */
    private void startTask(final String itemId, final CancelableTask task) {
        // Nothing is registered, so a later cancel for this item id finds no task and does
        // nothing.
        if (task == null) {
            return;
        }
        // Registered before execution so that a cancel arriving right after this call can find the
        // task. A reused item id replaces the map entry, and the earlier task can no longer be
        // cancelled by id.
        mTasks.put(itemId, task);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // The two-argument remove drops the entry only while it still maps to this
                    // task, so a newer task under the same item id keeps its registration.
                    mTasks.remove(itemId, task);
                }
            }
        });
    }

    private void cancelTask(String itemId) {
        // Removing first makes a repeated cancel for the same id a no-op, and the task's own
        // finally-remove then finds nothing to remove.
        final CancelableTask task = mTasks.remove(itemId);
        if (task != null) {
            // off the binder thread
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    task.cancel();
                }
            });
        }
    }

    public class CloudBinder extends ICloudNodeService.Stub {

        /** Lists on a new thread, so the caller does not wait for the network. */
        @Override
        public void listFile(final long accountId, final long folderId, final boolean includeSub,
                final IListFileCallback callback) throws RemoteException {
            // Uses a raw thread per call rather than mExecutor. The binder call returns before
            // listing begins, and results reach the caller only through callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getFileListUtil().fileList(accountId, folderId, includeSub, callback);
                }
            }).start();
        }

        @Override
        public Bundle createFolder(long accountId, long parentFolderId, String newFolderName) {
            // Runs on the binder thread that delivered the call, so the remote caller blocks until
            // the node's hook returns its Bundle.
            return doCreateFolder(accountId, parentFolderId, newFolderName);
        }

        @Override
        public Bundle deleteFile(long accountId, long[] fileIdList) {
            return doDeleteFile(accountId, fileIdList);
        }

        @Override
        public Bundle renameFile(long accountId, long fileId, String newFileName) {
            return doRenameFile(accountId, fileId, newFileName);
        }

        @Override
        public Bundle copyFile(long accountId, long[] fileIdList, long targetFolderId) {
            return doCopyFile(accountId, fileIdList, targetFolderId);
        }

        @Override
        public Bundle moveFile(long accountId, long[] fileIdList, long targetFolderId) {
            return doMoveFile(accountId, fileIdList, targetFolderId);
        }

        @Override
        public Bundle getQuota(long accountId) {
            return doGetQuota(accountId);
        }

        @Override
        public Bundle getThumbnail(long accountId, long fileId, int width, int height, String thumbnailPath) {
            return doGetThumbnail(accountId, fileId, width, height, thumbnailPath);
        }

        @Override
        public String getFileStreamingUrl(long accountId, long fileId) {
            return doGetFileStreamingUrl(accountId, fileId);
        }

        @Override
        public void downloadFile(long accountId, String itemId, long sourceFileId, String targetFilePath,
                IDownloadCallback callback) {
            // The task object is created here on the binder thread; only its run() moves to the
            // executor.
            startTask(itemId, createDownloadFileTask(accountId, itemId, sourceFileId, targetFilePath, callback));
        }

        @Override
        public void resumeDownloadFile(long accountId, String itemId, long sourceFileId, String targetFilePath,
                long byteFrom, IDownloadCallback callback) {
            // byteFrom goes to the node untouched; startTask treats resumed transfers exactly like
            // fresh ones.
            startTask(itemId, createResumeDownloadFileTask(accountId, itemId, sourceFileId, targetFilePath,
                    byteFrom, callback));
        }

        @Override
        public void cancelDownloadFile(long accountId, String itemId) {
            // accountId plays no part in the lookup. Item ids alone key mTasks, across accounts
            // and across uploads and downloads.
            cancelTask(itemId);
        }

        @Override
        public void uploadFile(long accountId, String itemId, String sourceFilePath, long targetFolderId,
                String targetFileName, IUploadCallback callback) {
            startTask(itemId, createUploadFileTask(accountId, itemId, sourceFilePath, targetFolderId,
                    targetFileName, callback));
        }

        @Override
        public void resumeUploadFile(long accountId, String itemId, String sourceFilePath, long targetFolderId,
                String targetFileName, long byteFrom, IUploadCallback callback) {
            startTask(itemId, createResumeUploadFileTask(accountId, itemId, sourceFilePath, targetFolderId,
                    targetFileName, byteFrom, callback));
        }

        @Override
        public void cancelUploadFile(long accountId, String itemId) {
            // Shares cancelTask with downloads, so an item id naming a download cancels that
            // download here too.
            cancelTask(itemId);
        }

        /**
         * Logs out, drops the account's node database and removes the account from the agent,
         * whatever the node's own logout returned.
         */
        @Override
        public boolean logoutCloud(long accountId) throws RemoteException {
            // Node logout runs first, then the database delete, then the agent removal. An
            // exception in a later step propagates after the earlier steps have already taken
            // effect.
            boolean result = doLogoutCloud(accountId);
            // The node's provider handles a database URI by closing the account's helper and
            // deleting the database file.
            getContentResolver().delete(getDatabaseContentUri(accountId), null, null);
            // The proxy is built from this service as its Context.
            new CloudServiceProxy(CloudNodeService.this).removeAccount(accountId);
            return result;
        }

        @Override
        public String getSharedUrl(long accountId, long fileId) {
            return doGetSharedUrl(accountId, fileId);
        }

        @Override
        public boolean sharedToUser(long accountId, long[] fileIdList, String[] userList) {
            return doSharedToUser(accountId, fileIdList, userList);
        }

        @Override
        public Bundle doCommand(long accountId, int commandId, Bundle data) {
            return doCommandImpl(accountId, commandId, data);
        }

        @Override
        public void startLoginActivity() {
            // FLAG_ACTIVITY_NEW_TASK is required because a Service context has no task of its own
            // to start the activity in.
            startActivity(getLoginActivity().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        /** No node offers share links. */
        @Override
        public ShareLinkInfo getShareLinkInfo(long accountId, long fileId) {
            return null;
        }

        @Override
        public int setShareLinkSetting(long accountId, long fileId, ShareLinkSetting setting) {
            // Returns 1, the value CloudNodeResponse treats as failure.
            return 1;
        }

        @Override
        public int getShareLinkSupportFlag(long accountId) {
            // No share-link feature flags are set.
            return 0;
        }
    }

    /**
     * Returning null skips registration, as startTask shows. A returned task must not start work
     * itself, because startTask runs it on the executor.
     */
    public abstract CancelableTask createDownloadFileTask(long accountId, String itemId, long sourceFileId,
            String targetFilePath, IDownloadCallback callback);

    /**
     * byteFrom is the offset the transfer resumes from.
     */
    public abstract CancelableTask createResumeDownloadFileTask(long accountId, String itemId, long sourceFileId,
            String targetFilePath, long byteFrom, IDownloadCallback callback);

    public abstract CancelableTask createUploadFileTask(long accountId, String itemId, String sourceFilePath,
            long targetFolderId, String targetFileName, IUploadCallback callback);

    /**
     * Same contract as createUploadFileTask, with the resume offset byteFrom added.
     */
    public abstract CancelableTask createResumeUploadFileTask(long accountId, String itemId, String sourceFilePath,
            long targetFolderId, String targetFileName, long byteFrom, IUploadCallback callback);

    public abstract String doGetFileStreamingUrl(long accountId, long fileId);

    /** Writes the thumbnail to thumbnailPath; the Bundle (may be null) is not read. */
    public abstract Bundle doGetThumbnail(long accountId, long fileId, int width, int height, String thumbnailPath);

    public abstract Bundle doDeleteFile(long accountId, long[] fileIdList);

    public abstract Bundle doCreateFolder(long accountId, long parentFolderId, String newFolderName);

    public abstract Bundle doRenameFile(long accountId, long fileId, String newFileName);

    public abstract Bundle doCopyFile(long accountId, long[] fileIdList, long targetFolderId);

    public abstract Bundle doMoveFile(long accountId, long[] fileIdList, long targetFolderId);

    public abstract Bundle doGetQuota(long accountId);

    public abstract Intent getLoginActivity();

    /**
     * Receives commandId and the caller's Bundle unchanged, and its return value goes straight
     * back over the binder.
     */
    public abstract Bundle doCommandImpl(long accountId, int commandId, Bundle param);

    public abstract boolean doLogoutCloud(long accountId);

    public abstract void doLoginCloud(CloudAccountInfo account);

    /** The node provider's content://AUTHORITY/accountId/database. */
    public abstract Uri getDatabaseContentUri(long accountId);

    /**
     * Called once per listFile request, on that request's own thread.
     */
    public abstract FileListUtil getFileListUtil();

    public abstract String doGetSharedUrl(long accountId, long fileId);

    public abstract boolean doSharedToUser(long accountId, long[] fileIdList, String[] userList);
}
