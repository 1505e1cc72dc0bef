/*
 * Classifies the carrier and messaging setup from build properties, a Settings.System value and
 * operator codes. The region checks consult the messaging-package setting first and otherwise
 * match the operator code case-insensitively. isGlobalOperators is the complement of the Korea and
 * North America checks unless that setting forces it. The Settings reads reach the context through
 * SafetyCareApp's static instance, so they need the application to have been created.
 */
package com.lge.safetycare;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CarrierConfig {

    private static final String[][] GLOBAL_OPERATORS = {
        {"TESTBED", "KR", "450", "00"},
        {"KT", "KR", "450", "08"},
        {"SKT", "KR", "450", "05"}
    };

    // Reads the build-time country from SystemProperties - ro.build.target_country
    public static String getBuildtimeCountryCode() {
        // SystemProperties.get returns an empty string, not null, when the property is unset.
        final String country = SystemProperties.get("ro.build.target_country");
        Log.v("CarrierConfig", "[getBuildtimeCountryCode] country=" + country);
        return country;
    }

    /**
     * Same property read for the operator, with one alias: BM in any letter case is reported as
     * SPR, so callers never get BM from this method.
     */
    public static String getBuildtimeOperatorCode() {
        String operator = SystemProperties.get("ro.build.target_operator");

        if ("BM".equalsIgnoreCase(operator)) {
            Log.v("CarrierConfig", "[getBuildtimeOperatorCode] " + operator + " is changed to SPR");
            operator = "SPR";
        }
        Log.v("CarrierConfig", "[getBuildtimeOperatorCode] operator=" + operator);
        return operator;
    }

    public static boolean isDisasterSupported(Context context) {
        boolean retVal = true;

        getBuildtimeOperatorCode();
        getBuildtimeCountryCode();

        // The result depends only on the version-code variant chosen in SafetyCareApp, and
        // getApplication must already be non-null here.
        if(SafetyCareApp.getApplication().isRemoveDisasterVersion()) {
            retVal =  false;
        }

        return retVal;
    }

    /**
     * A messaging-package setting of lgusmms decides true whatever the operator. Otherwise a fixed
     * list of codes matches, and TRF matches only on a CDMA phone; for example, TRF on a GSM
     * device gives false. A null operator matches nothing, because equalsIgnoreCase with null
     * returns false.
     */
    public static boolean isNorthAmericaOperators(String operator) {
        boolean retValue = false;

        String packageName = Settings.System.getString(SafetyCareApp.getApplication().getApplicationContext()
                .getContentResolver(), "android.msg.package.distinction");

        Log.d("CarrierConfig", "[isNorthAmericaOperators] packageName=" + packageName);

        if ("lgusmms".equalsIgnoreCase(packageName)) {
            retValue = true;
        } else {
            if ("ACG".equalsIgnoreCase(operator) || "BM".equalsIgnoreCase(operator)
                    || "CRK".equalsIgnoreCase(operator)
                    || "MPCS".equalsIgnoreCase(operator) || "SPR".equalsIgnoreCase(operator)
                    || "USC".equalsIgnoreCase(operator) || "VZW".equalsIgnoreCase(operator)) {
                retValue = true;
            } else if ("TRF".equalsIgnoreCase(operator)) {
                // The phone type is read at call time, so TRF can classify differently from one
                // device to another.
                if (TelephonyManager.getDefault().getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    retValue = true;
                }
            }
            Log.d("CarrierConfig", "[isNorthAmericaOperators] retValue=" + retValue);
        }

        return retValue;
    }

    public static boolean isKoreaOperators(String operator) {
        boolean retValue = false;

        // A plain string match with no Settings read; LGU counts as Korean here.
        if ("KT".equalsIgnoreCase(operator) || "SKT".equalsIgnoreCase(operator) || "LGU".equalsIgnoreCase(operator)) {
            retValue = true;
        }

        Log.d("CarrierConfig", "[isKoreaOperators] retValue=" + retValue);

        return retValue;
    }


    /**
     * A globalmessage setting makes this true at once. Otherwise it is true exactly when the
     * operator is neither Korean nor North American; for example, VDF gives true and KT false. The
     * fallback reads the Settings value again inside isNorthAmericaOperators, so with lgusmms set
     * every operator counts as non-global.
     */
    public static boolean isGlobalOperators(String operator) {
        boolean retValue = false;

        String packageName = Settings.System.getString(SafetyCareApp.getApplication().getApplicationContext()
                .getContentResolver(), "android.msg.package.distinction");

        Log.d("CarrierConfig", "[isGlobalOperators] packageName=" + packageName);

        if ("globalmessage".equalsIgnoreCase(packageName)) {
            retValue = true;
        } else {
            if (!isKoreaOperators(operator) && !isNorthAmericaOperators(operator)) {
                retValue = true;
            }

            Log.d("CarrierConfig", "[isGlobalOperators] retValue=" + retValue);
        }
        return retValue;
    }

    public static boolean isNGMSupported(String operator) {
        boolean retValue = false;

        // Only VZW enables this, compared case-insensitively.
        if ("VZW".equalsIgnoreCase(operator)) {
            retValue = true;
        }

        Log.d("CarrierConfig", "[isNGMSupported] retValue=" + retValue);

        return retValue;
    }

    /**
     * True only when the messaging-package setting is unifiedmessage; an unset value reads as null
     * and gives false.
     */
    public static boolean isGlobalUnifiedMessage() {
        boolean retValue = false;

        final String packageName = Settings.System.getString(SafetyCareApp.getApplication().getApplicationContext()
                .getContentResolver(), "android.msg.package.distinction");

        if ("unifiedmessage".equalsIgnoreCase(packageName)) {
            Log.d("CarrierConfig", "[isGlobalUnifiedMessage] PACKAGE_UNIFIED_MESSAGE");
            retValue = true;
        } else if (retValue) {
            Log.d("CarrierConfig", "[isGlobalUnifiedMessage] PACKAGE_NAME_LGE_MMS");
        } else {
            Log.d("CarrierConfig", "[isGlobalUnifiedMessage] retValue=" + retValue);
        }

        return retValue;
    }

    public static boolean isVDF(String operator) {
        boolean retValue = false;

        if ("VDF".equalsIgnoreCase(operator)) {
            retValue = true;
        }
        Log.d("CarrierConfig", "[isVDF] retValue=" + retValue);

        return retValue;
    }

}
