/*
 * Runnable for ProximityTest, with three modes chosen by the constructor. Mode 0 fails the test
 * and shows the failure views. Mode 1 counts testTimeout down on the count label once a second
 * through lightHandler. Any other mode shows a sysfs proximity code and reposts proximityTask
 * through timeoutHandler every 100 ms. Each mode does nothing once testEnded is true, so finishing
 * the test stops all of them.
 */
package com.up.AutoTests;

import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;

final class ProximityUpdater implements Runnable {
    public final int mode;
    final ProximityTest test;

    public ProximityUpdater(ProximityTest test, int mode) {
        this.mode = mode;
        this.test = test;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (!this.test.testEnded) {
                    ProximityTest.finishTest(this.test);
                    ((TextView) this.test.findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
                    ((TextView) this.test.findViewById(R.id.backtest)).setVisibility(View.VISIBLE);
                    ((TextView) this.test.findViewById(R.id.proximitylightlevel)).setVisibility(View.GONE);
                    ((TextView) this.test.findViewById(R.id.proximitydistance)).setVisibility(View.GONE);
                    ((TextView) this.test.findViewById(R.id.proximitystart)).setVisibility(View.GONE);
                    ((TextView) this.test.findViewById(R.id.proximitydata)).setVisibility(View.GONE);
                    ((TextView) this.test.findViewById(R.id.proximitycount)).setVisibility(View.GONE);
                }
                break;
            case 1:
                if (!this.test.testEnded) {
                    TextView countView = (TextView) this.test.findViewById(R.id.proximitycount);
                    String text = countView.getText().toString();
                    // Keeps the first 2 and the last 6 characters of the current label and puts
                    // the number between them. The label must therefore have at least 6
                    // characters, or substring throws.
                    String prefix = text.substring(0, 2);
                    String suffix = text.substring(text.length() - 6, text.length());
                    ((TextView) this.test.findViewById(R.id.proximitycount)).setText(prefix + this.test.testTimeout + suffix);
                    // For example, starting at 5, the label shows 5, 4, 3, 2, 1 and 0 a second
                    // apart. The value then reaches -1 and is not posted again.
                    --this.test.testTimeout;
                    if (this.test.testTimeout >= 0)
                        this.test.lightHandler.postDelayed(this, 1000L);
                }
                break;
            default:
                if (!test.testEnded) {
                    char[] buffer = new char[1024];
                    String code = null;

                    try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/platform/stk-oss/ps_code"), 1024)) {
                        int count = reader.read(buffer, 0, 1024);
                        // A failed read leaves code null, so the label keeps its old value until a
                        // later poll.
                        code = (new String(buffer, 0, count)).trim();
                    } catch (Exception e) {
                    }

                    if (code != null)
                        this.test.dataView.setText((new StringBuilder()).append(this.test.getResources().getText(R.string.proximitydata).toString()).append(" : ").append(code).toString());

                    // Polling continues every 100 ms until testEnded becomes true.
                    test.timeoutHandler.postDelayed(this.test.proximityTask, 100L);
                }
        }

    }
}
