/*
 * Runs the backlight sweep of a BacklightTest, one brightness step per run, and reposts itself on
 * the test's handler every 10 ms. The brightness goes down to 10, up to 100, and then down to
 * originalBrightness. At that point it restores the original level, switches layout3 into view and
 * stops reposting. The state it uses is shared with BacklightTest through the phase flags and the
 * brightness field.
 */
package com.up.AutoTests;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

final class BacklightRunnable implements Runnable {
    final BacklightTest test;

    BacklightRunnable(BacklightTest test) {
        this.test = test;
    }

    @Override
    public final void run() {
        // Phases are checked in the order dimming, brightening, dimmingBack. Reaching 10 calls
        // resetDimming and sets brightening; reaching 100 switches to dimmingBack.
        if (this.test.dimming) {
            // For example, starting at 60 takes 50 steps, about half a second, to reach the floor
            // of 10.
            this.test.brightness--;
            if (this.test.brightness <= 10) {
                this.test.brightness = 10;
                BacklightTest.resetDimming(this.test);
                this.test.brightening = true;
            }
        } else if (this.test.brightening) {
            this.test.brightness++;
            if (this.test.brightness >= 100) {
                this.test.brightness = 100;
                this.test.dimmingBack = true;
                this.test.brightening = false;
            }
        } else if (this.test.dimmingBack) {
            this.test.brightness--;
            // The final phase ends at the first step that reaches originalBrightness or goes below
            // it.
            if (this.test.brightness <= this.test.originalBrightness) {
                this.test.dimmingBack = false;
                BacklightTest.markRunFinished(this.test);
                this.test.brightnessTesting = false;
                Log.i("Brightness", "setBacklight mBrightnessSys = " + this.test.originalBrightness);
                // Sets the original level directly instead of the stepped value, and the return
                // below skips both the last setBrightness call and the repost.
                BacklightTest.setBrightness(this.test, this.test.originalBrightness);
                ((LinearLayout) this.test.findViewById(R.id.layout1)).setVisibility(View.GONE);
                ((LinearLayout) this.test.findViewById(R.id.layout2)).setVisibility(View.GONE);
                ((LinearLayout) this.test.findViewById(R.id.layout3)).setVisibility(View.VISIBLE);
                return;
            }
        }

        // Every tick that is not the last applies the value computed above. The clamps keep it
        // within 10–100, so the check below always reposts.
        BacklightTest.setBrightness(this.test, this.test.brightness);
        if (this.test.brightness <= 100)
            this.test.handler.postDelayed(this, 10L);
    }
}
