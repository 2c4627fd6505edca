package com.up.AutoTests;

final class MemoryRunnable implements Runnable {
	final Object owner;

	public MemoryRunnable(Object obj) {
		owner = obj;
	}

	/**
	 * The owner must be a MemoryReceiver, or the cast fails when run.
	 */
	public final void run() {
		Memory memory = ((MemoryReceiver)owner).memory;
		memory.showStorageInfo(memory);
	}
}
