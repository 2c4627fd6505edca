/*
 * micTest is fixed at construction; running starts false and is read and written directly.
 */
package com.up.AutoTests;

		/**
		 * Holds a running flag and the MicTest it belongs to; it has no behavior of its own.
		 */
		public final class MicEchoState {
			public boolean running;
			final  MicTest micTest;
			public MicEchoState(MicTest micTest)
			{
				this.micTest=micTest;
			}
		}
