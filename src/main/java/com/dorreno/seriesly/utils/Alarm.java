/*
 * Receives the alarm broadcast and starts ChallengeService, handing it the bundle stored under
 * "data" so the service can read the challenge.
 */
package com.dorreno.seriesly.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Alarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.wtf("guy_" + "onReceive", "");
        Intent service = new Intent(context, ChallengeService.class);
        service.putExtra("data", intent.getBundleExtra("data"));
        context.startService(service);
    }
}
