package com.dordavio.quicksimplegallery.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.interfaces.DialogButtonClickedProcessor;

/**
 * A DialogFragment containing a message and a 'don't ask again' checkbox
 */
public class DontAskAgainDialogFragment extends DialogFragment {

    AlertDialog mDialog;
    DialogInterface.OnDismissListener mOnDismissListener;
    ButtonData mPositiveButton = null;
    ButtonData mNegativeButton = null;
    ButtonData mNeutralButton = null;
    CheckBox mDontAskAgainCheckBox;
    Integer mDontAskAgainId;

    /**
     * The framework needs a no-argument constructor to re-create the fragment.
     */
    public DontAskAgainDialogFragment() {}

    /**
     * Creates a new DontAskAgainDialogFragment
     */
    public static DialogFragment newInstance(int titleId, int messageId) {
        DialogFragment frag;

        // Create the fragment and give it a message to display
        frag = new DontAskAgainDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", CommonFunctions.getString(titleId));
        args.putString("message", CommonFunctions.getString(messageId));
        frag.setArguments(args);

        return frag;
    }

    /**
     * Creates a new DontAskAgainDialogFragment.
     *
     * If the user has disabled the message from showing up again, the function returns null.
     */
    public static DialogFragment newInstance(String title, String message, int dontAskAgainId) {

        Boolean dontAskAgain;

        /**
         * Ensure preferences are loaded
         */
        CommonFunctions.loadDontAskAgainPreferences();

        /**
         * If the preference is set, then don't show the dialog
         */
        dontAskAgain = Globals.mDontAskAgainHashMap.get(dontAskAgainId);
        // A missing entry means the user never ticked the box, so the dialog is shown.
        if (dontAskAgain != null && dontAskAgain == true) {
            return null;
        }

        DialogFragment frag;

        // Create the fragment and give it a message to display
        frag = new DontAskAgainDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("dontAskAgainId", dontAskAgainId);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Sets the negative button.
     *
     * The dialog won't be dismissed by pressing this button.
     */
    public void addNegativeButton(int titleId, DialogButtonClickedProcessor negativeButtonProcessor) {
        // Button presence is read in onCreateDialog, so buttons must be added before the dialog is
        // created. A later call replaces the processor used by an existing button but adds no new
        // button.
        mNegativeButton = new ButtonData(titleId, negativeButtonProcessor, false);
    }

    /**
     * Sets the neutral button.
     *
     * The dialog won't be dismissed by pressing this button.
     */
    public void addNeutralButton(int titleId, DialogButtonClickedProcessor neutralButtonProcessor) {
        mNeutralButton = new ButtonData(titleId, neutralButtonProcessor, false);
    }


    /**
     * Sets the positive button.
     *
     * The dialog won't be dismissed by pressing this button.
     */
    public void addPositiveButton(int titleId, DialogButtonClickedProcessor positiveButtonProcessor) {
        addPositiveButton(titleId, positiveButtonProcessor, false);
    }

    /**
     * Sets the positive button.
     *
     * The dialog is dismissed by pressing this button only if aDismiss is true.
     */
    public void addPositiveButton(int titleId, DialogButtonClickedProcessor positiveButtonProcessor, boolean aDismiss) {
        mPositiveButton = new ButtonData(titleId, positiveButtonProcessor, aDismiss);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the ButtonData objects and their processors across
        // configuration changes, since they are held only in fields and not in the arguments
        // bundle.
        setRetainInstance(true);
    }

    // Build AlertDialog using AlertDialog.Builder
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        String title = getArguments().getString("title");
        // The int-id newInstance overload stores no dontAskAgainId, so getInt returns 0 and the
        // checkbox state is saved under key 0.
        mDontAskAgainId = getArguments().getInt("dontAskAgainId");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        /**
         * Get the layout inflater
         * Pass null as the parent view because its going in the dialog layout
         */
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dont_show_again_dialog, null);
        mDontAskAgainCheckBox = dialogView.findViewById(R.id.dontShowAgainCheckBox);
        builder.setView(dialogView);
        builder.setTitle(title);
        builder.setMessage(message);

