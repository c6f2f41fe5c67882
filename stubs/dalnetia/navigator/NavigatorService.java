/*
 * Stand-in for the Dalnetia navigator app (package dalnetia.navigator), which can't be had here:
 * its remote service (action dalnetia.navigator.exposure.remote.service). The user counts as signed
 * in while the navigator's system account (type com.popocloud.android.account) exists. Asked for a
 * token, it signs in the stand-in server's user without the app's own sign-in screens and sends
 * the account.add broadcast; signOut() drops the account and sends token.expired.
 */
package dalnetia.navigator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import dalnetia.navigator.exposure.aidl.ICallBack;
import dalnetia.navigator.exposure.aidl.IRemoteService;

import standin.DalnetiaApi;

public class NavigatorService extends Service {
    private static final String ACCOUNT_TYPE = "com.popocloud.android.account";

    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
        @Override
        public boolean isAuth(String clientId) {
            return account(NavigatorService.this) != null;
        }

        @Override
        public void getToken(String clientId, ICallBack callBack) {
            if (account(NavigatorService.this) == null) {
                AccountManager.get(NavigatorService.this).addAccountExplicitly(
                        new Account(DalnetiaApi.USER, ACCOUNT_TYPE), DalnetiaApi.PASSWORD, null);
            }
            sendBroadcast(new Intent("dalnetia.navigator.account.add"));
        }

        @Override
        public String getUserInfo(String token) {
            Account account = account(NavigatorService.this);
            return account == null ? "{}" : "{\"user\":{\"nickName\":\"" + account.name + "\"}}";
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** The user signs out at the navigator. */
    public static void signOut(Context context) {
        Account account = account(context);
        if (account != null) {
            AccountManager.get(context).removeAccountExplicitly(account);
        }
        context.sendBroadcast(new Intent("dalnetia.navigator.token.expired"));
    }

    private static Account account(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }
}
