/*
 * Gives agent code blocking access to a node service's ICloudNodeService, with failures reported
 * as RemoteException. Each call goes through getService(), which finds or creates the shared
 * Connection for the intent's component under the sConnections lock and binds on first use. Off
 * the main thread it then waits up to CONNECT_TIMEOUT_MS for onServiceConnected. The Connection
 * publishes the interface through a volatile field plus a ConditionVariable, which a disconnect
 * closes again so later callers wait for the reconnect. Every public method forwards a single call
 * with its arguments unchanged.
 */
package com.melrolia.cloudagent2.shared.cloudnode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.cloudagent2.shared.feature.ShareLinkSetting;

import java.util.HashMap;

/**
 * Blocking calls to one cloud node service. Building one is cheap: all proxies of the same
 * service component share one process-wide binding, made on first use and never released. Calls
 * wait for the connection, so they must not run on the main thread before it is connected.
 */
public class CloudNodeServiceProxy {
    /**
     * A caller waits at most 20 seconds; after that the call fails with RemoteException instead of
     * hanging.
     */
    private static final long CONNECT_TIMEOUT_MS = 20000;

    /**
     * Keyed by component, not by whole intent. Later proxies naming the same component reuse the
     * binding made with the first intent, and their own extras or action are not sent.
     */
    private static final HashMap<ComponentName, Connection> sConnections = new HashMap<ComponentName, Connection>();

