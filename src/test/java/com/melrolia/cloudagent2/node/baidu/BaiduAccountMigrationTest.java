/*
 * Checks how the agent takes over a Baidu account from an earlier app. OldProvider answers at that
 * app's provider authority with no row, or one row built from sOldToken. setUpOldApp registers it
 * and a system account of the old type, before or after Host.start. One test expects the import at
 * first start; the other sends LOGIN_ACCOUNTS_CHANGED broadcasts to add, update and remove the
 * agent's account. Results are read through the agent's accounts of TYPE and the baidu_account_id
 * preference.
 */
package com.melrolia.cloudagent2.node.baidu;

import static com.melrolia.cloudagent2.Host.call;
import static com.melrolia.cloudagent2.Host.waitFor;
import static com.melrolia.cloudagent2.node.baidu.BaiduNodeTest.TYPE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old app's Baidu account: imported at first start, and mirrored from the system account. */
@RunWith(RobolectricTestRunner.class)
public class BaiduAccountMigrationTest {
    /**
     * The old app's system account; adding or removing it is what the tests vary.
     */
    private static final Account SYSTEM = new Account("olduser", "com.melrolia.cloud.baidu");
    /**
     * Volatile so that writes made where query runs and polls from the test thread see each other.
     */
    static volatile String sOldToken;
    static volatile int sQueries;

    /** The old app's account provider (host state). */
    public static class OldProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // RowBuilder.add by name fills only the columns the caller projected.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Counts every query, including ones that find no account.
            sQueries++;
            if (sOldToken != null) { // null: the old app has no Baidu account
                cursor.newRow().add("UserName", "olduser").add("CloudServerName", "Baidu").add("Accesstoken", sOldToken);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void setUpOldApp() {
        sOldToken = "old-token";
        sQueries = 0;
        // Registers the provider at the old app's authority, where the agent reads it.
        Robolectric.setupContentProvider(OldProvider.class, "com.melrolia.cloudagent.provider.cloudagent");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(SYSTEM);
    }

    private static CloudAccountInfo[] accounts() {
        try {
            // Rethrows as an AssertionError so that it can run inside waitFor lambdas.
            return call(() -> Host.agent().getCloudAccountInfosByType(TYPE));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static long prefAccountId(Application app) {
        // 0 when no Baidu account id is stored.
        return app.getSharedPreferences("baidu_account_id", Context.MODE_PRIVATE).getLong("baidu_account_id", 0);
    }

    @Test
    public void importsOldAccountOnceAndDropsSystemAccountWithoutOldLoginApp() throws Exception {
        setUpOldApp();
        Application app = Host.start();
        // The first account in an empty store gets id 1, and the system account is removed.
        waitFor(() -> prefAccountId(app) == 1 && AccountManager.get(app).getAccountsByType(SYSTEM.type).length == 0);
        assertEquals(1, accounts().length);
        assertEquals("old-token", accounts()[0].accessToken);
        assertEquals("olduser", accounts()[0].userName);
        assertEquals("olduser", accounts()[0].accountName); // the same user signing in again renews it
    }

    @Test
    public void systemAccountChangeAddsUpdatesAndLogsOut() throws Exception {
        // Started before the old app exists, so nothing is imported at first start.
        Application app = Host.start();
        setUpOldApp();
        sOldToken = null;
        Intent changed = new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        app.sendBroadcast(changed);
        waitFor(() -> sQueries == 1); // nothing found, nothing added
        sOldToken = "old-token";
        app.sendBroadcast(changed);
        waitFor(() -> prefAccountId(app) > 0);
        assertEquals("old-token", accounts()[0].accessToken);

        sOldToken = "new-token";
        app.sendBroadcast(changed);
        // A new token updates the stored account instead of adding one, so the count stays 1.
        waitFor(() -> "new-token".equals(accounts()[0].accessToken));
        assertEquals(1, accounts().length);

        AccountManager.get(app).removeAccountExplicitly(SYSTEM);
        app.sendBroadcast(changed);
        // Once the system account is removed, the id preference returns to 0 and the agent's
        // account is gone.
        waitFor(() -> prefAccountId(app) == 0 && accounts().length == 0);
    }
}
