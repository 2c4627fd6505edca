/*
 * Starts the hardware test activity for a tapped list row and waits for its result. The row id is
 * used as an index into SingleTest.rowCases to get a case id. Each case id maps to one test
 * activity, which is started with that same number as its request code. The result that comes back
 * to SingleTest therefore carries the case id of the test that ran. Case ids with no branch start
 * nothing.
 */
package com.up.AutoTests;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener 
{
	/**
	 * The list screen that holds the row-to-case table, serves as the launch context, and receives
	 * every started test's result.
	 */
	final SingleTest singleTest;

	ItemClickListener(SingleTest test) 
	{
		this.singleTest = test;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// The row id (its position) picks the case id that row shows, and that case id picks the
		// test.
		int caseId = singleTest.rowCases[(int)id];

		// One explicit intent is built per tap, and only its target class depends on the case.
		Intent intent = new Intent();
		// In every branch the request code equals the case id. The covered ids are 0 to 34 and 36.
		switch (caseId)
		{

		case 3:
			intent.setClass(singleTest, TPTest.class);
			// Because the request code is the case id, the result returned to SingleTest can be
			// matched back to this case.
			singleTest.startActivityForResult(intent, 3);
			break;

		case 1:
			intent.setClass(singleTest, KeyTest.class);
			singleTest.startActivityForResult(intent, 1);
			break;

		case 2:
			intent.setClass(singleTest, LEDTest.class);
			singleTest.startActivityForResult(intent, 2);
			break;

		case 4:
			intent.setClass(singleTest, LCDTest.class);
			singleTest.startActivityForResult(intent, 4);
			break;

		case 5:
			intent.setClass(singleTest, BacklightTest.class);
			singleTest.startActivityForResult(intent, 5);
			break;

		case 6:
			intent.setClass(singleTest, BatteryTest.class);
			singleTest.startActivityForResult(intent, 6);
			break;

		case 7:
			intent.setClass(singleTest, AudioSpeakerTest.class);
			singleTest.startActivityForResult(intent, 7);
			break;

		case 8:
			intent.setClass(singleTest, ReceiverTest.class);
			singleTest.startActivityForResult(intent,
					8);
			break;

		case 9:
			intent.setClass(singleTest, MicTest2.class);
			singleTest.startActivityForResult(intent, 9);
			break;

		case 10:
			intent.setClass(singleTest, AudioHPTest.class);
			singleTest.startActivityForResult(intent, 10);
			break;

		case 11:
			intent.setClass(singleTest, PhoneMicTest.class);
			singleTest.startActivityForResult(intent, 11);
			break;

		case 12:
			intent.setClass(singleTest, FmTest.class);
			singleTest.startActivityForResult(intent, 12);
			break;

		case 13:
			intent.setClass(singleTest, GsensorTest.class);
			singleTest.startActivityForResult(intent, 13);
			break;

		case 14:
			intent.setClass(singleTest, PsensorTest.class);
			singleTest.startActivityForResult(intent, 14);
			break;

		case 15:
			intent.setClass(singleTest, LightSensorTest.class);
			singleTest.startActivityForResult(intent, 15);
			break;

		case 16:
			intent.setClass(singleTest, GyroscopeSensorTest.class);
			singleTest.startActivityForResult(intent, 16);
			break;

		case 17:
			intent.setClass(singleTest, MagneticSensorTest.class);
			singleTest.startActivityForResult(intent, 17);
			break;

		case 18:
			intent.setClass(singleTest, GPSTest.class);
			singleTest.startActivityForResult(intent, 18);
			break;

		case 19:
			intent.setClass(singleTest, VibratorTest.class);
			singleTest.startActivityForResult(intent, 19);
			break;

		case 20:
			intent.setClass(singleTest, WifiTest.class);
			singleTest.startActivityForResult(intent, 20);
			break;

		case 21:
			intent.setClass(singleTest, BluetoothTest.class);
			singleTest.startActivityForResult(intent, 21);
			break;

		case 22:
			intent.setClass(singleTest, BackCameraTest.class);
			singleTest.startActivityForResult(intent, 22);
			break;

		case 23:
			intent.setClass(singleTest, FrontCameraTest.class);
			singleTest.startActivityForResult(intent, 23);
			break;

		case 24:
			intent.setClass(singleTest, FlashlightTest.class);
			singleTest.startActivityForResult(intent, 24);
			break;

		case 25:
			intent.setClass(singleTest, SdcardTest.class);
			singleTest.startActivityForResult(intent, 25);
			break;

		case 26:
			intent.setClass(singleTest, SimCardTest.class);
			singleTest.startActivityForResult(intent, 26);
			break;

		case 27:
			intent.setClass(singleTest, HallCoverTest.class);
			singleTest.startActivityForResult(intent, 27);
			break;

		case 28:
			intent.setClass(singleTest, BarometerSensorTest.class);
			singleTest.startActivityForResult(intent, 28);
			break;

		case 29:
			intent.setClass(singleTest, SmartPaActivity.class);
			singleTest.startActivityForResult(intent, 29);
			break;
		case 30:
			intent.setClass(singleTest, SecMicTest2.class);
			singleTest.startActivityForResult(intent, 30);
			break;
		case 31:
			intent.setClass(singleTest, KeyLightTest.class);
			singleTest.startActivityForResult(intent, 31);
			break;
		case 32:
			intent.setClass(singleTest, Memory.class);
			singleTest.startActivityForResult(intent, 32);
			break;
		case 33:
			intent.setClass(singleTest, NfcCardReader.class);
			singleTest.startActivityForResult(intent, 33);
			break;
		case 34:
			intent.setClass(singleTest, Fingerprint.class);
			singleTest.startActivityForResult(intent, 34);
			break;
		// No branch handles 35, so a row whose case id is 35, or any id outside the listed ones,
		// does nothing when tapped.
		case 36:
			intent.setClass(singleTest, ReadTokenTest.class);
			singleTest.startActivityForResult(intent, 36);
			break;
		// Case 0 is matched by value like the rest. Request code 0 is not negative, so a result is
		// still delivered to SingleTest when the test ends.
		case 0:
			intent.setClass(singleTest, RtcTest.class);
			singleTest.startActivityForResult(intent, 0);
			break;


		}
	}
}
