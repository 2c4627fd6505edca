/*
 * Shows device storage and memory figures and reports a verdict. onCreate lists storage volumes
 * into the SD card view and registers a receiver for media mount, unmount and eject broadcasts.
 * The first up-key fills in the primary storage size and a RAM total read from /proc/meminfo,
 * rounded up to a whole step. The second up-key finishes with 3 when storage was judged available
 * and 4 otherwise; down after start reports 2, and back before start reports -1. A full wake lock
 * is held between onStart and onStop.
 */
package com.up.AutoTests;

import android.app.Activity;
import android.app.usage.StorageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.device.DeviceInfo;

public class Memory extends Activity {
	private TextView romInfo, ramInfo;
	private TextView sdcardInfo;
	/**
	 * Indexed by how many times formatSize divided; TB is the largest unit.
	 */
	private static String[] units = { "B", "KB", "MB", "GB", "TB" };
	Handler handler = new Handler();
	private boolean notStarted = true;
	/**
	 * Set at the end of the first up-key; the finishing branch checks it.
	 */
	private boolean ramReady = false;
	private long startTime = 0;
	private PowerManager.WakeLock wakeLock = null;
	int resultCode = 4;
	private BroadcastReceiver mStorageReceiver = null;
	/**
	 * Verdict written by showStorageInfo and read by the second up-key.
	 */
	private boolean storageAvailable = false;

	/**
	 * Divides while the size is above divider, stopping at TB: 64,000,000,000 with 1000 takes
	 * three divisions and gives " 64.00 GB ". The test is strictly greater, so exactly 1000 stays
	 * " 1000.00 B ". The result has a leading and a trailing space.
	 */
	public static String formatSize(float size, float divider) {
		int i = 0;

		while (size > divider && i < units.length - 1) {
			size /= divider;
			i++;
		}
		return String.format(Locale.getDefault(), " %.2f %s ", size, units[i]);
	}

	/**
	 * Uses the current resultCode, so callers set it first.
	 */
	public final void finishWithStep(int step) {
		Intent intent = new Intent();

		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);

		setResult(resultCode, intent);

