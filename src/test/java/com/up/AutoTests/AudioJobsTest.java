/*
 * Robolectric tests that start each audio or vibrator screen, press keys through onKeyDown, and
 * send headset states as sticky broadcasts. They advance the main looper's clock and check views,
 * the static prompt dialogs and the result each screen sets. setUp clears headsetPlugged and every
 * static dialog field, because static state outlives an activity and would leak from one test into
 * the next. After each test, stopEchoThreads ends the echo threads still reading the shadow mic.
 * The small helpers wrap the Robolectric calls that every test repeats.
 */
package com.up.AutoTests;

import static com.up.AutoTests.ScreenResult.assertResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** The audio and vibrator screens, each driven by keys and headset broadcasts to its results. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.up.AutoTests")
public class AudioJobsTest {
    /**
     * UP is the D-pad up key, while DOWN is the volume-down key. Tests pass KEYCODE_VOLUME_UP or
     * KEYCODE_HEADSETHOOK directly where those keys matter.
     */
    private static final int UP = KeyEvent.KEYCODE_DPAD_UP;
    private static final int DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
    private static final int BACK = KeyEvent.KEYCODE_BACK;

    private Context app;
    private AudioManager audio;
    /** Flags that end the echo threads the mic tests leave running. */
    private final List<Runnable> echoStops = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Static fields persist across test methods in the same process, so these are reset before
        // any screen starts.
        AutoTestActivity.headsetPlugged = false;
        AudioHPTest.dialog = null;
        AudioSpeakerTest.dialog = null;
        ReceiverTest.dialog = null;
        SecMicTest2.dialog = null;
        MicTest2.dialog = null;
        PhoneMicTest.alertDialog = null;
        FmTest.dialog = null;
        MicTest.unplugDialog = null;
    }

    @After
    public void stopEchoThreads() throws InterruptedException {
        // The echo loops reset their stop flag when they start, so it is set until they end.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (echoThreads() > 0 && System.nanoTime() < end) {
            echoStops.forEach(Runnable::run);
            Thread.sleep(5);
        }
    }

    private static int echoThreads() {
        int n = 0;
        // A thread is counted once if any frame of its stack belongs to one of the three echo
        // classes. The pattern matches on the end of the class name, so package and outer-class
        // prefixes do not matter.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().matches(".*(PhoneMicEchoRunnable|AncLoopRunnable|MicRecordTask)")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /**
     * Registers media info for the lr_ch raw resource under its android.resource URI, keyed by
     * package and resource id. ShadowMediaPlayer then has data for that source.
     */
    private void lrCh(MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.lr_ch), info);
    }

    /** The headset state as the system holds it: a sticky broadcast, then its delivery. */
    private void headset(int state) {
        // Sticky, so a receiver registered later still gets the current state when it registers.
        // Idling the main looper delivers the broadcast to receivers that are already registered
        // before the next assertion.
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean press(Activity a, int key) {
        // Calls onKeyDown directly, bypassing dispatch, and returns whether the screen consumed
        // the key. No key-up is sent.
        return a.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    private static void later(long ms) {
        // Advances the paused main looper's clock by ms and runs everything that falls due. This
        // is how the tests get past wait periods and posted tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T extends Activity> T start(Class<T> c) {
        // setup runs create, start, postCreate, resume and visible, so the screen is ready for
        // keys.
        return Robolectric.buildActivity(c).setup().get();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String title(AlertDialog d) {
        assertNotNull(d);
        assertTrue(d.isShowing());
        // Fails unless the dialog exists and is showing, so a title check also proves the prompt
        // is on screen.
        return shadowOf(d).getTitle().toString();
    }

    @Test
    public void speakerPassesWhileLrChPlaysAndPromptsToUnplug() {
        // A 3000 ms clip with no preparation delay. The headset is plugged before the screen
        // starts.
        lrCh(new MediaInfo(3000, 0));
        headset(1);
        AudioSpeakerTest a = start(AudioSpeakerTest.class);
        press(a, UP);
        // The first UP starts playback and brings STREAM_MUSIC to 15.
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, shown(a, R.id.layout2));
        assertEquals(app.getString(R.string.unplughp_1), title(AudioSpeakerTest.dialog));
        headset(0);
        assertNull(AudioSpeakerTest.dialog);
        // Ten seconds of looper time let playback and any posted task run out before the final
        // key.
        later(10000);
        press(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertResult(a, 3, 2);
    }

    @Test
    public void speakerFailsWhenPlaybackStops() {
        MediaInfo info = new MediaInfo(3000, 0);
        // The scheduled error at 1000 ms stops playback partway through the 3000 ms clip.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        lrCh(info);
        AudioSpeakerTest a = start(AudioSpeakerTest.class);
        press(a, UP);
        // A DOWN this early leaves the screen open. The test then waits past the error before the
        // final UP.
        press(a, DOWN);
        assertFalse(a.isFinishing());
        later(2000);
        press(a, UP);
        assertResult(a, 4, 2);
    }

    @Test
    public void receiverPassesAfterPlaybackAndPromptsOnPlug() {
        // The provider answers for every data source, so this screen needs no per-resource
        // registration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        ReceiverTest a = start(ReceiverTest.class);
        press(a, UP);
        assertEquals(View.VISIBLE, shown(a, R.id.AudioOut));
        // The screen shows the maximum STREAM_VOICE_CALL volume after the OutputVolume label.
        assertEquals(app.getString(R.string.OutputVolume)
                + audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), text(a, R.id.Volume));
        headset(1);
        assertEquals(app.getString(R.string.unplughp_1), title(ReceiverTest.dialog));
        headset(0);
        assertNull(ReceiverTest.dialog);
        // The first UP after the unplug leaves TestFinished hidden. Only after 2000 ms does an UP
        // reveal it, and a further UP sets the result.
        press(a, UP);
        assertEquals(View.GONE, shown(a, R.id.TestFinished));
        later(2000);
        press(a, UP);
        assertEquals(View.VISIBLE, shown(a, R.id.TestFinished));
        press(a, UP);
        assertResult(a, 3, 2);
    }

    @Test
    public void secMicPassesOnceTheSampleLoopsBack() {
        ActivityController<SecMicTest2> screen = Robolectric.buildActivity(SecMicTest2.class).setup();
        SecMicTest2 a = screen.get();
        // Starting the screen sets MIC_CHOOSE to secondary_mic. Pausing it at the end must set the
        // parameter back to "1".
        assertEquals("secondary_mic", shadowOf(audio).getParameter("MIC_CHOOSE"));
        press(a, UP);
        // The reported volume is 14, shown after the speaker device and OutputVolume labels.
        assertEquals(app.getString(R.string.speaker_device) + app.getString(R.string.OutputVolume) + 14,
                text(a, R.id.Volume));
        headset(1);
        assertEquals(app.getString(R.string.unplughp_1), title(SecMicTest2.dialog));
        headset(0);
        later(2000);
        press(a, UP);
        assertEquals(View.VISIBLE, shown(a, R.id.TestFinished));
        press(a, UP);
        assertResult(a, 3, 2);
        screen.pause();
        assertEquals("1", shadowOf(audio).getParameter("MIC_CHOOSE"));
    }

    @Test
    public void secMicFailsWhenPressesOutrunPlayback() {
        SecMicTest2 a = start(SecMicTest2.class);
        // The playback task is posted and has not run; ten presses use up the debounce budget.
        for (int i = 0; i < 12; i++) {
            press(a, UP);
        }
        assertEquals(View.VISIBLE, shown(a, R.id.TestFinished));
        press(a, UP);
        assertResult(a, 4, 2);
    }

    @Test
    public void headphonePassesWithHeadsetPlugged() {
        lrCh(new MediaInfo(3000, 0));
        headset(1);
        AudioHPTest a = start(AudioHPTest.class);
        press(a, UP);
        // The headphone screen sets STREAM_MUSIC to 8, where the speaker screen sets 15.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, shown(a, R.id.layout2));
        assertTrue(a.player.isPlaying());
        assertNull(AudioHPTest.dialog);
        // BACK mid-test leaves the screen open instead of finishing it.
        press(a, BACK);
        assertFalse(a.isFinishing());
        press(a, UP);
        assertResult(a, 3, 2);
    }

    @Test
    public void headphoneFailsWithoutHeadset() {
        lrCh(new MediaInfo(3000, 0));
        // With state 0 before start, the first UP shows the plug prompt and playback never begins,
        // so layout1 stays visible.
        headset(0);
        AudioHPTest a = start(AudioHPTest.class);
        press(a, UP);
        assertEquals(app.getString(R.string.plughp), title(AudioHPTest.dialog));
        assertFalse(a.player.isPlaying());
        assertEquals(View.VISIBLE, shown(a, R.id.layout1));
        press(a, UP);
        assertResult(a, 4, 2);
    }

    @Test
    public void headphoneFollowsPlugAndUnplugMidTest() {
        lrCh(new MediaInfo(3000, 0));
        AudioHPTest a = start(AudioHPTest.class);
        press(a, UP);
        // Plugging in after start brings playback and layout2 without a prompt. Unplugging then
        // stops playback and returns to layout1 with the prompt, and plugging in again allows the
        // pass.
        headset(1);
        assertNull(AudioHPTest.dialog);
        assertTrue(a.player.isPlaying());
        assertEquals(View.VISIBLE, shown(a, R.id.layout2));
        headset(0);
        assertEquals(app.getString(R.string.plughp), title(AudioHPTest.dialog));
        assertFalse(a.player.isPlaying());
        assertEquals(View.VISIBLE, shown(a, R.id.layout1));
        headset(1);
        press(a, UP);
        assertResult(a, 3, 2);
    }

    /** The echo thread clears testCompleted when it starts, so the tests wait for it. */
    private static void echoStarted(PhoneMicTest a) throws InterruptedException {
        // Polls up to 1000 × 5 ms, about five seconds, and returns either way. A later assertion
        // catches an echo thread that never started.
        for (int i = 0; i < 1000 && a.audioTrack == null; i++) {
            Thread.sleep(5);
        }
    }

    @Test
    public void phoneMicPassesAfterTheHeadsetKey() throws InterruptedException {
        headset(1);
        PhoneMicTest a = start(PhoneMicTest.class);
        // Registered so that stopEchoThreads can end this screen's echo loop after the test.
        echoStops.add(() -> a.testCompleted = true);
        press(a, UP);
        assertEquals(View.VISIBLE, shown(a, R.id.AudioOut));
        assertEquals(View.GONE, shown(a, R.id.PlugHP));
        echoStarted(a);
        press(a, UP);
        assertEquals(View.VISIBLE, shown(a, R.id.bTestFinishedMic));
        // The headset hook key switches the finished text to its pressed message.
        press(a, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(app.getString(R.string.phonemictestfinishedMicPressed), text(a, R.id.bTestFinishedMic));
        // An unplug mid-test raises the plug prompt, and a replug clears the static dialog field.
        headset(0);
        assertEquals(app.getString(R.string.plughp), title(PhoneMicTest.alertDialog));
        headset(1);
        assertNull(PhoneMicTest.alertDialog);
        later(2000);
        press(a, UP);
        // testCompleted is also the echo loop's stop flag, so the final UP ends the thread as
        // well.
        assertTrue(a.testCompleted);
        assertEquals(View.VISIBLE, shown(a, R.id.TestFinished));
        later(1000);
        press(a, UP);
        assertResult(a, 3, 2);
    }

    @Test
    public void phoneMicPassesWhenTheHeadsetIsPluggedAfterThePrompt() throws InterruptedException {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on any thread go into crashes instead of to the previous handler,
        // which is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            PhoneMicTest a = start(PhoneMicTest.class);
            echoStops.add(() -> a.testCompleted = true);
            press(a, UP);
            assertEquals(app.getString(R.string.plughp), title(PhoneMicTest.alertDialog));
            echoStarted(a);
            headset(1);
            press(a, UP);
            assertEquals(View.VISIBLE, shown(a, R.id.AudioOut));
            Thread.sleep(100);
            // Exactly one echo thread must exist after the headset arrives, so plugging in after
            // the prompt must not start a second loop.
            assertEquals(1, echoThreads());
            press(a, KeyEvent.KEYCODE_HEADSETHOOK);
            later(2000);
            press(a, UP);
            later(1000);
            press(a, UP);
            assertResult(a, 3, 2);
            // Called here as well as in @After, so the crash list is checked only after the echo
            // thread has ended.
            stopEchoThreads();
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void phoneMicFailsWithoutHeadset() {
        PhoneMicTest a = start(PhoneMicTest.class);
        echoStops.add(() -> a.testCompleted = true);
        press(a, UP);
        assertEquals(app.getString(R.string.plughp), title(PhoneMicTest.alertDialog));
        assertFalse(a.isFinishing());
        press(a, UP);
        assertResult(a, 4, 2);
    }

    @Test
    public void vibratorPassesAfterVibratingAndStopping() {
        VibratorTest a = start(VibratorTest.class);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        press(a, UP);
        assertEquals(View.VISIBLE, shown(a, R.id.Vibrating));
        assertTrue(vibrator.isVibrating());
        // The first vibration lasts 500 ms. After that the shadow reports 2000 ms, the length
        // VibrationRepeatTask uses on each repeat.
        assertEquals(500, vibrator.getMilliseconds());
        later(500);
        assertEquals(2000, vibrator.getMilliseconds());
        press(a, UP);
        // The second UP cancels the vibrator and shows TestFinished.
        assertTrue(vibrator.isCancelled());
        assertEquals(View.VISIBLE, shown(a, R.id.TestFinished));
        press(a, UP);
        assertResult(a, 3, 2);
    }

    @Test
    public void micRecordPassesOnceItPlaysBack() {
        MicTest2 a = start(MicTest2.class);
        press(a, UP);
        assertEquals(View.VISIBLE, shown(a, R.id.Timing));
        // Six seconds of looper time let the recording countdown reach 0s and bring up the Play
        // view.
        later(6000);
        assertEquals(app.getString(R.string.timing) + "0s", text(a, R.id.Timing));
        assertEquals(View.VISIBLE, shown(a, R.id.Play));
        press(a, UP);
        assertEquals(View.VISIBLE, shown(a, R.id.TestFinished));
        // An UP right after TestFinished appears leaves the screen open. One second later, the
        // next UP sets the passing result.
        press(a, UP);
        assertFalse(a.isFinishing());
        later(1000);
        press(a, UP);
        assertResult(a, 3, 2);
    }

    @Test
    public void micRecordFailsWhenEndedBeforePlayback() {
        MicTest2 a = start(MicTest2.class);
        press(a, UP);
        // Ending after 2000 ms of recording, before the playback step, gives the failing result.
        later(2000);
        press(a, UP);
        later(1000);
        press(a, UP);
        assertResult(a, 4, 2);
    }

    @Test
    public void fmCanOnlyFail() {
        FmTest a = start(FmTest.class);
        // The first broadcast the FM screen sends is the music pause command, flagged
        // fromFMService.
        Intent pause = shadowOf((android.app.Application) app).getBroadcastIntents().get(0);
        assertEquals("com.android.music.musicservicecommand.pause", pause.getAction());
        assertTrue(pause.getBooleanExtra("fromFMService", false));
        press(a, UP);
        assertEquals(app.getString(R.string.plughp), title(FmTest.dialog));
        headset(1);
        assertNull(FmTest.dialog);
        // With the headset in, UP starts tuning and hides SkipTest.
        press(a, UP);
        assertEquals(app.getString(R.string.tuning), text(a, R.id.tuning));
        assertEquals(View.GONE, shown(a, R.id.SkipTest));
        // A mid-test unplug and replug switch tx_headset_state between its unplugged and plugged
        // texts, through FmHeadsetReceiver.
        headset(0);
        assertEquals(app.getString(R.string.fm_headset_unplug), text(a, R.id.tx_headset_state));
        headset(1);
        assertEquals(app.getString(R.string.fm_headset_plug), text(a, R.id.tx_headset_state));
        press(a, BACK);
        press(a, UP);
        assertEquals(View.VISIBLE, shown(a, R.id.fmtestfinished));
        press(a, UP);
        // Even after a full run, the FM screen ends with result 4 and 2.
        assertResult(a, 4, 2);
    }

    @Test
    public void ancMicRunEndsWithResultOk() {
        ANCMicTest a = start(ANCMicTest.class);
        echoStops.add(() -> a.testFinished = true);
        press(a, UP);
        // The ANC screen reports volume 12 after the OutputVolume label.
        assertEquals(app.getString(R.string.OutputVolume) + 12, text(a, R.id.Volume));
        later(2000);
        press(a, UP);
        assertEquals(View.VISIBLE, shown(a, R.id.TestFinished));
        press(a, UP);
        // ANC finishes with Activity.RESULT_OK, where the other screens use 3 or 4.
        assertResult(a, Activity.RESULT_OK, 2);
    }

    @Test
    public void ancMicDownSkipsWithResultOk() {
        ANCMicTest a = start(ANCMicTest.class);
        later(500);
        // After 500 ms, a single DOWN ends the ANC screen with RESULT_OK.
        press(a, DOWN);
        assertResult(a, Activity.RESULT_OK, 2);
    }

    /** Counts down once an echo thread reads the mic, past the point where it clears its stop flag. */
    private static CountDownLatch micRead() {
        CountDownLatch read = new CountDownLatch(1);
        // Replaces every AudioRecord's data source. The first read counts the latch down and
        // reports a full buffer without writing into it.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                read.countDown();
                return size;
            }
        });
        return read;
    }

    /** The echo threads still running once they have had a moment to end. */
    private static int echoThreadsLeft() throws InterruptedException {
        // Waits up to about five seconds for the echo threads to end, then returns how many are
        // still running.
        for (int i = 0; i < 1000 && echoThreads() > 0; i++) {
            Thread.sleep(5);
        }
        return echoThreads();
    }

    @Test
    public void micEchoPassesAfterHearingTheMic() throws InterruptedException {
        CountDownLatch micRead = micRead();
        MicTest a = start(MicTest.class);
        echoStops.add(() -> a.finished = true);
        press(a, UP);
        assertTrue(audio.isSpeakerphoneOn());
        // Waits on the latch instead of sleeping, so the test goes on only once the echo thread is
        // actually reading.
        assertTrue(micRead.await(5, TimeUnit.SECONDS));
        press(a, UP);
        assertEquals(View.GONE, shown(a, R.id.TestFinished));
        later(2000);
        press(a, UP);
        assertEquals(View.VISIBLE, shown(a, R.id.TestFinished));
        press(a, UP);
        assertResult(a, 3, 2);
        echoThreadsLeft();
        // The speakerphone, switched on when the test started, is off again after the screen
        // finishes.
        assertFalse(audio.isSpeakerphoneOn());
    }

    private void assertEchoEndsWhen(Activity a, Runnable leave) throws InterruptedException {
        CountDownLatch read = micRead();
        press(a, UP);
        // The latch shows the loop is already past clearing its stop flag, so leaving the screen
        // has to end a loop that is running, not one that has yet to start.
        assertTrue(read.await(5, TimeUnit.SECONDS));
        leave.run();
        // The class name serves as the failure message, naming the screen that left a thread
        // behind.
        assertEquals(a.getClass().getName(), 0, echoThreadsLeft());
    }

    @Test
    public void echoEndsWhenItsScreenIsLeft() throws InterruptedException {
        ActivityController<MicTest> mic = Robolectric.buildActivity(MicTest.class).setup();
        ActivityController<MicTest> mic2 = Robolectric.buildActivity(MicTest.class).setup();
        ActivityController<ANCMicTest> anc = Robolectric.buildActivity(ANCMicTest.class).setup();
        ActivityController<PhoneMicTest> phone = Robolectric.buildActivity(PhoneMicTest.class).setup();
        echoStops.add(() -> mic.get().finished = true);
        echoStops.add(() -> mic2.get().finished = true);
        echoStops.add(() -> anc.get().testFinished = true);
        echoStops.add(() -> phone.get().testCompleted = true);
        assertEchoEndsWhen(mic.get(), () -> mic.pause().stop().destroy());
        // Even after the screen returns to the front, no echo thread may be running.
        assertEchoEndsWhen(mic2.get(), () -> mic2.pause().stop().restart().start().resume());
        assertEchoEndsWhen(anc.get(), () -> anc.pause().stop().restart().start().resume());
        assertEchoEndsWhen(phone.get(), () -> phone.pause().stop().destroy());
    }

    /** A mic that another app holds: its recorder never initializes. */
    @Implements(AudioRecord.class)
    public static class BusyMic {
        /**
         * A nonzero minimum buffer size lets the recorder be constructed, while getState reporting
         * uninitialized makes it unusable.
         */
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 640;
        }

        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = BusyMic.class)
    public void echoThreadsEndWhenTheMicIsBusy() throws InterruptedException {
        for (Class<? extends Activity> c : List.of(MicTest.class, ANCMicTest.class, PhoneMicTest.class)) {
            press(start(c), UP);
        }
        // No stop flag is registered here, so each echo thread must notice the uninitialized
        // recorder and end on its own.
        assertEquals(0, echoThreadsLeft());
    }

    /** A device recorder fails to stop when it has captured nothing yet. */
    @Implements(MediaRecorder.class)
    public static class FreshRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Every stop throws, so the screens' cleanup has to survive a failing stop and still
            // clear recorder, as the assertions below check.
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = FreshRecorder.class)
    public void leavingRightAfterRecordingStartsReleasesTheRecorder() {
        ActivityController<SecMicTest2> sec = Robolectric.buildActivity(SecMicTest2.class).setup();
        press(sec.get(), UP);
        assertNotNull(sec.get().recorder);
        sec.pause().stop();
        assertNull(sec.get().recorder);
        ActivityController<MicTest2> rec = Robolectric.buildActivity(MicTest2.class).setup();
        press(rec.get(), UP);
        assertNotNull(rec.get().recorder);
        rec.pause().stop();
        assertNull(rec.get().recorder);
    }

    @Test
    public void smartPaWorkerThreadEndsWithTheScreen() throws InterruptedException {
        // The silence resource gets 1000 ms of media info, so the SmartPa screen can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.silence), new MediaInfo(1000, 0));
        // Threads named smartpa-thread that existed before setup are excluded, so only the worker
        // this screen starts is checked.
        List<Thread> before = smartPaThreads();
        ActivityController<SmartPaActivity> pa = Robolectric.buildActivity(SmartPaActivity.class).setup();
        List<Thread> workers = smartPaThreads();
        workers.removeAll(before);
        assertEquals(1, workers.size());
        pa.pause().stop().destroy();
        // join waits at most five seconds. A worker still alive after that fails the test.
        workers.get(0).join(5000);
        assertFalse(workers.get(0).isAlive());
    }

    private static List<Thread> smartPaThreads() {
        List<Thread> found = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("smartpa-thread")) {
                found.add(t);
            }
        }
        return found;
    }

    @Test
    public void micEchoDownSkips() {
        MicTest a = start(MicTest.class);
        // A DOWN right after start leaves the screen open. After 500 ms a second DOWN finishes it
        // with 2 and 2.
        press(a, DOWN);
        assertFalse(a.isFinishing());
        later(500);
        press(a, DOWN);
        assertResult(a, 2, 2);
    }

    @Test
    public void backBeforeStartReturnsToThePreviousTest() {
        // The debounced screens ignore a BACK pressed right after start. Every screen is then
        // given 500 ms, after which BACK returns RESULT_OK with 1.
        List<Class<? extends Activity>> debounced = List.of(ReceiverTest.class, SecMicTest2.class,
                PhoneMicTest.class, VibratorTest.class, MicTest2.class, ANCMicTest.class, MicTest.class);
        List<Class<? extends Activity>> all = new ArrayList<>(debounced);
        all.addAll(List.of(AudioSpeakerTest.class, AudioHPTest.class, FmTest.class));
        for (Class<? extends Activity> c : all) {
            Activity a = start(c);
            if (debounced.contains(c)) {
                press(a, BACK);
                assertFalse(c.getName(), a.isFinishing());
            }
            later(500);
            press(a, BACK);
            assertResult(a, Activity.RESULT_OK, 1);
        }
    }
}
