/*
 * Adapts the activity's items list to a list view, showing each entry's label and detail in a
 * recycled mark_item row. Count and items read the list on every call rather than keeping a copy.
 */
package com.up.AutoTests;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

final class MarkAdapter extends BaseAdapter {

    final TestMarkActivity activity;


    MarkAdapter(TestMarkActivity activity) {
        super();
        this.activity = activity;
    }

    public final int getCount() {
        return this.activity.items.size();
    }

    public final Object getItem(int position) {
        return this.activity.items.get(position);
    }

    public final long getItemId(int position) {
        // Ids are just positions, so they do not stay with an entry when the list changes.
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        // Every entry in items must be a TestEntry, or this cast throws.
        TestEntry item = (TestEntry)this.activity.items.get(position);
        MarkViewHolder holder;
        if(convertView == null) {
            holder = new MarkViewHolder();
            convertView = LayoutInflater.from(this.activity).inflate(R.layout.mark_item, parent, false);
            holder.titleView = convertView.findViewById(R.id.mark_title);
            holder.resultView = convertView.findViewById(R.id.mark_result);
            // Storing the holder as the tag lets recycled rows skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (MarkViewHolder)convertView.getTag();
        }

        holder.titleView.setText(item.label + " : ");
        holder.resultView.setText(item.detail);
        return convertView;
    }
}
