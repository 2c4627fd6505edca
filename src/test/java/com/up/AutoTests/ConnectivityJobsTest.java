/*
 * Robolectric tests for the radio, storage and system check screens, each run the same way: build
 * the screen, press volume keys, feed it the broadcasts, shadow callbacks or files its hardware
 * would produce, advance the paused main looper, then check the result it finishes with. Two
 * custom shadows, SimTelephony and EnrollingFingerprintManager, keep their state in static fields,
 * which setUp clears before every test. The token tests write key and store files to a relative
 * data/misc/up directory, and every file and newly made directory is recorded in provisioned so
 * the @After method can remove them in reverse order. In the tests, Up starts a check and later
 * confirms it; Down skips or fails.
 */
package com.up.AutoTests;

import static com.up.AutoTests.ScreenResult.assertResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintEnrollOptions;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.Process;
import android.os.storage.DiskInfo;
import android.os.storage.IStorageManager;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * The radio, storage and system test screens, each started as AutoTests starts it and driven with
 * keys and the broadcasts/callbacks its hardware sends, down to the result code it hands back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.up.AutoTests")
public class ConnectivityJobsTest {
    /**
     * Volume Up starts a screen's check and later passes it, Down ends it with code 2 or 4
     * depending on the screen, and Back before the start leaves with RESULT_OK.
     */
    private static final int UP = KeyEvent.KEYCODE_VOLUME_UP;
    private static final int DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
    private static final int BACK = KeyEvent.KEYCODE_BACK;

