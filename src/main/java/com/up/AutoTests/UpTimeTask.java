package com.up.AutoTests;

import android.telephony.TelephonyManager;
import android.util.Log;

final class UpTimeTask implements Runnable {
    final VersionInfoActivity activity;

    UpTimeTask(VersionInfoActivity versionInfoActivity) {
        this.activity = versionInfoActivity;
    }

    public final void run() {
        try {
            byte[] bytes = "AT+EGMR=0,5".getBytes();
            // The command plus one trailing zero byte: 11 characters give a 12-byte request.
            byte[] request = new byte[(bytes.length + 1)];
            byte[] response = new byte[2048];
            System.arraycopy(bytes, 0, request, 0, bytes.length);
            int length = request.length - 1;
            request[length] = (byte) 0;
            // Replies go into a 2048-byte buffer. -1 means no reply, and the serial stays
            // unchanged.
            // Hidden and gone from newer platforms: reached by reflection, a failure is caught below.
            TelephonyManager tm = TelephonyManager.getDefault();
            length = (Integer) tm.getClass().getMethod("invokeOemRilRequestRaw", byte[].class, byte[].class)
                    .invoke(tm, request, response);
            if (length != -1) {
                String str = new String(response, 0, length);
                // Keeps the text after the first double quote, minus the last character. With no
                // quote, indexOf gives -1, so it starts at 0. Failures are caught below.
                this.activity.fallbackSerial = str.substring(str.indexOf("\"") + 1, str.length() - 1);
                VersionInfoActivity.updateRfCalSummary(this.activity);
            }
        } catch (Exception e) {
            Log.d("VersionInfoActivity", "Read PSN exception: " + e.toString());
            e.printStackTrace();
        }
    }
}
