package com.lge.safetycare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.android.providers.telephony.SmsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.HashMap;
import java.util.Map;

/** The phone's part around the app: free space, the SMS store and the services it runs. */
public class Host {
    /**
     * Lets AsyncQueryHandler work on its own worker thread, as on the phone, in place of
     * Robolectric's shadow, which completes each operation inside the call that starts it.
     */
    @Implements(AsyncQueryHandler.class)
    public static class RealAsyncQueryHandler {
    }

    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Free space on /data, in 4 KiB blocks. */
    public static void freeBlocks(int blocks) {
        ShadowStatFs.registerStats("/data", 1 << 20, blocks, blocks);
    }

    public static SmsStore smsStore() {
        SmsStore store = Robolectric.setupContentProvider(SmsStore.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms-sms", store);
        return store;
    }

    /** Lets the main looper and the app's worker threads (AsyncQueryHandler) finish their work. */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Runs each service that the app started, as the phone would, until none is left. */
    @SuppressWarnings("unchecked")
    public void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            ServiceController<? extends Service> controller = mRunning.get(component.getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
                mRunning.put(component.getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                mRunning.remove(component.getClassName());
                controller.destroy();
            }
        }
    }
}
