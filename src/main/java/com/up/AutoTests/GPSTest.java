/*
 * A key-driven GPS check. The first up press registers this activity for GPS location updates,
 * registers a GNSS status callback, posts a 60-second timeout task, and posts a poll task right
 * away. Once searching is true, a later up press unregisters both listeners and reports step 2,
 * with code 3 if fixFound is set and 4 otherwise. Back leaves with RESULT_OK and step 1 while
 * idle, or while searching without a fix. Location and provider events are only logged, and onStop
 * always unregisters and releases the wake lock.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.device.DeviceInfo;

public class GPSTest extends Activity implements LocationListener {
    /**
     * Set to 3 or 4 just before the up-press report, and to RESULT_OK before the back report.
     */
    private int resultCode = 4;
    TextView finishedText;
    TextView latText;
    TextView lonText;
    TextView satText;
    TextView statusText;
    TextView continueText;
    Handler timeoutHandler = new Handler();
    Handler pollHandler = new Handler();
    private LocationManager locationManager = null;
    /**
     * True until the first up press. onRestart makes it true again when searching is false.
     */
    boolean idle = true;
    boolean searching = false;
    boolean fixFound = false;
    private long startTime = 0;
    private PowerManager.WakeLock wakeLock = null;
    GnssStatus.Callback gnssCallback = new GpsFixCallback(this);

    /**
     * Both runnables are GpsSearchTask instances built with argument 0 and 1. This one is posted
     * with a 60000 ms delay, and pollRunnable is posted at once.
     */
    Runnable timeoutRunnable = new GpsSearchTask(this, 0);
    int timeoutSeconds = 60;
    private Runnable pollRunnable = new GpsSearchTask(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gpstest);
        continueText = (TextView) findViewById(R.id.continuetest);
        finishedText = (TextView) findViewById(R.id.gpstestfinished);
        latText = (TextView) findViewById(R.id.lat);
        lonText = (TextView) findViewById(R.id.lon);
        satText = (TextView) findViewById(R.id.sat);
        statusText = (TextView) findViewById(R.id.status);
        TextView textView = (TextView) findViewById(R.id.header);
        textView.setText(this.getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (this.idle) {
                // Fetched only here and in onStop. The other paths check for null in case up was
                // never pressed.
                this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (this.locationManager != null) {
                    // A 0 ms interval and 0 m distance request updates as often as the provider
                    // delivers them. Both calls need location permission at run time and throw
                    // SecurityException without it.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
                    locationManager.registerGnssStatusCallback(gnssCallback);
                }
                this.idle = false;
                statusText.setVisibility(View.VISIBLE);
                satText.setVisibility(View.VISIBLE);
                statusText.setText(this.getResources().getText(R.string.gpsstatus).toString());
                TextView backTest = (TextView) findViewById(R.id.backtest);
                backTest.setVisibility(View.GONE);
                TextView search = (TextView) findViewById(R.id.search);
                search.setVisibility(View.VISIBLE);
                continueText.setVisibility(View.GONE);
                // reportResult removes this callback, so it cannot fire after a report.
                timeoutHandler.postDelayed(timeoutRunnable, 60000L);
                pollHandler.post(pollRunnable);
            } else if (this.searching) {
                if (this.locationManager != null) {
                    this.locationManager.removeUpdates(this);
                    this.locationManager.unregisterGnssStatusCallback(gnssCallback);
                }
                if (!this.fixFound) {
                    Log.i("GPSTest", "Not PASS!");
                    resultCode = 4;
                    reportResult(2);
                } else {
                    resultCode = 3;
                    reportResult(2);
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Within 500 ms of creation, down presses are ignored. After that, a down press stops
            // updates but changes no flags and does not report, so a later up press still reports
            // based on fixFound.
            if (System.currentTimeMillis() - startTime < 500) {
                Log.i("onKeyDown", "Debouce!");
                return true;
            }
            if (this.locationManager != null) {
                this.locationManager.removeUpdates(this);
                this.locationManager.unregisterGnssStatusCallback(gnssCallback);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - startTime < 500) {
                Log.i("onKeyDown", "Debouce!");
                // Unlike the other debounce paths, this returns false, so the key is left to
                // default handling rather than consumed.
                return false;
            }
            // && binds tighter than ||, so this reads idle || (searching && !fixFound). For
            // example, with idle false, searching true and fixFound true, back is consumed without
            // leaving.
            if (this.idle || this.searching && !this.fixFound) {
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                    locationManager.unregisterGnssStatusCallback(gnssCallback);
                }
                resultCode = Activity.RESULT_OK;
                reportResult(1);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        Log.i("GPS", "location changed: lat="
                + String.valueOf(location.getLatitude())
                + ", lon=" + String.valueOf(location.getLongitude()));
    }

    @Override
    public final void onProviderDisabled(String provider) {
        Log.i("GPS", "provider disabled " + provider);
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Log.i("GPS", "provider enabled " + provider);
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // Coming back while not searching restores the idle screen. Because onStop already
        // unregistered the listeners, the next up press registers them again.
        if (!this.searching) {
            this.idle = true;
            this.fixFound = false;
            continueText.setVisibility(View.VISIBLE);
            finishedText.setVisibility(View.GONE);
            latText.setVisibility(View.GONE);
            lonText.setVisibility(View.GONE);
            satText.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i("GPS", "status changed to " + provider + " [" + status + "]");
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Fetched again so unregistering runs even if up was never pressed and the field is still
        // null.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (this.locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public final void reportResult(int step) {
        // Removes the pending timeout first so it cannot run after the activity has finished.
        this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", step);
        intent.putExtras(bundle);
        setResult(resultCode, intent);
        finish();
    }
}
