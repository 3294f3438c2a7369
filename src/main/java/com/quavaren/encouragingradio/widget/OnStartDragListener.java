package com.quavaren.encouragingradio.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts a drag of a view holder, e.g. from a drag handle.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
