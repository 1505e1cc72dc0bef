// Stand-in for the maker's multi-SIM MSimSmsManager, which the host lacks: it sends through the
// host's SmsManager of the given subscription.
package android.telephony;

import android.app.PendingIntent;

import java.util.ArrayList;

public class MSimSmsManager {
    private static final MSimSmsManager sInstance = new MSimSmsManager();

    public static MSimSmsManager getDefault() {
        return sInstance;
    }

    public void sendMultipartTextMessage(String destinationAddress, String scAddress,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents, int subscription) {
        SmsManager.getSmsManagerForSubscriptionId(subscription).sendMultipartTextMessage(
                destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
    }

    public String getServiceCenterAddress(int subscription) {
        return SmsManager.getSmsManagerForSubscriptionId(subscription).getSmscAddress();
    }
}
