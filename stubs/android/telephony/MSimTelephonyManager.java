// Stand-in for the maker's multi-SIM MSimTelephonyManager, which the host lacks: it answers from the
// host's TelephonyManager for each subscription.
package android.telephony;

import android.app.ActivityThread;
import android.content.Context;

public class MSimTelephonyManager {
    private static final MSimTelephonyManager sInstance = new MSimTelephonyManager();

    public static MSimTelephonyManager getDefault() {
        return sInstance;
    }

    private static TelephonyManager host(int subscription) {
        TelephonyManager tm = (TelephonyManager) ActivityThread.currentApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return subscription < 0 ? tm : tm.createForSubscriptionId(subscription);
    }

    public boolean isMultiSimEnabled() {
        return host(-1).getPhoneCount() > 1;
    }

    public int getPhoneCount() {
        return host(-1).getPhoneCount();
    }

    public int getDefaultSubscription() {
        return SubscriptionManager.getDefaultSubscriptionId();
    }

    public String getSimSerialNumber(int subscription) {
        return host(subscription).getSimSerialNumber();
    }

    public String getSubscriberId(int subscription) {
        return host(subscription).getSubscriberId();
    }

    public String getLine1Number(int subscription) {
        return host(subscription).getLine1Number();
    }

    public boolean hasIccCard(int subscription) {
        return host(subscription).hasIccCard();
    }
}
