/*
 * Background task for PreProximityTest, with two modes. Mode 0 stops the sensor and changes the
 * views, either to ask the user to begin again or to show the failure. Any other mode polls a
 * sysfs proximity code every 100 ms through handler and refreshTask. It starts the sensor when the
 * code enters a set window and ends the test on a sustained zero, a high reading or a timeout. The
 * test's fields such as resultReady, lastEventTime and testStartTime are shared between this
 * runnable and PreProximityTest.
 */
package com.up.AutoTests;

import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;

final class PreProximityUpdater implements Runnable {
    public final int mode;
    final PreProximityTest test;

    public PreProximityUpdater(PreProximityTest test, int mode) {
        this.mode = mode;
        this.test = test;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Mode 0 always stops the sensor. checkPassing picks between asking to begin again
                // and showing the failure views.
                PreProximityTest.stopSensor(test);
                if (this.test.checkPassing) {
                    ((TextView) this.test.findViewById(R.id.proximitystart)).setText(R.string.psensorbegin);
                } else {
                    ((TextView) this.test.findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
                    ((TextView) this.test.findViewById(R.id.backtest)).setVisibility(View.VISIBLE);
                    ((TextView) this.test.findViewById(R.id.proximitycount)).setVisibility(View.GONE);
                    ((TextView) this.test.findViewById(R.id.proximitystart)).setVisibility(View.GONE);
                }

                ((TextView) this.test.findViewById(R.id.proximitydistance)).setVisibility(View.GONE);
                ((TextView) this.test.findViewById(R.id.proximitydata)).setVisibility(View.GONE);
                ((TextView) this.test.findViewById(R.id.psensoradvise)).setVisibility(View.GONE);
                break;
            default:
                // Once checkOver is set, polling stops because no further refresh is posted.
                if (!this.test.checkOver) {
                    char[] buffer = new char[1024];
                    String code = null;

                    try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/platform/stk-oss/ps_code"), 1024)) {
                        int count = reader.read(buffer, 0, 1024);
                        // If the read fails, code stays null. The display and the checks below are
                        // then skipped for this poll, but the timeout check and the repost still
                        // run.
                        code = (new String(buffer, 0, count)).trim();
                    } catch (Exception e) {
                    }

                    if (code != null) {
                        int value = Integer.valueOf(code).intValue();
                        if (!test.resultReady) {
                            // Before resultReady, only a value from 1 to 49 starts the sensor and
                            // schedules timeoutTask for 2 s later. This happens again on each poll
                            // while the value stays in that range.
                            if (value > 0 && value < 50) {
                                PreProximityTest.startSensor(test);
                                test.sensorHandler.postDelayed(test.timeoutTask, 2000L);
                            }
                        } else if (value <= 0) {
                            long now = System.currentTimeMillis();
                            // lastEventTime 0 means no zero reading is being timed yet. For
                            // example, a zero at t=0 ms is recorded, and a zero still there at
                            // t=1100 ms ends the test.
                            if (test.lastEventTime == 0L) {
                                test.lastEventTime = now;
                            } else if (now - test.lastEventTime > 1000L) {
                                PreProximityTest.finishTest(test);
                                PreProximityTest.stopSensor(test);
                            }
                        } else {
                            // Any positive reading restarts the zero timer. Only values above 50
                            // end the test, so exactly 50 does neither.
                            test.lastEventTime = 0L;
                            if (value > 50) {
                                PreProximityTest.finishTest(test);
                                PreProximityTest.stopSensor(test);
                            }
                        }

                        test.dataView.setText((new StringBuilder()).append(this.test.getResources().getText(R.string.proximitydata).toString()).append(" : ").append(code).toString());
                    }

                    // If the sensor never became ready within 1 s of testStartTime, the test ends
                    // and timeoutTask runs at once instead of after its delay.
                    if (!this.test.resultReady && this.test.testStartTime > 0L && System.currentTimeMillis() - this.test.testStartTime > 1000L) {
                        PreProximityTest.finishTest(test);
                        PreProximityTest.stopSensor(test);
                        this.test.sensorHandler.post(this.test.timeoutTask);
                    }

                    this.test.handler.postDelayed(this.test.refreshTask, 100L);
                }
        }

    }
}
