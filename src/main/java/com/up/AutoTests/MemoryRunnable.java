/*
 * Calls showStorageInfo on the receiver's Memory object, passing that same Memory as its argument.
 */
package com.up.AutoTests;

final class MemoryRunnable implements Runnable {
	final MemoryReceiver receiver;

	public MemoryRunnable(MemoryReceiver receiver) {
		this.receiver = receiver;
	}

	public final void run() {
		Memory memory = receiver.memory;
		memory.showStorageInfo(memory);
	}
}
