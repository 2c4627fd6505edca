/*
 * Drives the factory test app's frame under Robolectric: the menu, the secret-code receiver, the
 * automatic run through the test registry, the single-test list, the results and marks screens,
 * version info and the Smart PA check. Each test builds the activities it needs and feeds them key
 * presses and test-screen results through small helpers. It then reads back started intents,
 * views, static result stores and files. The registry and result stores are static, so
 * resetStatics puts them back before every test, and each device path the app writes is noted in
 * made and removed afterwards, deepest first. Two shadows replace the modem's NV write and the
 * Smart PA service, so the tests can wait for work the app does on its own threads.
 */
package com.up.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import app.settings.FlagDao;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The app's own frame: menu, secret codes, automatic run, single tests, results, marks, version info. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.up.AutoTests")
public class CoreJobsTest {
    /**
     * Flag file of 64 slots that FlagDao writes; the tests read slot 15 for the all-pass mark and
     * slot 17 for Smart PA. Any test that lets the app write here notes the path first so it is
     * removed after.
     */
    static final String SIGN = "/mnt/vendor/persist/test.sign";
    /**
     * Results file in Android's preference XML layout; TestResultsView reads it when started with
     * no mmiTest extra, and the end of an automatic run rewrites it with each case's result and
     * nv_result.
     */
    static final String PREFS = "/data/misc/up/ats/test_result.xml";
    /**
     * Where the export button copies PREFS, byte for byte.
     */
    static final String EXPORT = "/sdcard/ats/test_result.xml";
    /** Device files and folders a test made, removed again after it, newest first. */
    final Deque<File> made = new ArrayDeque<>();

    /**
     * Everything reset here is static and outlives an activity, so without it a test would see the
     * previous test's registry, results and FlagDao.
     */
    @Before
    public void resetStatics() throws Exception {
        // FactoryTest drops BarometerSensorTest from the shared registry when the device lacks the
        // feature. Putting it back right after SdcardTest restores the 30-entry order each test
        // expects, and the contains check keeps it from being added twice.
        List<Class> all = new ArrayList<>(Arrays.asList(TestClassRegistry.testClasses));
        if (!all.contains(BarometerSensorTest.class)) {
            all.add(all.indexOf(SdcardTest.class) + 1, BarometerSensorTest.class);
        }
        TestClassRegistry.testClasses = all.toArray(new Class[0]);
        // Clearing both the auto and single result stores and nulling resultMaps makes the screens
        // build fresh rows, so indices such as resultMaps[0] refer to this test's first result.
        AutoTestActivity.caseCodes.clear();
        AutoTestActivity.caseResults.clear();
        AutoTestActivity.resultMaps = null;
        AutoTestActivity.headsetPlugged = false;
        SingleTest.caseCodes.clear();
        SingleTest.caseResults.clear();
        SingleTest.resultMaps = null;
        TestResultsView.results = null;
        // FlagDao keeps its instance in a private static field; setting it to null through
        // reflection makes the next getInstance start from a new instance, which the flag-file
        // test relies on.
        Field dao = FlagDao.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        // Clears the dialog that the picker test looks up through getLatestAlertDialog.
        ShadowAlertDialog.reset();
    }

    @After
    public void removeDeviceFiles() {
        // made holds newest first, so a file or a deeper folder is deleted before the folder that
        // holds it. File.delete fails on a folder that still has entries, so this order is what
        // lets the folders go. Paths that existed before the test were never noted and stay.
        for (File f : made) {
            f.delete();
        }
    }

    /** Makes the folders of path that the device has and the host lacks, to be removed after. */
    void deviceDir(String path) {
        // Walks up from the parent until a folder exists, pushing each missing one so the highest
        // comes out first. For /data/misc/up/ats/test_result.xml with only /data present, that
        // gives misc, up, ats in that order.
        Deque<File> missing = new ArrayDeque<>();
        for (File d = new File(path).getParentFile(); d != null && !d.exists(); d = d.getParentFile()) {
            missing.push(d);
        }
        for (File d : missing) {
            // mkdir makes only one level, hence the top-down order; if the host refuses a folder
            // the test fails here rather than later inside the app.
            assertTrue(d.mkdir());
            // Pushed after its parent, so removal takes the child first.
            made.push(d);
        }
    }

