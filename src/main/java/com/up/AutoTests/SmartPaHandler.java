/*
 * Drives a smart PA run through system properties and reports its outcome, with behaviour chosen
 * by mode. In mode 0, message 1 runs doSmartPa on this handler's looper. doSmartPa polls a
 * completion property and passes 1 (pass), 2 (fail) or 3 (timeout) to reportResult, which in mode
 * 0 forwards the code to the activity's mainHandler. In any other mode, each incoming message's
 * code is taken as a result: the result is marked ready, flag 18 is written on userdebug builds,
 * and resultCode is set to 3 for a pass or 4 for a fail or timeout.
 */
package com.up.AutoTests;

import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

final class SmartPaHandler extends WeakActivityHandler {
  public final int mode;

    public SmartPaHandler( SmartPaActivity activity, Looper looper, int currentMode ) {
        super(activity, looper);
        mode = currentMode;
    }

    void reportResult( int result ) {
        switch (mode) {

            default:
                // Nothing is reported when getActivity returns null.
                if (getActivity() != null) {
                  getActivity().markResultReady();
                  String buildType = SystemProperties.get("ro.build.type", "");
                  if ("userdebug".equals(buildType)) {                  
                      // Flag 18 is written as 1 only for a pass; fail and timeout both store 0.
                      getActivity().flagDao.writeFlag( 18, result == 1 ? 1 : 0 );                      
                  }
                  // A code other than 1 to 3 still marks the result ready but leaves resultCode
                  // and the text unchanged.
                  switch( result ) {
                    case 3:
                        getActivity().resultCode = 4;
                        getActivity().resultText.setText( "Test result: timeout" );
                        break;
                    case 2:
                        getActivity().resultCode = 4;
                        getActivity().resultText.setText( "Test result: fail" );
                        break;
                    case 1:
                        getActivity().resultCode = 3;
                        getActivity().resultText.setText( "Test result: pass" );
                        break;
                  }
                }
                break;

            case 0:
                if (getActivity() != null) {
                    getActivity().mainHandler.sendEmptyMessage(result);
                }
                break;

        }
    }



    @Override
    public void handleMessage(Message msg) {
        switch ( mode ) {
            case 0:

                switch (msg.what) {
                    case 1:
                        doSmartPa();
                        break;
                }

                break;

            default:
                reportResult(msg.what);
                break;
        }
    }

    /**
     * Sleeps between polls, so it blocks the thread of the looper it runs on for up to about 25 s.
     */
    private void doSmartPa() {
      String testResult = "";
      Log.d("SmartPaActivity", "doSmartPa");
      // Enabled is forced to 0 and completed to -1 before enabling again, so a value left over
      // from an earlier run cannot be read as this run's result.
      SystemProperties.set("persist.sys.mmi.smartpa.enabled", "0");
      SystemProperties.set("persist.sys.mmi.smartpa.completed", "-1");
      SystemProperties.set("persist.sys.mmi.smartpa.enabled", "1");
      // poll for completion up to 500 times, 50 ms apart
      for (int timeout = 0; timeout < 500; timeout++) {
          testResult = SystemProperties.get("persist.sys.mmi.smartpa.completed", "-1");
          if ("1".equals(testResult) || "0".equals(testResult)) {
              // A property value of 1 maps to pass code 1 and 0 maps to fail code 2. Any other
              // value, including the -1 default, keeps polling, and 500 polls of 50 ms give about
              // 25 s before the timeout.
              final int success = "1".equals(testResult) ? 1 : 2;
              Log.d("SmartPaActivity", "completed, value = " + testResult);
              SystemProperties.set("persist.sys.mmi.smartpa.enabled", "0");
              SystemProperties.set("persist.sys.mmi.smartpa.completed", "-1");
              reportResult(success);
              return;
          }
          SystemClock.sleep(50);
      }
      Log.d("SmartPaActivity", "It's timeout!");            
      // Both properties are reset on timeout just as on completion, so the next run starts from
      // enabled 0 and completed -1.
      SystemProperties.set("persist.sys.mmi.smartpa.enabled", "0");
      SystemProperties.set("persist.sys.mmi.smartpa.completed", "-1");
      reportResult(3);            
    }
}
