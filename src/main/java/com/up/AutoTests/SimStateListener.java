/*
 * A PhoneStateListener whose data-connection-state override does nothing.
 */
package com.up.AutoTests;

import android.telephony.PhoneStateListener;

//自重写sim卡状态监听器
final class SimStateListener extends PhoneStateListener {
    @Override
    public final void onDataConnectionStateChanged(int state) {
    }
}
