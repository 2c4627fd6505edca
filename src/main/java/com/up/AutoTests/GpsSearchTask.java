/*
 * Runnable posted to the GPS test's handlers that either runs a once-per-second countdown on the
 * search label or, in mode 0, ends the search and shows the outcome. Countdown instances repost
 * themselves on pollHandler while timeoutSeconds stays positive. Mode 0 sets the shared searching
 * flag that stops them, then shows the finished and continue labels if fixFound was set, or the
 * failure text otherwise.
 */
package com.up.AutoTests;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

final class GpsSearchTask implements Runnable {
    public final int mode;

    final GPSTest gpsTest;

    public GpsSearchTask(GPSTest gpsTest, int mode) {
        this.mode = mode;
        this.gpsTest = gpsTest;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                this.gpsTest.statusText.setVisibility(View.GONE);
                this.gpsTest.searching = true;
                if (this.gpsTest.fixFound) {
                    this.gpsTest.finishedText.setVisibility(View.VISIBLE);
                    ((TextView) this.gpsTest.findViewById(R.id.continuetest)).setVisibility(View.VISIBLE);
                    ((TextView) this.gpsTest.findViewById(R.id.search)).setVisibility(View.GONE);
                } else {
                    this.gpsTest.continueText.setVisibility(View.GONE);
                    this.gpsTest.satText.setText(this.gpsTest.getResources().getText(R.string.gpsfailed).toString());
                    ((TextView) this.gpsTest.findViewById(R.id.search)).setVisibility(View.GONE);
                }
                break;
            default:
                // Checked on every tick, so once mode 0 has run, the next tick neither updates the
                // label nor reposts.
                if (!this.gpsTest.searching) {
                    String searchString = this.gpsTest.getString(R.string.gpssearch);
                    int index = searchString.indexOf("\\:") + 1;
                    String part1 = searchString.substring(0, index);
                    String part2 = searchString.substring(index);
                    String lastPart = searchString.substring(searchString.length() - 4);
                    Log.e("TAG", "searchtext=" + searchString + ", start=" + part1 + ",minute=" + part2 + ",end=" + lastPart);
                    ((TextView) this.gpsTest.findViewById(R.id.search)).setText(searchString + this.gpsTest.timeoutSeconds % 60 + "s...");
                    // The label above shows only seconds modulo 60: at 75 it ends in "15s...",
                    // then the count drops to 74 and, being positive, the task reposts itself
                    // after 1000 ms; at 1 it drops to 0 and the countdown stops.
                    this.gpsTest.timeoutSeconds--;
                    if (this.gpsTest.timeoutSeconds > 0) {
                        this.gpsTest.pollHandler.postDelayed(this, 1000L);
                    }
                }
                break;
        }
    }
}
