/*
 * Connects an ItemTouchHelper to an ItemTouchHelperAdapter: each time a dragged row passes over
 * another, onItemMove gets both adapter positions. Rows that implement ItemTouchHelperViewHolder
 * are told through onItemSelected when a drag begins and through onItemClear when it has ended.
 */
package com.evrario.util.draghelper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Moves rows through the adapter in any direction of a grid. Drags are started by the adapter
 * (OnStartDragListener), not by a long press; there is no swipe. Rows that are not
 * ItemTouchHelperViewHolders cannot be dragged.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Zero movement flags make the helper ignore the row, so it can never be picked up.
        if (!(viewHolder instanceof ItemTouchHelperViewHolder)) return 0;
        // All four directions let a row move across a grid, not only within a column; the 0 passed
        // for swipe flags matches swiping being off.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // A true result tells the helper the move happened; false leaves the dragged row at its
        // old position.
        return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // When a drag ends the helper reports the idle state, usually with a null holder, so only
        // an active state gets the selected look.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // clearView runs after the drop and its animation; super resets the view first, then
        // onItemClear undoes what onItemSelected set.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
