package com.evrario.util.draghelper;

/**
 * A row that can be dragged: told when the drag starts and when it ends.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
