/*
 * Caches one DalnetiaAccount session per account id in a static map shared by every instance,
 * building each session on first request from account info fetched through CloudServiceProxy.
 * hasLogin blocks the calling thread on a ConditionVariable until the SDK's isAuth callback
 * reports a result or the call throws. loginAccount builds a fresh account and registers it
 * through DalnetiaAccessUtil only when it is linked. logoutAccount asks the node service to log
 * out every account of the Dalnetia cloud type and drops each cached session. refreshAccessToken
 * and updateUserToken refresh tokens on cached sessions; only refreshAccessToken also stores the
 * new token.
 */
package com.melrolia.cloudagent2.node.dalnetia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeServiceProxy;

import dalnetia.navigator.exposure.sdk.DalnetiaException;
import dalnetia.navigator.exposure.sdk.IAuth;
import dalnetia.navigator.exposure.sdk.TokenUtils;

import java.util.HashMap;
import java.util.Map;

public class DalnetiaAccountManager {
    private static final String TAG = "DalnetiaAccountManager";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DalnetiaAccountManager sInstance = null;

    // cached account sessions, keyed by account id
    private static Map<Long, DalnetiaAccount> sessionList = new HashMap<Long, DalnetiaAccount>();

    /**
     * Read from TelephonyManager once, then shared by every session this class creates.
     */
    private static String sClientId = null;

