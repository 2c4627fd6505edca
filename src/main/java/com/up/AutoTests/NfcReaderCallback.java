/*
 * Turns each NFC reader-mode tag discovery into a message with what 1, sent to
 * reader.messageHandler so handling runs on that handler's thread. The Tag object itself is not
 * passed on.
 */
package com.up.AutoTests;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Message;
import android.util.Log;

final class NfcReaderCallback implements  NfcAdapter.ReaderCallback {
	
	final NfcCardReader reader;
	
	NfcReaderCallback(NfcCardReader reader) {
		this.reader = reader;
	}
	
	@Override
	public void onTagDiscovered(Tag tag) {
		Log.d("NfcCardReader", "onTagDiscovered");
	    Message message = new Message();
	    message.what = 1;
	    reader.messageHandler.sendMessage(message);

	}

}
