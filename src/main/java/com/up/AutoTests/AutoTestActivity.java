/*
 * Runs a chain of factory tests and keeps their results in static maps keyed by one letter per
 * case. The first up key (DPAD or volume) clears the maps and starts the test class named by
 * currentTest for a result. Each outcome goes through recordResult into resultMaps, caseCodes and
 * caseResults. buildCodeString and buildNvRecord then turn those maps into summary strings. Later
 * up presses start an NvWriteThread and open TestResultsView, and another key pattern opens a
 * dialog for picking any single test. A HEADSET_PLUG receiver is registered in onCreate and
 * removed again in onDestroy.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.device.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AutoTestActivity extends Activity {
    /**
     * Keyed by the Character that TestClassRegistry.testMapping returns for a case name. Each
     * value is the Integer code from recordResult (the result minus 2), and buildCodeString adds 3
     * for any letter that is missing.
     */
    public static Map caseCodes = new HashMap();
    /**
     * Uses the same keys as caseCodes and holds a history string per case: a code followed by a
     * yyyyMMddHHmmss time for each run, with commas between older entries and a semicolon after
     * the newest.
     */
    public static Map caseResults = new HashMap();
    public static boolean headsetPlugged = false;
    /**
     * One map per registered test class, allocated in onCreate, so recordResult must not run
     * before onCreate. A used slot holds the "test_case" and "test_result" strings.
     */
    public static HashMap resultMaps[];
    /**
     * Set from the registry when the class loads and again in onCreate, so it always matches the
     * length of resultMaps.
     */
    private static int testCount = TestClassRegistry.testClasses.length;
    String currentTest;
    /**
     * When true, a down key writes NV and finishes, and onPause also finishes the activity.
     */
    protected boolean keyMode = false;
    protected boolean canStartTest = true;
    KeySequenceMenu keyState = new KeySequenceMenu(this);
    /**
     * Index of the next unused slot in resultMaps. It grows only when recordResult sees a case
     * name that no slot holds yet, so it must stay below testCount.
     */
    protected int itemCount = 0;
    TelephonyManager telephonyManager = null;
    private BroadcastReceiver headsetReceiver = new HeadsetStateReceiver();

    /**
     * Writes defaults into the shared caseCodes map before it reads it, so every letter A–Z and
     * a–z appears in the result. For example, A=1, B=0 and everything else defaulted gives
     * "200000A1B0C3…z3".
     */
    public static String buildCodeString() {
        String result = "";
        // Cases without a recorded result default to code 3
        for (char ch = 'A'; ch <= 'Z'; ch++)
            if (!caseCodes.containsKey(Character.valueOf(ch)))
                caseCodes.put(Character.valueOf(ch), new Integer(3));
        for (char ch = 'a'; ch <= 'z'; ch++)
            if (!caseCodes.containsKey(Character.valueOf(ch)))
                caseCodes.put(Character.valueOf(ch), new Integer(3));

        for (char ch = 'A'; ch <= 'Z'; ch++)
            if (caseCodes.containsKey(Character.valueOf(ch)))
                result = result + ch + caseCodes.get(Character.valueOf(ch));
        for (char ch = 'a'; ch <= 'z'; ch++)
            if (caseCodes.containsKey(Character.valueOf(ch)))
                result = result + ch + caseCodes.get(Character.valueOf(ch));

        char flag;
        // The check runs on the whole string of letters and codes. Any code 0, or any code with a
        // digit 2 in it (2 or -2), sets the leading flag to '2'; otherwise the flag is '1'.
        if (result.contains("2") || result.contains("0"))
            flag = '2';
        else
            flag = '1';

        result = flag + "0" + "0000" + result;

        return result;
    }

    /**
     * Builds one line: a header, then each letter's history from caseResults in A–Z, a–z order.
     * Unlike buildCodeString, it does not fill in missing letters, so the codes string only covers
     * the cases recorded so far.
     */
    public static String buildNvRecord() {
        Log.d("AutoTestBase", "getNVefs");
        String histories = "";
        String codes = "";
        for (char ch = 'A'; ch <= 'Z'; ch++)
            if (caseResults.containsKey(Character.valueOf(ch)))
                histories = histories + ch + caseResults.get(Character.valueOf(ch));

        for (char ch = 'a'; ch <= 'z'; ch++)
            if (caseResults.containsKey(Character.valueOf(ch)))
                histories = histories + ch + caseResults.get(Character.valueOf(ch));

        for (char ch = 'A'; ch <= 'Z'; ch++)
            if (caseCodes.containsKey(Character.valueOf(ch)))
                codes = codes + ch + caseCodes.get(Character.valueOf(ch));

        for (char ch = 'a'; ch <= 'z'; ch++)
            if (caseCodes.containsKey(Character.valueOf(ch)))
                codes = codes + ch + caseCodes.get(Character.valueOf(ch));

        Log.d("AutoTestBase", "getNVefs nv=" + histories);
        Log.d("AutoTestBase", "getNVefs nv2=" + codes);
        String header;
        char flag;
        if (codes.contains("2") || codes.contains("0"))
            flag = '2';
        else
            flag = '1';

        // The code letters only decide the flag; they are not part of the record. For example,
        // histories "A120240101120000;" with all codes 1 gives "100000;A120240101120000;\n".
        header = flag + "0" + "0000;";
        String record = header + histories + "\n";
        Log.d("AutoTestBase", "getNVefs temp=" + header + " ,nv=" + record);

        return record;
    }

    /**
     * Records one outcome for the case caseName. -1 means no result and is ignored; 2 is Skip, 3 is
     * Pass, anything else Failed.
     */
    protected final void recordResult(String caseName, int result) {
        if (result == -1)
            return;

        String testResult = "Failed";
        switch (result) {
            case 2:
                testResult = "Skip";
                break;

            case 3:
                testResult = "Pass";
                break;
        }
        Log.d("AutoTestBase", "enter InitHashMapData testCase = " + caseName + " ,testResult=" + testResult);
        Log.d("AutoTestBase", "enter InitHashMapData itemCount=" + itemCount);
        boolean caseExists = false;
        int mapIndex = 0;
        // Finds the slot that already shows this case name. If more than one slot matches, the
        // last one wins.
        for (int i = 0; i < testCount; i++)
            if (!resultMaps[i].isEmpty() && resultMaps[i].containsValue(caseName)) {
                Log.d("AutoTestBase", "testCase is exit");
                caseExists = true;
                mapIndex = i;
            }

        if (TestClassRegistry.testMapping != null)
            Log.e("AutoTestBase", "Size:" + TestClassRegistry.testMapping.size());
        else
            Log.e("AutoTestBase", "NULL");

        // Maps the outcome to a stored code: Skip 2 becomes 0, Pass 3 becomes 1, and a failure
        // value such as 0 becomes -2.
        int code = result - 2;
        String entry = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
        Log.v("jsmith", "date=" + entry);
        // For example, a pass gives "1" plus the time plus ";", such as "120240101120000;".
        entry = code + entry + ";";
        Log.d("AutoTestBase", "SetHashMapData  result = " + entry);
        if (caseExists) {
            resultMaps[mapIndex].clear();
            resultMaps[mapIndex].put("test_case", caseName);
            resultMaps[mapIndex].put("test_result", testResult);
            caseCodes.put(TestClassRegistry.testMapping.get(caseName), Integer.valueOf(code));
            String s = (String) caseResults.get(TestClassRegistry.testMapping.get(caseName));
            if (s != null) {
                // Turns the old closing semicolon into a comma, so only the newest entry ends with
                // ';' and "1t1;" becomes "1t1,0t2;".
                s = s.replace(';', ',');
                s = s + entry;
                Log.d("AutoTestBase", "newResult1 = " + s);
                caseResults.put(TestClassRegistry.testMapping.get(caseName), s);
            } else {
                Log.d("AutoTestBase", "newResult2 = " + entry);
                caseResults.put(TestClassRegistry.testMapping.get(caseName), entry);
            }
        } else {
            // A case seen for the first time takes the next free slot and starts a new history.
            // Any older history for its letter is replaced.
            resultMaps[itemCount].clear();
            resultMaps[itemCount].put("test_case", caseName);
            resultMaps[itemCount].put("test_result", testResult);
            caseCodes.put(TestClassRegistry.testMapping.get(caseName), Integer.valueOf(code));
            Log.d("AutoTestBase", "newResult3 = " + entry);
            caseResults.put(TestClassRegistry.testMapping.get(caseName), entry);
            itemCount++;
        }
        Log.d("kwells", "exit InitHashMapData itemCount=" + itemCount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Log.v("jsmith", "base oncreate");
        // The run always starts from the first registered test class.
        currentTest = TestClassRegistry.testClasses[0].getName();
        testCount = TestClassRegistry.testClasses.length;
        // The maps are re-created here, so results shown in earlier slots are lost when the
        // activity is created again.
        resultMaps = new HashMap[testCount];
        Log.d("AutoTestBase", "enter InitHashMapData");
        for (int i = 0; i < testCount; i++)
            resultMaps[i] = new HashMap();

        findViewById(R.id.layout1).setVisibility(View.VISIBLE);
        findViewById(R.id.layout2).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.fwver)).setText(getResources().getText(R.string.fwver).toString() + "  " + SystemProperties.get("ro.build.display.id", ""));
        ((TextView) findViewById(R.id.imei)).setText(getResources().getText(R.string.imei).toString() + ":" + DeviceInfo.getImei(this));
        telephonyManager = (TelephonyManager) getSystemService("phone");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        // Registered here and unregistered in onDestroy. Both calls must stay paired, or the
        // receiver would leak past this activity.
        registerReceiver(headsetReceiver, intentFilter);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        unregisterReceiver(headsetReceiver);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("AutoTestBase", "" + keyCode);
        // The first up press starts the run from currentTest.
        // canStartTest then stays false, so later presses write NV and show all results instead.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Log.d("AutoTestBase", "onKeyDown_1");
            // This branch starts a new run. The key state and both result maps are reset first, so
            // codes from an earlier run are not carried over.
            if (!keyMode && canStartTest) {
                Log.d("AutoTestBase", "onKeyDown_1_1");
                canStartTest = false;
                findViewById(R.id.layout1).setVisibility(View.GONE);
                keyState.keyIndex = 0;
                keyState.dialogShown = false;
                caseCodes.clear();
                caseResults.clear();
                Class testClass = null;
                for (int i = 0; i < TestClassRegistry.testClasses.length; i++) {
                    if (currentTest.equals(TestClassRegistry.testClasses[i].getName())) {
                        testClass = TestClassRegistry.testClasses[i];
                        Log.v("Test Class : ", testClass.getName());
                        break;
                    }
                }
                // testClass stays null if no registered name matches currentTest.
                Intent intent = new Intent(this, testClass);
                startActivityForResult(intent, 0);
            } else {
                Log.d("AutoTestBase", "onKeyDown_1_2");
                (new NvWriteThread(this, 0)).start();
                Log.d("AutoTestBase", "finish test,show view all test results");
                Intent intent = new Intent(this, TestResultsView.class);
                intent.putExtra("mmiTest", "autoresult");
                startActivityForResult(intent, 0);
            }
            return true;
        } else if (keyMode && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            Log.d("AutoTestBase", "onKeyDown_2");
            (new NvWriteThread(this, 1)).start();
            finish();
            return true;
        } else {
            Log.d("AutoTestBase", "onKeyDown_3");
            KeySequenceMenu menu = keyState;
            int index = menu.keyIndex;
            int[] sequence = menu.keySequence;
            // keyIndex counts how many keys of the sequence have matched in a row. A full match
            // resets it and opens the picker.
            if (keyCode == sequence[index]) {
                ++menu.keyIndex;
                if (menu.keyIndex == sequence.length) {
                    menu.keyIndex = 0;
                    int count = TestClassRegistry.testClasses.length;
                    String[] names = new String[count];

                    for (int n = 0; n < count; ++n) {
                        String name = TestClassRegistry.getTestClass(n).getName();
                        // Keeps only the simple class name, so "com.up.AutoTests.BacklightTest"
                        // becomes "BacklightTest". The list order is the same as the registry
                        // order, which TestPickListener relies on.
                        int dot = name.lastIndexOf('.');
                        names[n] = name.substring(dot + 1);
                    }

                    menu.dialogBuilder = new AlertDialog.Builder(menu.owner);
                    menu.dialogBuilder.setTitle("Pick a Test...").setItems(names, new TestPickListener(menu)).setOnCancelListener(new DialogCancelListener(menu));
                    menu.dialogShown = true;
                    menu.dialogBuilder.show();
                }
            } else {
                boolean matchesFirst;
                // On a wrong key, matching restarts at 1 if that key is the first element of the
                // sequence, else at 0. With the pattern DOWN DOWN DOWN MENU MENU, a fourth DOWN
                // leaves keyIndex at 1, so the next MENU resets it to 0.
                if (keyCode == menu.keySequence[0]) {
                    matchesFirst = true;
                } else {
                    matchesFirst = false;
                }

                menu.keyIndex = matchesFirst ? 1 : 0;
            }

            // Up and down keys are always consumed here. Other keys, including MENU, go back to
            // the system even when they advance the sequence.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected final void onPause() {
        // In keyMode, leaving the screen ends the activity rather than just pausing it.
        if (keyMode)
            finish();
        super.onPause();
    }
}
