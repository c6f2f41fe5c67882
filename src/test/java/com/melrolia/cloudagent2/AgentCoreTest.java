/*
 * Robolectric tests that drive the agent from a client's side: its account list, cloud picker,
 * permission screen, service binder, content provider, transfer list and file cache. Before each
 * test, setUp calls Host.start, which grants permissions, binds CloudService and every node
 * service, and rebuilds the providers. Client answers come back through the binder from Host.agent
 * or through CloudServiceProxy. UI checks build activities and read their adapters, dialogs and
 * shadows. Expected node counts come from CloudNodeUtil rather than fixed numbers, so each check
 * holds for whatever node services the manifest registers.
 */
package com.melrolia.cloudagent2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Xml;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.melrolia.cloudagent2.node.dropbox.DropboxCloudConstants;
import com.melrolia.cloudagent2.service.cache.CloudCacheManager;
import com.melrolia.cloudagent2.service.connection.DownloadUploadInfo;
import com.melrolia.cloudagent2.service.connection.UploadInfo;
import com.melrolia.cloudagent2.service.util.AppidContext;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.service.util.PermissionUtil;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.ICloudNodeFilter;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeInfo;
import com.melrolia.cloudagent2.ui.AccountListActivity;
import com.melrolia.cloudagent2.ui.CloudListActivity;
import com.melrolia.cloudagent2.ui.DownloadUploadFragment;
import com.melrolia.cloudagent2.ui.DownloadUploadListActivity;
import com.melrolia.cloudagent2.ui.DownloadUploadListAdapter;
import com.melrolia.cloudagent2.ui.PermissionDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AgentCoreTest {
    /**
     * The application returned by Host.start; tests use it for strings, system services and the
     * content resolver.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // This must run before each test so that Host.agent() returns the binder bound for this
        // test and the providers are newly made.
        app = Host.start();
    }

    /** Accepts only the nodes of one cloud type. */
    private static ICloudNodeFilter.Stub only(final String cloudType) {
        // The filter is an AIDL stub, so it can be wrapped in a Messenger or passed across the
        // binder; contain accepts a node whose cloudType equals the given string, so only("x")
        // rejects a node of type "y".
        return new ICloudNodeFilter.Stub() {
            @Override
            public boolean contain(CloudNodeInfo node) {
                return node.cloudType.equals(cloudType);
            }
        };
    }

    @Test
    public void accountListShowsNoAccountRowAndRefreshesAsItOpens() throws Exception {
        // With no account, the adapter holds one placeholder row carrying the no-account string
        // rather than being empty.
        AccountListActivity activity = Robolectric.setupActivity(AccountListActivity.class);
        assertEquals(1, activity.getListAdapter().getCount());
        assertEquals(app.getString(R.string.account_detail_no_account), activity.getListAdapter().getItem(0));

        CloudAccountInfo info = new CloudAccountInfo();
        info.cloudType = DropboxCloudConstants.DROPBOX_CLOUD_TYPE;
        info.accountName = "user";
        info.accessToken = "oauth2:";
        info.refreshToken = "token";
        // addAccount goes through the agent binder and returns the new row id, which the row click
        // below must carry as the accountId extra.
        long id = Host.agent().addAccount(info);
        ShadowLooper.idleMainLooper(); // the list shows the new account, whose row opens it
        // performItemClick returns true only when a click listener is set, so this also checks
        // that the account row is clickable.
        assertTrue(activity.getListView().performItemClick(null, 0, 0));
        assertEquals(id, shadowOf(activity).getNextStartedActivity().getLongExtra("accountId", 0));
        // Once the account is removed and the looper idles, the list falls back to the
        // placeholder, which shows the activity follows account changes rather than loading once.
        Host.agent().removeAccount(id);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.account_detail_no_account), activity.getListAdapter().getItem(0));
    }

    @Test
    public void cloudPickerListsTheNodesTheClientFilterAccepts() {
        // The expected count comes from the same node registry the picker reads.
        CloudNodeInfo[] nodes = CloudNodeUtil.getCloudNodeList(app);
        Robolectric.setupActivity(CloudListActivity.class);
        // The picker shows its grid in a dialog rather than in the activity's content view, so the
        // grid is found through the latest dialog.
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.cloud_list);
        assertEquals(nodes.length, grid.getAdapter().getCount());

        Intent intent = new Intent(app, CloudListActivity.class)
                .putExtra("filter", new Messenger(only(nodes.length > 0 ? nodes[0].cloudType : "none")));
        Robolectric.buildActivity(CloudListActivity.class, intent).setup();
        grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.cloud_list);
        assertEquals(nodes.length > 0 ? 1 : 0, grid.getAdapter().getCount());
    }

    @Test
    public void cloudPickerOfflineShowsNetworkDialog() {
        // Every network the connectivity manager reports is marked disconnected, so the picker
        // finds no connection when it is created.
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        Activity activity = Robolectric.setupActivity(CloudListActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cloud_agent_tips), shadowOf(dialog).getTitle().toString());
        // Idling the main looper after the click lets posted work run before isFinishing is
        // checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedForAndServiceCallsOnlyNotify() throws Exception {
        // With the permissions denied, the binder call is refused: it returns null and posts the
        // permission notification instead.
        shadowOf(app).denyPermissions(PermissionUtil.permissionList);
        Bundle data = new Bundle();
        data.putString("cloudType", "any");
        data.putInt("supportFlag", 1);
        // The command bundle carries both cloudType and supportFlag; its answer is null here only
        // because permissions are missing, as the proxy test gets an answer with the same bundle.
        assertNull(Host.agent().doCommand(0, 101, data));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(PermissionUtil.ID_PERMISSION_NOTIFICATION));

        // Opening the permission screen clears the notification and requests the whole permission
        // list in one request.
        PermissionDialogActivity activity = Robolectric.setupActivity(PermissionDialogActivity.class);
        assertNull(shadowOf(nm).getNotification(PermissionUtil.ID_PERMISSION_NOTIFICATION));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PermissionUtil.permissionList, request.requestedPermissions);

        shadowOf(app).grantPermissions(PermissionUtil.permissionList);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // reads as granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        shadowOf(app).denyPermissions(PermissionUtil.permissionList);
        activity = Robolectric.setupActivity(PermissionDialogActivity.class);
        request = shadowOf(activity).getLastRequestedPermission();
        // Setting just the first entry to PERMISSION_DENIED is enough for the activity not to
        // report RESULT_OK; the reused array still matches the request's length.
        granted[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertFalse(shadowOf(activity).getResultCode() == Activity.RESULT_OK);
    }

    @Test
    public void clientGetsAccountAndNodeAnswersThroughTheProxy() throws Exception {
        // A fresh application holds no accounts, so the first answer is an empty array.
        CloudServiceProxy proxy = new CloudServiceProxy(app);
        assertEquals(0, proxy.getCloudAccountInfos().length);
        CloudNodeInfo[] nodes = proxy.getCloudNodeInfos();
        assertEquals(CloudNodeUtil.getCloudNodeList(app).length, nodes.length);
        String type = nodes.length > 0 ? nodes[0].cloudType : "none";
        // The filter travels across the binder, and the same single-match expectation as in the
        // picker test applies.
        assertEquals(nodes.length > 0 ? 1 : 0, proxy.getCloudNodeInfosByFilter(only(type)).length);

        Bundle data = new Bundle();
        data.putString("cloudType", type);
        data.putInt("supportFlag", 1);
        Bundle result = proxy.doCommand(0, 101, data);
        // With supportFlag 1, isSupport mirrors the first node's rootIsReadOnly, and it is
        // expected false when no node is installed.
        assertEquals(nodes.length > 0 && nodes[0].privateInfo.rootIsReadOnly, result.getBoolean("isSupport"));
        // Without supportFlag the command gives no answer, and the proxy returns null.
        data.remove("supportFlag");
        assertNull(proxy.doCommand(0, 101, data));
    }

    @Test
    public void providerKeepsRowsOfEveryTable() {
        ContentResolver resolver = app.getContentResolver();
        // Each of the five tables is paired by index with a text column it accepts, so the same
        // insert, update, query and delete cycle runs on each.
        Uri[] tables = { CloudContract.Account.CONTENT_URI, CloudContract.Download.CONTENT_URI,
                CloudContract.Upload.CONTENT_URI, CloudContract.Thumbnail.CONTENT_URI,
                CloudContract.FileCache.CONTENT_URI };
        String[] columns = { "DisplayName", "SourcePath", "SourcePath", "CachePath", "CachePath" };
        for (int i = 0; i < tables.length; i++) {
            ContentValues values = new ContentValues();
            values.put(columns[i], "a");
            assertNotNull(resolver.insert(tables[i], values));
            values.put(columns[i], "b");
            // An update with no selection touches every row, so a count of 1 also shows that the
            // table held no other row.
            assertEquals(1, resolver.update(tables[i], values, null, null));
            try (Cursor cursor = resolver.query(tables[i], new String[] { columns[i] }, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("b", cursor.getString(0));
            }
            // Deleting by the updated value confirms the update was stored and leaves the table
            // empty again.
            assertEquals(1, resolver.delete(tables[i], columns[i] + "=?", new String[] { "b" }));
        }
    }

    @Test
    public void deletingOneUploadRowDeletesOnlyItsLocalFile() throws Exception {
        File folder = Host.folder("uploads");
        File[] files = { new File(folder, "a"), new File(folder, "b") };
        Uri[] rows = new Uri[2];
        for (int i = 0; i < 2; i++) {
            assertTrue(files[i].createNewFile());
            ContentValues values = new ContentValues();
            values.put("LocalFilePath", files[i].getPath());
            values.put("Status", 0);
            // Both rows ask for their local file to be deleted with the row, so a delete that
            // reached both rows would remove both files.
            values.put("Param", "deleteLocalAfterUploadSuccess=true=B;");
            rows[i] = app.getContentResolver().insert(CloudContract.Upload.CONTENT_URI, values);
        }
        // The delete targets the first row's own URI; the selection Status=0 also matches the
        // second row, which must survive.
        app.getContentResolver().delete(rows[0], "Status=?", new String[] { "0" });
        assertFalse(files[0].exists());
        assertTrue(files[1].exists());
    }

    @Test
    public void transferListOpensFromEachNotificationAction() {
        // Both notification actions must resolve through the manifest and open the same list
        // activity.
        for (String action : new String[] { CloudAgent.ACTION_DOWNLOAD_LIST, CloudAgent.ACTION_UPLOAD_LIST }) {
            Intent intent = new Intent(action);
            // resolveActivity returns null when no activity declares the action, so this checks
            // the manifest's intent filter.
            assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
            // The explicit class lets buildActivity start the activity while the action still
            // picks which list it shows.
            intent.setClass(app, DownloadUploadListActivity.class);
            Activity activity = Robolectric.buildActivity(DownloadUploadListActivity.class, intent).setup().get();
            // Idling lets the fragment transaction commit before the fragment is looked up.
            ShadowLooper.idleMainLooper();
            assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content)
                    instanceof DownloadUploadFragment);
            assertNotNull((ListView) activity.findViewById(R.id.listview));
        }
    }

    @Test
    public void aFailedOperationFailsItsWholeBatch() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The update expects two rows but can match only the row inserted just before it, so the
        // batch throws.
        ops.add(ContentProviderOperation.newInsert(CloudContract.Upload.CONTENT_URI).withValue("SourcePath", "a").build());
        ops.add(ContentProviderOperation.newUpdate(CloudContract.Upload.CONTENT_URI).withValue("SourcePath", "b")
                .withExpectedCount(2).build());
        assertThrows(OperationApplicationException.class,
                () -> app.getContentResolver().applyBatch("com.melrolia.cloudagent2", ops));
        // Host.column returns null when no row has SourcePath "a", which shows the insert was
        // undone along with the failed update.
        assertNull(Host.column(CloudContract.Upload.CONTENT_URI, "SourcePath", "a", "_id"));
    }

    @Test
    public void openingAFileWithNoRowAnswersAFailure() throws Exception {
        CloudAccountInfo info = new CloudAccountInfo();
        info.cloudType = DropboxCloudConstants.DROPBOX_CLOUD_TYPE;
        info.accountName = "user";
        // AppidContext ties the call to the new account's id, and the callback set on it receives
        // the open-file answer.
        AppidContext context = new AppidContext(app, Host.agent().addAccount(info));
        // A one-element array lets the anonymous callback write the status; -1 marks that no
        // answer arrived.
        int[] status = { -1 };
        context.setCallback(new CloudServiceCallback() {
            @Override
            public void resOpenFile(String a, int s, String path, long id, String mime, boolean stream, String t) {
                status[0] = s;
            }
        });
        // No cache row exists for the id asked for, so getFileCache answers through resOpenFile
        // with status 1.
        CloudCacheManager.getInstance(app).getFileCache(context, 12345, "task", "text/plain", 1);
        assertEquals(1, status[0]);
    }

    @Test
    public void aNodeWithoutCloudTypeMatchesNoType() throws Exception {
        XmlPullParser xml = Xml.newPullParser(); // the node package's meta-data names no cloudType
        xml.setInput(new StringReader("<cloud-node/>"));
        // Each XmlResourceParser call is forwarded by name and parameter types to the plain pull
        // parser, and close, which XmlPullParser lacks, returns null without forwarding.
        XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { XmlResourceParser.class }, (p, m, args) -> m.getName().equals("close") ? null
                        : XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(xml, args));
        PackageInfo node = new PackageInfo();
        node.packageName = "untyped.node";
        shadowOf(app.getPackageManager()).installPackage(node);
        // Resources registered for the package make the node lookup read its meta-data XML from
        // the parser above, whatever resource id it asks for.
        ShadowPackageManager.resources.put(node.packageName, new Resources(app.getAssets(), null, null) {
            @Override
            public XmlResourceParser getXml(int id) {
                return parser;
            }
        });
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = node.packageName;
        service.serviceInfo.name = "untyped.node.NodeService";
        service.serviceInfo.metaData = new Bundle();
        // The meta-data holds a resource id, but its value does not matter because getXml ignores
        // the id.
        service.serviceInfo.metaData.putInt(CloudNodeUtil.META_DATA_NAME, 1);
        // The count is taken before the service is registered, so the assertion can expect exactly
        // one more.
        int nodes = CloudNodeUtil.getCloudNodeList(app).length;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(CloudNodeUtil.META_DATA_NAME), service);
        // updateCloudNode re-reads the registered node services into the cached list that
        // getCloudNodeList returns.
        CloudNodeUtil.updateCloudNode(app);
        assertEquals(nodes + 1, CloudNodeUtil.getCloudNodeList(app).length);
        // The untyped node is listed, yet a lookup by the type "none" still finds no node.
        assertNull(CloudNodeUtil.getCloudNode(app, "none"));
    }

    /**
     * Builds the transfer list in upload mode, as the upload notification action opens it.
     */
    private Activity transferList() {
        Intent intent = new Intent(CloudAgent.ACTION_UPLOAD_LIST).setClass(app, DownloadUploadListActivity.class);
        return Robolectric.buildActivity(DownloadUploadListActivity.class, intent).setup().get();
    }

    @Test
    public void transferListViewMadeAgainKeepsOneObserver() {
        Activity activity = transferList();
        // The observers on the upload table after setup are the baseline.
        int observers = shadowOf(app.getContentResolver()).getContentObservers(CloudContract.Upload.CONTENT_URI).size();
        Fragment fragment = activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Detaching and attaching destroy and recreate the fragment's view while keeping the
        // fragment, and commitNow applies each step at once, so the observer count is read after
        // both steps.
        activity.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertEquals(observers,
                shadowOf(app.getContentResolver()).getContentObservers(CloudContract.Upload.CONTENT_URI).size());
    }

    @Test
    public void recycledRowKeepsItsIconWhenTheEarlierThumbnailTaskEnds() throws Exception {
        // One image path, which starts a thumbnail task, and one text path, which takes a fixed
        // icon; neither file exists.
        ArrayList<DownloadUploadInfo> items = new ArrayList<>();
        for (String name : new String[] { "/no/such/a.jpg", "/no/such/b.txt" }) {
            UploadInfo item = new UploadInfo();
            item.localFilePath = name;
            item.status = 20001;
            items.add(item);
        }
        DownloadUploadListAdapter adapter = new DownloadUploadListAdapter(transferList(), items,
                DownloadUploadFragment.TYPE.UPLOAD);
        FrameLayout parent = new FrameLayout(app);
        View row = adapter.getView(0, null, parent); // starts the local thumbnail task
        adapter.getView(1, row, parent); // the view is recycled for the text file
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the latch counts down
        // only after the tasks queued before it have run.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Idling lets any result the thumbnail task posted to the main thread be applied before
        // the icon is read.
        ShadowLooper.idleMainLooper();
        // The row now shows the text file, so its icon tag must still be the text icon after the
        // earlier image task has ended.
        assertEquals(R.drawable.ic_type_text, ((ImageView) row.findViewById(R.id.img_icon)).getTag());
    }
}
