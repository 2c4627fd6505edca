/*
 * Broadcast receiver that opens factory screens from dialer secret codes, only on a device whose
 * model and product name properties both equal one fixed value. The code is read from the host of
 * the intent's data URI: one host opens FactoryTest in a new task, another reroutes the received
 * intent itself to VersionInfoActivity.
 */
package com.up.AutoTests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

public class FactoryTestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MmaxTestModeReceiver", "FactoryTestReceiver onReceive enter");
        if(intent.getAction().equals("android.provider.Telephony.SECRET_CODE")) {
            boolean ups01Flag = false;

            if((SystemProperties.get("ro.product.model", "null").equals("UP01")) &&
               (SystemProperties.get("ro.product.name", "null").equals("UP01"))) {
                ups01Flag = true;
            }

            if(ups01Flag){
                Uri uri = intent.getData();
                // A missing data URI leaves host null, which matches neither code, so nothing
                // starts.
                String host = null;
                if(null != uri){
                    host = uri.getHost();
                }
                Log.d("MmaxTestModeReceiver", "FactoryTestReceiver receive SECRET_CODE");
                if("2878378".equals(host)){
                    Intent mIntent = new Intent(context, FactoryTest.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mIntent);
                }else if("3384636".equals(host)){
                    // Reuses the incoming intent, so its action and data go along; NEW_TASK is
                    // needed because a receiver context has no activity task.
                    intent.setClassName("com.up.AutoTests", "com.up.AutoTests.VersionInfoActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }
}
