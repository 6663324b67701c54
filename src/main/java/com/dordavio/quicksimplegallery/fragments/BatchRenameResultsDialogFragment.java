/*
 * Shows batch rename results in an alert dialog with a single close button. The results travel as
 * a Serializable argument, so they survive recreation. onCreateDialog reads them back and hands
 * them to BatchRenameResultsAdapter in a one-column grid.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.adapters.BatchRenameResultsAdapter;
import com.dordavio.quicksimplegallery.classes.BatchRenameResult;

import java.util.ArrayList;

public class BatchRenameResultsDialogFragment extends DialogFragment {
	View mLayout;

	static public DialogFragment newInstance(ArrayList<BatchRenameResult> results) {
		DialogFragment lDialog = new BatchRenameResultsDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("results", results);
		lDialog.setArguments(args);
		return lDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes. Clearing the dismiss message in
		// onDestroyView stops the retained dialog from being dismissed when its view is destroyed.
		setRetainInstance(true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		ArrayList<BatchRenameResult> results = (ArrayList<BatchRenameResult>) getArguments().getSerializable("results");

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		mLayout = getActivity().getLayoutInflater().inflate(R.layout.batch_rename_results_dialog, null);

		RecyclerView recyclerView = (RecyclerView) mLayout.findViewById(R.id.mainRecyclerView);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
		recyclerView.setAdapter(new BatchRenameResultsAdapter(results, true));

		alertDialogBuilder.setTitle(R.string.batchRename_results);

		alertDialogBuilder.setView(mLayout);

		// A null listener means the button just closes the dialog.
		alertDialogBuilder.setPositiveButton(R.string.general_close, null);

		return alertDialogBuilder.create();

	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

}