    /** Writes a device file the way the device holds it. */
    void deviceFile(String path, String content) throws Exception {
        deviceDir(path);
        File f = new File(path);
        // A file already on the host is overwritten but not noted, so it is left in place after
        // the test.
        if (!f.exists()) {
            made.push(f);
        }
        // UTF-8 bytes, matching how read decodes them.
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** A path the app creates: noted so that it is removed after. */
    void appCreates(String path) {
        // Only the folders are made; the file itself is left for the app to write, and is noted
        // only if it does not exist yet.
        deviceDir(path);
        if (!new File(path).exists()) {
            made.push(new File(path));
        }
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void barometer(boolean present) {
        // Robolectric's package manager answers hasSystemFeature from this. FactoryTest and
        // SingleTest decide from it whether the barometer entry stays, so it must be set before
        // those activities are built.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER, present);
    }

    static void key(Activity a, int code) {
        // A full press is sent, down then up; idling the main looper then runs work the key
        // handling posted, such as an activity start or a dialog.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Class<?> started(Activity a) throws Exception {
        // Takes the oldest start not yet consumed, so each call moves on to the next started
        // activity.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return Class.forName(next.getComponent().getClassName());
    }

    /** What a test screen hands back when it finishes. */
    static Intent outcome(Class<?> test, int step) {
        // The two extras every test screen returns: the full class name under AutoTestCase, which
        // the caller goes by to know which test reported, and the step that decides where the run
        // goes next.
        Bundle b = new Bundle();
        b.putString("AutoTestCase", test.getName());
        b.putInt("AutoTestStep", step);
        return new Intent().putExtras(b);
    }

    /** The test screen a finished test came from reports its code and step back to the caller. */
    static void report(Activity caller, ShadowActivity.IntentForResult started, Class<?> test, int code, int step) {
        // receiveResult finds the request made with this intent and calls the caller's
        // onActivityResult with the code and data. The looper is idled so that the next test start
        // the caller posts is visible to nextTest.
        shadowOf(caller).receiveResult(started.intent, code, outcome(test, step));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Each row is built with no view to reuse, so the adapter makes a fresh view that is then
        // flattened to its text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    static String texts(View v) {
        // A TextView gives its own text; a group gives the texts of its children joined depth
        // first with no separator. So a row with a name and a result reads like RtcTestPass, and a
        // row with no text reads as an empty string.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    // ---- menu ----------------------------------------------------------------------------------

    @Test
    public void menuOpensEachScreenAndDropsTheBarometerWithoutOne() throws Exception {
        // Set before the menu is built, since building the menu is what prunes the registry.
        barometer(false);
        FactoryTest menu = Robolectric.buildActivity(FactoryTest.class).setup().get();
        // 30 entries minus the barometer: SdcardTest and Memory now sit side by side at 24 and 25,
        // where the barometer was between them.
        assertEquals(29, TestClassRegistry.testClasses.length);
        assertFalse(Arrays.asList(TestClassRegistry.testClasses).contains(BarometerSensorTest.class));
        assertEquals(SdcardTest.class, TestClassRegistry.testClasses[24]);
        assertEquals(Memory.class, TestClassRegistry.testClasses[25]);
        assertTrue(menu.findViewById(R.id.bt_autotest).isFocused());

        // Each button starts its screen with a plain start, read back through
        // getNextStartedActivity in click order.
        menu.findViewById(R.id.bt_autotest).performClick();
        assertEquals(AutoTests.class, started(menu));
        menu.findViewById(R.id.bt_stest).performClick();
        assertEquals(SingleTest.class, started(menu));
        menu.findViewById(R.id.bt_version_info).performClick();
        assertEquals(VersionInfoActivity.class, started(menu));
        menu.findViewById(R.id.bt_marks).performClick();
        // The marks button opens the results screen with no mmiTest extra, the mode in which it
        // loads the saved results file.
        Intent results = shadowOf(menu).getNextStartedActivity();
        assertEquals(TestResultsView.class.getName(), results.getComponent().getClassName());
        assertFalse(results.hasExtra("mmiTest"));
    }

    @Test
    public void menuKeepsTheBarometerTestOnADeviceWithOne() {
        // With the feature, the registry keeps its full length and the barometer sits right after
        // SdcardTest at 25.
        barometer(true);
        Robolectric.buildActivity(FactoryTest.class).setup();
        assertEquals(30, TestClassRegistry.testClasses.length);
        assertEquals(BarometerSensorTest.class, TestClassRegistry.testClasses[25]);
    }

    // ---- secret codes --------------------------------------------------------------------------

    static Intent secretCode(String host) {
        // Secret-code broadcasts carry the code as the host of an android_secret_code URI, and the
        // receiver acts on that host.
        return new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + host));
    }

    /** Delivers the code to the receiver the manifest registers for it, as the dialer's broadcast does. */
    static void dial(String host) {
        // Asks the shadow application which receivers the manifest declares for the action, so
        // this also checks that exactly one FactoryTestReceiver is registered. onReceive is then
        // called directly with the app context, since no dialer is present.
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("android.provider.Telephony.SECRET_CODE"));
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof FactoryTestReceiver);
        receivers.get(0).onReceive(app(), secretCode(host));
    }

    @Test
    public void secretCodesOpenMenuAndVersionInfoOnUp01() {
        // Both model and product name must read UP01 for the codes to work, as the next test
        // shows.
        ShadowSystemProperties.override("ro.product.model", "UP01");
        ShadowSystemProperties.override("ro.product.name", "UP01");
        dial("2878378");
        Intent menu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FactoryTest.class.getName(), menu.getComponent().getClassName());
        // The receiver starts from a non-activity context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        dial("3384636");
        Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VersionInfoActivity.class.getName(), info.getComponent().getClassName());
        // The version screen gets the whole secret-code URI as its data, host included.
        assertEquals("3384636", info.getData().getHost());
        // A host that matches neither code starts nothing.
        dial("1234");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void secretCodesDoNothingUnlessModelAndProductAreUp01() {
        // First only the model is UP01 and the product name is unset, then the product name
        // matches but the model does not; in both cases no code starts anything.
        ShadowSystemProperties.override("ro.product.model", "UP01");
        dial("2878378");
        dial("3384636");
        ShadowSystemProperties.override("ro.product.model", "robolectric");
        ShadowSystemProperties.override("ro.product.name", "UP01");
        dial("2878378");
        // One null check covers all three dials, because any start would still be queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- automatic run -------------------------------------------------------------------------

    static AutoTests startRun() {
        // layout1 is the screen shown before the run starts, and layout2 the end screen, shown
        // only once the run has stopped.
        AutoTests run = Robolectric.buildActivity(AutoTests.class).setup().get();
        assertEquals(View.VISIBLE, run.findViewById(R.id.layout1).getVisibility());
        assertEquals(View.GONE, run.findViewById(R.id.layout2).getVisibility());
        return run;
    }

    static ShadowActivity.IntentForResult nextTest(Activity a, Class<?> expected) {
        // Every test of the automatic run is started for a result with request code 0, so only the
        // case name and step in the returned data tell the screen which test reported.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("no test started", next);
        assertEquals(expected.getName(), next.intent.getComponent().getClassName());
        assertEquals(0, next.requestCode);
        return next;
    }

    @Test
    public void autoRunStartsRtcTestAndWalksTheRegistryByStep() {
        AutoTests run = startRun();
        // The firmware line ends with Robolectric's build value, and the IMEI line has nothing
        // after its colon.
        assertTrue(text(run, R.id.fwver).startsWith("Firmware version:  robolectric"));
        assertEquals(run.getText(R.string.imei) + ":", text(run, R.id.imei));
        // While it is up, the run screen listens for headset plug broadcasts and copies the state
        // extra into the static headsetPlugged: 1 sets it and 0 clears it.
        run.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AutoTestActivity.headsetPlugged);
        run.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AutoTestActivity.headsetPlugged);
        // DPAD_UP starts the run: the start screen hides and the first registry entry is started.
        key(run, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.GONE, run.findViewById(R.id.layout1).getVisibility());
        ShadowActivity.IntentForResult rtc = nextTest(run, RtcTest.class);

        // Code 3 with step 2: RtcTest is stored as Pass in row 0 with case code 1 under A, and the
        // run moves on to the next entry, KeyTest.
        report(run, rtc, RtcTest.class, 3, 2);
        ShadowActivity.IntentForResult keys = nextTest(run, KeyTest.class);
        assertEquals("RtcTest", AutoTestActivity.resultMaps[0].get("test_case"));
        assertEquals("Pass", AutoTestActivity.resultMaps[0].get("test_result"));
        assertEquals(1, AutoTestActivity.caseCodes.get('A'));

        // Code 4 with step 1: KeyTest fills row 1 as Failed with code 2 under B, and the run goes
        // back to RtcTest.
        report(run, keys, KeyTest.class, 4, 1);
        nextTest(run, RtcTest.class);
        assertEquals("Failed", AutoTestActivity.resultMaps[1].get("test_result"));
        assertEquals(2, AutoTestActivity.caseCodes.get('B'));
    }

    @Test
    @Config(shadows = RecordingTelephony.class)
    public void autoRunEndsAfterTheLastTestAndUpShowsAndSavesEveryResult() throws Exception {
        // The menu is built first only to prune the barometer, so the loop below walks the 29
        // entries this device has.
        barometer(false);
        Robolectric.buildActivity(FactoryTest.class).setup();
        // Paths the end of the run writes; noting them lets the host copies go after the test.
        appCreates(SIGN);
        appCreates(PREFS);
        AutoTests run = startRun();
        // VOLUME_UP starts the run just as DPAD_UP does.
        key(run, KeyEvent.KEYCODE_VOLUME_UP);
        for (int i = 0; i < TestClassRegistry.testClasses.length; i++) {
            Class<?> test = TestClassRegistry.testClasses[i];
            // Each test passes with code 3 except SdcardTest, which reports code 2 and so becomes
            // Skip. Step 2 moves to the next entry, and the last entry's step 2 ends the run.
            report(run, nextTest(run, test), test, test == SdcardTest.class ? 2 : 3, 2);
        }
        // No further start: the run stopped after the last entry and switched to the end screen.
        assertNull(shadowOf(run).getNextStartedActivityForResult());
        assertEquals(View.GONE, run.findViewById(R.id.layout1).getVisibility());
        assertEquals(View.VISIBLE, run.findViewById(R.id.layout2).getVisibility());

        // records is static and may hold earlier writes, so it is emptied before the key that
        // triggers the write.
        RecordingTelephony.records.clear();
        // UP on the end screen writes the NV record on a background thread and opens the results
        // screen.
        key(run, KeyEvent.KEYCODE_DPAD_UP);
        String nv = RecordingTelephony.awaitRecord();
        // Item 201 holds a prefix and then one entry per recorded case: a letter, a code digit and
        // a 14-digit field, ended by a semicolon. A newline closes the record. RtcTest appears as
        // A1 and the skipped SdcardTest as U0.
        assertTrue(nv, nv.matches("200000;(A1\\d{14};).*U0\\d{14};.*\n"));
        ShadowActivity.IntentForResult shown = shadowOf(run).getNextStartedActivityForResult();
        assertEquals(TestResultsView.class.getName(), shown.intent.getComponent().getClassName());
        // autoresult is the mode the results screen gets from an automatic run; the single-test
        // screen passes signalresult and the menu passes none.
        assertEquals("autoresult", shown.intent.getStringExtra("mmiTest"));
        shadowOf(Looper.getMainLooper()).idle();

        // The results screen is built from the same intent the run sent, because the shadow
        // records the start without launching it.
        TestResultsView view = Robolectric.buildActivity(TestResultsView.class, shown.intent).setup().get();
        List<String> rows = rows(view.getListView());
        // One row per registry entry, in run order, each flattened to name and result.
        assertEquals(29, rows.size());
        assertEquals("RtcTestPass", rows.get(0));
        assertEquals("SdcardTestSkip", rows.get(24));
        // With the skipped SdcardTest's 0 in the table, the six-digit prefix reads 200000, as in
        // the rerun test below.
        String code = AutoTestActivity.buildCodeString();
        assertTrue(code.startsWith("200000A1B1C3D1"));
        assertEquals("NV: " + code, text(view, R.id.nv_result));
        // The run's results are saved in preference form under each test's simple name, with
        // nv_result holding the same code string the view shows.
        String saved = read(PREFS);
        assertTrue(saved, saved.contains("<string name=\"RtcTest\">Pass</string>"));
        assertTrue(saved, saved.contains("<string name=\"SdcardTest\">Skip</string>"));
        assertTrue(saved, saved.contains("<string name=\"nv_result\">" + code + "</string>"));
        // Slot 15, which is flag 16, is F because not every test passed; the saved-results test
        // further down shows P when all do.
        assertEquals('F', read(SIGN).charAt(15));

        // Back clears the screen's list of rows before finishing.
        view.findViewById(R.id.back).performClick();
        assertTrue(view.isFinishing());
        assertEquals(0, view.resultList.size());
    }

    @Test
    @Config(shadows = RecordingTelephony.class)
    public void downAfterTheRunWritesTheNvRecordAndCloses() throws Exception {
        AutoTests run = startRun();
        // DOWN before the run has ended does not close the screen.
        key(run, KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse(run.isFinishing());
        key(run, KeyEvent.KEYCODE_DPAD_UP);
        ShadowActivity.IntentForResult rtc = nextTest(run, RtcTest.class);
        report(run, rtc, RtcTest.class, 3, 2);
        // The KeyTest screen reports under ReadTokenTest's name. The run goes by that name, and
        // since ReadTokenTest is the last registry entry, its step 2 ends the run.
        report(run, nextTest(run, KeyTest.class), ReadTokenTest.class, 3, 2);
        assertEquals(View.VISIBLE, run.findViewById(R.id.layout2).getVisibility());
        RecordingTelephony.records.clear();
        // VOLUME_DOWN on the end screen writes the NV record and finishes without showing results.
        // Only the RtcTest entry is in the record, and the prefix is 100000.
        key(run, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(RecordingTelephony.awaitRecord().matches("100000;A1\\d{14};\n"));
        assertTrue(run.isFinishing());
    }

    @Test
    public void hiddenKeySequenceOpensThePickerWhoseRunIsNotRecorded() {
        AutoTests run = startRun();
        // Key codes 20 and 82 are DPAD_DOWN and MENU: DOWN three times, then MENU twice, opens the
        // picker; after the first MENU there is still no dialog.
        for (int code : new int[] {20, 20, 20, 82}) {
            key(run, code);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        key(run, KeyEvent.KEYCODE_MENU);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick a Test...", shadowOf(picker).getTitle().toString());
        CharSequence[] items = shadowOf(picker).getItems();
        // The picker lists every registry entry by simple name, in registry order.
        assertEquals(TestClassRegistry.testClasses.length, items.length);
        assertEquals("KeyTest", items[1].toString());

        // A picked test starts for a result with request code 0, like a run step.
        shadowOf(picker).clickOnItem(1);
        ShadowActivity.IntentForResult keys = nextTest(run, KeyTest.class);
        // Reset so that the dialog found next is one opened after the result, not the first
        // picker.
        ShadowAlertDialog.reset();
        report(run, keys, KeyTest.class, 3, 2);
        // A picked test's result is not stored, no next test starts, and the picker is shown
        // again.
        assertTrue(AutoTestActivity.resultMaps[0].isEmpty());
        assertNull(shadowOf(run).getNextStartedActivityForResult());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());

        // Cancelling the picker returns to the start screen, where UP starts a normal run that
        // records into row 0 as usual.
        again.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        key(run, KeyEvent.KEYCODE_DPAD_UP);
        report(run, nextTest(run, RtcTest.class), RtcTest.class, 3, 2);
        assertEquals("Pass", AutoTestActivity.resultMaps[0].get("test_result"));
    }

    // ---- single tests --------------------------------------------------------------------------

    static final Class<?>[] ROWS = {RtcTest.class, KeyTest.class, TPTest.class, LCDTest.class, BacklightTest.class,
        BatteryTest.class, AudioSpeakerTest.class, ReceiverTest.class, MicTest2.class, AudioHPTest.class,
        PhoneMicTest.class, GsensorTest.class, PsensorTest.class, LightSensorTest.class, GyroscopeSensorTest.class,
        MagneticSensorTest.class, GPSTest.class, VibratorTest.class, WifiTest.class, BluetoothTest.class,
        BackCameraTest.class, FrontCameraTest.class, FlashlightTest.class, SdcardTest.class, SimCardTest.class,
        SecMicTest2.class, Memory.class, NfcCardReader.class, Fingerprint.class, ReadTokenTest.class};

    /**
     * ROWS lists the classes of SingleTest's rows in list order without a barometer; the
     * single-test checks compare against it, inserting BarometerSensorTest at 25 when the device
     * has one.
     */
    static ListView list(SingleTest s) {
        return (ListView) s.findViewById(R.id.id_test_item_list);
    }

    static void checkRows(SingleTest single, List<Class<?>> expected) {
        ListView list = list(single);
        assertEquals(expected.size(), list.getCount());
        for (int i = 0; i < expected.size(); i++) {
            // performItemClick runs the list's click listener for position i; the id comes from
            // the adapter, so the listener gets what a tap would give.
            list.performItemClick(null, i, list.getItemIdAtPosition(i));
            Intent started = shadowOf(single).getNextStartedActivity();
            // The row's label is the failure message, so a mismatch names the row.
            assertEquals(list.getItemAtPosition(i).toString(), expected.get(i).getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void singleTestRowsStartTheTestTheyNameWithoutABarometer() {
        barometer(false);
        SingleTest single = Robolectric.buildActivity(SingleTest.class).setup().get();
        // Rows are labelled with a one-based number, so index 25 reads 26.
        assertEquals("26. Secondary mic test", list(single).getItemAtPosition(25));
        assertEquals("30. Read Token Test", list(single).getItemAtPosition(29));
        checkRows(single, Arrays.asList(ROWS));
    }

    @Test
    public void singleTestRowsStartTheTestTheyNameWithABarometer() {
        barometer(true);
        SingleTest single = Robolectric.buildActivity(SingleTest.class).setup().get();
        List<Class<?>> rows = new ArrayList<>(Arrays.asList(ROWS));
        // The barometer row goes in at index 25, shifts the later rows down by one, and takes the
        // label 26.
        rows.add(25, BarometerSensorTest.class);
        assertEquals("26. Barometer test", list(single).getItemAtPosition(25));
        checkRows(single, rows);
    }

    static void digit(SingleTest s, int code) {
        // No looper idle here, so several digits can be typed before the selection is applied.
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void keypadSelectsTheRowOfATypedNumber() {
        SingleTest single = Robolectric.buildActivity(SingleTest.class).setup().get();
        // 2 then 7 with no pause make 27, which selects index 26.
        digit(single, KeyEvent.KEYCODE_2);
        digit(single, KeyEvent.KEYCODE_7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(26, list(single).getSelectedItemPosition());
        digit(single, KeyEvent.KEYCODE_5);
        // After the 400 ms pause the 5 stands alone as row 5, which is index 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(4, list(single).getSelectedItemPosition());
        // A 0 typed after a pause changes nothing and leaves index 4 selected.
        digit(single, KeyEvent.KEYCODE_0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(4, list(single).getSelectedItemPosition());
    }

    @Test
    public void singleTestResultsShowOnTheResultsScreen() {
        // Only the folder is made; single results are written under it.
        appCreates("/data/misc/up/ats");
        SingleTest single = Robolectric.buildActivity(SingleTest.class).setup().get();
        ListView list = list(single);
        // Row 2 is TPTest, started with request code 3 rather than the run's 0.
        list.performItemClick(null, 2, 2);
        ShadowActivity.IntentForResult tp = shadowOf(single).getNextStartedActivityForResult();
        assertEquals(3, tp.requestCode);
        shadowOf(single).receiveResult(tp.intent, 4, outcome(TPTest.class, 2));
        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult rtc = shadowOf(single).getNextStartedActivityForResult();
        shadowOf(single).receiveResult(rtc.intent, 3, outcome(RtcTest.class, 2));
        // TPTest's code 4 lands under Z with code 2, and RtcTest from row 0 passes under A with
        // code 1.
        assertEquals(2, SingleTest.caseCodes.get('Z'));
        assertEquals(1, SingleTest.caseCodes.get('A'));

        // The result button opens the results screen in signalresult mode.
        single.findViewById(R.id.bt_result).performClick();
        Intent results = shadowOf(single).getNextStartedActivity();
        assertEquals("signalresult", results.getStringExtra("mmiTest"));
        TestResultsView view = Robolectric.buildActivity(TestResultsView.class, results).setup().get();
        List<String> rows = rows(view.getListView());
        // One row per entry of testIndices, filled in the order the results arrived rather than
        // list order; rows with no result are empty.
        assertEquals(SingleTest.testIndices.length, rows.size());
        assertEquals("TPTestFailed", rows.get(0));
        assertEquals("RtcTestPass", rows.get(1));
        assertEquals("", rows.get(2));
        // Back here starts the menu and closes the results screen.
        view.findViewById(R.id.back).performClick();
        assertEquals(FactoryTest.class, startedClass(view));
        assertTrue(view.isFinishing());

        // Only the down event is sent, and it is enough: the single-test screen finishes and
        // clears its stored codes.
        single.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(single.isFinishing());
        assertTrue(SingleTest.caseCodes.isEmpty());
    }

    @Test
    public void singleTestRecordsTheResultOfEveryRow() {
        barometer(false);
        appCreates("/data/misc/up/ats");
        FactoryTest menu = Robolectric.buildActivity(FactoryTest.class).setup().get();
        menu.findViewById(R.id.bt_stest).performClick();
        // The single-test screen is built from the intent the menu started, so it sees the
        // registry the menu pruned.
        SingleTest single = Robolectric.buildActivity(SingleTest.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView list = list(single);
        // Every row is clicked, and its screen reports a pass with step 2 under the matching ROWS
        // name.
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            report(single, shadowOf(single).getNextStartedActivityForResult(), ROWS[i], 3, 2);
        }
        single.findViewById(R.id.bt_result).performClick();
        Intent results = shadowOf(single).getNextStartedActivity();
        List<String> rows = rows(Robolectric.buildActivity(TestResultsView.class, results).setup().get().getListView());
        // Each class must show up as its name followed by Pass, whatever row it ended in.
        for (Class<?> test : ROWS) {
            assertTrue(test.getSimpleName(), rows.contains(test.getSimpleName() + "Pass"));
        }
    }

    static Class<?> startedClass(Activity a) {
        // Turns the checked exception from started into an AssertionError so the call can sit
        // inside an assertEquals argument.
        try {
            return started(a);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- saved results and export --------------------------------------------------------------

    @Test
    public void savedResultsShowWithTheirNvStringAndExportToSdcard() throws Exception {
        // The export path is noted before the app writes it.
        appCreates(SIGN);
        appCreates(EXPORT);
        // The saved file holds results for two tests and an NV string, in Android's preference XML
        // layout.
        deviceFile(PREFS, "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"RtcTest\">Pass</string>\n    <string name=\"KeyTest\">Failed</string>\n"
                + "    <string name=\"nv_result\">200000A1B2</string>\n</map>\n");
        // Built with no intent, so the screen reads the saved file.
        TestResultsView view = Robolectric.buildActivity(TestResultsView.class).setup().get();
        List<String> rows = rows(view.getListView());
        assertEquals(TestClassRegistry.testClasses.length, rows.size());
        assertEquals("RtcTestPass", rows.get(0));
        assertEquals("KeyTestFailed", rows.get(1));
        // A test with no saved result shows only its name; BatteryTest is registry entry 2.
        assertEquals("BatteryTest", rows.get(2));
        assertEquals("NV: 200000A1B2", text(view, R.id.nv_result));
        // Loading saved results also writes flag 16, and one Failed makes it F.
        assertEquals('F', read(SIGN).charAt(15));

        // Export copies PREFS to EXPORT unchanged, shows a toast naming the folder, and closes the
        // screen.
        view.findViewById(R.id.export).performClick();
        assertEquals(read(PREFS), read(EXPORT));
        assertEquals("Results exported to /sdcard/ats", ShadowToast.getTextOfLatestToast());
        assertTrue(view.isFinishing());
    }

    // ---- marks ---------------------------------------------------------------------------------

    @Test
    public void marksShowEachFlagOfTheFlagFile() throws Exception {
        // A 64-slot flag string with P in slot 15, F in slot 17 and N everywhere else.
        char[] flags = new char[64];
        Arrays.fill(flags, 'N');
        flags[15] = 'P';
        flags[17] = 'F';
        deviceFile(SIGN, new String(flags));
        TestMarkActivity marks = Robolectric.buildActivity(TestMarkActivity.class).setup().get();
        ListView list = (ListView) marks.findViewById(R.id.marks);
        // Only the two slots holding P or F give rows, each labelled with its name and the letter;
        // the N slots give none.
        assertEquals(Arrays.asList("Auto test all pass : P", "Smart PA : F"), rows(list));
    }

    // ---- version info --------------------------------------------------------------------------

    static String summary(PreferenceActivity a, String key) {
        // Returns null when the screen removed the entry; String.valueOf keeps a missing summary
        // from throwing.
        return a.findPreference(key) == null ? null : String.valueOf(a.findPreference(key).getSummary());
    }

    @Test
    public void versionInfoShowsWhatItsSourcesGive() throws Exception {
        // Each property feeds one entry, and a secureboot value of 1 shows as Fused.
        ShadowSystemProperties.override("ro.customer.build.version", "V1.2.3");
        ShadowSystemProperties.override("ro.product.model", "UP01");
        ShadowSystemProperties.override("ro.boot.secureboot", "1");
        // A 1 at character 60 of this 64-character serial property shows as Calibrated.
        char[] serial = new char[64];
        Arrays.fill(serial, '0');
        serial[60] = '1';
        ShadowSystemProperties.override("vendor.gsm.serial", new String(serial));
        // The three TEE properties together give the three-line TEE status.
        ShadowSystemProperties.override("ro.up_trustkernel_tee_support", "1");
        ShadowSystemProperties.override("vendor.trustkernel.productionline.state", "ready");
        ShadowSystemProperties.override("vendor.trustkernel.keybox.deployed", "true");
        // The serial entry shows Build's serial.
        ShadowBuild.setSerial("SN0042");
        // The uptime file holds milliseconds: 90061000 ms is 90061 s, which is 86400 + 3600 + 60 +
        // 1, so the summary shows one each of days, hours, minutes and seconds.
        deviceFile("/data/misc/uptime/up_time", "90061000\n");
        VersionInfoActivity info = Robolectric.buildActivity(VersionInfoActivity.class).setup().get();
        assertEquals("V1.2.3", summary(info, "key_software_version"));
        assertEquals("UP01", summary(info, "key_product_name"));
        // No hardware-version source is set, so that entry shows UNKNOW.
        assertEquals("UNKNOW", summary(info, "key_hardware_version"));
        assertEquals("Fused", summary(info, "key_blowing_efuse"));
        assertEquals("SN0042", summary(info, "key_serial_no"));
        assertEquals("Calibrated", summary(info, "key_rf_cal"));
        assertEquals("Verified\nTEE key OK\nGoogle key OK", summary(info, "key_tee_status"));
        assertEquals("1 Days 1 Hours 1 Minus 1 Secs ", summary(info, "key_up_time"));
    }

    @Test
    public void versionInfoRemovesEntriesWhoseSourceIsMissing() {
        // With no properties and no uptime file, the text entries fall back to UNKNOW and the two
        // checks to their negative text.
        VersionInfoActivity info = Robolectric.buildActivity(VersionInfoActivity.class).setup().get();
        assertEquals("UNKNOW", summary(info, "key_software_version"));
        assertEquals("Not fused", summary(info, "key_blowing_efuse"));
        assertEquals("Not calibrated", summary(info, "key_rf_cal"));
        assertEquals("UNKNOW", summary(info, "key_up_time"));
        // Entries whose source is missing are removed from the screen rather than shown empty, and
        // eight remain.
        for (String gone : new String[] {"key_tee_status", "key_main_cam", "key_macro_cam", "key_wide_angle_cam",
            "key_front_cam", "key_device_lcd", "key_acc_sensor", "key_sar_sensor", "key_alsps_sensor", "key_m_sensor"}) {
            assertNull(gone, info.findPreference(gone));
        }
        assertEquals(8, info.getPreferenceScreen().getPreferenceCount());
    }

    // ---- Smart PA ------------------------------------------------------------------------------

    @Test
    @Config(shadows = SmartPaDaemon.class)
    public void smartPaReportsPassFailAndTimeoutWithTheirCodes() throws Exception {
        // The Smart PA check is run on a userdebug build.
        ShadowSystemProperties.override("ro.build.type", "userdebug");
        appCreates(SIGN);
        // Each case gives the daemon's answer (null for none), the text shown, the result code
        // returned, and the flag letter expected in slot 17.
        String[][] cases = {{"1", "Test result: pass", "3", "P"}, {"0", "Test result: fail", "4", "F"},
            {null, "Test result: timeout", "4", "F"}};
        for (String[] c : cases) {
            SmartPaDaemon.answer = c[0];
            // A fresh activity for each case, since each one finishes at the end.
            ActivityController<SmartPaActivity> pa = SmartPaDaemon.start();
            SmartPaActivity a = pa.get();
            SmartPaDaemon.awaitResult(a);
            assertEquals(c[3].charAt(0), read(SIGN).charAt(17));
            assertEquals(c[1], a.resultText.getText().toString());
            // After every outcome, timeout included, completed reads -1.
            assertEquals("-1", SystemProperties.get("persist.sys.mmi.smartpa.completed"));
            // UP finishes the screen with code 3 for a pass and 4 for a fail or timeout; the data
            // names SmartPaActivity with step 2, like any test screen.
            key(a, KeyEvent.KEYCODE_DPAD_UP);
            assertTrue(a.isFinishing());
            assertEquals(Integer.parseInt(c[2]), shadowOf(a).getResultCode());
            Intent data = shadowOf(a).getResultIntent();
            assertEquals(SmartPaActivity.class.getName(), data.getStringExtra("AutoTestCase"));
            assertEquals(2, data.getIntExtra("AutoTestStep", 0));
            // Torn down so that the next case's activity is the only one running.
            pa.pause().stop().destroy();
        }
    }

    // ---- rules the jobs rest on ----------------------------------------------------------------

    static void later() {
        // 61 seconds moves the clock past a minute, so two results get different 14-digit fields.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void aRerunRewritesItsRowAndExtendsItsHistoryInTheNvRecord() {
        AutoTests run = startRun();
        key(run, KeyEvent.KEYCODE_DPAD_UP);
        // A fail with step 1 starts RtcTest again.
        report(run, nextTest(run, RtcTest.class), RtcTest.class, 4, 1);
        later();
        // The rerun's pass rewrites row 0 instead of adding a row.
        report(run, nextTest(run, RtcTest.class), RtcTest.class, 3, 2);
        assertEquals("Pass", AutoTestActivity.resultMaps[0].get("test_result"));
        assertTrue(AutoTestActivity.resultMaps[1].isEmpty());
        // caseResults keeps every outcome for the letter, oldest first: code 2 for the fail and
        // code 1 for the pass, each with its own 14-digit field. Entries are separated by a comma
        // and the list ends with a semicolon.
        String history = (String) AutoTestActivity.caseResults.get('A');
        assertTrue(history, history.matches("2(\\d{14}),1(\\d{14});"));
        assertFalse(history.substring(1, 15).equals(history.substring(17, 31)));
        // The NV record is the prefix followed by each recorded letter with its history.
        assertEquals("100000;A" + history + "\n", AutoTestActivity.buildNvRecord());

        String code = AutoTestActivity.buildCodeString();
        // Six prefix characters and 52 letter-digit pairs, A to Z then a to z; letters with no
        // result read 3.
        assertEquals(6 + 2 * 52, code.length());
        assertTrue(code, code.startsWith("100000A1B3C3") && code.contains("Z3a3") && code.endsWith("y3z3"));
        // Setting B to 0 turns the prefix to 200000, while the other pairs stay as they were.
        AutoTestActivity.caseCodes.put('B', 0);
        assertTrue(AutoTestActivity.buildCodeString().startsWith("200000A1B0C3"));
    }

    @Test
    public void autoRunSkipsUnrecordedCodesStopsWithoutDataAndEndsOnAnUnknownStep() {
        AutoTests run = startRun();
        key(run, KeyEvent.KEYCODE_DPAD_UP);
        // RESULT_OK is not a test outcome: nothing is stored and A gets no code, yet the run still
        // moves on to KeyTest.
        report(run, nextTest(run, RtcTest.class), RtcTest.class, Activity.RESULT_OK, 2);
        assertTrue(AutoTestActivity.resultMaps[0].isEmpty());
        assertFalse(AutoTestActivity.caseCodes.containsKey('A'));
        ShadowActivity.IntentForResult keys = nextTest(run, KeyTest.class);

        // A result with no data, or with data lacking the extras, is dropped: no next test, no end
        // screen and nothing stored, so the run waits.
        shadowOf(run).receiveResult(keys.intent, 3, null);
        shadowOf(run).receiveResult(keys.intent, 3, new Intent());
        assertNull(shadowOf(run).getNextStartedActivityForResult());
        assertEquals(View.GONE, run.findViewById(R.id.layout2).getVisibility());
        assertTrue(AutoTestActivity.resultMaps[0].isEmpty());

        // Code 2 is Skip with case code 0; step 0 matches no move, so the run ends at once and
        // shows the end screen.
        report(run, keys, KeyTest.class, 2, 0);
        assertEquals("Skip", AutoTestActivity.resultMaps[0].get("test_result"));
        assertEquals(0, AutoTestActivity.caseCodes.get('B'));
        assertNull(shadowOf(run).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, run.findViewById(R.id.layout2).getVisibility());
    }

    @Test
    public void resultsWithoutACaseNameAreDroppedAsResultsWithoutData() {
        // Only the step extra: without AutoTestCase, neither screen can tell which test reported,
        // so both drop the result.
        Intent nameless = new Intent().putExtra("AutoTestStep", 2);
        AutoTests run = startRun();
        key(run, KeyEvent.KEYCODE_DPAD_UP);
        shadowOf(run).receiveResult(nextTest(run, RtcTest.class).intent, 3, nameless);
        assertNull(shadowOf(run).getNextStartedActivityForResult());
        assertTrue(AutoTestActivity.resultMaps[0].isEmpty());

        SingleTest single = Robolectric.buildActivity(SingleTest.class).setup().get();
        list(single).performItemClick(null, 0, 0);
        shadowOf(single).receiveResult(shadowOf(single).getNextStartedActivityForResult().intent, 3, nameless);
        assertTrue(SingleTest.resultMaps[0].isEmpty());
        assertTrue(SingleTest.caseCodes.isEmpty());
    }

    @Test
    @Config(shadows = RecordingTelephony.class)
    public void upAfterARunThatStalledBeforeAnyResultShowsTheEmptyResults() throws Exception {
        appCreates(SIGN);
        appCreates(PREFS);
        AutoTests run = startRun();
        key(run, KeyEvent.KEYCODE_DPAD_UP);
        // A cancel with no data stalls the run on its first test.
        shadowOf(run).receiveResult(nextTest(run, RtcTest.class).intent, Activity.RESULT_CANCELED, null);
        RecordingTelephony.records.clear();
        // UP still ends the run: the NV record has only the prefix, row 0 of the results is empty,
        // and the saved file and flag 16 are written as after a full run.
        key(run, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("100000;\n", RecordingTelephony.awaitRecord());
        Intent shown = shadowOf(run).getNextStartedActivityForResult().intent;
        TestResultsView view = Robolectric.buildActivity(TestResultsView.class, shown).setup().get();
        assertEquals("", rows(view.getListView()).get(0));
        String code = AutoTestActivity.buildCodeString();
        assertEquals("NV: " + code, text(view, R.id.nv_result));
        assertTrue(read(PREFS).contains("<string name=\"nv_result\">" + code + "</string>"));
        assertEquals('F', read(SIGN).charAt(15));
    }

    @Test
    public void singleTestRerunsKeepOneRowAndAHistoryAndIgnoreResultOk() {
        SingleTest single = Robolectric.buildActivity(SingleTest.class).setup().get();
        list(single).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult rtc = shadowOf(single).getNextStartedActivityForResult();
        // Code 4 stores Failed with case code 2.
        shadowOf(single).receiveResult(rtc.intent, 4, outcome(RtcTest.class, 2));
        later();
        // RESULT_OK is ignored here too: A keeps its code 2 and no history entry is added.
        shadowOf(single).receiveResult(rtc.intent, Activity.RESULT_OK, outcome(RtcTest.class, 2));
        assertEquals(2, SingleTest.caseCodes.get('A'));
        // Skip replaces the row, so there is still one row, and A is set to 0.
        shadowOf(single).receiveResult(rtc.intent, 2, outcome(RtcTest.class, 2));
        assertEquals("Skip", SingleTest.resultMaps[0].get("test_result"));
        assertTrue(SingleTest.resultMaps[1].isEmpty());
        assertEquals(0, SingleTest.caseCodes.get('A'));
        String history = (String) SingleTest.caseResults.get('A');
        // The history lists the fail, then the skip.
        assertTrue(history, history.matches("2\\d{14},0\\d{14};"));
    }

    @Test
    public void flagFileIsMadeWithNSlotsAndTakesPOrFAtIndexMinusOne() throws Exception {
        appCreates(SIGN);
        // getInstance creates the flag file with 64 N slots.
        FlagDao flags = FlagDao.getInstance();
        assertEquals(new String(new char[64]).replace('\0', 'N'), read(SIGN));
        // writeFlag takes a one-based flag number and writes P for 1 or F for 0 at the number
        // minus one, so flag 16 lands at index 15.
        flags.writeFlag(16, 1);
        assertEquals("NNNNNNNNNNNNNNNPNN", read(SIGN).substring(0, 18));
        // With the file deleted, a write first makes it again with 64 N slots and then sets the
        // flag, so flag 18 lands at 17 and the earlier P is gone.
        new File(SIGN).delete();
        flags.writeFlag(18, 0);
        assertEquals("NNNNNNNNNNNNNNNNNF", read(SIGN).substring(0, 18));
        assertEquals(64, read(SIGN).length());
        // Flag numbers 65 and -1, and the value 2, are each refused with IllegalArgumentException.
        for (int[] bad : new int[][] {{65, 1}, {-1, 1}, {1, 2}}) {
            try {
                flags.writeFlag(bad[0], bad[1]);
                throw new AssertionError("accepted " + Arrays.toString(bad));
            } catch (IllegalArgumentException expected) {
                // as the code says
            }
        }
    }

    @Test
    public void savedResultsMarkFlag16PassOnlyWhenEveryTestPassed() throws Exception {
        appCreates(SIGN);
        StringBuilder map = new StringBuilder("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
        // Every registry entry is saved as Pass.
        for (Class<?> c : TestClassRegistry.testClasses) {
            map.append("    <string name=\"").append(c.getSimpleName()).append("\">Pass</string>\n");
        }
        deviceFile(PREFS, map.append("</map>\n").toString());
        Robolectric.buildActivity(TestResultsView.class).setup();
        // With every test passed, loading the results writes P into flag 16.
        assertEquals('P', read(SIGN).charAt(15));
    }

    /** The modem: NV records written through TelephonyManager.nvWriteItem. */
    @Implements(TelephonyManager.class)
    public static class RecordingTelephony extends ShadowTelephonyManager {
        /**
         * Static and thread-safe, since the write comes from the app's own thread while the test
         * waits on another; tests clear it before the key that causes a write.
         */
        static final BlockingQueue<String> records = new LinkedBlockingQueue<>();

        @Implementation
        protected boolean nvWriteItem(int item, String value) {
            records.add(item + ":" + value);
            return true;
        }

        /** The record NvWriteThread writes to item 201, waited for on its own thread. */
        static String awaitRecord() throws InterruptedException {
            // Waits up to ten seconds for the write, checks that it went to item 201, and returns
            // the value without the item prefix.
            String r = records.poll(10, TimeUnit.SECONDS);
            assertNotNull("no NV record written", r);
            assertTrue(r, r.startsWith("201:"));
            return r.substring(4);
        }
    }

    /** The outside Smart PA service: once enabled it sets "completed" to its answer (none: no reply). */
    @Implements(value = SystemProperties.class, isInAndroidSdk = false)
    public static class SmartPaDaemon extends ShadowSystemProperties {
        /**
         * Set by the test thread before each case and read in native_set, possibly from the
         * check's own thread, hence volatile.
         */
        static volatile String answer;

        @Implementation
        protected static void native_set(String key, String value) {
            // The value is stored as usual. When the app sets enabled to 1 and an answer is set,
            // completed gets that answer at once, which is the reply the screen waits for; with no
            // answer, completed is never set and the check times out.
            ShadowSystemProperties.native_set(key, value);
            if ("persist.sys.mmi.smartpa.enabled".equals(key) && "1".equals(value) && answer != null) {
                ShadowSystemProperties.native_set("persist.sys.mmi.smartpa.completed", answer);
            }
        }

        static ActivityController<SmartPaActivity> start() {
            // The screen plays the raw silence resource. ShadowMediaPlayer needs media info
            // registered for that URI before the player can be prepared; here it is one second
            // long with no preparation delay.
            Uri silence = Uri.parse("android.resource://com.up.AutoTests/" + R.raw.silence);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), silence), new ShadowMediaPlayer.MediaInfo(1000, 0));
            return Robolectric.buildActivity(SmartPaActivity.class).setup();
        }

        /** The check runs on its own thread and posts its result to the main looper. */
        static void awaitResult(SmartPaActivity a) throws InterruptedException {
            // Polls every 5 ms for up to ten seconds, idling the main looper each time so that the
            // result the check thread posted is run and sets ready.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (!a.ready && System.nanoTime() < end) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no Smart PA result", a.ready);
        }
    }
}
