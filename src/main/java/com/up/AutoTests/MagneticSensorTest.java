/*
 * Runs a compass check. The first up-key registers one listener for both the magnetic-field sensor
 * and the accelerometer. updateOrientation turns the stored gravity and geomagnetic vectors into a
 * heading, which rotates the compass image, and into an azimuth, pitch and roll readout.
 * Package-level static setters let code holding the instance raise the progress flags, and once
 * endAllowed and keyPassed are both set, the next up-key reports a pass. Every exit goes through
 * finishWithStep, which returns the class name and step to the caller, and the overridden finish
 * unregisters the listener.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.DeviceInfo;

public class MagneticSensorTest extends Activity {
	private SensorManager sensorManager = null;
	private Sensor magneticSensor = null;
	private Sensor accelerometer = null;

	private SensorEventListener sensorListener = null;
	/**
	 * These start hidden and are shown only after both sensors have been found.
	 */
	TextView magneticDataX = null, magneticDataY = null, magneticDataZ = null;
	/**
	 * Inputs to getRotationMatrix, three floats each, allocated in onCreate and read by
	 * updateOrientation.
	 */
	float[] gravity;
	float[] geomagnetic;

	private float[] rotationMatrix = null; // 旋转矩阵，用来保存磁场和加速度的数据
	private float[] orientation = null;
	/**
	 * Value passed to setResult: 3 after a pass, 2 when down is pressed before starting, 4 when
	 * down is pressed after starting, -1 on back.
	 */
	private int resultCode = 4;
	/**
	 * True until the first up-key; it decides what the up, down and back keys mean.
	 */
	private boolean notStarted = true;
	boolean endAllowed = false;
	boolean keyPassed = false;
	/**
	 * The compass image is only rotated on samples where this is a multiple of ten; finishWithStep
	 * resets it to 0.
	 */
	int sampleCounter = 0;
	private ImageView compassImage = null;
	TextView orientText = null, orientText2 = null;
	private RotateAnimation compassAnimation = null;
	/**
	 * Rotation last applied to the image, kept as the negated heading so the next animation starts
	 * where the last one ended.
	 */
	private float previousDegrees = 0;
	float compassDegrees = 0;
	private double azimuthDegrees = 0;
	float highestDegrees = 0;
	float lowestDegrees = 0;
	boolean initial = true;
	boolean northEastSeen = false;
	boolean southEastSeen = false;
	boolean southWestSeen = false;
	boolean northWestSeen = false;
	boolean calibrated = false;

	public MagneticSensorTest() {
		super();
		// Built once here so the same instance is registered for both sensors and later
		// unregistered in finish and onDestroy.
		sensorListener = new MagneticSensorListener(this);
	}

	/** North-east seen. */
	static void markNorthEastSeen(MagneticSensorTest test) {
		test.northEastSeen = true;
	}

	/** Calibration reported at high accuracy. */
	static void markCalibrated(MagneticSensorTest test) {
		test.calibrated = true;
	}

	/** South-east seen. */
	static void markSouthEastSeen(MagneticSensorTest test) {
		test.southEastSeen = true;
	}

	/** South-west seen. */
	static void markSouthWestSeen(MagneticSensorTest test) {
		test.southWestSeen = true;
	}

	/** North-west seen. */
	static void markNorthWestSeen(MagneticSensorTest test) {
		test.northWestSeen = true;
	}

	/** All four directions seen: the next up-key reports a pass. */
	static void markPassed(MagneticSensorTest test) {
		test.keyPassed = true;
	}

	/** 50 calibrated samples taken: the orientation phase starts. */
	static void allowEnd(MagneticSensorTest test) {
		test.endAllowed = true;
	}

	/** The highest and lowest headings have been seeded. */
	static void markSeeded(MagneticSensorTest test) {
		test.initial = false;
	}

	/**
	 * getRotationMatrix builds a 3x3 rotation matrix from the gravity and geomagnetic vectors, and
	 * getOrientation writes azimuth, pitch and roll in radians into orientation. Azimuth is then
	 * moved into 0 to 360 degrees, so -90 becomes 270.
	 */
	public final void updateOrientation() {
		SensorManager.getRotationMatrix(rotationMatrix, null, gravity,
				geomagnetic);

		SensorManager.getOrientation(rotationMatrix, orientation);

		azimuthDegrees = Math.toDegrees(orientation[0]);
		if (azimuthDegrees < 0.0d) {
			azimuthDegrees += 360.0d;
		}

		compassDegrees = (float) azimuthDegrees;

		// rotate the compass image on every tenth sample when the heading changed
		if ((sampleCounter % 10 == 0) && previousDegrees != -compassDegrees) {
			// The image turns by the negated heading, so its north mark stays aligned with north
			// as the device turns.
			float fDegress = -compassDegrees;
			Log.d("MagneticSensorTest", "fDegress :" + fDegress + " mDegressQuondam: "
					+ previousDegrees);
			// Changes under one degree leave previousDegrees unchanged, so slow drift still builds
			// up. From -10, a heading of 10.5 gives -10.5, a 0.5 gap, and no animation; a later
			// 11.2 gives a 1.2 gap and rotates.
			if (Math.abs(fDegress - previousDegrees) >= 1) {
				// Pivot is the image centre, half of its own width and height.
				compassAnimation =
						new RotateAnimation(previousDegrees, fDegress, RotateAnimation.RELATIVE_TO_SELF,
								0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

				compassAnimation.setDuration(200);
				// Holds the image at the end angle after the 200 ms animation instead of snapping
				// back.
				compassAnimation.setFillAfter(true);
				compassImage.startAnimation(compassAnimation);
				previousDegrees = fDegress;
			} else
				Log.d("MagneticSensorTest", "(fDegress - mDegressQuondam) < 1 :");
		}

		// Pitch and roll are shown cut to whole degrees by the int casts below.
		double pitchDegrees = Math.toDegrees(orientation[1]);
		double rollDegrees = Math.toDegrees(orientation[2]);

		orientText2.invalidate();
		orientText2.setText("Azimuth:" + (int) azimuthDegrees + "\nPitch:" + (int) pitchDegrees
				+ "\nRoll:" + (int) rollDegrees);
	}

	/**
	 * Uses the current resultCode, so callers must set it before calling. The sample counter is
	 * cleared before the screen finishes.
	 */
	public final void finishWithStep(int step) {
		Intent intent = new Intent();

		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);

		intent.putExtras(bundle);

		setResult(resultCode, intent);
		sampleCounter = 0;
		finish();
	}

	@Override
	public final void finish() {
		// Unregistering here stops sensor callbacks as soon as the screen is finishing; a failure
		// is only logged, so super.finish still runs.
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorListener);
			}
		} catch (Exception e) {
			Log.d("asmith", "Unregister is fialed");
		}
		super.finish();
	}

	/** A screen destroyed without finish, as on a configuration change, releases the listener too. */
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.magneticsensortest);

		magneticDataX = (TextView) findViewById(R.id.magneticsensordatax);
		magneticDataX.setVisibility(View.GONE);
		magneticDataY = (TextView) findViewById(R.id.magneticsensordatay);
		magneticDataY.setVisibility(View.GONE);

		magneticDataZ = (TextView) findViewById(R.id.magneticsensordataz);
		magneticDataZ.setVisibility(View.GONE);

		TextView successView = (TextView) findViewById(R.id.magneticsensorfinished);
		successView.setVisibility(View.GONE);

		TextView failView = (TextView) findViewById(R.id.magneticsensorfailed);
		failView.setVisibility(View.GONE);

		((TextView) findViewById(R.id.header)).setText(getResources().getText(R.string.imei)
				.toString()
				+ ":" + DeviceInfo.getImei(this));

		compassImage = (ImageView) findViewById(R.id.ivCompass);

		orientText = (TextView) findViewById(R.id.OrientText);
		orientText2 = (TextView) findViewById(R.id.OrientText2);
		// Sizes match what SensorManager fills: three orientation angles, three-axis vectors and a
		// nine-float 3x3 rotation matrix.
		orientation = new float[3];
		gravity = new float[3];
		rotationMatrix = new float[9];
		geomagnetic = new float[3];
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (notStarted) {
				// The first up-key starts the test: prompts are hidden and the sensors are looked
				// up.
				notStarted = false;
				TextView skipTestView = (TextView) findViewById(R.id.SkipTest);
				skipTestView.setVisibility(View.GONE);
				TextView backTestView = (TextView) findViewById(R.id.BackTest);
				backTestView.setVisibility(View.GONE);
				TextView continueTestView2 = (TextView) findViewById(R.id.ContinueTest);
				continueTestView2.setVisibility(View.GONE);

				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				// Without a sensor manager the test fails at once. endAllowed with keyPassed still
				// false lets back finish with -1, while further up-keys are ignored.
				if (sensorManager == null) {
					Log.d("MagneticSensorTest", "can't get sensorManager!");
					endAllowed = true;
					TextView failView = (TextView) findViewById(R.id.magneticsensorfailed);
					failView.setVisibility(View.VISIBLE);
					TextView continueTestView3 = (TextView) findViewById(R.id.ContinueTest);
					continueTestView3.setVisibility(View.VISIBLE);
					TextView backTestView2 = (TextView) findViewById(R.id.BackTest);
					backTestView2.setVisibility(View.VISIBLE);
					return true;
				}

				sensorManager.getSensors();
				magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				// The heading needs both the gravity and the magnetic vectors, so either sensor
				// missing takes the same failure path.
				if ((magneticSensor == null) || (accelerometer == null)) {
					if (magneticSensor == null) {
						Log.d("MagneticSensorTest", "can't get magnetic sensor!");
					}
					if (accelerometer == null) {
						Log.d("MagneticSensorTest", "can't get accelerometer sensor!");
					}
					endAllowed = true;
					TextView failView = (TextView) findViewById(R.id.magneticsensorfailed);
					failView.setVisibility(View.VISIBLE);
					TextView continueTestView3 = (TextView) findViewById(R.id.ContinueTest);
					continueTestView3.setVisibility(View.VISIBLE);
					TextView backTestView2 = (TextView) findViewById(R.id.BackTest);
					backTestView2.setVisibility(View.VISIBLE);
					return true;
				}
				magneticDataX.setVisibility(View.VISIBLE);
				magneticDataY.setVisibility(View.VISIBLE);
				magneticDataZ.setVisibility(View.VISIBLE);

				// One listener receives both sensors: magnetic updates come at the faster UI rate
				// and acceleration at the normal rate.
				sensorManager.registerListener(sensorListener, magneticSensor,
						SensorManager.SENSOR_DELAY_UI);
				sensorManager.registerListener(sensorListener, accelerometer,
						SensorManager.SENSOR_DELAY_NORMAL);
			} else {
				// After the test has started, a further up-key only ends the test when
				// endAllowed and keyPassed are both set. Otherwise it is ignored.
				if (endAllowed && keyPassed) {
					Log.d("MagneticSensorTest", "KeyUP-down test pass.");
					resultCode = 3;
					finishWithStep(2);
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// Before start, down skips the test with code 2; after start, it fails the test with
			// code 4.
			if (notStarted) {
				resultCode = 2;
				finishWithStep(2);
			} else {
				resultCode = 4;
				finishWithStep(2);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// && binds tighter than ||, so back finishes when the test has not started, or when it
			// may end without having passed, as after a sensor failure.
			if (notStarted || !keyPassed && endAllowed) {
				resultCode = -1;
				finishWithStep(1);
			}
		}
		// Every key is consumed, so back does nothing when it does not finish the test.
		return true;
	}
}
