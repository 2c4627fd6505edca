/*
 * Runs an NFC card-read check as an activity. The first up press schedules an NfcPollTask on a
 * Timer 500 ms later; enableNfc powers the adapter on if needed, then turns on foreground dispatch
 * and NFC-A reader mode with readerCallback. onNewIntent shows a first pass hint when a tag intent
 * arrives, and onCardPassed shows the second hint and sets cardDetected. Keys then end the test:
 * up returns 3 once a card was read, down returns 4 once dispatch is on, and back returns -1 only
 * before the start. dispatchEnabled tracks foreground dispatch, so onPause and onResume turn it
 * off and on in step.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;

import java.util.Timer;

public class NfcCardReader extends Activity {
    /**
     * Reopens this same activity with SINGLE_TOP, so tag intents reach onNewIntent on the running
     * instance instead of starting a new one.
     */
    private PendingIntent pendingIntent;
    private NfcAdapter nfcAdapter;
    /**
     * Nine one-entry tech lists. A tag matches if it has every tech of any one list, so a tag with
     * any single one of these techs matches.
     */
    private String[][] techFilters;
    /**
     * True only after enableNfc sees the adapter come up with the status view in place; it gates
     * onNewIntent and the dispatch calls in onPause and onResume.
     */
    private boolean nfcEnabled = false;
    private TextView statusText;
    private TextView hintText;
    private TextView resultText;
    /**
     * Whether foreground dispatch is on. It keeps enable and disable calls paired and lets down
     * end the test.
     */
    private boolean dispatchEnabled = false;
    /**
     * Made on the first up press and cleared in onDestroy after delayedRunnable is removed from
     * it.
     */
    Handler handler;
    /**
     * Set in onCreate; a back press within 500 ms of it is left to default handling.
     */
    private long start_time = 0;
    int result_code = 4;
    /**
     * True until the first up press starts the test; back ends the test only while it holds.
     */
    private boolean awaitingStart = true;
    private boolean cardDetected = false;
    /**
     * Loop counter for the power-up polls in enableNfc; afterwards it holds the index of the poll
     * that saw the adapter on, or 20 when none did.
     */
    private int retryCount = 0;
    /**
     * Runs NfcPollTask on its own background thread; cancelled in onDestroy so a pending task does
     * not run after the activity is gone.
     */
    private Timer timer = null;
    private PowerManager.WakeLock wakeLock=null;


    @Override
    public final void onNewIntent(Intent intent) {
        Log.d("NfcCardReader", "onNewIntent + action = " + intent.getAction());
        // Tag intents are ignored until enableNfc has marked NFC as on.
        if (nfcEnabled) {
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
                Log.d("NfcCardReader", "action ACTION_TECH_DISCOVERED");
                hintText.setText(R.string.nfc_card_reader_pass1);
                hintText.setTextColor(Color.GREEN);
            }
        }
    }

    /**
     * Removed from handler in onDestroy, so it cannot run after the activity is gone.
     */
    Runnable delayedRunnable = new NfcCardRunnable(this);
    final Handler messageHandler = new NfcHandler(this);


    @Override
    protected final void onPause() {
        super.onPause();
        Log.d("NfcCardReader", "onPause");
        // Foreground dispatch must be turned off before the activity pauses. Clearing the flag
        // keeps it from being turned off twice; onResume turns it on again.
        if (dispatchEnabled && nfcEnabled) {
            Log.d("NfcCardReader", "onPause disableForegroundDispatch");
            nfcAdapter.disableForegroundDispatch(this);
            dispatchEnabled = false;
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        String action= getIntent().getAction();
        Log.d("NfcCardReader", "onResume + action = " + action + ";isNfcOpen = " + nfcEnabled);
        if (nfcEnabled && !dispatchEnabled) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, techFilters);
            dispatchEnabled = true;
        }
    }

    /**
     * Marks the read as passed and shows the continue hint, so the next up press ends the test
     * with 3. It touches views, so it must run on the main thread.
     */
    static void onCardPassed(NfcCardReader test) {
        test.resultText.setText(R.string.nfc_card_reader_pass2);
        test.resultText.setTextColor(Color.GREEN);
        test.cardDetected = true;
        ((TextView) test.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
    }

    /**
     * Blocks its caller while waiting: up to 20 polls of 300 ms, about 6 s, when the adapter is
     * off, with 2 s more first when it is turning off. Example: an adapter that comes on after 900
     * ms stops the loop on the third poll.
     */
    static void enableNfc(NfcCardReader test) {
        Log.d("NfcCardReader", "enableNfc...");
        if (test.nfcAdapter.getAdapterState() == NfcAdapter.STATE_OFF) {
            Log.d("NfcCardReader", "enableNfc");
            test.nfcAdapter.enable();
            // The loop ends once the adapter reports on, or after 20 tries even if the adapter is
            // still turning on.
            for (test.retryCount = 0; test.retryCount < 20; test.retryCount++) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }

                if (test.nfcAdapter.getAdapterState() == NfcAdapter.STATE_ON){
                    break;
                }
            }
            Log.d("NfcCardReader", "mAdapter.getAdapterState = " + test.nfcAdapter.getAdapterState());
        } else if (test.nfcAdapter.getAdapterState() == NfcAdapter.STATE_TURNING_OFF) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            Log.d("NfcCardReader", "enableNfc after turn off");
            test.nfcAdapter.enable();
            for (test.retryCount = 0; test.retryCount < 20; test.retryCount++) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                if (test.nfcAdapter.getAdapterState() == NfcAdapter.STATE_ON){
                    break;
                }
            }
            Log.d("NfcCardReader", "after turn off mAdapter.getAdapterState = " + test.nfcAdapter.getAdapterState());
        }

        // Only a fully off adapter counts as a failure; one still turning on takes the success
        // path.
        if (test.nfcAdapter.getAdapterState() == NfcAdapter.STATE_OFF) {
            Log.d("NfcCardReader", "NFC Open Fail");
            Toast.makeText(test.getApplicationContext(), test.getResources().getString(R.string.nfc_open_fail), Toast.LENGTH_LONG).show();
            // With no status view, neither branch changes nfcEnabled or starts dispatch.
            if (test.statusText != null) {
                test.statusText.setText(R.string.nfc_open_fail);
                test.statusText.setTextColor(Color.RED);
                test.nfcEnabled = false;
            }
        } else {
            Log.d("NfcCardReader", "NFC Open SUCCESS");
            if (test.statusText != null) {
                Log.d("NfcCardReader", "enableNfc enableReaderMode");
                test.nfcAdapter.enableForegroundDispatch(test, test.pendingIntent, null, test.techFilters);
                // Set at once, so onPause turns dispatch off again.
                test.dispatchEnabled = true;
                test.statusText.setText(R.string.nfc_detect_card);
                test.statusText.setTextColor(Color.GREEN);
                test.nfcEnabled = true;
                Log.i("NfcCardReader", "Enabling reader mode");
                // Reader mode is requested on the default adapter, limited to NFC-A tags and
                // skipping the NDEF check, with tags reported to readerCallback.
                NfcAdapter nfc = NfcAdapter.getDefaultAdapter(test);
                if (nfc != null) {
                    Log.d("NfcCardReader", "enableReaderMode nfc != null");
                    nfc.enableReaderMode(test, test.readerCallback,
                            NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
                }
            }
        }
    }

    /**
     * Field initializers run before onCreate, so this is set by the time enableNfc passes it on.
     */
    NfcAdapter.ReaderCallback readerCallback = new NfcReaderCallback(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("NfcCardReader", "NfcCardMode-->onCreate");
        setContentView(R.layout.nfc_reader);
        ((TextView) findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
        ((TextView) findViewById(R.id.TestFinished)).setVisibility(View.GONE);
        start_time = System.currentTimeMillis();

        statusText = findViewById(R.id.text0);
        hintText = findViewById(R.id.text1);
        resultText = findViewById(R.id.text2);

        // getDefaultAdapter returns null on a device without NFC.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        techFilters = new String[][]{{Ndef.class.getName()},
                {IsoDep.class.getName()},
                {NfcA.class.getName()},
                {NfcB.class.getName()},
                {NfcF.class.getName()},
                {NfcV.class.getName()},
                {NdefFormatable.class.getName()},
                {MifareClassic.class.getName()},
                {MifareUltralight.class.getName()}};


        pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Cancels the timer so a pending poll task does not run, and drops the handler's pending
        // delayedRunnable.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacks(delayedRunnable);
            handler = null;
        }
        nfcEnabled = false;
    }

    @Override
    public final void onStart() {
        super.onStart();
        PowerManager powerManager = (PowerManager) (getApplicationContext()
                .getSystemService(Context.POWER_SERVICE));
        // A full wake lock is acquired once while the test is visible and released in onStop.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "AutoTests");
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * state goes out as AutoTestStep: 1 from back, 2 from up or down. result_code must already be
     * set when this is called.
     */
    public final void finishTest(int state) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", state);
        intent.putExtras(bundle);
        setResult(result_code, intent);
        finish();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // First up press: hide the prompts, show the opening status and schedule the
                // power-up 500 ms later.
                if (awaitingStart) {
                    awaitingStart = false;
                    ((TextView) findViewById(R.id.SkipTest)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.BackTest)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.GONE);
                    statusText.setText(R.string.nfc_opening);
                    statusText.setTextColor(Color.GREEN);
                    // A Handler binds to the looper of the thread that makes it, which here is the
                    // main thread.
                    if (handler == null) {
                        handler = new Handler();
                    }

                    // The timer is kept between presses; only one start can happen, because
                    // awaitingStart is cleared above.
                    if (timer == null) {
                        timer = new Timer();
                    }
                    timer.schedule(new NfcPollTask(this), 500);
                } else if (cardDetected) {
                    result_code = 3;
                    finishTest(2);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Down fails the test only after the start and while foreground dispatch is on, so
                // it is ignored before enableNfc succeeds.
                if (!awaitingStart && dispatchEnabled) {
                    result_code = 4;
                    finishTest(2);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // After the start, back is not handled here and goes on to default handling.
                if (!awaitingStart) {
                    return false;
                }

                // Example: back 300 ms after onCreate goes to default handling, while at 600 ms it
                // ends the test with -1 and step 1.
                if (((System.currentTimeMillis() - start_time) < 500)) {
                    Log.i("onKeyDown", "Debouce!");
                    return false;
                } else {
                    result_code = -1;
                    finishTest(1);
                    return true;
                }

            default:
                return false;
        }
    }
}
