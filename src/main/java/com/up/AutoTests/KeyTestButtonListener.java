/*
 * Click listener tied to a button index: index 0 sets the key test's result code to 4, every other
 * index sets 3, and both then finish the test with step 2.
 */
package com.up.AutoTests;

import android.view.View;

final class KeyTestButtonListener implements View.OnClickListener {
    public final int index;
    final KeyTest test;
    public KeyTestButtonListener(KeyTest keyTest, int buttonIndex)
    {
        index = buttonIndex;
        test = keyTest;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0:
                test.resultCode = 4;
                test.finishWithResult(2);
                return;
            default:
                test.resultCode = 3;
                test.finishWithResult(2);
                return;
        }
    }
}
