package com.evrario.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder for rows that bind no data, such as the loading row at the end of a list.
 */
public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
