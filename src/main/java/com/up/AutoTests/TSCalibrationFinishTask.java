/*
 * Hides the three calibration rule lines and the waiting view. It then shows the
 * production-test-end prompt and a finish line that reads pass or fail according to
 * calibrationFailed, and sets calibrationDone last.
 */
package com.up.AutoTests;

import android.view.View;
import android.widget.TextView;

/**
 * Switches the calibration screen to its finished state. The result text follows calibrationFailed.
 */
final class TSCalibrationFinishTask
  implements Runnable
{
  final TSCalibration calibration;

  TSCalibrationFinishTask(TSCalibration calibration)
  {
    this.calibration = calibration;
  }

  @Override
  public final void run()
  {
    // These calls change views, so the task must run on the UI thread, for example through a post
    // or runOnUiThread.
    calibration.findViewById(R.id.tscaltestrule1).setVisibility(View.GONE);
    calibration.findViewById(R.id.tscaltestrule2).setVisibility(View.GONE);
    calibration.findViewById(R.id.tscaltestrule3).setVisibility(View.GONE);
    calibration.findViewById(R.id.tscaltestwaitfinish).setVisibility(View.VISIBLE);
    TextView textView = calibration.findViewById(R.id.BackTest);
    textView.setText(calibration.getResources().getText(R.string.productiontestend).toString());
    textView.setVisibility(View.VISIBLE);
    calibration.findViewById(R.id.tscaltestwait).setVisibility(View.GONE);
    if (calibration.calibrationFailed)
      ((TextView)calibration.findViewById(R.id.tscaltestwaitfinish)).setText(calibration.getResources().getText(R.string.tscaltestfail).toString());
    else {
      ((TextView)calibration.findViewById(R.id.tscaltestwaitfinish)).setText(calibration.getResources().getText(R.string.tscaltestpass).toString());
    }

    // Set only after every view change above, so a true value means the finished screen is already
    // in place.
    calibration.calibrationDone = true;
  }
}
