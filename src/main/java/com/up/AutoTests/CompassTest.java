/*
 * Activity that runs a compass check driven by hardware keys and hands a result code plus a step
 * number back to whoever started it. The first up press shows the calibration screen, looks up the
 * sensor service and requires accelerometer, magnetic field and orientation sensors; when all
 * three exist it registers a CompassListener on the first orientation sensor. The flags firstStep,
 * calibrationPending and testFinished form a small state machine that later up presses move
 * forward, while down and back finish early with their own codes. Every exit goes through
 * finishWithStep, and a wake lock is held from onStart to onStop.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.DeviceInfo;

import java.util.List;

public class CompassTest extends Activity {
    // ////////////////////////////////////////////////////////////////////////////////////
    // Variables
    // ////////////////////////////////////////////////////////////////////////////////////
    ImageView compassImage = null;
    float azimuth = 0;
    float pitch = 0;
    float roll = 0;

    SensorManager sensorManager;
     float[] sensorValues;

    // Textview
    TextView compassText = null;
    TextView secondCompassText = null;
    boolean calibrated = false;
    boolean firstStep = true;
    /**
     * True until the second up press consumes it; any missing-sensor path clears it early.
     */
    boolean calibrationPending = true;
    /**
     * Set when the sensor service or any of the three required sensor types is absent, so the
     * final up press reports 4 instead of 3.
     */
    boolean sensorMissing = false;
    /**
     * Once true, onRestart keeps all state and the next up press finishes the activity.
     */
    boolean testFinished = false;
    boolean stopped = false;
    CompassTestView compassView;
    private Sensor sensor;
    /**
     * Set in onCreate; down and back presses within 500 ms of it are treated as bounce.
     */
    private long startTime = 0;
    /**
     * Stamped at the first up press and reset to 0 by onRestart.
     */
    long calibrateStartTime = 0;
    // WakeLock
    private PowerManager.WakeLock wakeLock = null;
    String headerText = null;
    /**
     * Code sent by finishWithStep: 2 for a down-key skip, 3 after a full run with sensors present,
     * 4 when sensors are missing or calibration did not happen, -1 for back on the first screen.
     * It starts at 4, so a finish with no explicit code reports 4.
     */
    int resultCode = 4;
    private Handler handler = new Handler();
    /**
     * Packs this class name and the given step (1 for back, 2 for every other exit here) into the
     * result, so resultCode has to be set before the call.
     */
    public void finishWithStep(int step) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", step);
        intent.putExtras(bundle);
        setResult(resultCode, intent);
        finish();
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle
    // ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compasstest);
        ((TextView) findViewById(R.id.compasstestfinished)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.skiptest)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.backtest)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString()+":"+ DeviceInfo.getImei(CompassTest.this));
        // Holds the same IMEI label text that was just put into the header view.
        headerText = getResources().getText(R.string.imei).toString()+":"+ DeviceInfo.getImei(CompassTest.this);
        Log.d("Compass Test",">>>>>>onCreate");
        compassImage = (ImageView) findViewById(R.id.imageview);
        // Debounce
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // WakeLock
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A fresh lock is made on every start; onStop releases it only if it is held.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // WakeLock
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Set here and cleared only by onRestart's reset branch.
        stopped = true;
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // Screen and Key Control
    // ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Every up press returns true, so the key is consumed even when no branch applies.
        // Example: with a sensor missing, the first press sets testFinished and clears
        // calibrationPending, so the second press goes straight to the testFinished branch and
        // exits with 4.
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (firstStep) {

                Log.d("Compass Test",  ">>>>>>KEYCODE_DPAD_UP");
                firstStep = false;
                compassText = (TextView) findViewById(R.id.compass);
                secondCompassText = (TextView) findViewById(R.id.compass2);
                compassText.setVisibility(View.VISIBLE);
                secondCompassText.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.skiptest)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.backtest)).setVisibility(View.GONE);
                compassImage.setVisibility(View.VISIBLE);
                compassImage.setImageDrawable(getResources().getDrawable(R.drawable.calibrate));
                calibrateStartTime = System.currentTimeMillis();

                compassText.setText("");

                sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                // A null service and missing sensor types end the same way: failure text,
                // calibration skipped, and testFinished set so the next up press exits.
                if (sensorManager == null) {
                    compassText.setText(getResources().getText(R.string.compasstestfailed) + getResources().getText(R.string.ContinueTest).toString());
                    testFinished = true;
                    sensorMissing = true;
                    calibrationPending = false;
                    Log.d("Compass Test",  ">>>>>>>mSensorManager==null");
                } else {
                    Log.d("Compass Test",  ">>>>>>>aaaaaaaaaaaaa");
                    // All three types are required; any one empty list fails the test.
                    if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()
                            || sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).isEmpty()
                            || sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).isEmpty()) {
                        compassText.setText(getResources().getText(R.string.compasstestfailed) + getResources().getText(R.string.ContinueTest).toString());
                       Log.d("Compass Test",  ">>>>>>Empty");
                        testFinished = true;
                        calibrationPending = false;
                        sensorMissing = true;
                    }
                    else
                    {
                        List<Sensor> orientationSensors = sensorManager
                                .getSensorList(Sensor.TYPE_ORIENTATION);
                        if (orientationSensors.size() > 0) {
                            sensor = orientationSensors.get(0);
                            // compassView exists only when the sensors were found, and every path
                            // without sensors clears calibrationPending, so the branch that shows
                            // it can run only in that case.
                            compassView = new  CompassTestView(this, this);
                            // Readings arrive through a CompassListener that is given this
                            // activity; SENSOR_DELAY_UI sets how often they come.
                            sensorManager.registerListener(
                                    new CompassListener(
                                            CompassTest.this),
                                    sensor,
                                    SensorManager.SENSOR_DELAY_UI);
                        }
                    }
                }


            } else if (calibrationPending) {

                // Both flags change before the calibrated check, so the next up takes the
                // testFinished branch.
                calibrationPending = false;
                testFinished = true;

                if (!calibrated) {
                    resultCode = 4;
                    finishWithStep(2);
                    Log.d("Compass Test",  ">>>>>>Calibrate = false");
                    return true;
                }
                // Replaces the whole window with the compass view, so the layout's earlier text
                // views are no longer on screen.
                setContentView(compassView);
            }
            else if (testFinished) {
                if (sensorMissing) {
                    resultCode = 4;
                    finishWithStep(2);
                } else {
                    resultCode = 3;
                    finishWithStep(2);
                }
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // Example: a down press 300 ms after onCreate returns true and does nothing.
            if (System.currentTimeMillis() - startTime < 500) { // Debounce
                Log.i("onKeyDown", "Debouce!");
                return true;
            }
            // A skip with code 2 is possible only from the first screen; later down presses are
            // consumed without effect.
            if (firstStep) {
                resultCode = 2;
                finishWithStep(2);
            }
            return true;
        case KeyEvent.KEYCODE_BACK:
            // Returning false here hands the key to default handling instead of sending a result.
            if (System.currentTimeMillis() - startTime < 500) { // Debounce
                Log.i("onKeyDown", "Debouce!");
                return false;
            }
            // On the first screen back reports -1; after that it finishes with whatever resultCode
            // holds.
            if (firstStep) 
                resultCode = -1;
            finishWithStep(1);
            return true;
        }
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A finished test keeps its state across a restart, so the pending result can still be
        // reported. Any other restart goes back to the first screen with every flag reset.
        if(!testFinished){
        calibrated = false;
        firstStep = true;
        calibrationPending = true;
        sensorMissing = false;
        testFinished = false;
        calibrateStartTime = 0;
        stopped = false;
        ((TextView) findViewById(R.id.compasstestfinished)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.compass)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.compass2)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.continuetest)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.skiptest)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.backtest)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.calibrate)).setVisibility(View.GONE);
        }

    }
}
