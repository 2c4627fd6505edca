/*
 * Writes one NV item on a background thread through base.telephonyManager.nvWriteItem, using item
 * 201 and the value from AutoTestActivity.buildNvRecord. Mode 0 and every other mode perform the
 * same write and differ only in the log message. Nothing is written when telephonyManager is null.
 */
package com.up.AutoTests;

import android.util.Log;

	final class NvWriteThread extends Thread{
		final AutoTestActivity base;
		public final int mode;
		public NvWriteThread(AutoTestActivity activity,int mode)
		{
			this.mode=mode;
			base=activity;
		}
		public final void run() {
	    	 switch(mode)
	    	 {
	    	 case 0:
	    		 if (null != base.telephonyManager) {
	    			 Log.d("AutoTestBase", "onKeyDown_1_2----nvWriteItem");
                      base.telephonyManager.nvWriteItem(201, AutoTestActivity.buildNvRecord());
	    		 }
	    	 break;
	    	 default:
	    		 if (null != base.telephonyManager) {
	    			 Log.d("AutoTestBase", "onKeyDown_2_1----nvWriteItem");
                      base.telephonyManager.nvWriteItem(201, AutoTestActivity.buildNvRecord());
	    		 }
	    	 break;
	    	 }
	    	}
	}
