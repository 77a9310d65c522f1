/*
 * Bare RecyclerView view holder that only keeps the item view of a filter-list row.
 */
package com.valnotor.machat.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FilterHolder extends RecyclerView.ViewHolder {

    public FilterHolder(View itemView) {
        super(itemView);
    }
}
