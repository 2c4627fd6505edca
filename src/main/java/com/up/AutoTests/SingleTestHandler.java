package com.up.AutoTests;

import android.os.Handler;
import android.os.Message;

/**
 * Message 166 moves the selection up one item. selectItem may receive -1 at the top. Other codes
 * are ignored.
 */
final class SingleTestHandler extends Handler {
  final SingleTest singleTest;

  SingleTestHandler(SingleTest test) {
    singleTest = test;
  }

  @Override
  public final void handleMessage(Message message)
  {
    super.handleMessage(message);
    switch (message.what)
    {
    case 166:
        // move the selection up by one item
        singleTest.selectItem(singleTest.selectedItem - 1);
        break;
    default:
    }
  }
}
