/*
 * Entry activity with four buttons, each opening another activity: the automatic run, single
 * tests, version information and stored results. Before the buttons are wired, it removes
 * BarometerSensorTest from the shared TestClassRegistry.testClasses array when the device reports
 * no barometer, so any later reader of that static array no longer sees it.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;

public class FactoryTest extends Activity implements View.OnClickListener {
    private Button autoTestButton;
    private Button stestButton;
    private Button versionInfoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.factorytest);

        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)) {
            // The array grows by one slot per kept class through Arrays.copyOf, keeping the
            // original order; five classes with the barometer test third give a four-entry array.
            Class<?>[] tmpClasses = new Class<?>[0];

            for (int i = 0; i < TestClassRegistry.testClasses.length; i++) {
                if(!BarometerSensorTest.class.getName().equals(TestClassRegistry.testClasses[i].getName())) {
                    int newLen = tmpClasses.length + 1;
                    tmpClasses = Arrays.copyOf(tmpClasses, newLen);
                    tmpClasses[newLen-1] = TestClassRegistry.testClasses[i];
                }
            }
            // The static field is replaced for the whole process, so the filter lasts until the
            // process restarts and running it again changes nothing.
            TestClassRegistry.testClasses = tmpClasses;
        }

        autoTestButton = findViewById(R.id.bt_autotest);
        stestButton = findViewById(R.id.bt_stest);
        versionInfoButton = findViewById(R.id.bt_version_info);
        autoTestButton.setOnClickListener(this);
        stestButton.setOnClickListener(this);
        versionInfoButton.setOnClickListener(this);
        autoTestButton.requestFocus();
        findViewById(R.id.bt_marks).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_autotest:
                startActivity(new Intent(FactoryTest.this, AutoTests.class));
                break;
            case R.id.bt_stest:
                startActivity(new Intent(FactoryTest.this, SingleTest.class));
                break;
            case R.id.bt_version_info:
                startActivity(new Intent(FactoryTest.this, VersionInfoActivity.class));
                break;
            case R.id.bt_marks:
                startActivity(new Intent(FactoryTest.this, TestResultsView.class));
                break;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
