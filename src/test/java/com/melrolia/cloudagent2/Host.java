package com.melrolia.cloudagent2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.melrolia.cloudagent2.receiver.DownloadUploadReceiver;
import com.melrolia.cloudagent2.service.CloudService;
import com.melrolia.cloudagent2.service.cache.CloudCacheManager;
import com.melrolia.cloudagent2.service.connection.CloudDownloadManager;
import com.melrolia.cloudagent2.service.connection.CloudOpenFileManager;
import com.melrolia.cloudagent2.service.connection.CloudUploadManager;
import com.melrolia.cloudagent2.service.schedule.ScheduleManager;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.service.util.PermissionUtil;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeServiceProxy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Android does on a device: grants the runtime permissions, binds CloudService
 * and every node service the manifest registers, and points the stand-ins at a fresh store folder.
 */
public final class Host {
    private static ICloudService sAgent;

    private Host() {
    }

    public static Application start() throws Exception {
        System.setProperty("standin.store", Files.createTempDirectory("store").toString());
        standin.LiveApi.install();
        standin.FoxCloudApi.install();
        standin.KuaipanApi.install();
        standin.DriveApi.install();
        standin.BoxApi.install();
        standin.KanboxApi.install();
        standin.DalnetiaApi.install();
        Application app = RuntimeEnvironment.getApplication();
        // This runs before any binding, so the services created below meet new providers and
        // cleared singletons.
        freshProcess(app);
        ShadowApplication shadow = shadowOf(app);
        shadow.grantPermissions(PermissionUtil.permissionList);
        // bindService then calls onServiceConnected at once, so a bind completes without idling
        // the looper.
        shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
        shadow.setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        sAgent = ICloudService.Stub.asInterface(bind(shadow, CloudService.class));
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(
                new Intent(CloudNodeUtil.META_DATA_NAME), 0)) {
            // Every registered node service class must be on the test classpath, or Class.forName
            // throws.
            bind(shadow, Class.forName(info.serviceInfo.name).asSubclass(Service.class));
        }
        // the Dalnetia navigator app, which the Dalnetia node binds by action and package
        PackageInfo navigator = new PackageInfo();
        navigator.packageName = "dalnetia.navigator";
        navigator.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(navigator);
        // The intent carries the package because the node binds by both action and package.
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent("dalnetia.navigator.exposure.remote.service")
                .setPackage(navigator.packageName), new ComponentName(navigator.packageName, "NavigatorService"),
                Robolectric.setupService(dalnetia.navigator.NavigatorService.class).onBind(null));
        // the process-wide caches outlive one test's application
        CloudNodeUtil.updateCloudNode(app);
        CloudNodeUtil.updateCloudAccount(app);
        return app;
    }

    /**
     * Drops the agent's singletons and proxy bindings and makes its providers anew, as a new
     * process starts (a transfer thread of the last test may still reach the old ones).
     */
    static void freshProcess(Application app) throws Exception {
        // Every provider the manifest declares is created again under its own authority.
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class),
                    info.authority);
        }
        for (Class<?> c : new Class<?>[] { CloudDownloadManager.class, CloudUploadManager.class,
                CloudCacheManager.class, CloudOpenFileManager.class, ScheduleManager.class }) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields holding an instance of the class itself are cleared. Other
                // statics keep their values.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // These fields are found by name, so renaming them breaks this with NoSuchFieldException.
        Field bound = CloudServiceProxy.class.getDeclaredField("sBoundContext");
        bound.setAccessible(true);
        bound.set(null, null);
        Field connections = CloudNodeServiceProxy.class.getDeclaredField("sConnections");
        connections.setAccessible(true);
        ((Map<?, ?>) connections.get(null)).clear();
    }

    /** The agent's binder, as a client app holds it after binding CloudService. */
    public static ICloudService agent() {
        return sAgent;
    }

    private static IBinder bind(ShadowApplication shadow, Class<? extends Service> serviceClass) {
        Service service = Robolectric.setupService(serviceClass);
        // The binder is taken from onBind and registered under an explicit component intent, the
        // form client binds use here.
        IBinder binder = service.onBind(new Intent(service, serviceClass));
        ComponentName component = new ComponentName(service, serviceClass);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
        return binder;
    }

    /**
     * Waits until the agent's transfers have ended (it then disables its network receiver), so that
     * none outlives its test and writes into the next one's provider.
     */
    public static void awaitTransfersEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName(app, DownloadUploadReceiver.class);
        // This waits at most 600 × 100 ms = 60 s and returns without failing if transfers are
        // still running then.
        for (int i = 0; i < 600 && app.getPackageManager().getComponentEnabledSetting(receiver)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    /** A fresh local folder for a test's files. */
    public static File folder(String name) throws Exception {
        return Files.createTempDirectory(name).toFile();
    }

    /** Runs a client call off the main thread, as a client's binder call would be. */
    public static <T> T call(Callable<T> job) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(job);
        // Polling with waitFor keeps the main looper running. A plain get would hang any job that
        // waits on main-thread work.
        waitFor(result::isDone);
        return result.get();
    }

    /** A client call that answers through the callback only. */
    public interface Job {
        void run() throws Exception;
    }

    /** Runs a client call that returns nothing off the main thread, as call does. */
    public static void run(Job job) throws Exception {
        call(() -> {
            job.run();
            return null;
        });
    }

    /** The next result of that name in a test's callback queue ({name, values...}); others are skipped. */
    public static Object[] await(BlockingQueue<Object[]> results, String name) throws Exception {
        Object[][] found = new Object[1][];
        waitFor(() -> {
            Object[] r = results.poll();
            // Results with another name are polled and dropped. The assignment stores the match,
            // and its "!= null" is always true.
            return r != null && r[0].equals(name) && (found[0] = r) != null;
        });
        return found[0];
    }

    /** Waits for the condition while the main looper's clock runs (the agent relays progress once a second). */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // The limit is 120 s of real time. Each round advances the looper clock by 100 ms and
        // sleeps 10 ms.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Writes size random bytes (the same for a size) to the file and returns them. */
    public static byte[] write(File file, int size) throws Exception {
        byte[] content = new byte[size];
        // Seeding with size makes the same size always give the same bytes.
        new Random(size).nextBytes(content);
        FileUtils.writeByteArrayToFile(file, content);
        return content;
    }

    /** The _id of the row of that path in a node's file table, or -1. */
    public static long rowId(Uri files, String path) {
        String id = column(files, "_data", path, "_id");
        // A non-numeric _id throws NumberFormatException.
        return id == null ? -1 : Long.parseLong(id);
    }

    /** A column of the first row where key matches value, or null. */
    public static String column(Uri table, String key, Object value, String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, new String[] { column },
                key + "=?", new String[] { String.valueOf(value) }, null)) {
            // A null cursor or no matching row gives null.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
