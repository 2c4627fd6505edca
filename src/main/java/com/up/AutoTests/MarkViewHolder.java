/*
 * Holds a list row's two text views so MarkAdapter can reuse them.
 */
package com.up.AutoTests;

import android.widget.TextView;

final class MarkViewHolder {

    TextView resultView;
    TextView titleView;

}
