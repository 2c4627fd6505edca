/*
 * Runnable that, when run, clears the Fingerprint activity's pending timeout and cancels any
 * enrollment in progress.
 */
package com.up.AutoTests;

final class CancelEnrollmentTask implements Runnable {
    final Fingerprint fingerprint;

    CancelEnrollmentTask(Fingerprint fingerprint) {
        this.fingerprint = fingerprint;
    }

    public final void run() {
        Fingerprint.cancelEnrollment(this.fingerprint);
    }
}
