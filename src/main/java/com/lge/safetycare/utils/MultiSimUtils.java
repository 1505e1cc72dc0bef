/*
 * Wraps the multi-SIM telephony and SMS managers. It reads system properties to tell whether the
 * device is set up for more than one SIM, sends multipart SMS on a given slot and reads per-slot
 * SIM data. Subscription ids are used as slot indexes, with -1 meaning none, and getIccDataValue
 * accepts only 0 to 2. getIccDataValue joins a slot's SIM serial number and subscriber id into one
 * string, which FrameworksUtils stores on sent rows for operators outside North America. The SIM
 * identifiers are logged only when the privacy flag is set.
 */
package com.lge.safetycare.utils;

import android.app.PendingIntent;
import android.os.SystemProperties;
import android.telephony.MSimSmsManager;
import android.telephony.MSimTelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lge.safetycare.LogConfig;

import java.util.ArrayList;

public class MultiSimUtils {
    public static int NOT_SUBSCRIPTION = -1;

    public static String KEY_SUBSCRIPTION = "subscription";

    public static int SUBSCRIPTION1 = 0;
    public static int SUBSCRIPTION2 = 1;
    public static int SUBSCRIPTION3 = 2;

    /**
     * These bounds take the values of SUBSCRIPTION1 and SUBSCRIPTION3 once, at class
     * initialization, and limit the range that getIccDataValue accepts.
     */
    public static int MIN_SUBSCRIPTION = SUBSCRIPTION1;
    public static int MAX_SUBSCRIPTION = SUBSCRIPTION3;

    /**
     * The properties are read again on every call. The case-insensitive dsds and dsda checks are
     * false for a null property, so when the config is unset only the boolean flags decide.
     */
    public static boolean isMultiSimEnabled() {
        boolean isMultiSimEnabled = false;

        String property = SystemProperties.get("persist.multisim.config");
        /*
         * Multi-SIM is enabled if any dual/triple SIM property is set
         * or persist.multisim.config is dsds or dsda
         */
        if (SystemProperties.getBoolean("ro.lge.capp_dualsim", false)
            || SystemProperties.getBoolean("ro.lge.mtk_dualsim", false)
            || (property != null && "dsds".equalsIgnoreCase(property))
            || "dsda".equalsIgnoreCase(property)
            || SystemProperties.getBoolean("ro.lge.mtk_triplesim", false)
            || SystemProperties.getBoolean("ro.lge.capp_triplesim", false)) {
            isMultiSimEnabled = true;
        }
        Log.d("MultiSimUtils", "[isMultiSimEnabled] isMultiSimEnabled=" + isMultiSimEnabled);

        return isMultiSimEnabled;
    }

    public static int getActiveSubscription() {
        int subscription = NOT_SUBSCRIPTION;

        // Returns the default subscription that MSimTelephonyManager reports, and logs it.
        subscription = MSimTelephonyManager.getDefault().getDefaultSubscription();
        Log.d("MultiSimUtils", "[getActiveSubscription] subscription="+subscription);

        return subscription;
    }

    /**
     * slotId is passed as the subscription argument; when no MSimSmsManager is available, the
     * message is dropped without an error.
     */
    public static void sendMultipartTextMessage(String destinationAddress, String scAddress,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents, int slotId) {
        Log.d("MultiSimUtils", "[sendMultipartTextMessage] subscription="+slotId);
        
        MSimSmsManager multiSimSmsManager = MSimSmsManager.getDefault();
        if (multiSimSmsManager != null) {
            multiSimSmsManager.sendMultipartTextMessage(destinationAddress, scAddress,
                parts, sentIntents, deliveryIntents, slotId);
        }
    }

    /**
     * Returns null when no MSimSmsManager is available, and that null is then passed to the send
     * as the service center.
     */
    public static String getServiceCenterAddress(int slotId) {
        String smsc = null;

        MSimSmsManager multiSimSmsManager = MSimSmsManager.getDefault();
        if (multiSimSmsManager != null) {
            smsc =  multiSimSmsManager.getServiceCenterAddress(slotId);
        }

        return smsc;
    }

    /**
     * Joins the serial number and then the subscriber id with no separator, skipping either one if
     * empty, so ABC and 123 give ABC123. An id outside MIN_SUBSCRIPTION to MAX_SUBSCRIPTION yields
     * an empty string and an error log.
     */
    public static String getIccDataValue(int subscriptionId) {
        String iccDataValue = "";

        if (subscriptionId >= MIN_SUBSCRIPTION && subscriptionId <= MAX_SUBSCRIPTION) {
            StringBuilder builder = new StringBuilder();

            String iccd = getSimSerialNumber(subscriptionId);
            if (!TextUtils.isEmpty(iccd)) {
                builder.append(iccd);
            }

            String imsi = getSubscriberId(subscriptionId);
            if (!TextUtils.isEmpty(imsi)) {
                builder.append(imsi);
            }

            if (LogConfig.getPrivacy()) {
                Log.d("MultiSimUtils", "[getIccDataValue]IccDataValue="+builder.toString());
            }
            iccDataValue = builder.toString();
        } else {
            Log.e("MultiSimUtils", "[getIccdataValue]invalid dataSubscription : " + subscriptionId);
        }

        return iccDataValue;
    }

    public static String getSimSerialNumber(int slotId) {
        String iccd = "";

        iccd = MSimTelephonyManager.getDefault().getSimSerialNumber(slotId);
        if (LogConfig.getPrivacy()) {
            Log.d("MultiSimUtils", "[getSimSerialNumber]subscription="+slotId+" iccd="+iccd);
        }

        return iccd;
    }

    public static String getSubscriberId(int slotId) {
        String imsi = "";

        imsi = MSimTelephonyManager.getDefault().getSubscriberId(slotId);
        if (LogConfig.getPrivacy()) {
            Log.d("MultiSimUtils", "[getSubscriberId]imsi=" + imsi);
        }

        return imsi;
    }

    public static boolean hasIccCard(int slotId) {
        boolean hasIccCard = false;

        hasIccCard = MSimTelephonyManager.getDefault().hasIccCard(slotId);
        Log.d("MultiSimUtils", "[hasIccCard]subscription="+slotId+" hasIccCard="+hasIccCard);

        return hasIccCard;
    }

    /**
     * Checks slots 0 to getPhoneCount() - 1 and stops at the first slot that has a card; a phone
     * count of zero gives false.
     */
    public static boolean hasIccCards() {
        boolean hasIccCards = false;
        int numPhones = MSimTelephonyManager.getDefault().getPhoneCount();

        for (int i = 0; i < numPhones; i++) {
            hasIccCards = hasIccCard(i);

            if (hasIccCards) {
                break;
            }
        }
        Log.d("MultiSimUtils", "[hasIccCards]hasIccCards="+hasIccCards);

        return hasIccCards;
    }
}
