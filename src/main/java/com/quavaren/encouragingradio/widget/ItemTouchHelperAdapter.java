package com.quavaren.encouragingradio.widget;

/**
 * An adapter whose items an {@link androidx.recyclerview.widget.ItemTouchHelper} moves or dismisses.
 */
public interface ItemTouchHelperAdapter {

    /**
     * @return true if the item was moved
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
