/*
 * Robolectric tests of what the CLOUD_AGENT_INIT broadcast does to the cloud node services. Each
 * test sends the broadcast through init, then reads each service's component state from the
 * package manager and checks whether CloudNodeUtil still lists it. The first test keeps the
 * default resources, the second swaps in VendorResources, and the third watches the picker
 * dialog's grid while the Google sign-in package is first absent and then installed.
 */
package com.melrolia.cloudagent2.node.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.GridView;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.node.baidu.BaiduCloudService;
import com.melrolia.cloudagent2.node.box.BoxCloudService;
import com.melrolia.cloudagent2.node.dropbox.DropboxCloudService;
import com.melrolia.cloudagent2.node.googledrive.GoogleDriveCloudService;
import com.melrolia.cloudagent2.node.kanbox.KanboxCloudService;
import com.melrolia.cloudagent2.node.kuaipan.KuaipanCloudService;
import com.melrolia.cloudagent2.node.onedrive.OneDriveService;
import com.melrolia.cloudagent2.node.sinavdisk.SinaVDiskService;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeInfo;
import com.melrolia.cloudagent2.ui.CloudListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;

@RunWith(RobolectricTestRunner.class)
public class NodeReceiversTest {
    /**
     * The vendor test expects these and SKT_NODES all disabled; the first test expects them all
     * enabled except the Google Drive service.
     */
    private static final Class<?>[] CN_NODES = { DropboxCloudService.class, GoogleDriveCloudService.class,
            OneDriveService.class, BoxCloudService.class };
    private static final Class<?>[] SKT_NODES = { BaiduCloudService.class, KanboxCloudService.class,
            KuaipanCloudService.class, SinaVDiskService.class };
    private Application app;

    /** A device whose vendor profile names a Chinese locale and the SKT carrier. */
    @Implements(Resources.class)
    public static class VendorResources extends ShadowResources {
        @Implementation
        protected void getValue(String name, TypedValue outValue, boolean resolveRefs) {
            outValue.type = TypedValue.TYPE_STRING;
            // Every named value resolves as a string: a name ending in Locale gives CN and any
            // other name gives SKT, so any setting read through getValue by name looks like the
            // vendor's.
            outValue.string = name.endsWith("Locale") ? "CN" : "SKT";
        }
    }

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    private void init() {
        app.sendBroadcast(new Intent("com.melrolia.cloudagent2.CLOUD_AGENT_INIT"));
        // sendBroadcast only queues the delivery on the main looper, so idling it is what runs the
        // receivers before the assertions that follow.
        ShadowLooper.idleMainLooper();
    }

    private int state(Class<?> service) {
        // A service whose state was never set reads as COMPONENT_ENABLED_STATE_DEFAULT, which is
        // why the first test asserts not-disabled rather than enabled.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, service));
    }

    private boolean listed(Class<?> service) {
        for (CloudNodeInfo node : CloudNodeUtil.getCloudNodeList(app)) {
            // Matches on the full class name of the component that each listed node's service
            // intent targets.
            if (node.getCloudServiceIntent().getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initLeavesNodesEnabledOnOtherDevices() {
        init();
        for (Class<?>[] nodes : new Class<?>[][] { CN_NODES, SKT_NODES }) {
            for (Class<?> node : nodes) {
                // Drive is exempt because on this host init disables it for lack of the Google
                // sign-in package, as pickerListsExactlyTheEnabledNodes asserts.
                if (node != GoogleDriveCloudService.class) {
                    assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(node));
                    assertTrue(listed(node));
                }
            }
        }
    }

    @Test
    @Config(shadows = VendorResources.class)
    public void initDisablesTheNodesOfCnAndSktDevices() {
        init();
        for (Class<?>[] nodes : new Class<?>[][] { CN_NODES, SKT_NODES }) {
            for (Class<?> node : nodes) {
                // Here Drive has no exemption: all eight services must be disabled and gone from
                // the list.
                assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(node));
                assertFalse(listed(node));
            }
        }
    }

    @Test
    public void pickerListsExactlyTheEnabledNodes() {
        Robolectric.setupActivity(CloudListActivity.class);
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.cloud_list);
        // Counted before any init has run, so it is the baseline; for example, 8 entries here must
        // become 7 after init disables Drive.
        int all = grid.getAdapter().getCount();

        init();   // no Google sign-in package on this host: the Drive node is switched off
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(GoogleDriveCloudService.class));
        // The same grid, without reopening the dialog, already shows one entry fewer, so its
        // adapter follows the component state.
        assertEquals(all - 1, grid.getAdapter().getCount());

        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf.login";
        shadowOf(app.getPackageManager()).installPackage(gsf);
        // With the sign-in package installed, a second init turns Drive back on and the open grid
        // returns to the full count.
        init();
        assertEquals(all, grid.getAdapter().getCount());
        // Reopening checks that a freshly built picker also shows every node.
        Robolectric.setupActivity(CloudListActivity.class);
        grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.cloud_list);
        assertEquals(all, grid.getAdapter().getCount());
    }
}