    public static DalnetiaAccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new DalnetiaAccountManager();
        }
        return sInstance;
    }

    /**
     * Only the first call uses the context; later calls return the cached id even if a different
     * context is passed.
     */
    public static String getClientId(Context context) {
        if (sClientId == null) {
            TelephonyManager tManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            sClientId = tManager.getDeviceId();
        }
        return sClientId;
    }

    /**
     * On a cache miss, fetches the account info by id and builds and caches a session. Returns
     * null when no account matches or the proxy throws RemoteException. Nothing is cached in those
     * cases, so the next call tries again.
     */
    public synchronized DalnetiaAccount getAccountSession(Context context, long accountId) {
    	DalnetiaAccountManager accountManager = DalnetiaAccountManager.getInstance();
    	
    	DalnetiaAccount session = sessionList.get(accountId);
        if (session == null) {
            try {
            	Log.d(TAG, "create new session");
                CloudServiceProxy proxy = new CloudServiceProxy(context);
                CloudAccountInfo accountInfo = proxy.getCloudAccountInfoById(accountId);

                if (accountInfo != null) {
                	// The session receives the application context rather than the caller's
                	// context.
                	session = new DalnetiaAccount(context.getApplicationContext(), accountInfo, getClientId(context));
                	accountManager.addToList(accountId, session);
                } else {
                	Log.w(TAG, "getAccountSession(): Error, cannot find account");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return session;
    }

    private void addToList(long accountId, DalnetiaAccount account) {
        sessionList.put(Long.valueOf(accountId), account);
    }
    private void removeFromList(long accountId) {
        sessionList.remove(Long.valueOf(accountId));
    }

    /**
     * The answer travels through a Bundle because the anonymous callback can only capture final
     * locals. The call returns false when isAuth throws, since that path opens the lock without
     * storing a value.
     */
    public boolean hasLogin(final Context context) {
        Log.d(TAG, "> hasLogin(): ");
        // Starts closed, so block() below waits for either the callback or the exception path to
        // open it.
        final ConditionVariable waitLock = new ConditionVariable(false);
        final Bundle result = new Bundle();
        IAuth iAuth = new IAuth() {

            @Override
            public void isAuthenticator(boolean isAuthenticator) {
                Log.d(TAG, "hasLogin(): " + isAuthenticator);
                result.putBoolean("ret", isAuthenticator);
                waitLock.open();
            }
        };
        final TokenUtils instance = TokenUtils.getInstance(context);
        try {
            instance.isAuth(DalnetiaCloudConstants.DALNETIA_APPLICATION_ID,
                    DalnetiaCloudConstants.DALNETIA_APPLICATION_PASSWORD, iAuth);
        } catch (DalnetiaException e) {
            e.printStackTrace();
            waitLock.open();
        }

        // Returns at once if the lock was already opened, for example when the callback ran inside
        // isAuth.
        waitLock.block();

        boolean ret = result.getBoolean("ret", false);
        Log.d(TAG, "< hasLogin(): " + ret);

        return ret;
    }

    public boolean loginAccount(Context context) {
        // Login onto user account in Dalnetia server
    	Log.d(TAG, "loginAccount()");

        // Built without account info. isLinked alone decides whether the account is registered.
        DalnetiaAccount account = new DalnetiaAccount(context, getClientId(context));

        // A linked account is handed to DalnetiaAccessUtil but is not put in sessionList here;
        // getAccountSession creates its session later.
        if (account.isLinked()) {
            Log.i(TAG, "loginAccount(): add account success, add to cloud agent");
            
            DalnetiaAccessUtil accessUtil = new DalnetiaAccessUtil(context);
            accessUtil.addAccount(account);
            
            return true;
        } else {
            Log.e(TAG, "loginAccount(): Login failed!");
        }

        return false;
    }

    public void logoutAccount(Context context) {
        Log.v(TAG, "logoutAccount()");

        CloudAccountInfo[] cloudAccountInfos;
        try {
            CloudServiceProxy proxy = new CloudServiceProxy(context);
            cloudAccountInfos = proxy.getCloudAccountInfosByType(DalnetiaCloudConstants.DALNETIA_CLOUD_TYPE);

            // A RemoteException for one account skips only that account's removal, and the loop
            // goes on. A failure fetching the list ends the whole logout.
            for (CloudAccountInfo accountInfo : cloudAccountInfos) {
                Log.v(TAG, "logoutAccount(): accountId = "+accountInfo.id);

                Intent serviceIntent = new Intent();
                serviceIntent.setClass(context, DalnetiaCloudService.class);
                try {
                    CloudNodeServiceProxy nodeProxy = new CloudNodeServiceProxy(context, serviceIntent);
                    nodeProxy.logoutCloud(accountInfo.id);
                    
                    // Runs only after logoutCloud returns, so an account whose logout threw keeps
                    // its cached session.
                    removeFromList(accountInfo.id);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the session or creates it, refreshes its token, puts it back under the same id, and
     * then passes the new access token to DalnetiaAccessUtil. If no session can be found, nothing
     * happens.
     */
    public synchronized void refreshAccessToken(Context context, long accountId) {
		Log.d(TAG, "refreshDeviceToken()");
		
		DalnetiaAccountManager accountManager = DalnetiaAccountManager.getInstance();
		
    	DalnetiaAccount session = accountManager.getAccountSession(context, accountId);
    	if (session == null) {
    		Log.d(TAG, "refreshDeviceToken(): session is null");
    	} else {
    		session.refreshAccessToken(context, accountId);    	
    		accountManager.addToList(accountId, session);
        	
    		//Update the new access token
    		DalnetiaAccessUtil accessUtil = new DalnetiaAccessUtil(context);
    		accessUtil.updateToken(accountId, session.accessToken);
    	}
	}
    
    /**
     * Refreshes every cached session and returns true if at least one has a non-null access point
     * afterwards. For example, with two sessions where only one has an access point, it returns
     * true. It returns false when the cache is empty.
     */
    public boolean updateUserToken(Context context){
    	boolean ret = false;
    	
    	int size = sessionList.size();
		if (size <= 0) {
			return ret;
		}
		
		for (Map.Entry<Long, DalnetiaAccount> entry : sessionList.entrySet()) {
			DalnetiaAccount account = entry.getValue();
			long accountId = entry.getKey();
			
			//refresh token
			account.refreshAccessToken(context, accountId);
			if (account.getAccessPoint() != null) {
				ret = true;
			}						
		}
		
		return ret;
    }
}