		finish();
	}

	/**
	 * Volumes of type 1 add to one pair of totals and type 0 to the other. Each such volume
	 * appends a text block with the running totals so far, not just its own figures.
	 */
	public final void showStorageInfo(Context context) {
		StorageManager storageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);

		long sdcardSize = 0, sdcardUsed = 0, sdcard2Size = 0, sdcard2Used = 0;
		String info = "";

		try {
			// getVolumes and VolumeInfo are hidden platform APIs, and type is read by reflection
			// on a public field. Any exception in the loop ends the listing, keeps the text built
			// so far and is logged.
			List<VolumeInfo> volumes = storageManager.getVolumes();
			Log.i("MemoryTest", "getvolumeSizeTestNew getVolumeInfo.size( : " + volumes.size());
			for (VolumeInfo volume : volumes) {
				Field field = volume.getClass().getField("type");
				int type = field.getInt(volume);
				Log.d("MemoryTest", "type: " + type);
				if (type == 1) {// shown as internal storage
					String uuid = volume.getFsUuid();
					UUID uuidTransfed;
					// Stays -1 when the stats lookup throws one of the caught errors.
					long result = -1;
					try {
						// A volume without a filesystem UUID is looked up under
						// StorageManager.UUID_DEFAULT.
						if (uuid == null) {
							uuidTransfed = StorageManager.UUID_DEFAULT;
						} else {
							uuidTransfed = UUID.fromString(uuid);
						}
						result = context.getSystemService(StorageStatsManager.class)
								.getTotalBytes(uuidTransfed);
					} catch (NoSuchFieldError | NoClassDefFoundError | NullPointerException
							| IOException e) {
						e.printStackTrace();
					}
					if (volume.isMountedReadable()) {
						File path = volume.getPath();
						// A total of 0 from the stats service, or -1 when the lookup failed, falls
						// back to the filesystem's own total.
						result = result <= 0 ? path.getTotalSpace() : result;
						// Used is total minus free, so the free figure shown below, size minus
						// used, is the summed free space.
						sdcard2Used += result - path.getFreeSpace();
						sdcard2Size += result;
					}
					info =
							info + getString(R.string.internal_storage)
									+ "\n"
									+ getString(R.string.sdcard_totalsize)
									+ formatSize(sdcard2Size, 1000f) + "\n"
									+ getString(R.string.sdcard_freesize)
									+ formatSize(sdcard2Size - sdcard2Used, 1000f) + "\n\n";

					if (sdcard2Size <= 0)
						storageAvailable = false;
				} else if (type == 0) {// shown as SD card
					if (volume.isMountedReadable()) {
						File path = volume.getPath();
						sdcardUsed += path.getTotalSpace() - path.getFreeSpace();
						sdcardSize += path.getTotalSpace();
					}
					info =
							info + getString(R.string.sdcard) + "\n"
									+ getString(R.string.sdcard_totalsize)
									+ formatSize(sdcardSize, 1000f)
									+ "\n" + getString(R.string.sdcard_freesize)
									+ formatSize(sdcardSize - sdcardUsed, 1000f) + "\n\n";
					if (sdcardSize <= 0)
						storageAvailable = false;
				}
			}
		} catch (SecurityException e) {
			Log.e("MemoryTest", "getvolumeSizeTestNew SecurityException  e: " + e);
		} catch (Exception e) {
			Log.e("MemoryTest", "getvolumeSizeTestNew Exceptione: " + e);
		}
		Log.i("MemoryTest", "getvolumeSizeTestNew length : "
				+ storageManager.getVolumeList().length);
		// The volume count alone settles the verdict here. Two or more volumes set
		// storageAvailable to true whatever the loop set; fewer append the not-found line and set
		// it to false.
		if (storageManager.getVolumeList().length >= 2) {
			storageAvailable = true;
		} else {
			info = info + getString(R.string.sdcard_notfound) + "\n\n";
			storageAvailable = false;
		}

		sdcardInfo.setText(info);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memory);

		romInfo = (TextView) findViewById(R.id.rom_info);
		ramInfo = (TextView) findViewById(R.id.ram_info);
		sdcardInfo = (TextView) findViewById(R.id.sdcard_info);

		((TextView) findViewById(R.id.header)).setText(getResources().getText(R.string.imei)
				.toString()
				+ ":" + DeviceInfo.getImei(this));

		TextView textView = (TextView) findViewById(R.id.TestFinished);
		textView.setVisibility(View.GONE);

		// Reference point for the 500 ms back-key debounce.
		this.startTime = System.currentTimeMillis();

		Log.i("MemoryTest", "<registerExternalStorageListener>");
		if (mStorageReceiver == null) {
			mStorageReceiver = new MemoryReceiver(Memory.this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media broadcasts carry a file: URI as their data, so without this scheme the filter
			// would match none of them.
			filter.addDataScheme("file");
			registerReceiver(mStorageReceiver, filter);
		}

		showStorageInfo(this);
	}

	@Override
	public final void onDestroy() {
		Log.i("MemoryTest", "<onDestroy>");
		if (mStorageReceiver != null) {
			unregisterReceiver(mStorageReceiver);
			// Cleared so the receiver is unregistered only once.
			mStorageReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		String ram;
		String memory = null;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (notStarted) {
				notStarted = false;
				romInfo.setVisibility(View.VISIBLE);
				ramInfo.setVisibility(View.VISIBLE);
				TextView textView = (TextView) findViewById(R.id.TestFinished);
				textView.setVisibility(View.VISIBLE);

				float divider = 1000;

				memory = getResources().getString(R.string.str_hw_emmc);
				// Primary storage size comes from a hidden StorageManager call and is shown in
				// decimal units, since the divider is 1000.
				memory += formatSize(((StorageManager) getSystemService(Context.STORAGE_SERVICE))
						.getPrimaryStorageSize(), divider);
				memory = memory + ".  ";

				romInfo.setText(memory);

				ram = getResources().getString(R.string.str_hw_ram);
				ram = ram + " ";
				long ramTotal = 0;
				try {
					// The first line of /proc/meminfo is the MemTotal line, such as "MemTotal:
					// 3809000 kB". Splitting on whitespace puts the kilobyte count at index 1. If
					// reading fails, ramTotal stays 0.
					FileReader fileReader = new FileReader("/proc/meminfo");
					BufferedReader reader =
							new BufferedReader(fileReader, 8192);
					String line = reader.readLine();
					ramTotal = Integer.valueOf(line.split("\\s+")[1]).intValue();
					reader.close();
				} catch (IOException e) {
				}
				// Kilobytes to bytes.
				ramTotal *= 1024;
				// round the total up to the next step unless it already divides evenly
				long divisor = 1024 * 1024 * 1024 * 2L;
				// Step size depends on the total: 2 GiB above 4 GiB, 512 MiB above 2 GiB, 256 MiB
				// above 512 MiB, otherwise 128 MiB. The quotient by the step becomes a float
				// string whose last character is "0" only for a whole quotient such as "8.0", so
				// any remainder rounds up one step.
				if (ramTotal > 1024 * 1024 * 1024 * 4L) {
					long steps = ramTotal / divisor;
					String lastDigit = ramTotal / (1024 * (float) (1024 * 1024 * 2)) + "";
					lastDigit = lastDigit.substring(lastDigit.length() - 1, lastDigit.length());
					if (!lastDigit.equals("0")) {
						steps++;
						ramTotal = steps * divisor;
					}

				} else if (ramTotal > 1024 * 1024 * 1024 * 2L) {
					// Example: 3,809,000 kB is 3,900,416,000 bytes, which is 7 steps of
					// 536,870,912. The float quotient, about 7.265, does not end in 0, so steps
					// becomes 8 and the total 4,294,967,296, shown as 4.0 GB.
					divisor = 1024 * 1024 * 512;
					long steps = ramTotal / divisor;
					String lastDigit = ramTotal / (1024 * (float) (1024 * 512)) + "";
					Log.i("jdoe log", "ram : divisor1 = " + lastDigit);
					lastDigit = lastDigit.substring(lastDigit.length() - 1, lastDigit.length());
					Log.i("jdoe log", "ram : divisor2 = " + lastDigit);
					if (!lastDigit.equals("0")) {
						steps++;
						ramTotal = steps * divisor;
					}
				} else if (ramTotal > 1024 * 1024 * 512) {
					divisor = 1024 * 1024 * 256;
					long steps = ramTotal / divisor;
					String lastDigit = ramTotal / (1024 * (float) (1024 * 256)) + "";
					lastDigit = lastDigit.substring(lastDigit.length() - 1, lastDigit.length());
					if (!lastDigit.equals("0")) {
						steps++;
						ramTotal = steps * divisor;
					}
				} else {
					divisor = 1024 * 1024 * 128;
					long steps = ramTotal / divisor;
					String lastDigit = ramTotal / (1024 * (float) (1024 * 128)) + "";
					lastDigit = lastDigit.substring(lastDigit.length() - 1, lastDigit.length());
					if (!lastDigit.equals("0")) {
						steps++;
						ramTotal = steps * divisor;
					}
				}
				float resultDivisor = 1;
				String resultUnit = "";
				// Binary units; the float division gives text such as "4.0 GB".
				if (ramTotal >= 1024 * 1024 * 1024) {
					resultDivisor = 1024 * 1024 * 1024;
					resultUnit = " GB";
				} else if (ramTotal >= 1024 * 1024) {
					resultDivisor = 1024 * 1024;
					resultUnit = " MB";
				} else if (ramTotal >= 1024) {
					resultDivisor = 1024;
					resultUnit = " KB";
				} else {
					resultDivisor = 1;
					resultUnit = " B";
				}
				memory = "" + (ramTotal / resultDivisor) + resultUnit;
				ram = ram + memory;
				ramInfo.setText(ram);
				ramReady = true;
			} else {
				// The second up-key finishes with 3 or 4, depending on the storage verdict.
				if (ramReady && storageAvailable) {
					resultCode = 3;
					finishWithStep(2);
				} else if (ramReady && !storageAvailable) {
					resultCode = 4;
					finishWithStep(2);
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// Down only counts after start; before it, the key is consumed with no effect.
			if (!notStarted) {
				resultCode = 2;
				finishWithStep(2);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (notStarted) {
				// Back within 500 ms of onCreate is returned unconsumed instead of finishing the
				// test.
				if (System.currentTimeMillis() - startTime < 500) {
					Log.i("onKeyDown", "Debouce!");
					return false;
				}
				resultCode = -1;
				finishWithStep(1);
				return true;
			}
		}
		// Other keys, and back after the test has started, are left unconsumed.
		return false;
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onStart() {
		super.onStart();

		PowerManager powerManager =
				(PowerManager) getApplicationContext()
						.getSystemService(Context.POWER_SERVICE);

		// A new full wake lock on each start keeps the screen on while the test is visible; onStop
		// releases it.
		wakeLock =
				powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
						"AutoTests");

		if (wakeLock != null) {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
	}

	@Override
	public final void onStop() {
		super.onStop();

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
