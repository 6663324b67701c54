/*
 * Stand-in for the DragDropSwipeRecyclerView library's DragDropSwipeRecyclerView: a RecyclerView
 * for a DragDropSwipeAdapter. Each row is inflated from the layout its XML attribute item_layout
 * names. A row dragged by its drag handle moves within the adapter's data set (the drag listener
 * hears of each step and of the drop); a row the adapter lets be swiped is removed by a sideways
 * swipe.
 */
package com.ernestoyaquello.dragdropswiperecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;

/**
 * Builds an ItemTouchHelper over itself whose callback works on the DragDropSwipeAdapter. Rows
 * drag up and down, and also sideways on a GridLayoutManager of more than one span. They swipe
 * sideways only where canBeSwiped allows. mDragFrom and mDragTo carry the drag's start and latest
 * position from onSelectedChanged through onMove to clearView, so the drop reports the whole move.
 * Unlike the library, which reports swipes to an OnItemSwipeListener, a swiped row is removed at
 * once.
 */
public class DragDropSwipeRecyclerView extends RecyclerView {
    final int mItemLayoutId;
    final ItemTouchHelper mItemTouchHelper;
    private OnItemDragListener<Object> mDragListener;
    private int mDragFrom = NO_POSITION;
    private int mDragTo = NO_POSITION;

    public DragDropSwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int itemLayoutId = 0;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("item_layout")) {
                itemLayoutId = attrs.getAttributeResourceValue(i, 0);
            }
        }
        mItemLayoutId = itemLayoutId;

        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                if (getLayoutManager() instanceof GridLayoutManager
                        && ((GridLayoutManager) getLayoutManager()).getSpanCount() > 1) {
                    dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                }
                int swipeFlags = adapter().canBeSwiped(viewHolder)
                        ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Dragging starts only from the drag handle.
                return false;
            }

            @Override
            public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    mDragFrom = viewHolder.getAbsoluteAdapterPosition();
                    mDragTo = mDragFrom;
                }
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder,
                                  @NonNull ViewHolder target) {
                int from = viewHolder.getAbsoluteAdapterPosition();
                int to = target.getAbsoluteAdapterPosition();
                Object item = adapter().moveItem(from, to);
                mDragTo = to;
                if (mDragListener != null) {
                    mDragListener.onItemDragged(from, to, item);
                }
                return true;
            }

            @Override
            public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
                adapter().removeItem(viewHolder.getAbsoluteAdapterPosition());
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (mDragFrom != NO_POSITION && mDragListener != null) {
                    mDragListener.onItemDropped(mDragFrom, mDragTo, adapter().getItem(mDragTo));
                }
                mDragFrom = NO_POSITION;
                mDragTo = NO_POSITION;
            }
        });
        mItemTouchHelper.attachToRecyclerView(this);
    }

    public void setDragListener(OnItemDragListener<Object> dragListener) {
        mDragListener = dragListener;
    }

    private DragDropSwipeAdapter<?, ?> adapter() {
        return (DragDropSwipeAdapter<?, ?>) getAdapter();
    }
}
