package com.up.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen camera2 preview that captures a single still into an ImageReader. Subclasses react
 * to the up and down keys through onVolumeKeyAction.
 */
public class Camera2Activity extends Activity {

	FrameLayout fragmentContainer;

	CameraManager cameraManager;
	AutoFitSurfaceView surfaceView;
	CameraDevice cameraDevice;
	CameraCaptureSession captureSession;
	ImageReader imageReader;
	CaptureRequest.Builder requestBuilder;
	CameraCharacteristics cameraCharacteristics;
	protected String cameraId;
	Handler cameraHandler;

	private Handler delayedHandler = new EnableButtonHandler(this);
	SurfaceHolder surfaceHolder;
	int sensorOrientation;
	ImageButton captureButton;

	/**
	 * Starts at 4. It is set to 3 after an image is written and to -1 when the down key closes the
	 * camera.
	 */
	int captureState = 4;

	long lastKeyTime;

	String tag = "CameraActivity";

	CameraCaptureSession.CaptureCallback captureCallback= new CaptureCallbackWrapper(1);

	private Handler readerHandler;

	private HandlerThread readerThread;

	private CameraDevice.StateCallback cameraStateCallback = new CameraDeviceStateCallback(this);

	private CameraCaptureSession.StateCallback sessionStateCallback = new SessionStateCallback(
			this);


	/**
	 * Needs cameraCharacteristics loaded and surfaceView laid out first. The reader takes the
	 * surface's size, and ImageReader rejects a width or height below 1. The reader holds at most
	 * 7 images. The camera opens asynchronously, reporting to cameraStateCallback on
	 * cameraHandler, whose thread starts on the first open, serves later resumes and ends in
	 * onDestroy.
	 */
	static void openCamera(Camera2Activity activity) {
		Log.d(activity.tag, "init camera and preview");
		try {
			if (activity.cameraHandler == null) {
				HandlerThread cameraThread = new HandlerThread("Camera2");
				cameraThread.start();
				activity.cameraHandler = new Handler(cameraThread.getLooper());
			}

			activity.imageReader = ImageReader.newInstance(
					activity.surfaceView.getWidth(),
					activity.surfaceView.getHeight(), ImageFormat.JPEG, 7);
			// If getCameraCharacteristics threw in onCreate, cameraCharacteristics is null here
			// and this line fails.
			activity.sensorOrientation = activity.cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
			activity.cameraManager.openCamera(activity.cameraId, activity.cameraStateCallback,
					activity.cameraHandler);
		} catch (CameraAccessException e) {
			Log.e(activity.tag, "open camera failed." + e.getMessage());
		}
	}

	/* Saves the next image from the reader as a JPEG file in the app's files directory.
	*/
	static void saveImage(Camera2Activity activity, ImageReader reader) {
		// Grab the byte array of the image
		Image image = reader.acquireNextImage();
		ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
		// A JPEG image has one plane holding the compressed bytes, so the whole buffer is the file
		// content. The image is closed once copied, so its buffer returns to the reader.
		byte[] bytes = new byte[byteBuffer.remaining()];
		byteBuffer.get(bytes);
		image.close();

		FileOutputStream output = null;

		try {
			File imageFile = createImageFile(activity.getApplicationContext());
			output = new FileOutputStream(imageFile);
			output.write(bytes);
			output.flush();
			// Message 1 reaches EnableButtonHandler 2 s later. The state becomes 3 only after a
			// successful write.
			activity.delayedHandler.sendEmptyMessageDelayed(1, 2000);
			activity.captureState=3;
		} catch (IOException e) {
			Log.e(activity.tag, "Unable to write JPEG image to file", e);
		}
		finally {
			if (null != output) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
	}



	/**
	 * Call only once cameraDevice is open. Both surfaces are passed when the session is created
	 * because camera2 requests may only target the session's surfaces. The preview request itself
	 * targets only the preview surface.
	 */
	static void createCaptureSession(Camera2Activity activity) throws CameraAccessException {


		Log.d(activity.tag, "createCameraCaptureSession");

		// Starts sending captured data to 'previewSurface'.
		activity.requestBuilder = activity.cameraDevice.createCaptureRequest(
				CameraDevice.TEMPLATE_PREVIEW);
		activity.requestBuilder.addTarget(activity.surfaceHolder.getSurface());
		List<Surface> baseSurfaces = Arrays.asList(activity.surfaceHolder.getSurface(),
				activity.imageReader.getSurface());
		activity.cameraDevice.createCaptureSession(baseSurfaces,
				activity.sessionStateCallback, activity.cameraHandler);
	}




	/**
	 * Left empty so Back does not finish the activity.
	 */
	@Override public final void onBackPressed() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Force full-screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera);
		this.fragmentContainer = findViewById(R.id.fragment_container);


