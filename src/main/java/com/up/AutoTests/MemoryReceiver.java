/*
 * Logs the action of each broadcast it gets and schedules a MemoryRunnable, built with this
 * receiver, on the Memory's handler 500 ms later.
 */
package com.up.AutoTests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class MemoryReceiver extends BroadcastReceiver
{
	final Memory memory;

	MemoryReceiver(final Memory memory) {
		this.memory = memory;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		Log.i("MemoryTest", "onReceive: " + intent.getAction());
		this.memory.handler.postDelayed(new MemoryRunnable(this), 500L);
	}
}
