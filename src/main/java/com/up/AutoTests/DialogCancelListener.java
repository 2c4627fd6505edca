/*
 * Whenever the dialog it is attached to is cancelled, resets the dialogShown flag on the
 * KeySequenceMenu it was built with.
 */
package com.up.AutoTests;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final KeySequenceMenu state;

	DialogCancelListener(KeySequenceMenu state) {
		this.state = state;
	}

	public void onCancel(DialogInterface dialog) {
		// 把当前是否有显示对话框的标志恢复
		state.dialogShown = false;
	}
};