		// lastKeyTime is set only here. The 500 ms debounce below therefore covers only the first
		// half second after creation.
		this.lastKeyTime = System.currentTimeMillis();

		captureButton = findViewById(R.id.capture_button);


		Log.e(tag, "onCreate called");
		cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);

		try {
			// Characteristics come from the camera that openCamera opens. On failure the value
			// stays null.
			cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}



		// Image-available callbacks run on this thread, so writing the file stays off the main
		// thread.
		readerThread = new HandlerThread("imageReaderThread");
		readerThread.start();
		readerHandler = new Handler(readerThread.getLooper());


		// Get the view handles from XML resources
		surfaceView = findViewById(R.id.surfaceview);
		surfaceHolder = this.surfaceView.getHolder();
		surfaceHolder.addCallback(new PreviewSurfaceCallback(this));
	}

	@Override
	public final boolean onKeyDown(final int keyCode,
			KeyEvent event) {
		// Within the debounce window Back returns false and falls to default handling. Otherwise
		// it is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - this.lastKeyTime < 500L) {
				Log.i(this.tag, "Debouce!");
				return false;
			}
			return true;
		}

		// The down key closes the camera before calling onVolumeKeyAction(1). The up key below
		// does the same with 2, but without debounce and without changing captureState.
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

			if (System.currentTimeMillis() - this.lastKeyTime < 500L) {
				Log.i(this.tag, "Debouce!");
				return true;
			}

			Log.i(this.tag, "onKeyDown KEYCODE_VOLUME_DOWN let's close camera first!");
			this.closeCamera();
			this.captureState=-1;
			onVolumeKeyAction(1);

			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_VOLUME_UP)  {
			Log.i(this.tag, "onKeyDown KEYCODE_VOLUME_UP let's close camera first!");
			closeCamera();
			onVolumeKeyAction(2);
			return true;
		}


		// Every other key is consumed.
		return true;
	}

	@Override
	protected final void onResume() {
		super.onResume();

		// SurfaceRunnable in mode 1 runs 500 ms after resume, through the container's message
		// queue.
		this.fragmentContainer.postDelayed(
				new SurfaceRunnable(this, 1), 500L);
	}




	@Override
	protected final void onStop() {
		super.onStop();

		Log.d(this.tag, "activity onStop call closeCamera");
		// Closing on stop releases the camera while the activity is not visible.
		closeCamera();

	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		// The reader and camera threads end with the activity.
		readerThread.quitSafely();
		if (cameraHandler != null) {
			cameraHandler.getLooper().quitSafely();
		}
	}

	/**
	 * 添加关于键事件的Ux变化接口
	 */
	protected void onVolumeKeyAction(int event){

	}


	/**
	 * Closes the current {@link CameraDevice}.
	 */
	final void closeCamera() {

		// Each field is nulled after closing, so a second call does nothing. The session closes
		// first, then the reader, then the device.
		Log.d(this.tag, "closeCamera method called");

		if (null != this.captureSession) {

			this.captureSession.close();
			this.captureSession = null;
		}

		if (null != this.imageReader) {

			this.imageReader.close();
			this.imageReader = null;
		}



		if (null != this.cameraDevice) {

			this.cameraDevice.close();
			this.cameraDevice = null;
		}


	}

	/**
	 * Takes a picture and creates a file on the device to store the captured image.
	 */
	final void takePicture() {
		// Does nothing until the camera is open, or after closeCamera has run.
		if (cameraDevice == null) {
			return;
		}
		// A tap before the session is configured takes no picture and leaves the button enabled.
		if (captureSession == null) {
			captureButton.setEnabled(true);
			return;
		}

		// Drain images still queued in the reader, closing each so its buffer returns to the reader
		Image queued;
		while ((queued = imageReader.acquireNextImage())!=null){
			queued.close();
		}

		// on image available listener
		imageReader.setOnImageAvailableListener(new ImageSaveListener(this),readerHandler);

		try {
			// Create the capture request with the same target as the base.
			CaptureRequest.Builder requestBuilder = cameraDevice.createCaptureRequest(
					CameraDevice.TEMPLATE_STILL_CAPTURE);
			requestBuilder.addTarget(imageReader.getSurface());

			// specific single frame capture config
			requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
					CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
					CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
			// The raw sensor orientation is used; device rotation is not added.
			requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);




			// Capture a single frame.
			captureSession.capture(
					requestBuilder.build(), new CaptureCallbackWrapper(0), cameraHandler);
		} catch (CameraAccessException e) {
			// ignore
		}
	}


	/**
	 * The name has millisecond resolution. Two captures in the same millisecond get the same name,
	 * and the second overwrites the first. Locale.US keeps the digits ASCII.
	 */
	private static File createImageFile(Context ctx) {
		// Create an image file name
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS",
				Locale.US);
		return new File(ctx.getFilesDir(),
				"IMG_" + dateFormat.format(new Date()) + ".jpg");
	}

}
