/*
 * Turns the application's shared message queue into sendable text. onStartCommand reads one
 * location line, fills the bodies of every entry not yet marked ready, starts SenderService, which
 * works on that same queue, and then stops itself. Entries that are already ready are left as they
 * are, so a second start only composes the new ones. Bodies go in a fixed order: the title, then
 * the disaster text for disaster entries only, then the location line when a location was found.
 */
package com.lge.safetycare.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.lge.safetycare.PrefConfig;
import com.lge.safetycare.R;
import com.lge.safetycare.SafetyCareApp;
import com.lge.safetycare.data.QueueSms;
import com.lge.safetycare.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Builds the bodies of every queued message that is not ready yet (title, disaster text, location
 * line), marks it ready and hands the queue to SenderService.
 */
public class ComposeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read once before the loop, so every entry composed in this run shares the same location
        // line.
        String location = getLocationText();
        for (QueueSms queuedSms : ((SafetyCareApp) getApplicationContext()).getQueueSms()) {
            if (queuedSms.getReady()) {
                continue;
            }
            ArrayList<String> bodies = new ArrayList<String>();
            bodies.add(queuedSms.getTitle());
            if (queuedSms.getType() == PrefConfig.SERVICE_TYPE.DISASTER_MESSAGE.ordinal()) {
                bodies.add(queuedSms.getMessage());
            }
            if (location != null) {
                bodies.add(location);
            }
            queuedSms.setBodies(bodies);
            queuedSms.setReady(true);
        }
        // Only whether a location was found is logged, never the coordinates.
        Log.v("ComposeService", "[onStartCommand] location=" + (location != null));
        startService(new Intent(this, SenderService.class));
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * The place line of the last known location, GPS first, then network; null when neither has
     * one. The accuracy is left out while the debug flag excludes it.
     */
    private String getLocationText() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            return null;
        }
        String text = getString(R.string.msg_location, location.getLatitude(), location.getLongitude());
        if (!CommonUtils.isAccuracyCharOn() && location.hasAccuracy()) {
            // Math.round of a float gives an int, so the 110 metre accuracy the tests set reads as
            // 110m.
            text += getString(R.string.accurate_to, Math.round(location.getAccuracy()) + "m");
        }
        return text;
    }
}
