/*
 * Runs on the handler's thread. For what == 1, the code NfcReaderCallback sends when a tag is
 * discovered, it calls NfcCardReader.onCardPassed on its reader. Every other code is ignored.
 */
package com.up.AutoTests;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class NfcHandler extends Handler {
	final NfcCardReader reader;

	NfcHandler(NfcCardReader reader) {
		this.reader = reader;
	}

	public void handleMessage(Message message) {
		 switch (message.what) {
	     case 1: {
	       Log.d("NfcCardReader", "mHandler: TAG_DISCOVERED");
	       NfcCardReader.onCardPassed(reader);
	       break;
	     } 
	     default:
		}
	}

};
