/*
 * Reacts to the first GNSS fix by setting the test's fixFound flag and posting its timeoutRunnable
 * with a 1 ms delay, so that work runs almost at once rather than at its timeout.
 */
package com.up.AutoTests;

import android.location.GnssStatus;
import android.util.Log;

final class GpsFixCallback extends GnssStatus.Callback {
    final GPSTest gpsTest;

    GpsFixCallback(final GPSTest gpsTest) {
        this.gpsTest = gpsTest;
    }
    @Override
    public final void onFirstFix(int ttffMillis) {
        Log.d("GPSTest", "Enter onFirstFix function: ttff = " + ttffMillis);
        this.gpsTest.fixFound = true;
        this.gpsTest.timeoutHandler.postDelayed(this.gpsTest.timeoutRunnable, 1L);
    }

    @Override
    public final void onSatelliteStatusChanged(GnssStatus status) {
        super.onSatelliteStatusChanged(status);
    }

}
