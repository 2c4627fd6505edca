package com.up.AutoTests;

import android.hardware.fingerprint.FingerprintManager;
import android.util.Log;

/**
 * Forwards enrollment callbacks to the owning Fingerprint activity.
 */
final class EnrollmentListener extends FingerprintManager.EnrollmentCallback {
    final Fingerprint fingerprint;

    EnrollmentListener(Fingerprint fingerprint) {
        this.fingerprint = fingerprint;
    }

    public final void onEnrollmentError(int errMsgId, CharSequence errString) {
        // Error id 5 is ignored. Every other error shows the failed result.
        if (errMsgId != 5) {
            Fingerprint fingerprint = this.fingerprint;
            errString.toString();
            Fingerprint.showResult(fingerprint, false);
        }
    }

    public final void onEnrollmentHelp(int helpMsgId, CharSequence helpString) {
        if (helpString != null) {
            helpString.equals("");
        }
    }

    /**
     * The first progress call records the remaining count as the step total. Any progress counts
     * as a pass, and showResult acts only once.
     */
    public final void onEnrollmentProgress(int remaining) {
        Log.d("FingerprintTest", "onEnrollmentProgress remaining: " + remaining);
        if (this.fingerprint.enrollmentSteps == -1) {
            Log.d("FingerprintTest", "(mEnrollmentSteps == -1)");
            this.fingerprint.enrollmentSteps = remaining;
        }
        this.fingerprint.getClass();
        Fingerprint fingerprint = this.fingerprint;
        fingerprint.getString(R.string.fingerprint_enrolled_title);
        Fingerprint.showResult(fingerprint, true);
    }
}
