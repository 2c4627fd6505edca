/*
 * Holds the key-combination state that AutoTestActivity.onKeyDown uses to open its test-picker
 * dialog. It also keeps the owning activity, which is used as the dialog context and to launch the
 * picked test.
 */
package com.up.AutoTests;

import android.app.AlertDialog;

final class KeySequenceMenu {
    AlertDialog.Builder dialogBuilder;
    final AutoTestActivity owner;
    boolean dialogShown;
    /**
     * The number of keySequence entries matched so far, from 0 up to the sequence length. It goes
     * back to 0 on a full match.
     */
    int keyIndex;
    final int[] keySequence;

    KeySequenceMenu(AutoTestActivity owner) {
        int[] sequence = new int[5];
        this.owner = owner;
        this.dialogShown = false;
        this.keyIndex = 0;
        this.keySequence = sequence;
        // DPAD_DOWN three times, then MENU twice, opens the test picker
        sequence[0] = 20;
        sequence[1] = 20;
        sequence[2] = 20;
        sequence[3] = 82;
        sequence[4] = 82;
    }
}
