/*
 * A plain holder: test is fixed at construction, running starts false, and both are accessed
 * directly.
 */
package com.up.AutoTests;

		/**
		 * Holds the running flag that AncLoopRunnable polls and the test whose testFinished ends
		 * that loop.
		 */
		public final class AncLoopState {
			public boolean running;
			final  ANCMicTest test;
			public AncLoopState(ANCMicTest test)
			{
				this.test=test;
			}
		}
