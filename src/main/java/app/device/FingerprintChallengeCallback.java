/*
 * Passes the challenge value from the fingerprint manager's callback to
 * Fingerprint.startEnrollment, together with the Fingerprint given at construction. The sensor and
 * user ids are not used.
 */
package app.device;

import android.hardware.fingerprint.FingerprintManager;

import com.up.AutoTests.Fingerprint;

/** Starts the enrolment once the sensor has handed out its challenge. */
public class FingerprintChallengeCallback implements FingerprintManager.GenerateChallengeCallback {
    private final Fingerprint fingerprint;

    public FingerprintChallengeCallback(Fingerprint fingerprint) {
        this.fingerprint = fingerprint;
    }

    @Override
    public void onChallengeGenerated(int sensorId, int userId, long challenge) {
        Fingerprint.startEnrollment(fingerprint, challenge);
    }
}
