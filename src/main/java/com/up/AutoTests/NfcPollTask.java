/*
 * Each timer run posts reader.delayedRunnable to reader.handler, so the work runs on the handler's
 * thread rather than the timer thread.
 */
package com.up.AutoTests;

import java.util.TimerTask;

final class NfcPollTask extends TimerTask {

	final NfcCardReader reader;
	
	NfcPollTask(NfcCardReader reader) {
		this.reader = reader;
	}

	public void run() {
		reader.handler.post(reader.delayedRunnable);
	}
};