    /**
     * Fresh directories for volume and SD paths, deleted by JUnit after each test; provisioned
     * files live outside it, hence the separate list below.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application context, used to seed shadowed system services before a screen is built.
     */
    private Context context;
    /**
     * Ordered with outer directories first, then inner ones, then files; removeProvisionedFiles
     * walks it backwards so contents go before their directory.
     */
    private final List<File> provisioned = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Static shadow fields survive from one test to the next, so each test starts with no SIM
        // cards and no recorded enrolment.
        SimTelephony.cards = Collections.emptyList();
        EnrollingFingerprintManager.token = null;
        EnrollingFingerprintManager.callback = null;
    }

    @After
    public void removeProvisionedFiles() {
        // Files first, then the directories this test made, deepest first.
        for (int i = provisioned.size() - 1; i >= 0; i--) {
            // The boolean from delete() is ignored; a directory that still holds other files stays
            // in place.
            provisioned.get(i).delete();
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    private static <T extends Activity> T start(Class<T> screen) {
        // setup() runs create, start, postCreate and resume and makes the screen visible, so it
        // can take keys at once; the empty Intent carries no extras.
        return Robolectric.buildActivity(screen, new Intent()).setup().get();
    }

    private static void key(Activity activity, int keyCode) {
        // Calls the screen's handler directly instead of dispatching the event, and no matching
        // key-up follows.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static void idle(long millis) {
        // Robolectric's main looper is paused, so posted and delayed work runs only when the clock
        // is advanced here; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void send(Activity activity, Intent intent) {
        // Receivers run on the main looper, so the broadcast reaches the screen only in the
        // idle(0) that follows.
        activity.sendBroadcast(intent);
        idle(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        // INVISIBLE and GONE both count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // ---- Battery / Type-C ----------------------------------------------------------------

    private static Intent batteryChanged(int status, int temperature) {
        // Values follow BatteryManager: status 2 is charging and 3 is discharging, plugged 2 is
        // USB, health 2 is good; temperature is in tenths of a degree and voltage in millivolts,
        // so 4000 is shown as "4.0 V".
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", status).putExtra("plugged", 2)
                .putExtra("health", 2).putExtra("temperature", temperature).putExtra("voltage", 4000);
    }

    @Test
    public void battery_replugWhileCharging_passes() {
        BatteryTest test = start(BatteryTest.class);
        // After Up the screen needs two power-connected broadcasts, a replug, plus a charging
        // update at 30.0 degrees before the second Up counts as a pass.
        key(test, UP);
        send(test, new Intent(Intent.ACTION_POWER_CONNECTED));
        send(test, new Intent(Intent.ACTION_POWER_CONNECTED));
        send(test, batteryChanged(2, 300));
        idle(300);
        assertEquals("Voltage: 4.0 V", text(test, R.id.voltage));
        assertEquals("Good", text(test, R.id.health));

        key(test, UP);
        // Code 3 is the pass code these screens return; every failing path below expects 4.
        assertResult(test, 3, 2);
    }

    @Test
    public void battery_singlePlugOrOverheat_fails_andNoCableKeepsWaiting() {
        BatteryTest once = start(BatteryTest.class);
        key(once, UP);
        // A single plug-in is not enough: even with a charging status, the second Up fails.
        send(once, new Intent(Intent.ACTION_POWER_CONNECTED));
        send(once, batteryChanged(2, 300));
        key(once, UP);
        assertResult(once, 4, 2);

        BatteryTest hot = start(BatteryTest.class);
        key(hot, UP);
        send(hot, new Intent(Intent.ACTION_POWER_CONNECTED));
        send(hot, new Intent(Intent.ACTION_POWER_CONNECTED));
        // 400 is 40.0 degrees, which the screen labels as overheat and fails even though the
        // replug happened.
        send(hot, batteryChanged(2, 400));
        assertTrue(text(hot, R.id.temperature).contains("overheat"));
        key(hot, UP);
        assertResult(hot, 4, 2);

        BatteryTest unplugged = start(BatteryTest.class);
        key(unplugged, UP);
        // A discharging update and no power-connected broadcast: Up does not end the screen, which
        // keeps asking for the charger.
        send(unplugged, batteryChanged(3, 300));
        key(unplugged, UP);
        assertFalse(unplugged.isFinishing());
        assertEquals("Please plug in the charger", text(unplugged, R.id.notcharging));
    }

    // ---- Bluetooth -----------------------------------------------------------------------

    @Test
    public void bluetooth_namedDeviceFound_passes() {
        BluetoothTest test = start(BluetoothTest.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Up switches the adapter on, but discovery starts only when the state-change broadcast
        // arrives; the found device's name then shows in the APname label.
        key(test, UP);
        assertTrue("Up switches the adapter on", adapter.isEnabled());
        send(test, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertTrue("discovery starts once on", adapter.isDiscovering());
        send(test, new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Headset");
        send(test, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertTrue(text(test, R.id.APname).contains("Headset"));

        key(test, UP);
        // assertResult hands back the result Intent; Bt_Test is 1 on pass and 0 on fail, while -1,
        // the default here, would mean the extra is missing.
        assertEquals(1, assertResult(test, 3, 2).getIntExtra("Bt_Test", -1));
        assertFalse("switched off again", adapter.isEnabled());
    }

    @Test
    public void bluetooth_discoveryEndsWithoutDeviceOrNoAdapter_fails() {
        BluetoothTest test = start(BluetoothTest.class);
        key(test, UP);
        send(test, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Discovery ends with no found-device broadcast in between, so no device is reported.
        send(test, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("No device found", text(test, R.id.APname));

        key(test, UP);
        assertEquals(0, assertResult(test, 4, 2).getIntExtra("Bt_Test", -1));

        // With Bluetooth unsupported the default adapter is null, so the first Up shows the
        // failure straight away and the next Up fails with 4.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothTest none = start(BluetoothTest.class);
        key(none, UP);
        assertEquals("Bluetooth test failed", text(none, R.id.activate));
        key(none, UP);
        assertResult(none, 4, 2);
    }

    // ---- Wi-Fi ---------------------------------------------------------------------------

    @Test
    public void wifi_accessPointsFound_passes() {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        // Results are seeded before the screen starts, so the scan it starts after Up returns this
        // access point: SSID, BSSID, no capabilities, level -50 and frequency 2412 MHz.
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("FactoryAP", "00:11:22:33:44:55", "", -50, 2412)));
        WifiTest test = start(WifiTest.class);
        key(test, UP);
        idle(0);
        assertTrue(text(test, R.id.Search).contains("FactoryAP"));
        assertTrue(shown(test, R.id.ContinueTest));

        key(test, UP);
        assertEquals(1, assertResult(test, 3, 2).getIntExtra("Wifi_Test", -1));
        // The pass path also switches Wi-Fi off.
        assertFalse("switched off again", wifi.isWifiEnabled());
    }

    @Test
    public void wifi_emptyScanOrTimeout_finishesWithFailedFlag() {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(Collections.emptyList());
        WifiTest test = start(WifiTest.class);
        key(test, UP);
        // Here the scan-results broadcast is sent by hand; an empty list leads to the
        // no-access-point label.
        send(test, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals("No access point found", text(test, R.id.Search));

        // The screen reports 3 on this path too (as the code is written); Wifi_Test tells it apart.
        key(test, UP);
        assertEquals(0, assertResult(test, 3, 2).getIntExtra("Wifi_Test", -1));

        // Wi-Fi that does not come up within a minute: the next broadcast times the step out.
        wifi.setWifiEnabled(false);
        WifiTest late = start(WifiTest.class);
        key(late, UP);
        // 61 000 ms puts the clock just past the one-minute limit before the state broadcast
        // arrives.
        idle(61_000);
        send(late, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals("Timed out\nWi-Fi test failed", text(late, R.id.TestFinished));
        // Once timed out, the continue control appears so Up can finish with Wifi_Test 0.
        assertTrue(shown(late, R.id.ContinueTest));
        key(late, UP);
        assertEquals(0, assertResult(late, 3, 2).getIntExtra("Wifi_Test", -1));
    }

    // ---- GPS -----------------------------------------------------------------------------

    @Test
    public void gps_firstFix_passes() {
        GPSTest test = start(GPSTest.class);
        key(test, UP);
        // The shadow reports a first position with a lock time of 1000 ms to the registered GNSS
        // status callbacks; the two idles deliver it and then anything it posts up to 10 ms later.
        shadowOf(test.getSystemService(LocationManager.class)).simulateGnssStatusFirstFix(1000);
        idle(0);
        idle(10);
        assertTrue(shown(test, R.id.gpstestfinished));

        key(test, UP);
        assertResult(test, 3, 2);
    }

    @Test
    public void gps_noFixWithinAMinute_fails() {
        GPSTest test = start(GPSTest.class);
        key(test, UP);
        // After two seconds of searching the label already reads 59s.
        idle(2000);
        assertTrue(text(test, R.id.search).startsWith("Searching satellites: 59s"));
        // Up is ignored while the search runs; another 60 s with no position ends it as failed.
        key(test, UP);
        assertFalse("still searching", test.isFinishing());
        idle(60_000);
        assertEquals("GPS test failed", text(test, R.id.sat));

        key(test, UP);
        assertResult(test, 4, 2);
    }

    // ---- Memory --------------------------------------------------------------------------

    @Test
    public void memory_internalAndSdVolumes_passes() throws Exception {
        StorageManager storage = context.getSystemService(StorageManager.class);
        // Two mounted shadow volumes for the current user: a primary internal one and a removable
        // SD one, each on its own temporary folder.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated", tmp.newFolder("internal"),
                "Internal", Process.myUserHandle(), "mounted").setIsPrimary(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", tmp.newFolder("sd"),
                "SD card", Process.myUserHandle(), "mounted").setIsRemovable(true).build());
        Memory test = start(Memory.class);
        // The SD info is filled in as the screen starts, before any key.
        assertFalse(text(test, R.id.sdcard_info).contains("SD card not found"));
        key(test, UP);
        assertTrue(text(test, R.id.rom_info).startsWith("ROM:"));
        // The RAM label is a number and a size unit: B with an optional K, M or G prefix.
        assertTrue(text(test, R.id.ram_info).matches("RAM: [0-9.]+ [KMG]?B"));

        key(test, UP);
        assertResult(test, 3, 2);
    }

    @Test
    public void memory_withoutSdCard_failsAndDownSkips() {
        Memory test = start(Memory.class);
        // With no removable volume the label reports no SD card, and the second Up fails with 4.
        assertTrue(text(test, R.id.sdcard_info).contains("SD card not found"));
        key(test, UP);
        key(test, UP);
        assertResult(test, 4, 2);

        Memory skipped = start(Memory.class);
        // Down is only honoured once Up has started the check, and then ends the screen with code
        // 2.
        key(skipped, DOWN);
        assertFalse("Down does nothing before the start", skipped.isFinishing());
        key(skipped, UP);
        key(skipped, DOWN);
        assertResult(skipped, 2, 2);
    }

    @Test
    public void memory_sdVolumeListedBeforeInternal_showsBoth() throws Exception {
        // These volumes come from the proxied mount service rather than the StorageManager shadow,
        // with the public SD volume listed ahead of the private one; the text shows the SD section
        // first and internal storage after a blank line.
        mount(volume("public:179,1", VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:179,0", DiskInfo.FLAG_SD),
                tmp.newFolder("sd")), volume("private", VolumeInfo.TYPE_PRIVATE, null, tmp.newFolder("data")));
        Memory test = start(Memory.class);
        String info = text(test, R.id.sdcard_info);
        assertTrue(info, info.startsWith("SD card\nTotal:"));
        assertTrue(info, info.contains("\n\nInternal storage\nTotal:"));
    }

    // ---- NFC -----------------------------------------------------------------------------

    /** The screen opens NFC from its own Timer, 500 ms after Up; wait until it has. */
    private static NfcAdapter awaitReaderMode(NfcCardReader test) throws InterruptedException {
        // Polls in real time, up to 100 rounds of 50 ms, because the Timer thread runs outside the
        // paused looper; each idle(0) runs what that thread has posted to the main thread, and the
        // loop stops once text0 shows the ready message.
        for (int i = 0; i < 100 && !text(test, R.id.text0).equals("NFC on, place a card"); i++) {
            Thread.sleep(50);
            idle(0);
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(test);
        // If five seconds pass without reader mode, the test fails here.
        assertTrue("reader mode on", shadowOf(adapter).isInReaderMode());
        return adapter;
    }

    @Test
    public void nfc_cardReadInReaderMode_passes_downFails() throws Exception {
        // Declared before either screen is built, so both screens below find NFC present.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<NfcCardReader> first = Robolectric.buildActivity(NfcCardReader.class, new Intent()).setup();
        NfcCardReader test = first.get();
        key(test, UP);
        NfcAdapter adapter = awaitReaderMode(test);
        // The mock tag goes to the reader-mode callback; idle(0) runs the UI update it posts.
        shadowOf(adapter).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        idle(0);
        assertEquals("Card read OK, press Up to pass", text(test, R.id.text2));
        key(test, UP);
        assertResult(test, 3, 2);

        ActivityController<NfcCardReader> second = Robolectric.buildActivity(NfcCardReader.class, new Intent()).setup();
        NfcCardReader noCard = second.get();
        key(noCard, UP);
        awaitReaderMode(noCard);
        key(noCard, UP);
        assertFalse("Up needs a card", noCard.isFinishing());
        // A pause and resume while waiting for a card still leaves Down able to fail the screen
        // with 4.
        second.pause().resume();
        key(noCard, DOWN);
        assertResult(noCard, 4, 2);
        // Leaving the screens cancels their Timer threads.
        first.pause().stop().destroy();
        second.pause().stop().destroy();
    }

    // ---- SD card (the "mount" service hands out the volume) ------------------------------

    private static VolumeInfo volume(String id, int type, DiskInfo disk, File path) {
        // The last constructor argument, the partition GUID, stays null; state and path are
        // written as fields to make the volume mounted at the given folder.
        VolumeInfo volume = new VolumeInfo(id, type, disk, null);
        volume.state = VolumeInfo.STATE_MOUNTED;
        volume.path = path.getPath();
        return volume;
    }

    private static void mountSd(File path) {
        // null gives an empty volume list, meaning no card; any path gives one public volume on an
        // SD-flagged disk.
        mount(path == null ? new VolumeInfo[0] : new VolumeInfo[] {volume("public:179,1",
                VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:179,0", DiskInfo.FLAG_SD), path)});
    }

    private static void mount(VolumeInfo... answer) {
        IStorageManager service = (IStorageManager) Proxy.newProxyInstance(IStorageManager.class.getClassLoader(),
                new Class<?>[] {IStorageManager.class}, (proxy, method, args) -> {
                    // Every getVolumes call gets the same array, whatever flags it passes.
                    if (method.getName().equals("getVolumes")) return answer;
                    Class<?> type = method.getReturnType();
                    // Other methods get zero-like defaults, because a proxy that returns null for
                    // a primitive return type throws NullPointerException on unboxing.
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        // Registered under the "mount" binder name, so storage lookups the screen makes afterwards
        // reach this proxy.
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, service);
    }

    @Test
    public void sdcard_writesAndVerifiesOnMountedVolume_passes() throws Exception {
        File sd = tmp.newFolder("sdcard");
        mountSd(sd);
        SdcardTest test = start(SdcardTest.class);
        assertEquals("SD card detected", text(test, R.id.sdcardstatus));
        key(test, UP);
        // Up writes sdcard.txt at the volume root; idle(0) runs the write.
        idle(0);
        byte[] written = Files.readAllBytes(new File(sd, "sdcard.txt").toPath());
        assertEquals(256, written.length);
        for (int i = 0; i < 256; i++) {
            // Byte i holds the value i cast to byte, so values past 127 wrap, e.g. 200 is stored
            // as -56.
            assertEquals((byte) i, written[i]);
        }
        // Two more seconds let the read-back and the removal run; afterwards the file is gone and
        // layout4 is shown.
        idle(1000);
        idle(1000);
        assertFalse("removed after the check", new File(sd, "sdcard.txt").exists());
        assertTrue(shown(test, R.id.layout4));

        key(test, UP);
        assertResult(test, 3, 2);
    }

    @Test
    public void sdcard_wrongByteInTheMiddle_fails() throws Exception {
        File sd = tmp.newFolder("sdcard");
        mountSd(sd);
        SdcardTest test = start(SdcardTest.class);
        key(test, UP);
        idle(0);
        byte[] written = Files.readAllBytes(new File(sd, "sdcard.txt").toPath());
        // Byte 100 should hold 100; setting it to 0 between the write and the check makes the
        // comparison fail.
        written[100] = 0;
        Files.write(new File(sd, "sdcard.txt").toPath(), written);
        idle(1000);
        idle(1000);
        assertEquals("SD card read/write error", text(test, R.id.WRdata));

        key(test, UP);
        assertResult(test, 4, 2);
    }

    @Test
    public void sdcard_unwritableVolume_fails() {
        // The folder is never created, so the write cannot succeed, and after three seconds the
        // error is shown.
        mountSd(new File(tmp.getRoot(), "not-there"));
        SdcardTest test = start(SdcardTest.class);
        key(test, UP);
        idle(3000);
        assertEquals("SD card read/write error", text(test, R.id.WRdata));

        key(test, UP);
        assertResult(test, 4, 2);
    }

    @Test
    public void sdcard_noCard_failsOnFirstUp() {
        // An empty volume list means no card is detected at start, so the first Up already fails.
        mountSd(null);
        SdcardTest test = start(SdcardTest.class);
        assertEquals("No SD card detected", text(test, R.id.sdcardstatus));
        key(test, UP);
        assertResult(test, 4, 2);
    }

    // ---- SIM -----------------------------------------------------------------------------

    /** The ICC presence and serial calls the framework's Robolectric shadow leaves out. */
    @Implements(TelephonyManager.class)
    public static class SimTelephony extends ShadowTelephonyManager {
        /**
         * Slot indices that count as holding a card; empty means no card in any slot.
         */
        static List<Integer> cards = Collections.emptyList();

        @Implementation
        protected boolean hasIccCard() {
            return !cards.isEmpty();
        }

        @Implementation
        protected boolean hasIccCard(int slot) {
            return cards.contains(slot);
        }

        @Implementation
        protected String getSimSerialNumber(int subId) {
            // The fixed prefix followed by the subscription id, so subscription 1 gives
            // "89860000000000000001".
            return "8986000000000000000" + subId;
        }
    }

    private void insertSims(Integer... slots) {
        // Card presence and active subscriptions are set together, with subscription id slot + 1,
        // so slot 0 gets subscription 1.
        SimTelephony.cards = List.of(slots);
        List<android.telephony.SubscriptionInfo> infos = new ArrayList<>();
        for (int slot : slots) {
            infos.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                    .setId(slot + 1).setSimSlotIndex(slot).buildSubscriptionInfo());
        }
        shadowOf(context.getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos(infos.toArray(new android.telephony.SubscriptionInfo[0]));
    }

    @Test
    @Config(shadows = SimTelephony.class)
    public void sim_cardInSingleSlot_passes() {
        insertSims(0);
        SimCardTest test = start(SimCardTest.class);
        key(test, UP);
        // insertSims(0) gives subscription 1, hence the prefix followed by 1.
        assertEquals("SIM ID : 89860000000000000001", text(test, R.id.simid));
        assertTrue(shown(test, R.id.simcardtestfinished));

        key(test, UP);
        assertResult(test, 3, 2);
    }

    @Test
    @Config(shadows = SimTelephony.class)
    public void sim_noCardOrOneOfTwoSlotsEmpty_fails() {
        // No insertSims call, so cards is still the empty list from setUp.
        SimCardTest none = start(SimCardTest.class);
        key(none, UP);
        assertEquals("SIM state : No SIM card", text(none, R.id.simcardstate));
        assertTrue(shown(none, R.id.simcardtestfailed));
        key(none, UP);
        assertResult(none, 4, 2);

        // Both counts are raised to two so the screen also checks a second slot; only slot 0 has a
        // card, so SIM2 is reported missing and the result is a fail.
        shadowOf(context.getSystemService(TelephonyManager.class)).setActiveModemCount(2);
        shadowOf(context.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        insertSims(0);
        SimCardTest dual = start(SimCardTest.class);
        key(dual, UP);
        assertEquals("SIM state : No SIM2", text(dual, R.id.sim2cardstate));
        key(dual, UP);
        assertResult(dual, 4, 2);
    }

    @Test
    @Config(shadows = SimTelephony.class)
    public void sim_passThenRecheckWithCardRemoved_fails() {
        insertSims(0);
        ActivityController<SimCardTest> controller = Robolectric.buildActivity(SimCardTest.class, new Intent()).setup();
        SimCardTest test = controller.get();
        key(test, UP);
        assertTrue(shown(test, R.id.simcardtestfinished));
        // After a full stop and restart only the ICC presence is cleared, while the subscription
        // list still has slot 0; the next Up checks again and reports no card.
        controller.pause().stop().restart().resume();
        SimTelephony.cards = Collections.emptyList();
        key(test, UP);
        assertEquals("SIM state : No SIM card", text(test, R.id.simcardstate));
        key(test, UP);
        assertResult(test, 4, 2);
    }

    // ---- RTC -----------------------------------------------------------------------------

    @Test
    public void rtc_countdownThenPass_backBeforeStartLeaves() {
        RtcTest test = start(RtcTest.class);
        // Up starts a three-second countdown: idle(0) shows the first label and each second lowers
        // it by one.
        key(test, UP);
        idle(0);
        assertEquals("Please wait 3 seconds…", text(test, R.id.rtctestwait));
        idle(1000);
        assertEquals("Please wait 2 seconds…", text(test, R.id.rtctestwait));
        // Up is ignored until the countdown ends; the remaining two seconds then show the finished
        // view.
        key(test, UP);
        assertFalse("Up waits for the countdown", test.isFinishing());
        idle(2000);
        assertTrue(shown(test, R.id.rtctestfinished));
        key(test, UP);
        assertResult(test, 3, 2);

        RtcTest left = start(RtcTest.class);
        // Back before Up leaves with RESULT_OK and 1 instead of a check code.
        key(left, BACK);
        assertResult(left, Activity.RESULT_OK, 1);
    }

    // ---- Fingerprint ---------------------------------------------------------------------

    /** A sensor that hands out a challenge and takes the enrolment, as the HAL does. */
    @Implements(FingerprintManager.class)
    public static class EnrollingFingerprintManager extends ShadowFingerprintManager {
        /**
         * Static so the test can reach what the screen's manager instance received; cleared in
         * setUp.
         */
        static byte[] token;
        static FingerprintManager.EnrollmentCallback callback;

        @Implementation
        protected void generateChallenge(int userId, FingerprintManager.GenerateChallengeCallback cb) {
            // Answers at once with sensor 0, the caller's user and challenge 0x0102, so enrolment
            // can start inside the Up handler.
            cb.onChallengeGenerated(0, userId, 0x0102L);
        }

        @Implementation
        protected void enroll(byte[] hardwareAuthToken, CancellationSignal cancel, int userId,
                FingerprintManager.EnrollmentCallback cb, int flags, FingerprintEnrollOptions options) {
            // Only records the token and callback; nothing is reported until the test calls the
            // callback itself.
            token = hardwareAuthToken;
            callback = cb;
        }
    }

    @Test
    @Config(shadows = EnrollingFingerprintManager.class)
    public void fingerprint_enrolmentProgress_passes() {
        Fingerprint test = start(Fingerprint.class);
        key(test, UP);
        assertNotNull("enrolment started with the challenge", EnrollingFingerprintManager.callback);
        byte[] token = EnrollingFingerprintManager.token;
        // The token is expected to be 69 bytes, carrying the challenge low byte first at bytes 1
        // and 2 (0x02, then 0x01), with 2 at byte 28.
        assertEquals(69, token.length);
        assertEquals(0x02, token[1]);
        assertEquals(0x01, token[2]);
        assertEquals(2, token[28]);

        // One progress callback is enough for the screen to show the enrolled text with the
        // progress view visible.
        EnrollingFingerprintManager.callback.onEnrollmentProgress(5);
        assertEquals("Fingerprint enrolled", text(test, R.id.TestFinished));
        assertTrue(shown(test, R.id.fingerprint_progress));
        key(test, UP);
        assertResult(test, 3, 2);
    }

    @Test
    @Config(shadows = EnrollingFingerprintManager.class)
    public void fingerprint_enrolmentError_onlyDownLeaves() {
        Fingerprint test = start(Fingerprint.class);
        key(test, UP);
        // An error followed by progress leaves the failure text in place.
        EnrollingFingerprintManager.callback.onEnrollmentError(1, "hw unavailable");
        EnrollingFingerprintManager.callback.onEnrollmentProgress(5);
        assertEquals("first outcome counts", "Fingerprint enrollment failed", text(test, R.id.TestFinished));
        // After a failure Up does nothing and only Down ends the screen, with code 2.
        key(test, UP);
        assertFalse(test.isFinishing());
        key(test, DOWN);
        assertResult(test, 2, 2);
    }

    // ---- Token ---------------------------------------------------------------------------

    /** Writes a file where the device holds it (the path the code reads), removed after. */
    private void provision(String name, String content) throws Exception {
        // A relative path, resolved against the working directory the tests run in.
        File dir = new File("data/misc/up");
        // Only directories that don't exist yet are recorded, outermost first, so the cleanup
        // never removes one that was already there.
        for (File d = dir; d != null && !d.exists(); d = d.getParentFile()) {
            provisioned.add(0, d);
        }
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        provisioned.add(file);
    }

    private static String pem(String type, byte[] der) {
        // A MIME encoder with 64-character lines joined by '\n' gives the usual PEM body between
        // the BEGIN and END lines.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private KeyPair provisionKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // getEncoded gives PKCS#8 for the RSA private key and X.509 for the public key, matching
        // the PRIVATE KEY and PUBLIC KEY labels.
        provision("token_private.pem", pem("PRIVATE KEY", keys.getPrivate().getEncoded()));
        provision("token_public.pem", pem("PUBLIC KEY", keys.getPublic().getEncoded()));
        return keys;
    }

    @Test
    public void readToken_decryptsProvisionedStore_passes() throws Exception {
        KeyPair keys = provisionKeys();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        // PKCS#1 v1.5 encryption with the public key, so only the provisioned private key can
        // recover the token.
        byte[] sealed = cipher.doFinal("UP-TOKEN-0123456789".getBytes(StandardCharsets.UTF_8));
        // The default MIME encoder breaks lines at 76 characters with CRLF, and a trailing newline
        // follows.
        provision("tokenstore", Base64.getMimeEncoder().encodeToString(sealed) + "\n");

        ReadTokenTest test = start(ReadTokenTest.class);
        key(test, UP);
        // The label keeps only characters 1 to 6 of "UP-TOKEN-0123456789", that is "P-TOKE",
        // followed by five dots.
        assertEquals("Decrypted:P-TOKE.....", text(test, R.id.decryptedStr));
        assertTrue(shown(test, R.id.tokentest_success));
        key(test, UP);
        assertResult(test, 3, 2);
    }

    @Test
    public void readToken_withoutStore_fails() throws Exception {
        // The keys are present but no tokenstore is written, so the failure comes from the missing
        // store alone.
        provisionKeys();
        ReadTokenTest test = start(ReadTokenTest.class);
        key(test, UP);
        assertTrue(shown(test, R.id.tokentest_fail));
        assertFalse(shown(test, R.id.tokentest_success));
        key(test, UP);
        assertResult(test, 4, 2);
    }
}
