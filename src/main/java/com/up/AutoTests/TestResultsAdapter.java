/*
 * List adapter that shows TestResultsView.resultList, one row per map entry holding test_case and
 * test_result strings. Each row is inflated fresh for its position and colored green when the
 * result equals Pass, red otherwise.
 */
package com.up.AutoTests;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

final class TestResultsAdapter extends BaseAdapter {
    final TestResultsView resultsView;

    TestResultsAdapter(TestResultsView testResultsView) {
        this.resultsView = testResultsView;
    }

    public final int getCount() {
        return this.resultsView.resultList.size();
    }

    public final Object getItem(int position) {
        return this.resultsView.resultList.get(position);
    }

    /**
     * The position doubles as the id, so ids stay stable only while the list order does.
     */
    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View row = this.resultsView.getLayoutInflater().inflate(R.layout.user, null);
        TextView caseView = row.findViewById(R.id.test_case);
        TextView resultView = row.findViewById(R.id.test_result);
        // Entries without test_result keep the layout's defaults, and their case name is not shown
        // either.
        if (((HashMap) this.resultsView.resultList.get(position)).get("test_result") != null) {
            caseView.setText((CharSequence) ((HashMap) this.resultsView.resultList.get(position)).get("test_case"));
            resultView.setText((CharSequence) ((HashMap) this.resultsView.resultList.get(position)).get("test_result"));
            // The comparison is exact and case-sensitive, so "pass" or any other value turns red.
            if (((String) ((HashMap) this.resultsView.resultList.get(position)).get("test_result")).equals("Pass")) {
                caseView.setTextColor(Color.GREEN);
                resultView.setTextColor(Color.GREEN);
            } else {
                caseView.setTextColor(Color.RED);
                resultView.setTextColor(Color.RED);
            }
        }
        return row;
    }
}
