/*
 * Stand-in for the DragDropSwipeRecyclerView library's DragDropSwipeAdapter: the adapter of a
 * DragDropSwipeRecyclerView over a data set (the list given to setDataSet, itself reordered by
 * drags). Subclasses make the view holder of each row inflated from the view's item_layout, bind
 * it, and name the view that starts a drag when touched; canBeSwiped says whether a row may be
 * swiped away.
 */
package com.ernestoyaquello.dragdropswiperecyclerview;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class DragDropSwipeAdapter<T, U extends DragDropSwipeAdapter.ViewHolder> extends RecyclerView.Adapter<U> {

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private List<T> mDataSet = new ArrayList<>();

    protected abstract U getViewHolder(View itemView);

    protected abstract View getViewToTouchToStartDraggingItem(T item, U viewHolder, int position);

    protected abstract void onBindViewHolder(T item, U viewHolder, int position);

    protected boolean canBeSwiped(T item, U viewHolder, int position) {
        return true;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setDataSet(List<T> dataSet) {
        mDataSet = dataSet;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public U onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int itemLayoutId = ((DragDropSwipeRecyclerView) parent).mItemLayoutId;
        return getViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull U holder, int position) {
        T item = mDataSet.get(position);
        onBindViewHolder(item, holder, position);
        getViewToTouchToStartDraggingItem(item, holder, position).setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                ((DragDropSwipeRecyclerView) holder.itemView.getParent()).mItemTouchHelper.startDrag(holder);
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    T getItem(int position) {
        return mDataSet.get(position);
    }

    @SuppressWarnings("unchecked")
    boolean canBeSwiped(RecyclerView.ViewHolder holder) {
        int position = holder.getAbsoluteAdapterPosition();
        return canBeSwiped(mDataSet.get(position), (U) holder, position);
    }

    T moveItem(int from, int to) {
        T item = mDataSet.remove(from);
        mDataSet.add(to, item);
        notifyItemMoved(from, to);
        return item;
    }

    void removeItem(int position) {
        mDataSet.remove(position);
        notifyItemRemoved(position);
    }
}
