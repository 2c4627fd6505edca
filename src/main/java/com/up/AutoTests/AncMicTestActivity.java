package com.up.AutoTests;

import android.app.Activity;

		/**
		 * Holds the running flag that AncLoopRunnable polls and the test whose testFinished ends
		 * that loop.
		 */
		public final class AncMicTestActivity extends Activity{
			public boolean running;
			final  ANCMicTest test;
			public AncMicTestActivity(ANCMicTest test)
			{
				this.test=test;
			}
		}
