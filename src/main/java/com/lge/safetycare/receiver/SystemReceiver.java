/*
 * A stateless relay: the broadcast intent is copied and retargeted at MonitoringService, which
 * does all the work, and onReceive returns as soon as startService is called.
 */
package com.lge.safetycare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lge.safetycare.service.MonitoringService;

/**
 * Hands every broadcast it receives, from the manifest or from ReceiverService, on to
 * MonitoringService with the same action and extras.
 */
public class SystemReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, MonitoringService.class));
    }
}
