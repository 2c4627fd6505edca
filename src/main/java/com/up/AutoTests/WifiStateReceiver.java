/*
 * Broadcast receiver that drives the Wi-Fi test screen from scan-result and Wi-Fi state
 * broadcasts. Before looking at the action, it fails the test when there is no WifiManager and
 * stops on a driver or elapsed-time timeout. A change to the enabled state starts a scan and shows
 * the MAC. Scan results cancel the test's periodic tasks, then either show up to three SSIDs and
 * start the activity timeout, or fail the test when the list is empty. Most failure paths show the
 * finished and continue labels and post the result upload.
 */
package com.up.AutoTests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

final class WifiStateReceiver extends BroadcastReceiver {
  final WifiTest wifiTest;
  WifiStateReceiver(WifiTest test) {
    wifiTest = test;
  }
  @Override
  public final void onReceive(Context context, Intent intent) {
    // Without a manager nothing else can be read, so the failure is shown and uploaded at once.
    if (wifiTest.wifiManager == null) {
      ((TextView) wifiTest.findViewById(R.id.TestFinished)).setText(wifiTest.getResources().getText(R.string.wififailed).toString());
      ((TextView) wifiTest.findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
      ((TextView) wifiTest.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
      wifiTest.postUploadTestResultRunnable();
      return;
    }
    String action = intent.getAction();
    String wifiDriverStatus = SystemProperties.get(
        "wlan.driver.status", "");
    Log.i("WifiTest", "wlan.driver.status: " + wifiDriverStatus);
    // A driver "timeout" status, or more than 60000 ms since enableTime, shows the overtime text
    // and stops here, failing a step not yet done. An enableTime of 0 disables the elapsed check.
    if (wifiDriverStatus.equals("timeout") || (wifiTest.enableTime != 0 && System.currentTimeMillis() - wifiTest.enableTime > 60000)) {
      ((TextView) wifiTest.findViewById(R.id.TestFinished)).setText(wifiTest.getResources().getText(R.string.overtime).toString() + "\n" + wifiTest.getResources().getText(R.string.wififailed).toString());
      Log.i("WifiTest", "WiFi Driver Timeout!");
      Log.i("INFO", "WifiState = " + wifiTest.wifiManager.getWifiState());
      // When stepDone is already set, the labels and upload are skipped, though the text above is
      // still replaced.
      if (!wifiTest.stepDone) {
        ((TextView) wifiTest.findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
        ((TextView) wifiTest.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
        wifiTest.postUploadTestResultRunnable();
      }
      return;
    }
    // Every path in this branch returns, so a scan-results broadcast never reaches the
    // state-change handling below.
    if (action.equals("android.net.wifi.SCAN_RESULTS")) {
      Log.i("WifiTest", "WifiManager.SCAN_RESULTS_AVAILABLE_ACTION");
      List<ScanResult> wifiScanResults = wifiTest.wifiManager.getScanResults();
      String addr = wifiTest.wifiManager.getConnectionInfo().getMacAddress();
      Log.d("WifiTest", "Alex: mac addr" + addr);
      // When a MAC is known, it is passed to the flash_wifi command. exec starts the process
      // without waiting for it, and an IOException is only printed, so scan handling goes on
      // either way.
      if (addr != null) {
        synchronized(wifiTest) {
          Log.d("WifiTest", "Alex: wifi mac address is" + addr);
          try {
            String[] cmd = new String[]{"flash_wifi", addr};
            Runtime.getRuntime().exec(cmd);
          } catch (IOException e) {
            e.printStackTrace();
          }
          Log.d("WifiTest", "wifi mac saving: -1 ");
        }
      }
      // A null list only changes the search text; the periodic tasks keep running and no upload is
      // posted.
      if (wifiScanResults == null) {
        wifiTest.searchText.setText(wifiTest.getResources().getText(R.string.wififailed).toString());
        Log.i("WifiTest", "wifiScanResults is NULL");
        return;
      }
      // From here the result is settled, so the periodic tasks are cancelled and the finished and
      // continue labels are shown.
      wifiTest.cancelPeriodicTasks();
      ((TextView) wifiTest.findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
      ((TextView) wifiTest.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
      if (wifiScanResults.size() == 0) {
        wifiTest.searchText.setText(wifiTest.getResources().getText(R.string.noaccess).toString());
        ((TextView) wifiTest.findViewById(R.id.TestFinished)).setText(wifiTest.getResources().getText(R.string.wififailed).toString());
        Log.i("WifiTest", "wifiScanResults is 0");
        wifiTest.postUploadTestResultRunnable();
        return;
      }
      wifiTest.startActTimeout();
      String ssids = "";
      // Lists at most three SSIDs, one per line, and appends "..." whenever there are three or
      // more. With five results the text is the first three SSIDs, each followed by a newline,
      // then "..."; with exactly three it appends "..." as well.
      for (int i = 0;; i++) {
        if ((i >= wifiScanResults.size()) || (i >= 3)) {
          if (wifiScanResults.size() >= 3)
            ssids = ssids + "...";
          wifiTest.searchText.setText(ssids);
          wifiTest.apNameText.setText(wifiTest.getResources().getText(R.string.accesspoint).toString());
          return;
        }
        ssids = ssids + wifiScanResults.get(i).SSID + "\n";
        Log.i("WifiTest", "AP=" + wifiScanResults.get(i).SSID);
      }
    }
    if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
      Log.i("WifiTest", "WifiManager.WIFI_STATE_CHANGED_ACTION");
      WifiInfo wifiInfo = wifiTest.wifiManager.getConnectionInfo();
      Log.i("INFO", "WifiState = " + wifiTest.wifiManager.getWifiState());
      if (wifiTest.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
        wifiTest.apNameText.setText(" ");
        wifiTest.activateText.setText(wifiTest.getResources().getText(R.string.activating).toString());
      }
      if (wifiTest.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
        wifiTest.activateText.setText(wifiTest.getResources().getText(R.string.activated).toString());
        // Keeps startScan's return value in scanStarted; the scan's results arrive later as a
        // SCAN_RESULTS broadcast.
        wifiTest.scanStarted = wifiTest.wifiManager.startScan();
        wifiTest.searchText.setText("");
        wifiTest.apNameText.setText(wifiTest.getResources().getText(R.string.accesspoint).toString() + wifiTest.getResources().getText(R.string.searchdevice).toString());
      }
      // The MAC field is reset on every state change, whatever the new state.
      wifiTest.macAddText.setText("");
      String macAddress = wifiInfo.getMacAddress();
      // With no MAC the field is hidden rather than left blank.
      if (macAddress == null) {
        wifiTest.macAddText.setVisibility(View.GONE);
      } else {
        wifiTest.macAddText.setVisibility(View.VISIBLE);
        wifiTest.macAddText.setText(wifiTest.getResources().getText(R.string.mac).toString() + macAddress);
      }
      wifiTest.wifiManager.getScanResults();
    }
  }
}