        if (mPositiveButton != null) {
            // The listener is null here because the real one is attached in onShow. AlertDialog's
            // own click handling always dismisses the dialog.
            builder.setPositiveButton(mPositiveButton.mTitleId, null);
        }

        if (mNegativeButton != null) {
            builder.setNegativeButton(mNegativeButton.mTitleId, null);
        }

        if (mNeutralButton != null) {
            builder.setNeutralButton(mNeutralButton.mTitleId, null);
        }

        // Create the AlertDialog
        final AlertDialog dialog = builder.create();

        /**
         * Adjust the size of the dialog
         */
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                /**
                 * The default button click dismisses the dialog. We need to prevent that, because
                 * the caller may update the button data and change it's dependencies in the code from the
                 * button's processor. To do that, we simply need to call dialog.getButton and set it's
                 * onclick listener.
                 */
                if (mPositiveButton != null) {
                    // getButton only returns the button once the dialog exists, which is why this
                    // wiring happens in onShow rather than in the builder.
                    Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The processor is skipped once the fragment is detached, but the
                            // dismiss flag is still honoured.
                            if (isAdded() && mPositiveButton.mOnButtonClickProcessor != null) {
                                mPositiveButton.mOnButtonClickProcessor.onButtonClick();
                            }

                            if (mPositiveButton.mDismiss) {
                                dismiss();
                            }
                        }
                    });
                }

                if (mNegativeButton != null) {
                    Button b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isAdded() && mNegativeButton.mOnButtonClickProcessor != null) {
                                mNegativeButton.mOnButtonClickProcessor.onButtonClick();
                            }

                            // Negative and neutral clicks never dismiss. Only the positive button
                            // can, when its mDismiss is true.
                            return;
                        }
                    });
                }

                if (mNeutralButton != null) {
                    Button b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isAdded() && mNeutralButton.mOnButtonClickProcessor != null) {
                                mNeutralButton.mOnButtonClickProcessor.onButtonClick();
                            }

                            return;
                        }
                    });
                }
            }
        });

        // Only outside touches are blocked. The back key can still cancel, which also reaches
        // onDismiss.
        dialog.setCanceledOnTouchOutside(false);
        mDialog = dialog;

        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // A retained instance would otherwise have its dialog dismissed when the view is
            // destroyed on a configuration change. That would run onDismiss, saving the checkbox
            // and calling the dismiss listener, while the fragment lives on.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        /**
         * Remember the current state of the checkbox whenever the dialog is dismissed
         */
        super.onDismiss(dialog);
        // This runs on every dismissal, including the back key. It needs onCreateDialog to have
        // run, since the checkbox is only assigned there.
        Globals.mDontAskAgainHashMap.put(mDontAskAgainId, mDontAskAgainCheckBox.isChecked());
        CommonFunctions.saveDontAskAgainPreferences(Globals.mApplicationContext);

        if (mOnDismissListener != null) {
            // The listener always receives null, not the dialog.
            mOnDismissListener.onDismiss(null);
        }

        /**
         * Deactivate the dialog as well
         */
        dialog.cancel();
    }

    public void setMessage(String aMessage) {
        // Only valid after onCreateDialog has set mDialog.
        mDialog.setMessage(aMessage);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener aOnDismissListener) {
        mOnDismissListener = aOnDismissListener;
    }

    public class ButtonData {
        int mTitleId;
        boolean mDismiss;
        DialogButtonClickedProcessor mOnButtonClickProcessor;

        public ButtonData(int aTitleId, DialogButtonClickedProcessor aButtonOnClickProcessor, boolean aDismiss) {
            mTitleId = aTitleId;
            mOnButtonClickProcessor = aButtonOnClickProcessor;
            mDismiss = aDismiss;
        }
    }
}
