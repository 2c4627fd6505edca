/*
 * Holds the ordered list of test activity classes and maps a step index to its class. Index 0 is
 * RtcTest and index 29, the last of 30 entries, is ReadTokenTest. testMapping exposes a shared
 * TestCodeMap.
 */
package com.up.AutoTests;

import android.util.Log;

import java.util.Map;

final class TestClassRegistry {

	/**
	 * Array order is step order. getTestClass(n) returns entry n, so inserting or moving an entry
	 * shifts the index of every later test.
	 */
	static Class[] testClasses = {
		com.up.AutoTests.RtcTest.class,
		com.up.AutoTests.KeyTest.class,
		com.up.AutoTests.BatteryTest.class,
		com.up.AutoTests.TPTest.class,
		com.up.AutoTests.LCDTest.class,
		com.up.AutoTests.BacklightTest.class,
		com.up.AutoTests.AudioSpeakerTest.class,
        
		com.up.AutoTests.ReceiverTest.class,
		com.up.AutoTests.SecMicTest2.class,
		com.up.AutoTests.AudioHPTest.class,
		com.up.AutoTests.PhoneMicTest.class,
		com.up.AutoTests.GsensorTest.class,
		com.up.AutoTests.PsensorTest.class,
		com.up.AutoTests.LightSensorTest.class,
		com.up.AutoTests.GyroscopeSensorTest.class,
		com.up.AutoTests.MagneticSensorTest.class,
		com.up.AutoTests.GPSTest.class,
		com.up.AutoTests.VibratorTest.class,
		com.up.AutoTests.WifiTest.class,
		com.up.AutoTests.BluetoothTest.class,
		com.up.AutoTests.BackCameraTest.class,
		com.up.AutoTests.FrontCameraTest.class,
		com.up.AutoTests.FlashlightTest.class,
		com.up.AutoTests.SimCardTest.class,
		com.up.AutoTests.SdcardTest.class,
		com.up.AutoTests.BarometerSensorTest.class,
		com.up.AutoTests.Memory.class,
		com.up.AutoTests.NfcCardReader.class,
		com.up.AutoTests.Fingerprint.class,
		com.up.AutoTests.ReadTokenTest.class
	};

	static Map testMapping = new TestCodeMap();

	static Class getTestClass(int testStep){
		// Out-of-range steps return null instead of throwing. For example, getTestClass(29) logs
		// and returns ReadTokenTest, while getTestClass(30) or getTestClass(-1) returns null.
		if (testStep < 0 || testStep >= testClasses.length) {
			return null;
		}else {
			Class testClass = testClasses[testStep];
			Log.v("Test Class : ", testClass.getName());
			return testClass;
		}		
	}

}
