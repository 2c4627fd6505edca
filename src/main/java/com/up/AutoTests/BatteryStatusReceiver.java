/*
 * Reacts to power-connected, power-disconnected and battery-changed broadcasts by updating
 * BatteryTest's text views and shared fields. Every broadcast first calls scheduleRefresh with
 * false, and a charging or full status with a plugged source calls it again with true. Connect
 * events advance connectCount, disconnect clears pluggedIn, and battery-changed fills in the
 * voltage, temperature, status and health lines. resultCode becomes 3 only on a battery-changed
 * broadcast after two connects and while batteryFailed is false. A reading of 38.0 °C or more sets
 * batteryFailed, which skips the health line and result while it stays set.
 */
package com.up.AutoTests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

final class BatteryStatusReceiver extends BroadcastReceiver {
  final BatteryTest batteryTest;

  BatteryStatusReceiver(BatteryTest test) {
    batteryTest = test;
  }

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();

    Log.i("BatteryTest", "onReceive action = " + action);

    // Runs before any action is checked, so every broadcast this receiver gets, whatever its
    // action, leads to a refresh call with false.
    BatteryTest.scheduleRefresh(batteryTest, false);

    // connectCount counts connect events. The first asks to unplug and plug again; the second and
    // later report success.
    if (action.equals("android.intent.action.ACTION_POWER_CONNECTED"))
    {
      Log.i("BatteryTest", "power connected");
      batteryTest.connectCount++;
      if (batteryTest.connectCount < 2)
      {
        batteryTest.batteryInfo = ("" + batteryTest.getResources().getText(R.string.battery_please_plugg_out_andchange));
      }
      else {
        batteryTest.batteryInfo = (batteryTest.getResources().getText(R.string.test_success) + "," + batteryTest
          .getResources().getText(R.string.battery_please_continue));
      }
    }if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED"))
    {
      // Disconnect resets the health line to the unknown text; battery-changed only shows health
      // again once a charging or full status with a plugged source sets pluggedIn back to true.
      batteryTest.pluggedIn = false;
      String unknowString = batteryTest.getResources().getText(R.string.batteryhealth_unknown).toString();

      batteryTest.healthView.setText(unknowString);
    }

