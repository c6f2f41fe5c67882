/*
 * Wraps the agent's ICloudService so callers make plain method calls: each method gets the shared
 * binder through getService and forwards to it. The ServiceConnection sets sService and opens
 * sConnected on connect and clears both on disconnect, while getService binds once and then waits
 * on sConnected, off the main thread, for at most 20 seconds. A service that cannot be bound, does
 * not connect in time or was lost shows up to callers as RemoteException.
 */
package com.melrolia.cloudagent2.shared;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeInfo;

/**
 * Blocking calls to the agent's CloudService. Building one is cheap: all instances share one
 * process-wide binding, made on first use and never released. Calls wait for the
 * connection, so they must not run on the main thread before the service is connected.
 */
public class CloudServiceProxy {
    private static final ComponentName CLOUD_SERVICE = new ComponentName(
            "com.melrolia.cloudagent2", "com.melrolia.cloudagent2.service.CloudService");
    /**
     * How long getService waits for onServiceConnected before giving up.
     */
    private static final long CONNECT_TIMEOUT_MS = 20000;

    /**
     * Opened after each connect and closed on disconnect or before the first bind; getService
     * threads wait on it.
     */
    private static final ConditionVariable sConnected = new ConditionVariable();
    private static ICloudService sService;
    /** The application context that holds the binding; null until the first call. */
    private static Context sBoundContext;

    /** Kept bound: after a disconnect the system reconnects it when the service restarts. */
    private static final ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // sService is written under the class lock, the same lock getService reads it under.
            synchronized (CloudServiceProxy.class) {
                sService = ICloudService.Stub.asInterface(binder);
            }
            // Opened after the lock is released; a waiter that wakes rereads sService under the
            // lock.
            sConnected.open();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (CloudServiceProxy.class) {
                sService = null;
                // Closing makes later getService calls wait again until the system reconnects.
                sConnected.close();
            }
        }
    };

    private final Context mContext;

    public CloudServiceProxy(Context context) {
        // Only the application context is kept, so the process-wide binding is not tied to an
        // activity's lifetime.
        mContext = context.getApplicationContext();
    }

    private ICloudService getService() throws RemoteException {
        synchronized (CloudServiceProxy.class) {
            // Binding happens once per process; if bindService returns false, sBoundContext stays
            // null and the next call tries again.
            if (sBoundContext == null) {
                // Clears state and closes the condition before binding so the wait below cannot
                // pass on a stale open.
                sService = null;
                sConnected.close();
                if (!mContext.bindService(new Intent().setComponent(CLOUD_SERVICE), sConnection,
                        Context.BIND_AUTO_CREATE)) {
                    throw new RemoteException("cannot bind CloudService");
                }
                sBoundContext = mContext;
            }
            // Already connected: returns without waiting.
            if (sService != null) {
                return sService;
            }
        }
        // onServiceConnected arrives on the main thread, so waiting there would never end.
        if (Looper.myLooper() == Looper.getMainLooper() || !sConnected.block(CONNECT_TIMEOUT_MS)) {
            throw new RemoteException("CloudService not connected");
        }
        // Rechecked because a disconnect can arrive between the wake-up and this point.
        synchronized (CloudServiceProxy.class) {
            if (sService == null) {
                throw new RemoteException("CloudService disconnected");
            }
            return sService;
        }
    }

    public CloudAccountInfo[] getCloudAccountInfos() throws RemoteException {
        // Every call fetches the binder anew, so after a reconnect the next call uses the new one.
        return getService().getCloudAccountInfos();
    }

    public CloudNodeInfo[] getCloudNodeInfos() throws RemoteException {
        return getService().getCloudNodeInfos();
    }

    public CloudNodeInfo[] getCloudNodeInfosByFilter(ICloudNodeFilter filter) throws RemoteException {
        return getService().getCloudNodeInfosByFilter(filter);
    }

    public Bundle doCommand(long accountId, int commandId, Bundle data) throws RemoteException {
        return getService().doCommand(accountId, commandId, data);
    }

    public CloudAccountInfo getCloudAccountInfoById(long accountId) throws RemoteException {
        return getService().getCloudAccountInfoById(accountId);
    }

    public CloudAccountInfo[] getCloudAccountInfosByType(String cloudType) throws RemoteException {
        return getService().getCloudAccountInfosByType(cloudType);
    }

    public long addAccount(CloudAccountInfo account) throws RemoteException {
        return getService().addAccount(account);
    }

    public boolean updateAccount(long accountId, CloudAccountInfo account) throws RemoteException {
        return getService().updateAccount(accountId, account);
    }

    public void removeAccount(long accountId) throws RemoteException {
        getService().removeAccount(accountId);
    }

    /** Results of requests made with this appid, through any proxy, go to cb. */
    public boolean registerCallback(String appid, ICloudServiceCallback cb) throws RemoteException {
        return getService().registerCallback(appid, cb);
    }

    public boolean unRegisterCallback(String appid) throws RemoteException {
        return getService().unRegisterCallback(appid);
    }

    public void reqThumbnail(String appid, long fileId, int width, int height) throws RemoteException {
        getService().reqThumbnail(appid, fileId, width, height);
    }

    public void reqQuota(String appid) throws RemoteException {
        getService().reqQuota(appid);
    }

    public void reqListFile(String appid, long folderId, boolean includeSub) throws RemoteException {
        getService().reqListFile(appid, folderId, includeSub);
    }

    public void reqLogoutCloud(String appid) throws RemoteException {
        getService().reqLogoutCloud(appid);
    }
}
