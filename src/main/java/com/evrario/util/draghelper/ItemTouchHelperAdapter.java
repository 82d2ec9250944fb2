package com.evrario.util.draghelper;

/**
 * Adapter side of drag and drop: told when a row is moved or dismissed.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Returns true if the move was done.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
