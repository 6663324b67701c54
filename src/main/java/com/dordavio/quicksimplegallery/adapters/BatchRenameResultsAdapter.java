/*
 * Shows the outcome of a batch rename as plain text rows, one per BatchRenameResult, built in code
 * with no layout file. onCreateViewHolder makes a padded, full-width TextView, and its holder
 * remembers the theme's text colours. onBindViewHolder builds the row text from the result and
 * picks either red or those remembered colours. The list is held by reference, so a change to it
 * shows only after the adapter is notified.
 */
package com.dordavio.quicksimplegallery.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.classes.BatchRenameResult;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

import java.util.ArrayList;

/**
 * One row per renamed file: "old name → new name", then the folder (when mShowFolders) and, for a
 * failed rename, the error in red.
 */
public class BatchRenameResultsAdapter extends RecyclerView.Adapter<BatchRenameResultsAdapter.BatchRenameResultViewHolder> {

	static class BatchRenameResultViewHolder extends RecyclerView.ViewHolder {
		TextView mTextView;
		/**
		 * Read at creation, before any bind can turn the row red, so it always holds the theme
		 * colours that a successful row gets back.
		 */
		ColorStateList mDefaultTextColors;

		BatchRenameResultViewHolder(TextView aTextView) {
			super(aTextView);
			mTextView = aTextView;
			mDefaultTextColors = aTextView.getTextColors();
		}
	}

	ArrayList<BatchRenameResult> mResults;
	boolean mShowFolders;

	public BatchRenameResultsAdapter(ArrayList<BatchRenameResult> aResults, boolean aShowFolders) {
		mResults = aResults;
		mShowFolders = aShowFolders;
	}

	@Override
	public int getItemCount() {
		return mResults.size();
	}

	@Override
	public BatchRenameResultViewHolder onCreateViewHolder(ViewGroup aParent, int aViewType) {
		// 8 dp converted to pixels for the screen density, used on all four sides.
		int padding = (int) CommonFunctions.getPixelsFromDip(8);

		TextView textView = new TextView(aParent.getContext());
		textView.setPadding(padding, padding, padding, padding);
		textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new BatchRenameResultViewHolder(textView);
	}

	@Override
	public void onBindViewHolder(BatchRenameResultViewHolder aViewHolder, int aPosition) {
		BatchRenameResult result = mResults.get(aPosition);

		// Example: "a.jpg → b.jpg", then the folder and then the error, each on a line of its own
		// when present.
		String text = result.mOldName + " \u2192 " + result.mNewName;
		if (mShowFolders) {
			text += "\n" + result.mFolder;
		}
		if (result.mError != null) {
			text += "\n" + result.mError;
		}

		aViewHolder.mTextView.setText(text);
		// Rows are recycled, so the colour is set on every bind.
		if (result.mError != null) {
			aViewHolder.mTextView.setTextColor(Color.RED);
		} else {
			aViewHolder.mTextView.setTextColor(aViewHolder.mDefaultTextColors);
		}
	}
}
