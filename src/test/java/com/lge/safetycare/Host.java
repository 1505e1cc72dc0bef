/*
 * Models the phone around the app. Static helpers prepare the platform (free space, telephony
 * features and SMS provider, contacts), drain the loopers with settle and play the radio's sent
 * reports. The shadows declared here change Robolectric where it acts differently from the phone.
 * The only instance state, the map of running services, lets runServices keep a started service
 * alive across start commands until it stops itself, as Android does.
 */
package com.lge.safetycare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.android.providers.telephony.SmsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The phone's part around the app: free space, telephony and its SMS store, the services it runs, the radio. */
public class Host {
    /**
     * Lets AsyncQueryHandler work on its own worker thread, as on the phone, in place of
     * Robolectric's shadow, which completes each operation inside the call that starts it.
     */
    @Implements(AsyncQueryHandler.class)
    public static class RealAsyncQueryHandler {
    }

    /**
     * Lets an app that targets KitKat or older start a service by action alone, as the phone does;
     * Robolectric refuses such intents whatever the target.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class PhoneContextImpl extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            if (app().getApplicationInfo().targetSdkVersion > 19) {
                super.validateServiceIntent(service);
            }
        }
    }

    /**
     * The phone's SMS service for SmsManager's own lookups, which Robolectric leaves unserved:
     * the default manager sends on the default SMS subscription, over the radio (not IMS).
     */
    @Implements(SmsManager.class)
    public static class PhoneSmsManager extends ShadowSmsManager {
        @RealObject
        private SmsManager mReal;

        @Implementation
        protected int getSubscriptionId() {
            // mSubId is the id the manager was created for; the default manager holds
            // DEFAULT_SUBSCRIPTION_ID, which is resolved here to the default SMS subscription.
            int id = ReflectionHelpers.getField(mReal, "mSubId");
            return id == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID ? getDefaultSmsSubscriptionId() : id;
        }

        @Implementation
        protected boolean isImsSmsSupported() {
            return false;
        }
    }

    /**
     * Running service controllers keyed by class name. A second start of the same class reuses the
     * created instance, and only services that called stopSelf are removed and destroyed.
     */
    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Free space on /data, in 4 KiB blocks. */
    public static void freeBlocks(int blocks) {
        // ShadowStatFs uses 4096-byte blocks, so the total of 1 << 20 = 1,048,576 blocks is 4 GiB
        // and 100000 free blocks are about 390 MiB; free and available are set to the same count.
        ShadowStatFs.registerStats("/data", 1 << 20, blocks, blocks);
    }

    /** A phone with telephony and its SMS store. */
    public static SmsStore telephony() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // The same provider object is registered again under mms-sms, so both authorities read and
        // write one store.
        SmsStore store = Robolectric.setupContentProvider(SmsStore.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms-sms", store);
        return store;
    }

    /** Stores contacts for a service through the app's contacts provider. */
    public static void store(PrefConfig.SERVICE_TYPE type, String... numbers) {
        for (String number : numbers) {
            ContentValues values = new ContentValues();
            values.put("number", number);
            // EContactConfig.getUri picks the list for the service type by its ordinal; there is
            // one insert per number, in argument order.
            app().getContentResolver().insert(EContactConfig.getUri(type.ordinal()), values);
        }
    }

    /** Lets the main looper and the app's worker threads (AsyncQueryHandler) finish their work. */
    public static void settle() {
        // Work on one looper can post to another, such as a worker thread's reply back to the main
        // looper, so all loopers are idled in repeated passes rather than once.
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
        // getNextStartedService consumes each intent. Services started while this loop runs, such
        // as one service starting the next, are picked up by the same loop.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                // An intent with no component, started by action alone, is resolved through the
                // package manager to its declared service.
                ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            ServiceController<? extends Service> controller = mRunning.get(component.getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
                mRunning.put(component.getClassName(), controller);
            }
            // Settling after each start lets the service's queries and broadcasts finish before
            // its stopped state is checked.
            controller.withIntent(intent).startCommand(0, 1);
            settle();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                mRunning.remove(component.getClassName());
                controller.destroy();
            }
        }
    }

    /** The radio's sent report for the message being sent. */
    public static void radio(int resultCode) {
        // The report goes out as an ordered broadcast whose initial result code is resultCode,
        // which the app's receiver reads as the outcome of the send.
        app().sendOrderedBroadcast(new Intent("com.lge.safetycare.pending.SENT_SMS"), null, null, null,
                resultCode, null, null);
        settle();
    }

    /** Takes each SMS handed to the host's SmsManager ("address: text"), answering the radio's report. */
    public static List<String> sendAll(SmsManager manager, int resultCode) {
        ShadowSmsManager sms = shadowOf(manager);
        List<String> sent = new ArrayList<>();
        while (true) {
            // Multipart messages are checked first. The shadow keeps only the last message of each
            // kind, so each one is taken and cleared, and its report is answered before the next
            // is looked for. This relies on the app handing over its next text only after the
            // report for the current one.
            if (sms.getLastSentMultipartTextMessageParams() != null) {
                ShadowSmsManager.TextMultipartParams p = sms.getLastSentMultipartTextMessageParams();
                sent.add(p.getDestinationAddress() + ": " + String.join("", p.getParts()));
                sms.clearLastSentMultipartTextMessageParams();
            } else if (sms.getLastSentTextMessageParams() != null) {
                ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
                sent.add(p.getDestinationAddress() + ": " + p.getText());
                sms.clearLastSentTextMessageParams();
            } else {
                return sent;
            }
            radio(resultCode);
        }
    }
}
