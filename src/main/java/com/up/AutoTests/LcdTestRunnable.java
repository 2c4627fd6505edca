/*
 * Runnable that calls advanceStep on the LCD test it holds each time it runs.
 */
package com.up.AutoTests;

final class LcdTestRunnable implements Runnable {
	final LCDTest test;
	LcdTestRunnable(LCDTest lcdTest)	{
		test = lcdTest;
	}
    @Override
    public final void run() {
        test.advanceStep();
    }
}
