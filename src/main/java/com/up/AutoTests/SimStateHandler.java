/*
 * Handler that, for a message whose what is 300, reads the current service state from the
 * SimCardTest's telephonyManager. It then writes a localized line into sim1StateText: the simstate
 * label, " : " and the state's name. The test is held only through a weak reference, so a message
 * that arrives after the activity has been garbage collected is dropped.
 */
package com.up.AutoTests;

import android.os.Handler;
import android.os.Message;
import android.telephony.ServiceState;
import android.widget.TextView;

import java.lang.ref.WeakReference;

//Sim状态监听
final class SimStateHandler extends Handler {
    private WeakReference<SimCardTest> testRef;

    public SimStateHandler(SimCardTest test) {
        this.testRef = new WeakReference<>(test);
    }

    @Override
    public final void handleMessage(Message msg) {
        SimCardTest test = this.testRef.get();
        if (test == null) return;

        // Any other what value is ignored.
        if (msg.what == 300) {
            ServiceState serviceState = test.telephonyManager.getServiceState();
            // getServiceState can return null, and the message is then ignored.
            if (serviceState == null) {
                return;
            }
            int state = serviceState.getState();
            if (test.sim1StateText != null) {

                // Each of the four ServiceState constants maps to one string, and any other state
                // value leaves the text unchanged.
                switch (state) {
                    case ServiceState.STATE_IN_SERVICE: {
                        test.sim1StateText.setText((test.getResources().getText(R.string.simstate)).toString() + " : "
                                + test.getResources().getText(R.string.inservice).toString());
                        break;
                    }
                    case ServiceState.STATE_EMERGENCY_ONLY: {
                        test.sim1StateText.setText((test.getResources().getText(R.string.simstate)).toString() + " : "
                                + test.getResources().getText(R.string.emergencecallonly).toString());
                        break;
                    }
                    case ServiceState.STATE_OUT_OF_SERVICE: {
                        test.sim1StateText.setText((test.getResources().getText(R.string.simstate)).toString() + " : "
                                + test.getResources().getText(R.string.outservice).toString());
                        break;
                    }
                    case ServiceState.STATE_POWER_OFF: {
                        test.sim1StateText.setText((test.getResources().getText(R.string.simstate)).toString() + " : "
                                + test.getResources().getText(R.string.poweroff).toString());
                        break;
                    }
                }
            }
        }
    }
}
