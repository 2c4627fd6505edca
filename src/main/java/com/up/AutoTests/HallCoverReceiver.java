/*
 * Handles hall cover broadcasts for a HallCoverTest screen. A cover-changed intent is read for its
 * "cover" flag, and the matching open or closed text and mark are set on the test. Once both
 * states have been seen, the finished text is shown and the pass button is highlighted, enabled
 * and focused.
 */
package com.up.AutoTests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

final class HallCoverReceiver extends BroadcastReceiver
{
    final HallCoverTest hallCoverTest;

    HallCoverReceiver(HallCoverTest hallCoverTest)
    {
        super();
        this.hallCoverTest = hallCoverTest;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // handle hall cover state change
    	String action = intent.getAction();
    	Log.d("HallCoverTest",action);
    	boolean isHallCover;
    	if("android.os.action.HALL_COVER_CHANGED".equals(intent.getAction()))
		{
			// A missing "cover" extra is read as false, so it counts as an open cover.
			isHallCover = intent.getBooleanExtra("cover", false);
			Log.d("HallCoverTest","isHallCover : "+isHallCover);
			if(isHallCover)
			{
				hallCoverTest.coverCloseText.setText(R.string.hall_cover_close_successfully);
				HallCoverTest.markCoverClosed(hallCoverTest);
			}else{
				hallCoverTest.coverOpenText.setText(R.string.hall_cover_open_successfully);
				HallCoverTest.markCoverOpened(hallCoverTest);
			}
			// The check runs after every change, so the test finishes whichever of the two states
			// arrives last.
			if(HallCoverTest.bothCoverStatesSeen(hallCoverTest)){
				hallCoverTest.infoText.setText(R.string.hall_cover_test_finished);
				HallCoverTest.setTestFinished(hallCoverTest);
                hallCoverTest.failButton.setBackgroundColor(Color.WHITE);
                hallCoverTest.passButton.setBackgroundColor(Color.GREEN);
				hallCoverTest.passButton.setEnabled(true);
				hallCoverTest.passButton.requestFocus();
			}
		}
    }
}
