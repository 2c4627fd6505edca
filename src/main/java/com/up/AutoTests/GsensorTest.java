/*
 * A key-driven accelerometer check that walks the user through four stages. The first up press
 * registers a GsensorListener on the first accelerometer and posts GsensorPoller after one second.
 * advanceStage moves stage from 1 to 4 when the matching acceleration field reaches 5.0 and
 * recordPosition has set the matching ready flag. The call after stage 4 marks the test finished.
 * Once the test is running or finished, an up press reports step 2, and back exits only before the
 * start. Every key is debounced by 500 ms.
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
import android.widget.TextView;

import java.util.List;

import app.device.DeviceInfo;

public class GsensorTest extends Activity {
    TextView statusText;
    TextView secondaryStatusText;
    TextView commandText;
    SensorManager sensorManager = null;
    Handler handler = new Handler();
    /**
     * Compared with 5.0f in advanceStage to pass stage 2. verticalAccel gates stage 1, and
     * liedownAccel gates stage 3.
     */
    float rotateAccel = 0;
    float verticalAccel = 0;
    float liedownAccel = 0;
    /**
     * advanceStage does nothing unless this is true. onRestart clears it.
     */
    boolean testing = false;
    /**
     * Set by recordPosition(1) and required for the move from stage 1 to stage 2. It is cleared
     * only by onRestart.
     */
    boolean rotateReady = false;
    /**
     * Set by recordPosition(2) and required for the move from stage 2 to stage 3.
     */
    boolean liedownReady = false;
    /**
     * Set by recordPosition(3) and required for the move from stage 3 to stage 4.
     */
    boolean flatReady = false;
    /**
     * Once true, the next up press reports. resultCode is then 4 if sensorMissing is set and 3
     * otherwise.
     */
    boolean finished = false;
    boolean timedOut = false;
    boolean stopped = false;
    /**
     * Set by the first up press. From then on, up presses report and back is swallowed.
     */
    boolean running = false;
    boolean sensorMissing = false;
    /**
     * Seeded in onCreate, so keys within 500 ms of launch are dropped. Each accepted key refreshes
     * it.
     */
    private long lastKeyTime = 0;
    /**
     * Refreshed when the listener is registered and on every recordPosition call.
     */
    long lastSensorTime = 0;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Set to 0 when the test starts and to 1 by onTestStarted. advanceStage then moves it to 2, 3
     * and 4.
     */
    int stage;
    /**
     * Counts the readings accepted in the current stage. It is reset by onTestStarted and
     * completeCurrentStage.
     */
    int passedCount;
    int resultCode = 4;

    /**
     * Posted one second after the test starts and removed in onDestroy.
     */
    Runnable timeoutTask = new GsensorPoller(this);

    /** The first upright reading starts stage 1. */
    final void onTestStarted() {
        stage = 1;
        passedCount = 0;
    }

    /** Each stage counts its own qualifying polls. */
    final void completeCurrentStage() {
        passedCount = 0;
    }

    /**
     * Packs the class name and step under AutoTestCase and AutoTestStep, returns resultCode, and
     * finishes. resultCode must be set before calling.
     */
    public final void reportResult(int step) {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putString("AutoTestCase", getClass().getName());
        b.putInt("AutoTestStep", step);
        i.putExtras(b);
        setResult(resultCode, i);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gsensortest);
        statusText = (TextView) findViewById(R.id.gsensor);
        secondaryStatusText = (TextView) findViewById(R.id.gsensor2);
        commandText = (TextView) findViewById(R.id.command);
        commandText.setVisibility(View.GONE);
        TextView textView = (TextView) findViewById(R.id.header);
        textView.setText(this.getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
        Log.d("G-Sensor Test", ">>>>>>onCreate");
        lastKeyTime = System.currentTimeMillis();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (lastKeyTime != 0) {
            // Applies to every key, including ones not handled below. Dropped keys do not refresh
            // lastKeyTime. For example, with an accepted key at 1000 ms, a key at 1300 ms is
            // dropped and a key at 1600 ms passes.
            if (System.currentTimeMillis() - lastKeyTime < 500) {
                Log.i("onKeyDown", "Debouce!");
                return true;
            }
        }
        lastKeyTime = System.currentTimeMillis();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            Log.d("G-Sensor Test", ">>>>>>KEYCODE_BACK");
            // The first accepted up press starts the test. Once running or finished is set, up
            // presses fall to the reporting branch below.
            if (!this.finished && !this.running) {
                if (!this.testing) {
                    this.running = true;
                    TextView outputView = (TextView) findViewById(R.id.outputView);
                    outputView.setVisibility(View.GONE);
                    TextView back = (TextView) findViewById(R.id.backtest);
                    back.setVisibility(View.GONE);
                    this.statusText.setText (this.getResources().getText(R.string.gsensorvertical).toString());
                    this.statusText.setVisibility(View.VISIBLE);
                    Log.d("G-Sensor Test", ">>>>>>>Test");

                    this.sensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
                    if (sensorManager == null) {
                        statusText.setText(getResources().getText(R.string.gsensorfailed).toString());
                        Log.d("G-Sensor Test", ">>>>>>>mSensorManager==null");
                        // With no sensor service the test cannot run, so finished is set at once
                        // and the next up press reports.
                        finished = true;
                    } else {
                        List<Sensor> lSensorLst = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                        if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
                            this.statusText.setText(this.getResources().getText(R.string.gsensorfailed).toString());
                            sensorMissing = true;
                            // With no accelerometer, sensorMissing makes the later report use code
                            // 4.
                            finished = true;
                            Log.d("G-Sensor Test", ">>>>>>>Sensor.TYPE_ACCELEROMETER).isEmpty()");
                        } else if (lSensorLst.size() > 0) {
                            lastSensorTime = System.currentTimeMillis();
                            Sensor lSensor = lSensorLst.get(0);
                            // Only the first accelerometer in the list is used, delivered at the
                            // UI-rate sampling delay.
                            sensorManager.registerListener(new GsensorListener(this), lSensor, SensorManager.SENSOR_DELAY_UI);
                        }
                    }
                    // Stays 0 until onTestStarted moves the test to stage 1.
                    stage = 0;
                    handler.postDelayed(timeoutTask, 1000);
                }
            } else {
                // An up press while running but before finished skips this block, so the report
                // keeps resultCode 4.
                if (finished) {
                    if (sensorMissing)
                        resultCode = 4;
                    else
                        resultCode = 3;
                }
                reportResult(2);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves with RESULT_OK only before the test has started. Once running, back is
            // consumed.
            if (!this.running) {
                this.resultCode = Activity.RESULT_OK;
                reportResult(1);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // Coming back before the test has finished clears the ready flags and restores the start
        // screen. stage, passedCount and the acceleration values are not reset here.
        if (!this.finished) {
            this.testing = false;
            rotateReady = false;
            liedownReady = false;
            flatReady = false;
            timedOut = false;
            stopped = false;
            sensorMissing = false;
            TextView outputView = (TextView) findViewById(R.id.outputView);
            outputView.setText(this.getResources().getText(R.string.gsensorliedown).toString());
            outputView.setVisibility(View.VISIBLE);
            TextView command = (TextView) findViewById(R.id.command);
            command.setVisibility(View.GONE);
            TextView continueTest = (TextView) findViewById(R.id.continuetest);
            continueTest.setVisibility(View.VISIBLE);
            TextView back = (TextView) findViewById(R.id.backtest);
            back.setVisibility(View.VISIBLE);
            outputView = (TextView) findViewById(R.id.gsensor);
            outputView.setText("");
            outputView.setVisibility(View.VISIBLE);
            outputView = (TextView) findViewById(R.id.gsensor2);
            outputView.setText("");
            outputView.setVisibility(View.VISIBLE);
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
    public final void onStop() {
        super.onStop();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Cleared again by onRestart.
        this.stopped = true;
    }

    /** Without an accelerometer no listener cancels the poller, so it is cancelled here. */
    @Override
    protected final void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timeoutTask);
    }

    public final void advanceStage() {
        // At most one branch runs per call, chosen by the current stage. For example, at stage 1
        // with verticalAccel 6.2 and rotateReady false, passedCount rises and the hold text shows.
        // A later call with rotateReady true moves to stage 2.
        if (this.testing) {
            // The threshold is inclusive: 5.0 passes and 4.99 does not.
            if (this.stage == 1 && this.verticalAccel >= 5.0f) {
                this.passedCount = passedCount + 1;
                this.commandText.setVisibility(View.VISIBLE);
                this.commandText.setText(this.getResources().getText(R.string.gsensorvertical).toString());
                this.statusText.setText("");
                if (this.rotateReady) {
                    this.stage = 2;
                    this.commandText.setText(this.getResources().getText(R.string.gsensorrotate).toString());
                } else {
                    this.statusText.setText(this.getResources().getText(R.string.gsensorhold).toString());
                }
            } else if (this.stage == 2 && this.rotateAccel >= 5.0f) {
                this.passedCount = passedCount + 1;
                this.statusText.setText("");
                if (this.liedownReady) {
                    this.stage = 3;
                    this.commandText.setText(this.getResources().getText(R.string.gsensorliedown).toString());
                } else {
                    this.statusText.setText(this.getResources().getText(R.string.gsensorhold).toString());
                }
            } else if (this.stage == 3 && this.liedownAccel >= 5.0f) {
                this.passedCount = passedCount + 1;
                if (this.flatReady) {
                    this.stage = 4;
                    this.commandText.setText(this.getResources().getText(R.string.gsensorpassed).toString());
                    this.statusText.setVisibility(View.GONE);
                } else {
                    this.statusText.setText(this.getResources().getText(R.string.gsensorhold).toString());
                }
            } else if (this.stage == 4) {
                TextView continueTest = (TextView) findViewById(R.id.continuetest);
                continueTest.setVisibility(View.VISIBLE);
                finished = true;
            }
        }
    }

    /**
     * Positions 1, 2 and 3 set rotateReady, liedownReady and flatReady. Any other value only
     * refreshes lastSensorTime. The flags are never cleared here, so a position seen early still
     * counts when its stage comes.
     */
    public final void recordPosition(int position) {
        lastSensorTime = System.currentTimeMillis();
        if (position == 1) {
            this.rotateReady = true;
        } else if (position == 2) {
            this.liedownReady = true;
        } else if (position == 3) {
            this.flatReady = true;
        }
    }
}
