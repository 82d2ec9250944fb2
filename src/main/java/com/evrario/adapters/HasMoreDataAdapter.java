/*
 * Base adapter that adds an optional trailing loading row. Subclasses report its position through
 * getLoadingPos and must count it in getItemCount while hasMoreData is true. isLoadingView is what
 * their getItemViewType uses to pick it out.
 */
package com.evrario.adapters;

import android.support.v7.widget.RecyclerView;

public abstract class HasMoreDataAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Subclass view types must differ from this value; EventsMainAdapter uses 0 and 1.
     */
    protected static final int TYPE_LOADING = 100;
    private boolean hasMoreData;

    protected abstract int getLoadingPos();

    public boolean hasMoreData() {
        return hasMoreData;
    }

    /**
     * Only sets the flag. Callers notify the RecyclerView themselves or call
     * hideLoadingViewIfNeeded.
     */
    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }
    public boolean isLoadingView(int position) {
        return hasMoreData() && position==getLoadingPos();
    }

    /**
     * Once the flag is false, getItemCount no longer counts the loading row, so its old index
     * equals the new count. Example: a count of 7 with loading at 6 drops to 6, and index 6 is
     * removed.
     */
    public void hideLoadingViewIfNeeded(){
        if(!hasMoreData()) {
            notifyItemRemoved(getItemCount());
        }
    }
}
