package com.up.AutoTests;

import android.widget.TextView;

/**
 * Switches the calibration screen to its finished state. 8 is View.GONE and 0 is View.VISIBLE. The
 * result text follows calibrationFailed.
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
    ((TextView)calibration.findViewById(R.id.tscaltestrule1)).setVisibility(8);
    ((TextView)calibration.findViewById(R.id.tscaltestrule2)).setVisibility(8);
    ((TextView)calibration.findViewById(R.id.tscaltestrule3)).setVisibility(8);
    ((TextView)calibration.findViewById(R.id.tscaltestwaitfinish)).setVisibility(0);
    TextView textView = (TextView)calibration.findViewById(R.id.BackTest);
    CharSequence string = calibration.getResources().getText(R.string.productiontestend);
    textView.setText(string.toString());
    textView.setVisibility(0);
    ((TextView)calibration.findViewById(R.id.tscaltestwait)).setVisibility(8);
    if (calibration.calibrationFailed)
      ((TextView)calibration.findViewById(R.id.tscaltestwaitfinish)).setText(calibration.getResources().getText(R.string.tscaltestfail).toString());
    else {
      ((TextView)calibration.findViewById(R.id.tscaltestwaitfinish)).setText(calibration.getResources().getText(R.string.tscaltestpass).toString());
    }

    // Set only after the result text is shown.
    calibration.calibrationDone = true;
  }
}
