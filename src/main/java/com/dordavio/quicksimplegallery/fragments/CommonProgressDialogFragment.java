/*
 * A progress dialog that cannot be cancelled, built on the platform android.app DialogFragment and
 * ProgressDialog. newInstance stores the message id, style and progress values as arguments.
 * onCreateDialog builds the dialog from them, and the setters update it afterward, doing nothing
 * until it exists.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.dordavio.quicksimplegallery.classes.CommonFunctions;

public class CommonProgressDialogFragment extends DialogFragment {

	private ProgressDialog mDialog;

	static public DialogFragment newInstance(int aMessageID, boolean aUseProgressBar) {
		// Defaults to a maximum of 100 and a current progress of 0.
		return newInstance(aMessageID, aUseProgressBar, 100, 0);
	}

	static public DialogFragment newInstance(int aMessageID, boolean aUseProgressBar, int aMaxProgress, int aCurrentProgress) {
		DialogFragment aDialog = new CommonProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt("message", aMessageID);
		args.putBoolean("useProgressBar", aUseProgressBar);
		args.putInt("maxProgress", aMaxProgress);
		args.putInt("currentProgress", aCurrentProgress);
		aDialog.setArguments(args);
		return aDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		int aMessageID = getArguments().getInt("message");
		int aMaxProgress = getArguments().getInt("maxProgress");
		int aCurrentProgress = getArguments().getInt("currentProgress");
		boolean aUseProgressBar = getArguments().getBoolean("useProgressBar");

		mDialog = new ProgressDialog(getActivity());
		// Neither a touch outside nor the back button can cancel the dialog.
		mDialog.setCanceledOnTouchOutside(false);
		setCancelable(false);

		mDialog.setMax(aMaxProgress);
		mDialog.setProgress(aCurrentProgress);

		// A horizontal bar shows progress against the maximum; otherwise a spinner is shown.
		if (aUseProgressBar)
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		else
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mDialog.setMessage(CommonFunctions.getString(aMessageID));
		return mDialog;
	}

	@Override
	public void onDestroyView() {
		// Tries to clear the dismiss listener first, falls back to clearing the dismiss message,
		// and swallows any exception so teardown continues.
		if (getDialog() != null && getRetainInstance()) {
			try {
				getDialog().setOnDismissListener(null);
			} catch (Exception e) {
				try {
					getDialog().setDismissMessage(null);
				} catch (Exception e2) {
				}
			}
		}
		super.onDestroyView();
	}

	/**
	 * These setters do nothing before onCreateDialog has created mDialog.
	 */
	public void setMaxProgress(int aMaxProgress) {
		if (mDialog != null)
			mDialog.setMax(aMaxProgress);
	}

	public void setProgress(int aProgress) {
		if (mDialog != null)
			mDialog.setProgress(aProgress);
	}

	public void setProgressStyle(int aProgressStyle) {
		if (mDialog != null)
			mDialog.setProgressStyle(aProgressStyle);
	}
}
