/*
 * Shows a dialog for choosing an output format, a quality, a scale and whether to copy metadata
 * when saving an image, then hands those choices to a SaveImageDialogProcessor. newInstance puts
 * the source width and height in the fragment arguments. onCreateDialog reads them back, inflates
 * the layout, caches its views in fields and calls setControls to set up the seek bars and radio
 * buttons. The size bar's progress is a percentage: the dialog shows it as pixel dimensions and
 * passes it on OK as a 0–1 scale. If no processor has been set by the time OK is pressed, the
 * choices are dropped and the dialog only closes.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.interfaces.SaveImageDialogProcessor;

public class SaveImageAsDialog extends DialogFragment {
	TextView mQualityStatusTextView;
	TextView mSizeStatusTextView;
	SeekBar mQualitySeekBar;
	SeekBar mSizeSeekBar;
	RadioButton mJpgRadioButton;
	RadioButton mPngRadioButton;
	RadioButton mWebpRadioButton;
	CheckBox mCopyMetadataFromOriginalFileCheckBox;
	View mLayout;
	/**
	 * Source image dimensions, read from the arguments in onCreateDialog; setSizeStatusText scales
	 * them for the size label.
	 */
	int mWidth;
	int mHeight;
	/**
	 * Receives the choices on OK; while null, OK only dismisses the dialog.
	 */
	SaveImageDialogProcessor mSaveImageDialogProcessor;

	/**
	 * Width and height go into the argument bundle so they survive re-creation of the fragment;
	 * onCreateDialog reads them under the same "width" and "height" keys.
	 */
	public static SaveImageAsDialog newInstance(int width, int height) {
		SaveImageAsDialog f = new SaveImageAsDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("width", width);
		bundle.putInt("height", height);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, including the processor field, across configuration changes;
		// onDestroyView checks this flag.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mWidth = getArguments().getInt("width");
		mHeight = getArguments().getInt("height");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with no parent because the AlertDialog supplies the container through setView.
		mLayout = inflater.inflate(R.layout.save_image_as_layout, null);
		mQualityStatusTextView = (TextView)mLayout.findViewById(R.id.qualityStatusTextView);
		mSizeStatusTextView = (TextView)mLayout.findViewById(R.id.sizeStatusTextView);
		mQualitySeekBar = (SeekBar)mLayout.findViewById(R.id.qualitySeekBar);
		mSizeSeekBar = (SeekBar)mLayout.findViewById(R.id.sizeSeekBar);
		mJpgRadioButton = (RadioButton)mLayout.findViewById(R.id.jpgRadioButton);
		mPngRadioButton = (RadioButton)mLayout.findViewById(R.id.pngRadioButton);
		mWebpRadioButton = (RadioButton)mLayout.findViewById(R.id.webpRadioButton);
		mCopyMetadataFromOriginalFileCheckBox = (CheckBox)mLayout.findViewById(R.id.copyMetadataFromOriginalFileCheckBox);
		// Must run after every view field above is assigned, since setControls and the status-text
		// methods dereference them.
		setControls(mLayout);
		alertDialogBuilder.setView(mLayout);
		alertDialogBuilder.setTitle(R.string.saveImageDialog_title);
		alertDialogBuilder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (mSaveImageDialogProcessor != null) {
					// JPEG is the default. The PNG and WEBP checks run in that order, so WEBP
					// would win if both were checked.
					Bitmap.CompressFormat imageCompressionFormat = Bitmap.CompressFormat.JPEG;

					if (mPngRadioButton.isChecked()) {
						imageCompressionFormat = Bitmap.CompressFormat.PNG;
					}
					if (mWebpRadioButton.isChecked()) {
						imageCompressionFormat = Bitmap.CompressFormat.WEBP;
					}
					// Size progress becomes a scale, e.g. 50 gives 0.5f. Quality is passed as raw
					// 0–100 progress even when PNG or WEBP has disabled the bar.
					mSaveImageDialogProcessor.onSaveImage((float)mSizeSeekBar.getProgress()/100
							, imageCompressionFormat, mQualitySeekBar.getProgress()
							, mCopyMetadataFromOriginalFileCheckBox.isChecked());
				}
				dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dismiss();
			}
		});
		return(alertDialogBuilder.create());
	}

	@Override
	public void onDestroyView() {
		// With a retained instance, the dialog's dismiss message is cleared before the view is
		// torn down, so destroying the view on a configuration change does not dismiss the
		// fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	public void setControls(View layout) {
		// Both bars run 0–100 and start at 100 (full quality, full size). The labels are set
		// explicitly because the listeners are attached only after these setProgress calls.
		mQualitySeekBar.setMax(100);
		mQualitySeekBar.setProgress(100);
		setQualityStatusText();
		mSizeSeekBar.setMax(100);
		mSizeSeekBar.setProgress(100);
		setSizeStatusText();
		mQualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				setQualityStatusText();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		mSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				setSizeStatusText();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		// PNG and WEBP disable the quality bar and hide its label; only the JPEG button re-enables
		// them. Nothing here changes the bar at setup, so it starts enabled whichever radio button
		// the layout checks.
		mPngRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mQualitySeekBar.setEnabled(false);
				mQualityStatusTextView.setVisibility(View.INVISIBLE);
			}
		});
		mWebpRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mQualitySeekBar.setEnabled(false);
				mQualityStatusTextView.setVisibility(View.INVISIBLE);
			}
		});
		mJpgRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mQualitySeekBar.setEnabled(true);
				mQualityStatusTextView.setVisibility(View.VISIBLE);
			}
		});
	}

	public void setQualityStatusText() {
		mQualityStatusTextView.setText(Integer.toString(mQualitySeekBar.getProgress()));
	}

	public void setSaveImageDialogProcessor(SaveImageDialogProcessor saveImageDialogProcessor) {
		mSaveImageDialogProcessor = saveImageDialogProcessor;
	}

	public void setSizeStatusText() {
		// Example: progress 50 with a 4000 x 3000 source gives scale 0.5 and the label "2000 x
		// 1500 (50%)". The int casts truncate, and progress 0 gives "0 x 0 (0%)".
		float scale = (float)mSizeSeekBar.getProgress()/100.0f;
		int w = (int)(scale*(float)mWidth);
		int h = (int)(scale*(float)mHeight);
		mSizeStatusTextView.setText(w + " x " + h + " (" + mSizeSeekBar.getProgress() + "%)");
	}
}
