package com.up.AutoTests;

import android.os.Handler;
import android.os.Message;

/**
 * Message 166 ends the digit window: the pending single digit N selects the row labelled "N.".
 * Other codes are ignored.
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
        // labels are 1-based, positions 0-based
        singleTest.selectItem(singleTest.pendingSelection - 1);
        break;
    default:
    }
  }
}
