/*
 * Feeds accelerometer events into the shared GsensorTest state: each event copies x, y and z into
 * its fields and shows them. While the test has not started, each event also checks a 30 s failure
 * deadline and waits for the start trigger. The finished, timedOut and stopped flags make the next
 * event unregister this listener and cancel the poller's timeoutTask.
 */
package com.up.AutoTests;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.View;

final class GsensorListener implements SensorEventListener {
  final GsensorTest gsensorTest;
  
  GsensorListener(GsensorTest test) {
    gsensorTest = test;
  }
  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
  
  @Override
  public final void onSensorChanged(SensorEvent event) {
    // Once finished, timed out or stopped, the listener unregisters and cancels timeoutTask. The
    // triggering event still updates the readings below.
    if (gsensorTest.finished || gsensorTest.timedOut || gsensorTest.stopped) {
      gsensorTest.stopped = false;
      gsensorTest.handler.removeCallbacks(gsensorTest.timeoutTask);
      gsensorTest.sensorManager.unregisterListener(this);
      gsensorTest.secondaryStatusText.setText("");
      gsensorTest.secondaryStatusText.setVisibility(View.VISIBLE);
      Log.d("GSensor Test", "onStop()");
    } 
    Log.d("G-Sensor Test", ">>>>>>>onSensorChanged");
    gsensorTest.rotateAccel = event.values[0];
    gsensorTest.verticalAccel = event.values[1];
    gsensorTest.liedownAccel = event.values[2];
    String str = "\n x-axis: " + gsensorTest.rotateAccel + " \n y-axis: " + gsensorTest.verticalAccel + " \n z-axis: " + gsensorTest.liedownAccel;
    gsensorTest.secondaryStatusText.setText(str);
    // Fails once 30000 ms have passed since lastSensorTime without a start; the flags set here
    // send the next event into the unregister branch above.
    if (!gsensorTest.testing && System.currentTimeMillis() - gsensorTest.lastSensorTime >= 30000L) {
      Log.d("GSensor Test", ">>>>>>Test Failed");
      gsensorTest.commandText.setVisibility(View.VISIBLE);
      gsensorTest.commandText.setText(gsensorTest.getResources().getText(R.string.gsensorfailed).toString());
      gsensorTest.statusText.setText("");
      gsensorTest.timedOut = true;
      gsensorTest.finished = true;
    } 
    // A y reading of 5.0 or more, for example 9.8, starts the test; testing then blocks both this
    // trigger and the 30 s check on later events.
    if (!gsensorTest.testing && gsensorTest.verticalAccel >= 5.0F) {
      gsensorTest.testing = true;
      gsensorTest.onTestStarted();
    } 
  }
}