    /** Kept bound: after a disconnect the system reconnects it when the service restarts. */
    private static class Connection implements ServiceConnection {
        /**
         * Open while connected, so block() returns at once; closed again on disconnect.
         */
        final ConditionVariable connected = new ConditionVariable();
        /**
         * Volatile so caller threads see the interface written on the main thread without taking a
         * lock.
         */
        volatile ICloudNodeService service;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ICloudNodeService.Stub.asInterface(binder);
            connected.open();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, callers block again until the service restarts and onServiceConnected
            // reopens the condition.
            connected.close();
            service = null;
        }
    }

    private final Context mContext;
    private final Intent mServiceIntent;

    public CloudNodeServiceProxy(Context context, Intent serviceIntent) {
        // The application context keeps the process-wide binding from holding on to an Activity.
        mContext = context.getApplicationContext();
        mServiceIntent = serviceIntent;
    }

    private ICloudNodeService getService() throws RemoteException {
        ComponentName component = mServiceIntent.getComponent();
        Connection conn;
        synchronized (sConnections) {
            conn = sConnections.get(component);
            if (conn == null) {
                conn = new Connection();
                // The Connection is stored only after a successful bind, so the next call retries
                // a failed bind.
                if (!mContext.bindService(mServiceIntent, conn, Context.BIND_AUTO_CREATE)) {
                    // The connection can remain registered even when bindService returns false, so
                    // it is unbound before throwing.
                    mContext.unbindService(conn);
                    throw new RemoteException("cannot bind " + component);
                }
                sConnections.put(component, conn);
            }
        }
        // Read once into a local, because onServiceDisconnected may clear the field at any moment.
        ICloudNodeService service = conn.service;
        if (service == null) {
            // onServiceConnected arrives on the main thread, so waiting there would never end.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // block() returns false on timeout. The re-read below decides the outcome either
                // way.
                conn.connected.block(CONNECT_TIMEOUT_MS);
                service = conn.service;
            }
            // On the main thread this throws at once whenever the first connection has not yet
            // arrived.
            if (service == null) {
                throw new RemoteException(component + " not connected");
            }
        }
        return service;
    }

    /** Returns at once; the listing runs in the node and ends with callback (may be null). */
    public void listFile(long accountId, long folderId, boolean includeSub, IListFileCallback callback) throws RemoteException {
        getService().listFile(accountId, folderId, includeSub, callback);
    }

    public Bundle createFolder(long accountId, long parentFolderId, String newFolderName) throws RemoteException {
        // Blocks until the node's doCreateFolder returns. The Bundle is read with
        // CloudNodeResponse.parseCreateFolderResult.
        return getService().createFolder(accountId, parentFolderId, newFolderName);
    }

    public Bundle deleteFile(long accountId, long[] fileIdList) throws RemoteException {
        // The result Bundle reads with parseDeleteFileResult; moveFile's and copyFile's read with
        // parseCopyMoveFileResult.
        return getService().deleteFile(accountId, fileIdList);
    }

    public Bundle renameFile(long accountId, long fileId, String newFileName) throws RemoteException {
        return getService().renameFile(accountId, fileId, newFileName);
    }

    public Bundle copyFile(long accountId, long[] fileIdList, long targetFolderId) throws RemoteException {
        return getService().copyFile(accountId, fileIdList, targetFolderId);
    }

    public Bundle moveFile(long accountId, long[] fileIdList, long targetFolderId) throws RemoteException {
        return getService().moveFile(accountId, fileIdList, targetFolderId);
    }

    public Bundle getQuota(long accountId) throws RemoteException {
        // The Bundle reads with parseQuotaResult, whose storages list is empty when no storage was
        // packed.
        return getService().getQuota(accountId);
    }

    /** Returns once the thumbnail has been written to thumbnailPath (or has failed). */
    public Bundle getThumbnail(long accountId, long fileId, int width, int height, String thumbnailPath) throws RemoteException {
        return getService().getThumbnail(accountId, fileId, width, height, thumbnailPath);
    }

    public String getFileStreamingUrl(long accountId, long fileId) throws RemoteException {
        return getService().getFileStreamingUrl(accountId, fileId);
    }

    /** Returns at once; the transfer reports through callback and is cancelled by itemId. */
    public void downloadFile(long accountId, String itemId, long sourceFileId, String targetFilePath,
            IDownloadCallback callback) throws RemoteException {
        getService().downloadFile(accountId, itemId, sourceFileId, targetFilePath, callback);
    }

    public void resumeDownloadFile(long accountId, String itemId, long sourceFileId, String targetFilePath,
            long byteFrom, IDownloadCallback callback) throws RemoteException {
        getService().resumeDownloadFile(accountId, itemId, sourceFileId, targetFilePath, byteFrom, callback);
    }

    public void cancelDownloadFile(long accountId, String itemId) throws RemoteException {
        // The node looks up the task by itemId alone, so this cancels any transfer with that id;
        // accountId plays no part in the match.
        getService().cancelDownloadFile(accountId, itemId);
    }

    public void uploadFile(long accountId, String itemId, String sourceFilePath, long targetFolderId,
            String targetFileName, IUploadCallback callback) throws RemoteException {
        getService().uploadFile(accountId, itemId, sourceFilePath, targetFolderId, targetFileName, callback);
    }

    public void resumeUploadFile(long accountId, String itemId, String sourceFilePath, long targetFolderId,
            String targetFileName, long byteFrom, IUploadCallback callback) throws RemoteException {
        getService().resumeUploadFile(accountId, itemId, sourceFilePath, targetFolderId, targetFileName, byteFrom, callback);
    }

    public void cancelUploadFile(long accountId, String itemId) throws RemoteException {
        // Returns once the node has removed the task from its map; the cancel itself runs later on
        // the node's executor.
        getService().cancelUploadFile(accountId, itemId);
    }

    /** Logs out and removes the account from the agent. */
    public boolean logoutCloud(long accountId) throws RemoteException {
        // The node also deletes the account's database before the agent removal, even when its own
        // logout returns false.
        return getService().logoutCloud(accountId);
    }

    public String getSharedUrl(long accountId, long fileId) throws RemoteException {
        return getService().getSharedUrl(accountId, fileId);
    }

    public boolean sharedToUser(long accountId, long[] fileIdList, String[] userList) throws RemoteException {
        return getService().sharedToUser(accountId, fileIdList, userList);
    }

    public Bundle doCommand(long accountId, int commandId, Bundle data) throws RemoteException {
        // commandId and data pass to the node's doCommandImpl unchanged.
        return getService().doCommand(accountId, commandId, data);
    }

    public void startLoginActivity() throws RemoteException {
        // Returns once the node has asked for the activity; the login itself continues in that
        // activity.
        getService().startLoginActivity();
    }

    public ShareLinkInfo getShareLinkInfo(long accountId, long fileId) throws RemoteException {
        // The base node service answers these three share-link calls with null, 1 and 0.
        return getService().getShareLinkInfo(accountId, fileId);
    }

    public int setShareLinkSetting(long accountId, long fileId, ShareLinkSetting setting) throws RemoteException {
        return getService().setShareLinkSetting(accountId, fileId, setting);
    }

    public int getShareLinkSupportFlag(long accountId) throws RemoteException {
        return getService().getShareLinkSupportFlag(accountId);
    }
}
