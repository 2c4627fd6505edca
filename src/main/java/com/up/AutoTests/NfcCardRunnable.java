/*
 * Wraps one NfcCardReader so that running it calls the static NfcCardReader.enableNfc on that
 * reader.
 */
package com.up.AutoTests;

final class NfcCardRunnable implements Runnable {
	
	final NfcCardReader reader;
	
	NfcCardRunnable(NfcCardReader reader) {
		this.reader = reader;
	}

	public void run() {
		NfcCardReader.enableNfc(reader);
	}
};
