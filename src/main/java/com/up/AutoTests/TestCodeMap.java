/*
 * Fills a raw HashMap at construction, with test class names as String keys and their codes as
 * Character values. A name that is not listed looks up to null. Because the map is raw, get
 * returns Object, and the value has to be cast to Character.
 */
package com.up.AutoTests;

import java.util.HashMap;

/**
 * Maps test names to one-character codes. Some codes are upper case and some lower case, so the
 * case is part of the code.
 */
class TestCodeMap extends HashMap {

  TestCodeMap() {
        // The 31 puts leave 30 entries, one per name. Their 30 codes are all different, so a code
        // also identifies exactly one test.
        put("RtcTest", Character.valueOf('A'));
        put("KeyTest", Character.valueOf('B'));
        put("LEDTest", Character.valueOf('C'));
        put("LCDTest", Character.valueOf('D'));
        put("BacklightTest", Character.valueOf('E'));
        put("BatteryTest", Character.valueOf('F'));
        put("AudioSpeakerTest", Character.valueOf('G'));
        put("ReceiverTest", Character.valueOf('H'));
        put("AudioHPTest", Character.valueOf('I'));
        put("PhoneMicTest", Character.valueOf('J'));
        put("MicTest2", Character.valueOf('K'));
        put("GsensorTest", Character.valueOf('L'));
        put("PsensorTest", Character.valueOf('M'));
        put("LightSensorTest", Character.valueOf('N'));
        put("CompassTest", Character.valueOf('O'));
        put("VibratorTest", Character.valueOf('P'));
        put("WifiTest", Character.valueOf('Q'));
        put("BluetoothTest", Character.valueOf('R'));
        put("BackCameraTest", Character.valueOf('S'));
        put("FrontCameraTest", Character.valueOf('T'));
        put("SdcardTest", Character.valueOf('U'));
        put("FmTest", Character.valueOf('Y'));
        put("TPTest", Character.valueOf('Z'));
        put("FlashlightTest", Character.valueOf('r'));
        put("SimCardTest", Character.valueOf('j'));
        // This later put replaces 'O' above, so CompassTest maps to 'k'.
        put("CompassTest", Character.valueOf('k'));
        put("GPSTest", Character.valueOf('l'));
        put("GyroscopeSensorTest", Character.valueOf('m'));
        put("MagneticSensorTest", Character.valueOf('n'));
        // Keys are simple class names spelled exactly as shown, and the lookup is case-sensitive.
        put("SmartPaActivity", Character.valueOf('o'));
        put("SecMicTest2", Character.valueOf('p'));
    }
}