    if (action.equals("android.intent.action.BATTERY_CHANGED")) {
      // A missing extra gives 0, which the charging and full branches below treat as unplugged.
      int plugged = intent.getIntExtra("plugged", 0);

      // The voltage extra is in millivolts and is divided as a float, so 4200 is shown as 4.2
      // followed by the volt unit text.
      String content = batteryTest.getResources().getText(R.string.batteryvoltage).toString() + " " + intent.getIntExtra(
        "voltage", 0) / 1000.0F + " " + batteryTest.getResources().getText(R.string.volt).toString();

      batteryTest.voltageView.setText(content);
      Log.i("BatteryTest", "action = " + action);

      Log.d("BatteryTest", " temperature =" + intent.getIntExtra("temperature", 0));

      // The temperature extra is in tenths of a degree Celsius, so 380 means 38.0 °C. At or above
      // it the overheat label is shown, the health line is blanked and batteryFailed is set.
      if (intent.getIntExtra("temperature", 0) >= 380) {
        String infoString = batteryTest.getResources().getText(R.string.batterytemp).toString();
        // Integer division drops the tenths, so 395 is shown as 39.
        int temperature = intent.getIntExtra("temperature", 0) / 10;

        content = infoString + batteryTest.getResources().getText(R.string.batt_overheat).toString() + " " + temperature + " " + batteryTest
          .getResources().getText(R.string.temperature).toString();

        batteryTest.temperatureView.setText(content);
        batteryTest.healthView.setText("");
        batteryTest.batteryFailed = true;
      } else {
        String infoString = batteryTest.getResources().getText(R.string.batterytemp).toString();
        int temperature = intent.getIntExtra("temperature", 0) / 10;

        content = infoString + " " + temperature + " " + batteryTest.getResources().getText(R.string.temperature).toString();

        batteryTest.temperatureView.setText(content);
      }

      // Status codes follow BatteryManager: 2 charging, 3 discharging, 4 not charging, 5 full. A
      // missing extra gives 1, which falls through to the unknown text.
      int status = intent.getIntExtra("status", 1);
      String statusString;
      if (status == 2) {
        statusString = batteryTest.getResources().getText(R.string.batterystatus_charging).toString();

        if (plugged > 0) {
          batteryTest.pluggedIn = true;
          // Only plugged 2 (USB) picks the USB text; any other positive value, such as 1 or 4, is
          // shown with the AC text.
          statusString = statusString + "--" + batteryTest.getString(plugged == 2 ? R.string.battery_info_status_charging_usb : R.string.battery_info_status_charging_ac);

          BatteryTest.scheduleRefresh(batteryTest, true);

        }

      }
      else if (status == 3) {
        // Discharging and not charging both prompt the user to plug in a charger and hide the
        // continue and finished views, but only not charging clears pluggedIn.
        statusString = batteryTest.getResources().getText(R.string.batterystatus_discharging).toString();
        TextView textView = (TextView)batteryTest.findViewById(R.id.notcharging);
        String shouldPlugCharger = batteryTest.getResources().getText(R.string.plugcharger).toString();

        textView.setText(shouldPlugCharger);
        textView = (TextView)batteryTest.findViewById(R.id.ContinueTest);
        textView.setVisibility(View.GONE);
        textView = (TextView)batteryTest.findViewById(R.id.batterytestfinished);
        textView.setVisibility(View.GONE);
      } else if (status == 4) {
        statusString = batteryTest.getResources().getText(R.string.batterystatus_notcharging).toString();
        TextView textView = (TextView)batteryTest.findViewById(R.id.notcharging);
        String shouldPlugCharger = batteryTest.getResources().getText(R.string.plugcharger).toString();

        textView.setText(shouldPlugCharger);
        textView = (TextView)batteryTest.findViewById(R.id.ContinueTest);
        textView.setVisibility(View.GONE);
        textView = (TextView)batteryTest.findViewById(R.id.batterytestfinished);
        textView.setVisibility(View.GONE);

        batteryTest.pluggedIn = false;
      }
      else if (status == 5) {
        statusString = batteryTest.getResources().getText(R.string.batterystatus_full).toString();

        if (plugged > 0) {
          batteryTest.pluggedIn = true;
          BatteryTest.scheduleRefresh(batteryTest, true);

        }

      }
      else
      {
        statusString = batteryTest.getResources().getText(R.string.batterystatus_unknown).toString();
      }
      batteryTest.statusView.setText(statusString);

      // Health codes follow BatteryManager: 2 good, 3 overheat, 4 dead, 5 over voltage, 6 failure.
      // A missing extra gives 1, and it and any other value show the unknown text.
      int health = intent.getIntExtra("health", 1);

      Log.i("BatteryTest", "intent health = " + health + "plug_in_positive=" + batteryTest.typeCPlugged + ",plug_in_Reverse=" + batteryTest.typeCReversed);

      if (!batteryTest.batteryFailed) {

        String healthString;

        if (health == 2)
          healthString = batteryTest.getResources().getText(R.string.batteryhealth_good).toString();
        else if (health == 3)
          healthString = batteryTest.getResources().getText(R.string.batteryhealth_overheat).toString();
        else if (health == 4)
          healthString = batteryTest.getResources().getText(R.string.batteryhealth_dead).toString();
        else if (health == 5)
          healthString = batteryTest.getResources().getText(R.string.batteryhealth_overvoltage).toString();
        else if (health == 6)
          healthString = batteryTest.getResources().getText(R.string.batteryhealth_failure).toString();
        else {
          healthString = batteryTest.getResources().getText(R.string.batteryhealth_unknown).toString();
          Log.i("BatteryTest", " onReceive unknown");
        }

        // The health line is written only while pluggedIn is true, which the charging or full
        // branch of this same broadcast may just have set.
        if (batteryTest.pluggedIn) {

          batteryTest.healthView.setText(healthString);
        }

        // A pass needs two connect events counted by earlier broadcasts; battery-changed
        // broadcasts alone never reach it.
        if (batteryTest.connectCount >= 2)
        {
          batteryTest.resultCode = 3;
        }
      }
    }
  }
}
