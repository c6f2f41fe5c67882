/*
 * Gives apps one process-wide instance that talks to a remote AIDL service in the host package to
 * check client credentials, fetch a token and look up a nickname. The constructor starts the
 * service once, and every request binds to it again. Each public request stores its arguments and
 * callback in fields, then binds with the matching ServiceConnection; the credential and token
 * requests first check that the package is installed. Once connected, each connection reads those
 * fields, makes one remote call, hands the result to the stored callback and unbinds itself.
 * Requests share these fields, so a second request of the same kind made before the first connects
 * overwrites the first's arguments.
 */
package dalnetia.navigator.exposure.sdk;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import dalnetia.navigator.exposure.aidl.ICallBack;
import dalnetia.navigator.exposure.aidl.IRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class TokenUtils {

    public static final String TAG = "TokenUtils";

    /**
     * Always the application context, because getInstance is the only caller of the constructor.
     */
    private Context mContext;

    private static final String PACKAGE_NAME_OF_NAVIGATOR = "dalnetia.navigator";
    private static final String BIND_ACTION = "dalnetia.navigator.exposure.remote.service";
    /**
     * Proxy from whichever connection connected last; it is replaced on every connect.
     */
    private IRemoteService iRemoteService;
    private IAuth mAuth;
    private IUserInfo mUserInfo;
    private ICallBack mCallBack;
    /**
     * Base64 of "clientID:clientSecret", written by isAuth and getTokenInfo and read by their
     * connections.
     */
    private String mClientID;
    private String mToken;
    /**
     * Explicit intent (action plus package) reused for startService and all three bindService
     * calls.
     */
    private Intent intent;
    private static TokenUtils tokenUtils;

    private TokenUtils(Context context) {
        mContext = context;
        initRemoteService();
    }

    /**
     * Starting the service in addition to binding keeps it running across the individual bind and
     * unbind cycles.
     */
    private void initRemoteService() {
        intent = new Intent();
        intent.setAction(BIND_ACTION);
        intent.setPackage(PACKAGE_NAME_OF_NAVIGATOR);
        mContext.startService(intent);
    }

    /**
     * Lazy singleton: only the first caller's context is used, and context arguments on later
     * calls are ignored.
     */
    public static TokenUtils getInstance(Context context) {
        if (tokenUtils == null) {
            tokenUtils = new TokenUtils(context.getApplicationContext());
        }
        return tokenUtils;
    }

    /**
     * Throws DalnetiaException with status 600 when the host package is missing; otherwise binds,
     * and the result arrives later through auth.isAuthenticator.
     */
    public void isAuth(String clientID, String clientSecret, IAuth auth)
            throws DalnetiaException {
        boolean condition = preGetTokenCondition();
        if (condition) {
            mAuth = auth;
            // For clientID "a" and secret "b", "a:b" encodes to "YTpi" followed by the newline
            // that Base64 adds without NO_WRAP, and the replace on the next step strips it.
            String clientIDTemp = clientID + ":" + clientSecret;
            mClientID = Base64.encodeToString(clientIDTemp.getBytes(), Base64.URL_SAFE);
            mClientID = mClientID.replace("\n", "");
            mContext.bindService(intent, mIsAuthServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Uses the same credential encoding as isAuth, but callBack is passed across the binder and
     * the remote side delivers the token through it.
     */
    public void getTokenInfo(String clientID, String clientSecret, ICallBack callBack)
            throws DalnetiaException {
        boolean condition = preGetTokenCondition();
        if (condition) {
            mCallBack = callBack;
            String clientIDTemp = clientID + ":" + clientSecret;
            mClientID = Base64.encodeToString(clientIDTemp.getBytes(), Base64.URL_SAFE);
            mClientID = mClientID.replace("\n", "");
            mContext.bindService(intent, mGetTokenServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unlike the other two requests, no installed-package check is made; the nickname reaches
     * iUserInfo in a Bundle under the key "nickname".
     */
    public void getNickName(String token, IUserInfo iUserInfo) {
        mUserInfo = iUserInfo;
        mToken = token;
        mContext.bindService(intent, mGetNickNameServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Never returns false: a missing package throws DalnetiaException instead.
     */
    public boolean preGetTokenCondition() throws DalnetiaException {
        return isAppInstalled(PACKAGE_NAME_OF_NAVIGATOR);
    }

    /**
     * getPackageInfo succeeding is enough to count the package as installed, and
     * NameNotFoundException becomes status 600.
     */
    private boolean isAppInstalled(String packageName) throws DalnetiaException {
        PackageManager pm = mContext.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            throw new DalnetiaException(DalnetiaException.STATUS_PACKAGE_NOT_INSTALL,
                    "Navigator is not be installed!");
        }
    }

    /**
     * Handles one isAuth request. It unbinds in finally, so the binding is released even after a
     * RemoteException.
     */
    ServiceConnection mIsAuthServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected");

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                Log.e(TAG, "onServiceConnected");
                iRemoteService = IRemoteService.Stub.asInterface(service);
                // A null proxy skips the callback, so mAuth is not called for that request.
                if (null != iRemoteService) {
                    boolean isAuth = iRemoteService.isAuth(mClientID);
                    mAuth.isAuthenticator(isAuth);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                mContext.unbindService(mIsAuthServiceConnection);
            }
        }
    };

    ServiceConnection mGetTokenServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected");

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                Log.e(TAG, "onServiceConnected");
                iRemoteService = IRemoteService.Stub.asInterface(service);
                if (null != iRemoteService) {
                    // Only starts the remote call; the token itself arrives through mCallBack.
                    iRemoteService.getToken(mClientID, mCallBack);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                mContext.unbindService(mGetTokenServiceConnection);
            }
        }
    };

    /**
     * If a RemoteException or malformed JSON occurs, it is only printed and mUserInfo is not
     * called; the unbind still runs.
     */
    ServiceConnection mGetNickNameServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected");

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                Log.e(TAG, "onServiceConnected");
                iRemoteService = IRemoteService.Stub.asInterface(service);
                if (null != iRemoteService) {
                    String userInfo = iRemoteService.getUserInfo(mToken);
                    Bundle bundle = new Bundle();
                    bundle.putString("nickname", parserNickName(userInfo));
                    mUserInfo.onReceive(bundle);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                mContext.unbindService(mGetNickNameServiceConnection);
            }
        }
    };

    /**
     * For '{"user":{"nickName":"Ann"}}' this returns "Ann". A reply without "user" yields an empty
     * string, while a "user" object lacking nickName throws JSONException.
     */
    private String parserNickName(String jStr) throws JSONException {
        JSONObject reply = new JSONObject(jStr);
        if (reply.has("user")) {
            JSONObject jsonObject = reply.getJSONObject("user");
            return jsonObject.getString("nickName");
        }
        return "";
    }
}
