/*
 * Shows a device information screen built from preferences. onCreate reads /proc/upinfo, system
 * properties, a board-id sysfs file, the output of cat on cpuinfo and a stored uptime file, and
 * puts the results into preference summaries. Rows for a camera, sensor, LCD or TEE that was not
 * found are removed from the screen, so how many rows appear depends on the device. All reading
 * happens on the UI thread in onCreate. The fields are looked up before any value is set.
 * Afterwards, UpTimeTask is started on a separate thread with this activity.
 */
package com.up.AutoTests;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class VersionInfoActivity extends PreferenceActivity {
    private Preference softwareVersionPref = null ;
    private Preference productNamePref = null ;
    private Preference hardwareVersionPref = null ;
    private Preference cpuInfoPref = null ;
    private Preference serialNoPref = null ;
    private Preference deviceLcdPref = null ;
    private Preference mainCamPref = null ;
    private Preference macroCamPref = null ;
    private Preference wideAngleCamPref = null ;
    private Preference rfCalPref = null ;
    private Preference teeStatusPref = null ;
    private Preference frontCamPref = null ;
    private Preference sarSensorPref = null ;
    private Preference alspsSensorPref = null ;
    private Preference mSensorPref = null ;
    private Preference accSensorPref = null ;
    private Preference blowingEfusePref = null ;
    private Preference upTimePref = null ;
    /**
     * Prefix searched for in the cpuinfo text after spaces, tabs and colons are stripped; the six
     * characters after it become the CPU summary.
     */
    private String cpuInfoMarker = "Hardware" ;
    /**
     * These usage strings are filled from /proc/upinfo in onCreate; any that stays null makes
     * onCreate remove its matching preference row.
     */
    private String lcdUsage = null;
    private String sarUsage = null;
    private String alspsUsage = null;
    private String mSensorUsage = null;
    private String accSensorUsage = null;
    private String touchpanelUsage = null;
    /**
     * Each camera field holds the text before the colon on the last upinfo line that names that
     * camera, since later matches overwrite earlier ones.
     */
    private String mainCamera = null;
    private String subCamera = null;
    private String sub2Camera = null;
    private String main2Camera = null;
    private String main3Camera = null;

    /**
     * Raw /proc/upinfo lines in file order, kept so findUsageValue can scan forward from a section
     * header.
     */
    private ArrayList outputLines = new ArrayList();
    /**
     * Read by isRfCalibrated only when the vendor.gsm.serial property is missing; null or empty
     * means there is no fallback.
     */
    String fallbackSerial;

    /**
     * Returns the trimmed text before the first colon, so " foo : used" gives "foo". A non-null
     * line without a colon makes substring throw StringIndexOutOfBoundsException, which in
     * onCreate lands in the upinfo catch block.
     */
    private static String extractValue(String line) {
        if (line != null) {
            return line.substring(0, line.indexOf(":")).trim();
        }
        return null;
    }

    // The character at position 60 of the GSM serial holds the RF calibration flag
    private boolean isRfCalibrated() {
        // A missing property yields the default "UNKNOW", and only that exact value switches to
        // fallbackSerial.
        String calibrStatus = SystemProperties.get("vendor.gsm.serial", "UNKNOW");
        if (calibrStatus.equals("UNKNOW") && fallbackSerial != null && !fallbackSerial.isEmpty()) {
            calibrStatus = fallbackSerial;
        }
        // Strings of 60 characters or fewer, or a space at index 60, map to 'N'; only '1' counts
        // as calibrated, so '0' and 'N' both report failure.
        char calCode = calibrStatus.length() > 60 ? (calibrStatus.charAt(60) == ' ' ? 'N' : calibrStatus.charAt(60)) : 'N';
        return calCode == '1';
    }

    /**
     * Sets the RF summary from a reference to the activity, making the same ok/fail choice that
     * onCreate makes.
     */
    static void updateRfCalSummary(VersionInfoActivity activity) {
        if (activity.isRfCalibrated()) {
            activity.rfCalPref.setSummary(R.string.device_rf_cal_ok);
        } else {
            activity.rfCalPref.setSummary(R.string.device_rf_cal_fail);
        }
    }

    private String findUsageValue(int startIndex) {
        for (int i = 0; i < this.outputLines.size(); i++) {
            if (((String) this.outputLines.get(startIndex + i)).contains("used")) {
                return extractValue((String) this.outputLines.get(startIndex + i));
            }
        }
        return null ;
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Every preference must be looked up here before the summaries and removals below use the
        // fields.
        addPreferencesFromResource(R.xml.prefs_version_info);
        this.softwareVersionPref = findPreference("key_software_version");
        this.productNamePref = findPreference("key_product_name");
        this.hardwareVersionPref = findPreference("key_hardware_version");
        this.cpuInfoPref = findPreference("key_cpu_info");
        this.serialNoPref = findPreference("key_serial_no");
        this.deviceLcdPref = findPreference("key_device_lcd");
        this.mainCamPref = findPreference("key_main_cam");
        this.macroCamPref = findPreference("key_macro_cam");
        this.wideAngleCamPref = findPreference("key_wide_angle_cam");
        this.rfCalPref = findPreference("key_rf_cal");
        this.teeStatusPref = findPreference("key_tee_status");
        this.frontCamPref = findPreference("key_front_cam");
        this.sarSensorPref = findPreference("key_sar_sensor");
        this.alspsSensorPref = findPreference("key_alsps_sensor");
        this.accSensorPref = findPreference("key_acc_sensor");
        this.mSensorPref = findPreference("key_m_sensor");
        this.blowingEfusePref = findPreference("key_blowing_efuse");
        this.upTimePref = findPreference("key_up_time");

        String str = null;
        BufferedReader fis = null;
        try {
            // First pass: each line is checked for camera names and then stored in outputLines for
            // the usage pass.
            fis = new BufferedReader(new FileReader("/proc/upinfo"), 8192);
            while (true) {
                str = fis.readLine();
                if (str == null) {
                    break;
                }
				// "sub camera" does not match a "sub2 camera" line, and "main camera" does not
				// match "main2" or "main3", so each field only picks up its own line.
				if (str.contains("sub camera"))subCamera = extractValue(str);
				if (str.contains("sub2 camera"))sub2Camera = extractValue(str);
				if (str.contains("main camera"))mainCamera = extractValue(str);
				if (str.contains("main2 camera"))main2Camera = extractValue(str);
				if (str.contains("main3 camera"))main3Camera = extractValue(str);
				
                this.outputLines.add(str);
            }
            fis.close();
            // Second pass: each USAGE header line starts a forward search for its value; because
            // of the else-if chain, one line counts as at most one header.
            for (int i = 0; i < this.outputLines.size(); i++) {
                if (((String) this.outputLines.get(i)).contains("LCM USAGE")) {
		              lcdUsage = findUsageValue(i);
		          } else if (((String) this.outputLines.get(i)).contains("sarsensor USAGE")) {
		              sarUsage = findUsageValue(i);
		          } else if (((String) this.outputLines.get(i)).contains("alspssensor USAGE")) {
		              alspsUsage = findUsageValue(i);
		          } else if (((String) this.outputLines.get(i)).contains("msensor USAGE")) {
		              mSensorUsage = findUsageValue(i);
		          } else if (((String) this.outputLines.get(i)).contains("accsensor USAGE")) {
		              accSensorUsage = findUsageValue(i);
		          } else if (((String) this.outputLines.get(i)).contains("TOUCHPANEL USAGE")) {
		              touchpanelUsage = findUsageValue(i);
		          }
            }
        } catch (Exception e2) {
            Log.d("VersionInfoActivity", "readDeviceInfoByCmbline exception");
            e2.printStackTrace();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                }
            }
        }

        // Missing properties are shown as "UNKNOW".
        String property = SystemProperties.get("ro.customer.build.version", "UNKNOW");
        this.softwareVersionPref.setSummary(property);
        String property2 = SystemProperties.get("ro.product.model", "UNKNOW");
        this.productNamePref.setSummary(property2);
        // hardware version
        FileInputStream fis2 = null;
        String str2 = "UNKNOW";
        File file = new File("/sys/devices/platform/up_device/up_board_id");
        try {
            fis2 = new FileInputStream(file);
            // This is a single read of up to 40 bytes. Unused bytes stay zero, and trim later
            // removes them because it strips every character at or below a space.
            byte[] bArr = new byte[40];
            fis2.read(bArr);
            str2 = new String(bArr);
            try {
                fis2.close();
            } catch (IOException ex4) {
            }
        } catch (IOException ex) {
            Log.e("VersionInfoActivity", ex.toString());
            if (fis2 != null) {
                try {
                    fis2.close();
                } catch (IOException ex2) {
                }
            }
            // A failed read shows "UNKNOW" as the hardware version.
            str2 = "UNKNOW";
        } catch (Throwable th) {
            if (fis2 != null) {
                try {
                    fis2.close();
                } catch (IOException ex3) {
                }
            }
            // Errors other than IOException leave onCreate after the stream is closed.
            throw th;
        }
        // Example: "xx board:R2\n" becomes "board:R2\n", split gives ["board", "R2\n"], and the
        // trimmed result is "R2". Without "board:" the whole buffer is split on colons and its
        // second piece is used; a buffer with no colon is shown trimmed as it is.
        int boardIndex = str2.indexOf("board:");
        if (boardIndex != -1) {
            str2 = str2.substring(boardIndex, str2.length());
        }
        if (str2 != null) {
            String[] split = str2.split(":");
            if (split.length >= 2) {
                str2 = split[1];
            }
        }
        this.hardwareVersionPref.setSummary(str2.trim());
        
        StringBuffer cpuInfoBuffer = new StringBuffer();
        BufferedReader buffer = null;
        try {
            Log.d("VersionInfoActivity", "Command : cat proc/cpuinfo");
            Process process = Runtime.getRuntime().exec("cat proc/cpuinfo");
            // Waits for cat to exit before reading its output, which is then joined line by line
            // with newlines.
            process.waitFor();
            buffer = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (true) {
                String line2 = buffer.readLine();
                if (line2 == null) {
                    break;
                }
                cpuInfoBuffer.append(line2 + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String cpuInfo = cpuInfoBuffer.toString();
        if (cpuInfo != null) {
            // Stripping spaces, tabs and colons turns "Hardware\t: ABCDEF..." into
            // "HardwareABCDEF...", and the six characters after the marker, "ABCDEF", become the
            // summary. If the marker is absent or fewer than six characters follow it, the summary
            // is left unset.
            cpuInfo = cpuInfo.replaceAll(" ", "").replaceAll("\t", "").replaceAll(":", "");
            int fromIndex = cpuInfo.indexOf(this.cpuInfoMarker);
            Log.d("VersionInfoActivity", "cpuinfo = " + cpuInfo + ", index" + fromIndex);
            if (fromIndex != -1 && this.cpuInfoMarker.length() + fromIndex + 6 <= cpuInfo.length()) {
                this.cpuInfoPref.setSummary(cpuInfo.substring(this.cpuInfoMarker.length() + fromIndex, (this.cpuInfoMarker.length() + fromIndex) + 6));
            }
        } else {
            this.cpuInfoPref.setSummary("--");
        }
        // Only a secure boot value of exactly "1" reports the eFuse as blown; any other value,
        // including a missing one, reports not blown.
        if (SystemProperties.get("ro.boot.secureboot", "UNKNOW").equals("1")) {
            this.blowingEfusePref.setSummary(R.string.device_blowing_efuse_yes);
        } else {
            this.blowingEfusePref.setSummary(R.string.device_blowing_efuse_no);
        }
        // Build.getSerial throws SecurityException when the app lacks the privileged phone-state
        // permission, and that would end onCreate here.
        String serial = Build.getSerial();
        this.serialNoPref.setSummary(serial);
        if (isRfCalibrated()) {
              this.rfCalPref.setSummary(R.string.device_rf_cal_ok);
          } else {
              this.rfCalPref.setSummary(R.string.device_rf_cal_fail);
          }
        // Without TEE support the row is removed. Otherwise the summary is three newline-separated
        // lines: the production-line verification state, then two key statuses.
        if (SystemProperties.get("ro.up_trustkernel_tee_support").equals("1")) {
            String teeStatus = SystemProperties.get("vendor.trustkernel.productionline.state", "notready").equals("ready") ? getString(R.string.device_verify) : getString(R.string.device_unverify);
            teeStatus = teeStatus + "\n" + (SystemProperties.getBoolean("vendor.trustkernel.keybox.deployed", false) ? getString(R.string.tee_key_ok) : getString(R.string.tee_key_fail));
            teeStatus = teeStatus + "\n" + (SystemProperties.getBoolean("vendor.trustkernel.keybox.deployed", false) ? getString(R.string.google_key_ok) : getString(R.string.google_key_fail));
            this.teeStatusPref.setSummary(teeStatus);
        } else {
            getPreferenceScreen().removePreference(this.teeStatusPref);
        }
        if (mainCamera != null) {
            this.mainCamPref.setSummary(mainCamera);
        } else {
            getPreferenceScreen().removePreference(this.mainCamPref);
        }
        
        // The main3 camera takes precedence over sub2 for the macro row.
        String macroCamera = (main3Camera != null) ? main3Camera : sub2Camera;
        if (macroCamera != null) {
            this.macroCamPref.setSummary(macroCamera);
        } else {
            getPreferenceScreen().removePreference(this.macroCamPref);
        }
        
        if (main2Camera != null) {
            this.wideAngleCamPref.setSummary(main2Camera);
        } else {
            getPreferenceScreen().removePreference(this.wideAngleCamPref);
        }
        if (subCamera != null) {
            this.frontCamPref.setSummary(subCamera);
        }else {
            getPreferenceScreen().removePreference(this.frontCamPref);
        }
        
        // The LCD row combines display and touch panel. The LCD line ends in a newline, so the
        // touch panel appears below it, and either value alone keeps the row.
        String lcdInfo = null;
        if (lcdUsage != null) {
              lcdInfo = getString(R.string.device_lcd_title) + ": " + lcdUsage + "\n";
          }
        if (touchpanelUsage != null) {
              if (lcdInfo != null) {
                  lcdInfo = lcdInfo + getString(R.string.device_touchpanel_title) + ": " + touchpanelUsage;
              } else {
                  lcdInfo = getString(R.string.device_touchpanel_title) + ": " + touchpanelUsage;
              }
          }
        if (lcdInfo != null) {
            this.deviceLcdPref.setSummary(lcdInfo);
          } else {
              getPreferenceScreen().removePreference(this.deviceLcdPref);
          }
        if (accSensorUsage != null) {
              this.accSensorPref.setSummary(accSensorUsage);
          } else {
              getPreferenceScreen().removePreference(this.accSensorPref);
          }
        if (sarUsage != null) {
              this.sarSensorPref.setSummary(sarUsage);
          } else {
              getPreferenceScreen().removePreference(this.sarSensorPref);
          }
        if (alspsUsage != null) {
              this.alspsSensorPref.setSummary(alspsUsage);
          } else {
              getPreferenceScreen().removePreference(this.alspsSensorPref);
          }
        if (mSensorUsage != null) {
              this.mSensorPref.setSummary(mSensorUsage);
          } else {
              getPreferenceScreen().removePreference(this.mSensorPref);
          }
        // The file's single number is added to the milliseconds since this boot; a missing, empty
        // or unparsable file counts as 0.
        File uptimeFile = new File("/data/misc/uptime/up_time");
        long uptime = 0;
        if (uptimeFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(uptimeFile))) {
                String line2 = reader.readLine();
                if (line2 != null && !line2.isEmpty()) {
                    uptime = Long.parseLong(line2);
                }
            } catch (IOException | NumberFormatException e) {
                Log.e("VersionInfoActivity", "getUpTime failed", e);
            }
        }
        // Example: 90,061,000 ms is 1 day (86,400,000) with 3,661,000 left, which is 1 hour, 1
        // minute and 1 second, giving "1 Days 1 Hours 1 Minus 1 Secs ".
        long totalUptime = uptime + SystemClock.elapsedRealtime();
        int days = (int) (totalUptime / (1000 * 60 * 60 * 24));
        int hours = (int) ((totalUptime % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60));
        int minutes = (int) ((totalUptime % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) ((totalUptime % (1000 * 60)) / 1000);
        String uptimeString = null;
        // Units that are zero are left out; a total under one second leaves uptimeString null,
        // which shows as "UNKNOW".
        if (days > 0) {
            uptimeString = days + " Days ";
        }
        if (hours > 0) {
            uptimeString = (uptimeString == null) ? hours + " Hours " : uptimeString + hours + " Hours ";
        }
        if (minutes > 0) {
            uptimeString = (uptimeString == null) ? minutes + " Minus " : uptimeString + minutes + " Minus ";
        }
        if (seconds > 0) {
            uptimeString = (uptimeString == null) ? seconds + " Secs " : uptimeString + seconds + " Secs ";
        }
        Log.d("VersionInfoActivity", "up time: " + uptimeString);
        if (uptimeString != null) {
            this.upTimePref.setSummary(uptimeString);
        } else {
            this.upTimePref.setSummary("UNKNOW");
        }
        // UpTimeTask receives this activity and runs on its own thread after the initial summary
        // is set.
        new Thread(new UpTimeTask(this)).start();
    }
}
