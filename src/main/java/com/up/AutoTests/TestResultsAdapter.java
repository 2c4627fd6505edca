package com.up.AutoTests;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Lists resultsView.resultList, whose entries are HashMaps keyed by "test_case" and "test_result".
 */
final class TestResultsAdapter extends BaseAdapter {
    final TestResultsView resultsView;

    TestResultsAdapter(TestResultsView testResultsView) {
        this.resultsView = testResultsView;
    }

    public final int getCount() {
        return this.resultsView.resultList.size();
    }

    public final Object getItem(int i) {
        return this.resultsView.resultList.get(i);
    }

    public final long getItemId(int i) {
        return (long) i;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, and the passed-in view is not reused.
        View inflate = this.resultsView.getLayoutInflater().inflate(R.layout.user, null);
        TextView textView = (TextView) inflate.findViewById(R.id.test_case);
        TextView textView2 = (TextView) inflate.findViewById(R.id.test_result);
        // Rows with no "test_result" value keep the layout's default text and colour.
        if (((HashMap) this.resultsView.resultList.get(i)).get("test_result") != null) {
            textView.setText((CharSequence) ((HashMap) this.resultsView.resultList.get(i)).get("test_case"));
            textView2.setText((CharSequence) ((HashMap) this.resultsView.resultList.get(i)).get("test_result"));
            // Only the exact string "Pass" turns the row green. Any other result is red.
            if (((String) ((HashMap) this.resultsView.resultList.get(i)).get("test_result")).equals("Pass")) {
                textView.setTextColor(Color.GREEN);
                textView2.setTextColor(Color.GREEN);
            } else {
                textView.setTextColor(Color.RED);
                textView2.setTextColor(Color.RED);
            }
        }
        return inflate;
    }
}
