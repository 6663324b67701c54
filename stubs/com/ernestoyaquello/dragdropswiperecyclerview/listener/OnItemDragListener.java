/* Stand-in for the DragDropSwipeRecyclerView library's OnItemDragListener: hears of items dragged to new positions. */
package com.ernestoyaquello.dragdropswiperecyclerview.listener;

public interface OnItemDragListener<T> {
    /** The dragged item moved one step, from previousPosition to newPosition. */
    void onItemDragged(int previousPosition, int newPosition, T item);

    /** The dragged item was let go: it moved from initialPosition to finalPosition. */
    void onItemDropped(int initialPosition, int finalPosition, T item);
}
