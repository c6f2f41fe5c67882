package com.melrolia.cloudagent2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.melrolia.cloudagent2.service.CloudService;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.service.util.PermissionUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

/**
 * The host's part, which Android does on a device: grants the runtime permissions, binds CloudService
 * and every node service the manifest registers, and points the stand-ins at a fresh store folder.
 */
public final class Host {
    private Host() {
    }

    public static Application start() throws Exception {
        System.setProperty("standin.store", Files.createTempDirectory("store").toString());
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        shadow.grantPermissions(PermissionUtil.permissionList);
        shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
        bind(shadow, CloudService.class);
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(
                new Intent(CloudNodeUtil.META_DATA_NAME), 0)) {
            bind(shadow, Class.forName(info.serviceInfo.name).asSubclass(Service.class));
        }
        return app;
    }

    public static <T extends Service> T bind(ShadowApplication shadow, Class<T> serviceClass) {
        T service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent(service, serviceClass);
        shadow.setComponentNameAndServiceForBindService(
                new ComponentName(service, serviceClass), service.onBind(intent));
        return service;
    }

    /** A fresh local folder for a test's files. */
    public static File folder(String name) throws Exception {
        return Files.createTempDirectory(name).toFile();
    }
}
