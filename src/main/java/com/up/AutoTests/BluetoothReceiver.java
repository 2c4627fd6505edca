/*
 * Reacts to Bluetooth broadcasts for the BluetoothTest screen. It writes pass or fail state and
 * status text straight into that activity's fields and views. When the adapter turns on, discovery
 * starts, and DISCOVERY_STARTED then shows the adapter address. Each FOUND device with a name is
 * appended to the list, and DISCOVERY_FINISHED settles the result by whether any name was listed.
 * The activity holds the adapter and the activation start time, while this receiver sets
 * canContinue, btTestResult and resultCode and reveals the finish and continue views.
 */
package com.up.AutoTests;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

final class BluetoothReceiver extends BroadcastReceiver {

    final BluetoothTest bluetoothTest;


    BluetoothReceiver(BluetoothTest bluetoothTest) {
        super();
        this.bluetoothTest = bluetoothTest;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Fails when there is no adapter or nothing was found within three minutes of activation
        if(this.bluetoothTest.bluetoothAdapter == null || !this.bluetoothTest.canContinue && this.bluetoothTest.activationStartTime != 0L && System.currentTimeMillis() - this.bluetoothTest.activationStartTime > 1000 * 60 * 3) {
            // By operator precedence the null check stands alone. The 180000 ms timeout also needs
            // canContinue to be false and a nonzero start time, and it is only checked when some
            // broadcast arrives.
            Log.i("BluetoothTest", "mM is mBluetoothAdapter!");
            ((TextView)this.bluetoothTest.findViewById(R.id.TestFinished)).setText(this.bluetoothTest.getResources().getText(R.string.btfailed).toString());
            ((TextView)this.bluetoothTest.findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
            ((TextView)this.bluetoothTest.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
            // 4 goes with the failure text, both here and when discovery ends with an empty list;
            // 3 goes with a found device.
            this.bluetoothTest.resultCode = 4;
            this.bluetoothTest.canContinue = true;
        } else {
            BluetoothDevice device;
            if(action.equals("android.bluetooth.device.action.FOUND")) {
                Log.i("BluetoothTest", "ACTION_FOUND");
                device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                // Devices with a null or empty name are ignored, and the first named one already
                // marks the test passed.
                if(device != null && !TextUtils.isEmpty(device.getName())) {
                    this.bluetoothTest.canContinue = true;
                    this.bluetoothTest.btTestResult = 1;
                    this.bluetoothTest.resultCode = 3;
                    // Each name is prefixed with a newline, so the text is never empty once a
                    // device is listed, which the check at the end of discovery relies on.
                    this.bluetoothTest.apNameText.setText(this.bluetoothTest.apNameText.getText().toString() + "\n" + device.getName());
                    ((TextView)this.bluetoothTest.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
                    ((TextView)this.bluetoothTest.findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
                }
            } else if(action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
                // A pass is assumed first and overridden below if no name was listed. For example,
                // finding only unnamed devices ends with btTestResult 0 and resultCode 4.
                this.bluetoothTest.canContinue = true;
                this.bluetoothTest.btTestResult = 1;
                this.bluetoothTest.resultCode = 3;
                this.bluetoothTest.searchText.setText(this.bluetoothTest.getResources().getText(R.string.bluetoothdevicesearch).toString());
                Log.i("BluetoothTest", "ACTION_DISCOVERY_FINISHED");
                if(this.bluetoothTest.apNameText.getText().toString().isEmpty()) {
                    this.bluetoothTest.btTestResult = 0;
                    this.bluetoothTest.apNameText.setText(this.bluetoothTest.getResources().getText(R.string.bluetoothnodevice).toString());
                    ((TextView)this.bluetoothTest.findViewById(R.id.TestFinished)).setText(this.bluetoothTest.getResources().getText(R.string.btfailed).toString());
                    this.bluetoothTest.resultCode = 4;
                }

                ((TextView)this.bluetoothTest.findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
                ((TextView)this.bluetoothTest.findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
            } else if(action.equals("android.bluetooth.adapter.action.DISCOVERY_STARTED")) {
                this.bluetoothTest.searchText.setText(this.bluetoothTest.getResources().getText(R.string.searchdevice).toString());
                Log.i("BluetoothTest", "ACTION_DISCOVERY_STARTED");
                String address = this.bluetoothTest.bluetoothAdapter.getAddress();
                // A null address hides the MAC line instead of printing null.
                if(address == null) {
                    this.bluetoothTest.macAddressText.setVisibility(View.GONE);
                } else {
                    this.bluetoothTest.macAddressText.setVisibility(View.VISIBLE);
                    this.bluetoothTest.macAddressText.setText(this.bluetoothTest.getResources().getText(R.string.mac).toString() + address);
                }
            } else if(action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                Log.i("BluetoothTest", "ACTION_STATE_CHANGED");
                if(this.bluetoothTest.bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                    this.bluetoothTest.statusText.setText(this.bluetoothTest.getResources().getText(R.string.btactivating).toString());
                }

                if(this.bluetoothTest.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    this.bluetoothTest.statusText.setText(this.bluetoothTest.getResources().getText(R.string.btactivated).toString());
                    // Discovery starts only once the adapter reports on. Its boolean result is
                    // kept in discoveryStarted, and the broadcasts it produces drive the branches
                    // above.
                    this.bluetoothTest.discoveryStarted = this.bluetoothTest.bluetoothAdapter.startDiscovery();
                }
            }

        }
    }
}
