/*
 * Runnable for the RTC test screen, working in two modes that share RtcTest's testDone and
 * successResult fields. Mode 0 ends the wait: it hides the date, clock and wait texts, shows the
 * finished and continue texts, and sets testDone. Any other mode is a countdown that rewrites the
 * wait text each second.
 */
package com.up.AutoTests;

import android.view.View;
import android.widget.TextView;

//等待时间结束后的提示及操作
final class RtcTimerTask implements Runnable {

    public final int mode;
    final RtcTest rtcTest;

    public RtcTimerTask(RtcTest test, int taskMode) {
        this.mode = taskMode;
        this.rtcTest = test;
    }

    @Override
    public final void run() {

        switch (this.mode) {
            case 0: {
                TextView date = (TextView) rtcTest.findViewById(R.id.dateDisplay);
                date.setVisibility(View.GONE);
                TextView time = (TextView) rtcTest.findViewById(R.id.SystemDigitalClock);
                time.setVisibility(View.GONE);
                TextView finished = (TextView) rtcTest.findViewById(R.id.rtctestfinished);
                finished.setVisibility(View.VISIBLE);
                TextView cont = (TextView) rtcTest.findViewById(R.id.ContinueTest);
                cont.setVisibility(View.VISIBLE);
                TextView rest = (TextView) rtcTest.findViewById(R.id.rtctestwait);
                rest.setVisibility(View.GONE);
                rtcTest.testDone = true;
                break;
            }
            default: {
                // Once mode 0 has set testDone, the countdown stops without posting itself again.
                if (!rtcTest.testDone) {
                    //将提示文字中的'3'替换为剩余秒数，每秒刷新
                    String buf = rtcTest.getString(R.string.rtctestwait);
                    // Example: with successResult 2 the text shows 2, the count drops to 1 and the
                    // task reposts. Later runs show 1 and then 0, and after 0 the count is -1, so
                    // no repost follows.
                    int index = buf.indexOf('3');
                    String buf1 = buf.substring(0, index);
                    String buf2 = buf.substring(index + 1, buf.length());
                    TextView view = (TextView) rtcTest.findViewById(R.id.rtctestwait);
                    view.setText(buf1 + rtcTest.successResult + buf2);
                    rtcTest.successResult--;
                    if (rtcTest.successResult >= 0) {
                        rtcTest.uiHandler.postDelayed(this, 1000);
                    }
                }
            }
        }
    }
}
