/*
 * Runs BatteryTest.readUsbInfo on the given looper's thread for every message it receives,
 * whatever the message's code or contents.
 */
package com.up.AutoTests;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class BatteryRefreshHandler extends Handler
{
  final BatteryTest batteryTest;

  public BatteryRefreshHandler(BatteryTest test, Looper looper)
  {
    super(looper);
    batteryTest = test;
  }

  @Override
  public final void handleMessage(Message message)
  {
    BatteryTest.readUsbInfo(batteryTest);
  }
}
