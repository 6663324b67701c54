/*
 * Shows a dialog listing batch-rename pattern items in a single column, built from
 * PickBatchPatternItemAdapter. When an item is tapped, it is passed to the listener supplied
 * through setPickBatchRenameItemListener and the dialog closes. If no listener has been set, taps
 * do nothing and the dialog stays open. The fragment instance is kept across configuration
 * changes.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.adapters.PickBatchPatternItemAdapter;
import com.dordavio.quicksimplegallery.interfaces.PickBatchRenameItemListener;

public class PickBatchRenameItemsDialogFragment extends DialogFragment {

    View mLayout;
    PickBatchRenameItemListener mPickBatchRenameItemListener;

    public static DialogFragment newInstance() {
        PickBatchRenameItemsDialogFragment frag = new PickBatchRenameItemsDialogFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        mLayout = inflater.inflate(R.layout.pick_batch_rename_item_dialog, null);
        RecyclerView mainRecyclerView = (RecyclerView)mLayout.findViewById(R.id.mainRecyclerView);
        // A grid with a span count of 1 lays the items out as a plain vertical list.
        mainRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));

        PickBatchPatternItemAdapter adapter = new PickBatchPatternItemAdapter();
        // The dialog is dismissed only after a listener has received the item.
        adapter.setPickBatchRenameItemListener(patternItem -> {
            if ( mPickBatchRenameItemListener != null ) {
                mPickBatchRenameItemListener.onBatchRenameItemSelected(patternItem);
                this.dismiss();
            }
        });

        mainRecyclerView.setAdapter(adapter);

        builder.setView(mLayout);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from closing when its view is
        // destroyed on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public void setPickBatchRenameItemListener(PickBatchRenameItemListener pickBatchRenameItemListener) {
        mPickBatchRenameItemListener = pickBatchRenameItemListener;
    }
}
