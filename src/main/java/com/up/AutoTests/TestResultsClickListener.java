/*
 * Handles the results screen's back click by resultType. "autoresult" just closes, "signalresult"
 * opens FactoryTest, and any other non-empty type opens AutoTests, each after clearing the shared
 * results and resetting state. A null or empty type closes without clearing.
 */
package com.up.AutoTests;

import android.content.Intent;
import android.util.Log;
import android.view.View;

final class TestResultsClickListener implements View.OnClickListener {
    final TestResultsView view;
    /**
     * Compared by value after null checks, so a null type takes the plain-close branch.
     */
    final String resultType;

    TestResultsClickListener(TestResultsView view, String resultType) {
        this.view = view;
        this.resultType = resultType;
    }

    @Override
    public final void onClick(View v) {
        if (null != resultType && resultType.equals("autoresult")) {
            Log.i("MMI_TEST", "back1");
            TestResultsView.results = null;
            TestResultsView.resetState(this.view);
            this.view.finish();
        } else if (null != resultType && resultType.equals("signalresult")) {
            Log.i("MMI_TEST", "back2");
            TestResultsView.results = null;
            TestResultsView.resetState(this.view);
            Intent intent = new Intent(this.view, FactoryTest.class);
            this.view.startActivity(intent);
            this.view.finish();
        } else if (null == resultType || resultType.isEmpty()) {
            this.view.finish();
        } else {
            Log.i("MMI_TEST", "back3");
            TestResultsView.results = null;
            TestResultsView.resetState(this.view);
            Intent intent = new Intent(this.view, AutoTests.class);
            this.view.startActivity(intent);
            this.view.finish();
        }
    }
}
