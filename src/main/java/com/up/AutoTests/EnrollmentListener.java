/*
 * Passes fingerprint enrollment callbacks to the Fingerprint activity, turning errors into a
 * failed result and any progress event into a passed one.
 */
package com.up.AutoTests;

import android.hardware.fingerprint.FingerprintManager;
import android.util.Log;

final class EnrollmentListener extends FingerprintManager.EnrollmentCallback {
    final Fingerprint fingerprint;

    EnrollmentListener(Fingerprint fingerprint) {
        this.fingerprint = fingerprint;
    }

    public final void onEnrollmentError(int errMsgId, CharSequence errString) {
        // Cancellation comes from cancelEnrollment or onStop, so it must not mark the test failed.
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            Fingerprint.showResult(this.fingerprint, false);
        }
    }

    public final void onEnrollmentHelp(int helpMsgId, CharSequence helpString) {
        if (helpString != null) {
            helpString.equals("");
        }
    }

    public final void onEnrollmentProgress(int remaining) {
        Log.d("FingerprintTest", "onEnrollmentProgress remaining: " + remaining);
        // -1 means no count yet, so only the first reported value is kept.
        if (this.fingerprint.enrollmentSteps == -1) {
            Log.d("FingerprintTest", "(mEnrollmentSteps == -1)");
            this.fingerprint.enrollmentSteps = remaining;
        }
        Fingerprint.showResult(this.fingerprint, true);
    }
}
