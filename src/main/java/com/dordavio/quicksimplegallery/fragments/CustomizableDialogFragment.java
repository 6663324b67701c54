/*
 * Builds an AlertDialog with a title and message from the arguments and up to two caller-defined
 * buttons. Callers add the buttons and the dismiss listener to the instance before showing it.
 * onCreateDialog gives the buttons null listeners and attaches the real ones in onShow through
 * setButtonListener, which is what lets a click leave the dialog open. The instance is retained so
 * the fields holding buttons and listeners survive configuration changes.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.interfaces.DialogButtonClickedProcessor;

/**
 * A message dialog whose buttons are set by the caller. A button click runs its processor and
 * leaves the dialog open, unless the positive button was added with aDismiss true; processors
 * close it with dismiss().
 */
public class CustomizableDialogFragment extends DialogFragment {

    /**
     * Called from onDismiss whenever the dialog closes.
     */
    DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Null means no positive button is shown; adding again replaces the earlier one.
     */
    ButtonData mPositiveButton = null;
    /**
     * Null means no neutral button; this button never dismisses the dialog on its own.
     */
    ButtonData mNeutralButton = null;

    /**
     * The framework needs a no-argument constructor to re-create the fragment.
     */
    public CustomizableDialogFragment() {}

    public static DialogFragment newInstance(int titleId, int messageId) {
        // Resolves both strings at once, so the arguments hold text, not resource ids.
        return newInstance(CommonFunctions.getString(titleId), CommonFunctions.getString(messageId));
    }

    public static DialogFragment newInstance(String title, String message) {
        // Title and message go in the arguments bundle, while buttons and listeners are only
        // fields.
        DialogFragment frag = new CustomizableDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Buttons are read in onCreateDialog, so they must be added before the dialog is shown.
     */
    public void addNeutralButton(int titleId, DialogButtonClickedProcessor neutralButtonProcessor) {
        mNeutralButton = new ButtonData(titleId, neutralButtonProcessor, false);
    }

    public void addPositiveButton(int titleId, DialogButtonClickedProcessor positiveButtonProcessor) {
        addPositiveButton(titleId, positiveButtonProcessor, false);
    }

    /**
     * The dialog is dismissed by this button, after its processor ran, only if aDismiss is true.
     */
    public void addPositiveButton(int titleId, DialogButtonClickedProcessor positiveButtonProcessor, boolean aDismiss) {
        mPositiveButton = new ButtonData(titleId, positiveButtonProcessor, aDismiss);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons and their processors live only in fields, so the instance is retained across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"));
        builder.setMessage(getArguments().getString("message"));

        // The listeners are attached in onShow instead, because AlertDialog's own handling always
        // dismisses the dialog.
        if (mPositiveButton != null) {
            // A null listener still makes AlertDialog show the button; the click handler comes
            // later.
            builder.setPositiveButton(mPositiveButton.mTitleId, null);
        }
        if (mNeutralButton != null) {
            builder.setNeutralButton(mNeutralButton.mTitleId, null);
        }

        final AlertDialog dialog = builder.create();
        // Buttons only exist once the dialog is shown, so getButton is called from here.
        dialog.setOnShowListener(dialogInterface -> {
            if (mPositiveButton != null) {
                setButtonListener(dialog.getButton(DialogInterface.BUTTON_POSITIVE), mPositiveButton);
            }
            if (mNeutralButton != null) {
                setButtonListener(dialog.getButton(DialogInterface.BUTTON_NEUTRAL), mNeutralButton);
            }
        });
        // A touch outside cannot close it; the back key still can.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Replaces the button's click listener, and with it AlertDialog's automatic dismiss.
     */
    private void setButtonListener(Button aButton, ButtonData aButtonData) {
        aButton.setOnClickListener(view -> {
            // The processor is skipped once the fragment is detached, but the dismiss flag is
            // still honoured.
            if (isAdded() && aButtonData.mOnButtonClickProcessor != null) {
                aButtonData.mOnButtonClickProcessor.onButtonClick();
            }
            if (aButtonData.mDismiss) {
                dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Keeps a configuration change from dismissing the retained dialog, which would also call
        // the dismiss listener.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * The listener hears every way of closing the dialog, buttons and the back key alike.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener aOnDismissListener) {
        mOnDismissListener = aOnDismissListener;
    }

    static class ButtonData {
        /**
         * A string resource id, given to the builder as the button text.
         */
        int mTitleId;
        boolean mDismiss;
        DialogButtonClickedProcessor mOnButtonClickProcessor;

        ButtonData(int aTitleId, DialogButtonClickedProcessor aButtonOnClickProcessor, boolean aDismiss) {
            mTitleId = aTitleId;
            mOnButtonClickProcessor = aButtonOnClickProcessor;
            mDismiss = aDismiss;
        }
    }
}
