package com.up.AutoTests;

import android.app.Activity;

		/**
		 * Holds a running flag and the MicTest it belongs to; it has no behavior of its own.
		 */
		public final class MicTestActivity extends Activity{
			public boolean running;
			final  MicTest micTest;
			public MicTestActivity(MicTest micTest)
			{
				this.micTest=micTest;
			}
		}
