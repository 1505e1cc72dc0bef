/*
 * Maps a service type, passed as its enum ordinal, to the content URI that holds that service's
 * contact numbers.
 */
package com.lge.safetycare;

import android.net.Uri;
import android.util.Log;

import com.lge.safetycare.data.EContact;

public class EContactConfig {
    // Maps a SERVICE_TYPE ordinal to its contact number URI, or null if unknown.
    public static Uri getUri(int enterType) {
        Uri uri = null;
        // The checks compare ordinals, so reordering PrefConfig.SERVICE_TYPE changes which stored
        // integer maps to which URI. Any value outside the four ordinals returns null and is not
        // logged.
        if (enterType == PrefConfig.SERVICE_TYPE.EMERGENCY_CALL.ordinal()) {
            uri = EContact.Number.CONTENT_EMERGENCY_URI;
        } else if (enterType == PrefConfig.SERVICE_TYPE.NON_USAGE.ordinal()) {
            uri = EContact.Number.CONTENT_NONUSAGE_URI;
        } else if (enterType == PrefConfig.SERVICE_TYPE.DISASTER_MESSAGE.ordinal()) {
            uri = EContact.Number.CONTENT_CBS_URI;
        } else if (enterType == PrefConfig.SERVICE_TYPE.MY_LOCATION.ordinal()) {
            uri = EContact.Number.CONTENT_MYLOC_URI;
        }

        if(null != uri) {
            Log.v("EContactConfig", enterType+ " get uri: " + uri.toString());
        }

        return uri;
    }
}
