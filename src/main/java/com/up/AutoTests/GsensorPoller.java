/*
 * Runs every 500 ms on the test's handler: it advances the stage, then completes and records it
 * once passedCount exceeds 4, or fails the test once 60000 ms have passed since lastSensorTime.
 */
package com.up.AutoTests;

import android.util.Log;

final class GsensorPoller implements Runnable {
  final GsensorTest gsensorTest;
  
  GsensorPoller(GsensorTest test) {
    gsensorTest = test;
  }
  @Override
  public final void run() {
    gsensorTest.advanceStage();
    // Five or more passes complete the stage; the failure check is reached only below that count.
    if (gsensorTest.passedCount > 4) {
      gsensorTest.completeCurrentStage();
      gsensorTest.recordPosition(gsensorTest.stage);
    } else if (System.currentTimeMillis() - gsensorTest.lastSensorTime >= 60000L) {
      gsensorTest.commandText.setText(gsensorTest.getResources().getText(R.string.gsensorfailed).toString());
      gsensorTest.statusText.setText("");
      gsensorTest.finished = true;
      gsensorTest.timedOut = true;
      Log.d("GSensor Test", ">>>>>>Test Failed");
    } 
    // Reschedules timeoutTask every 500 ms whatever the outcome. The sensor listener's
    // removeCallbacks, or onDestroy, stops it.
    gsensorTest.handler.postDelayed(gsensorTest.timeoutTask, 500L);
  }
}
