/*
 * Activity that tests the fingerprint sensor by running one enrollment, driven by hardware keys.
 * The first up press hides the prompts and asks FingerprintManager for a challenge, delivered to a
 * FingerprintChallengeCallback that holds this activity; startEnrollment takes a challenge value,
 * fills the challenge buffer and calls enroll. EnrollmentListener reports back through showResult,
 * which settles resultCode once, and later key presses send it out through finishWithStep.
 * CancelEnrollmentTask and onStop stop enrollment through the shared cancellationSignal and the
 * enrolling flag.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintEnrollOptions;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.FingerprintChallengeCallback;

public class Fingerprint extends Activity {
    private CancellationSignal cancellationSignal;
    private ImageView mProgressImage;
    private TextView promptText;
    private FingerprintManager fingerprintManager;
    private Handler handler = new Handler();
    /**
     * True until the first up press; down acts only after it and back only before it.
     */
    private boolean idle = true;
    private PowerManager.WakeLock wakeLock;
    /**
     * Starts at 4; showResult sets 3 or 4, down sets 2, back on the idle screen sets -1.
     */
    int resultCode;
    /**
     * -1 means no count yet; EnrollmentListener stores the first remaining value and cancellation
     * resets it.
     */
    int enrollmentSteps;
    /**
     * True from the enroll call until a cancel; it guards cancellationSignal.cancel().
     */
    private boolean enrolling;
    /**
     * Buffer handed to enroll, allocated in the constructor and filled by startEnrollment.
     */
    private byte[] challenge;
    /**
     * Makes showResult act only on its first call.
     */
    private boolean finished;
    private boolean enrolled;
    /**
     * Runs cancelEnrollment; the up press and onStop remove it from handler before acting.
     */
    private final Runnable timeoutTask;
    private FingerprintManager.EnrollmentCallback enrollmentCallback;

    /**
     * When nothing is enrolling it only removes the pending task; otherwise it cancels the signal
     * and clears the flags that startEnrollment set.
     */
    static void cancelEnrollment(Fingerprint fingerprint) {
        fingerprint.handler.removeCallbacks(fingerprint.timeoutTask);
        if (fingerprint.enrolling) {
            fingerprint.cancellationSignal.cancel();
            fingerprint.enrolling = false;
            fingerprint.enrollmentSteps = -1;
        }
    }

    /**
     * The first call wins, so an error arriving after a success cannot turn the result into a
     * failure. Success also sets enrolled, which lets the next up press finish with step 2.
     */
    static void showResult(Fingerprint fingerprint, boolean success) {
        if (!fingerprint.finished) {
            if (success) {
                fingerprint.mProgressImage.setBackgroundResource(R.drawable.fingerprint_done);
                fingerprint.mProgressImage.setVisibility(View.VISIBLE);
                ((TextView) fingerprint.findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
                ((TextView) fingerprint.findViewById(R.id.TestFinished)).setText(R.string.fingerprint_enrolled_title);
                fingerprint.promptText.setVisibility(View.GONE);
                ((TextView) fingerprint.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
                ((TextView) fingerprint.findViewById(R.id.SkipTest)).setVisibility(View.VISIBLE);
                fingerprint.enrolled = true;
                fingerprint.resultCode = 3;
            } else {
                ((TextView) fingerprint.findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
                ((TextView) fingerprint.findViewById(R.id.TestFinished)).setText(R.string.fingerprint_enrolled_fail_title);
                fingerprint.promptText.setVisibility(View.GONE);
                ((TextView) fingerprint.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
                ((TextView) fingerprint.findViewById(R.id.SkipTest)).setVisibility(View.VISIBLE);
                // With enrolled false the up key no longer finishes, and a down press then
                // overwrites resultCode with 2.
                fingerprint.enrolled = false;
                fingerprint.resultCode = 4;
            }
            fingerprint.finished = true;
        }
    }

    /**
     * Sends resultCode with this class name and the step, so resultCode must be set before the
     * call.
     */
    public void finishWithStep(int step) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", step);
        intent.putExtras(bundle);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * The helper objects keep this instance, so their callbacks read and change its live fields.
     */
    public Fingerprint() {
        this.resultCode = 4;
        this.enrollmentSteps = -1;
        this.enrolling = false;
        this.challenge = new byte[69];
        this.finished = false;
        this.enrolled = false;
        this.wakeLock = null;
        this.timeoutTask = new CancelEnrollmentTask(this);
        this.enrollmentCallback = new EnrollmentListener(this);
    }

    /**
     * Must run after the up press, which creates fingerprintManager and cancellationSignal.
     * Example for the second path: a challenge of 0x0102 gives bytes[0]=2, bytes[1]=1 and zeros in
     * bytes 2..7, and the 28-byte block is then copied to challenge[1..28].
     */
    public static void startEnrollment(Fingerprint fingerprint, long challenge) {
        int i;
        int offset;
        Log.d("FingerprintTest", "challenge = " + challenge);
        boolean chipMatches = SystemProperties.get("persist.vendor.fingerprint.chip", "none").equals("chipone");
        byte[] bytes;
        if (chipMatches) {
            // Every slot gets i % 10, so index 23 holds 3; apart from the log, the challenge
            // argument is unused on this path.
            for (i = 0; i < fingerprint.challenge.length; i++) {
                fingerprint.challenge[i] = (byte) (i % 10);
            }
        } else {
            bytes = new byte[28];
            // Little-endian: the lowest byte of the challenge goes first.
            bytes[0] = (byte) (255 & challenge);
            bytes[1] = (byte) ((challenge >> 8) & 255);
            bytes[2] = (byte) ((challenge >> 16) & 255);
            bytes[3] = (byte) ((challenge >> 24) & 255);
            bytes[4] = (byte) ((challenge >> 32) & 255);
            bytes[5] = (byte) ((challenge >> 40) & 255);
            bytes[6] = (byte) ((challenge >> 48) & 255);
            bytes[7] = (byte) ((challenge >> 56) & 255);
            chipMatches = SystemProperties.get("persist.vendor.fingerprint.chip", "none").equals("focaltech");
            if (chipMatches) {
                Log.d("FingerprintTest", "getBytes focaltech");
                bytes[16] = 1;
            }
            // Bytes 24..27 get fixed values; bytes 8..15 and 17..23, plus 16 unless the second
            // chip value matched, stay zero from allocation.
            bytes[24] = 0;
            bytes[25] = 0;
            bytes[26] = 0;
            bytes[27] = 2;
            // The token is copied in starting at the second byte
            offset = 0;
            i = 0;
            while (i < 28) {
                fingerprint.challenge[offset + 1] = bytes[i];
                offset++;
                i++;
            }
        }
        // enrolling is set only after enroll returns.
        fingerprint.fingerprintManager.enroll(fingerprint.challenge, fingerprint.cancellationSignal, UserHandle.myUserId(), fingerprint.enrollmentCallback, 0,
                new FingerprintEnrollOptions.Builder().build());
        fingerprint.enrolling = true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint);
        ((TextView) findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
        ((TextView) findViewById(R.id.TestFinished)).setVisibility(View.GONE);
        this.promptText = (TextView) findViewById(R.id.fingerprint_prompt);
        this.promptText.setVisibility(View.GONE);
        this.mProgressImage = (ImageView) findViewById(R.id.fingerprint_progress);
        this.mProgressImage.setVisibility(View.GONE);
        // If the stored fingerprint count reaches the integer resource read here, a toast is shown
        // and the activity closes without calling setResult, so the caller gets the default
        // canceled result.
        int enrolled = getSystemService(FingerprintManager.class).getEnrolledFingerprints().size();
        Log.d("FingerprintTest", " enrolled is :" + enrolled);
        if (enrolled >= getResources().getInteger(17694846)) {
            Toast.makeText(this, R.string.fingerprint_conntect_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void onDestroy() {
        Log.i("FingerprintTest", "<onDestroy>");
        super.onDestroy();
    }

    /**
     * Up starts enrollment from idle, and once a success is shown it finishes with step 2 and code
     * 3. Down does nothing while idle and afterwards finishes with code 2; back is handled only
     * while idle.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (this.idle) {
                    this.idle = false;
                    ((TextView) findViewById(R.id.SkipTest)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.BackTest)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.GONE);
                    this.promptText.setVisibility(View.VISIBLE);
                    // Starts only when no enrollment is running, clearing the old timeout and step
                    // count first.
                    if (!this.enrolling) {
                        this.handler.removeCallbacks(this.timeoutTask);
                        this.enrollmentSteps = -1;
                        this.cancellationSignal = new CancellationSignal();
                        this.fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                        // The challenge is delivered to the callback rather than returned from
                        // this call.
                        this.fingerprintManager.generateChallenge(UserHandle.myUserId(), new FingerprintChallengeCallback(this));
                    }
                } else if (this.finished && this.enrolled) {
                    finishWithStep(2);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!this.idle) {
                    this.resultCode = 2;
                    finishWithStep(2);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (this.idle) {
                    if (System.currentTimeMillis() >= 500) {
                        this.resultCode = -1;
                        finishWithStep(1);
                        return true;
                    }
                    Log.i("onKeyDown", "Debouce!");
                    return false;
                }
                return false;
        }
        return false;
    }

    protected void onStart() {
        super.onStart();
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // A fresh lock is made on every start; onStop releases it only if it is held.
        this.wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if (this.wakeLock != null && !this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }

    protected void onStop() {
        super.onStop();
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        // A configuration change such as rotation keeps enrollment running; a real stop cancels it
        // the same way cancelEnrollment does.
        if (!isChangingConfigurations()) {
            this.handler.removeCallbacks(this.timeoutTask);
            if (this.enrolling) {
                this.cancellationSignal.cancel();
                this.enrolling = false;
                this.enrollmentSteps = -1;
            }
        }
    }
}
