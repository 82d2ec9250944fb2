package com.evrario.util.draghelper;

import android.support.v7.widget.RecyclerView;

/**
 * Asked by the adapter to start dragging a row.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
