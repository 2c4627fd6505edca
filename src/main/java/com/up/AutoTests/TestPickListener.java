/*
 * Starts the test chosen in the picker dialog built by AutoTestActivity.onKeyDown, as an activity
 * for result from the owner.
 */
package com.up.AutoTests;

import android.content.DialogInterface;
import android.content.Intent;

final class TestPickListener implements DialogInterface.OnClickListener {
    final KeySequenceMenu menu;

    TestPickListener(KeySequenceMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the row index in the dialog, and the rows were built in registry order, so
        // getTestClass(which) is the class whose name the user tapped.
        Intent intent = new Intent(this.menu.owner, TestClassRegistry.getTestClass(which));
        this.menu.owner.startActivityForResult(intent, 0);
    }
}
