/*
 * Shows a single-line text input dialog whose initial text, title and message resource ids, caller
 * id and empty-input rule come from the arguments bundle. When OK is pressed, the text and the
 * caller id go to the first listener found: one set through the setter, then the target fragment,
 * then the host activity. The positive button's click handler is replaced once the dialog is
 * shown, so an empty entry can be rejected while the dialog stays open. Cancel uses the default
 * behaviour and closes the dialog without notifying anyone.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dordavio.quicksimplegallery.R;

public class InputTextDialogFragment extends DialogFragment
{
    /**
     * These are filled from the arguments in onCreateDialog and are read later by the OK handler.
     */
    String mInitialText;
    int mId;
    boolean mAllowCloseOnEmptyEditBox;
    private InputTextDialogClosedListener mDialogClosedListener = null;
    private static int INPUT_BOX_ID = 100000;

    /**
     * title and message are string resource ids. id is passed back unchanged in onOKPressed so
     * that one listener can tell several dialogs apart.
     */
    public static InputTextDialogFragment newInstance(String initialText, int id, int title, int message, boolean allowCloseOnEmptyEditBox)
    {
        InputTextDialogFragment frag = new InputTextDialogFragment();

        Bundle arguments = new Bundle();

        arguments.putString("initialText", initialText);
        arguments.putInt("id", id);
        arguments.putInt("titleId", title);
        arguments.putInt("messageId", message);
        arguments.putBoolean("allowCloseOnEmptyEditBox", allowCloseOnEmptyEditBox);

        frag.setArguments(arguments);

        return frag;
    }

    /**
     * The host fragment or activity implements this to receive the entered text together with the
     * id given to newInstance.
     */
    public interface InputTextDialogClosedListener {
        void onOKPressed(String inputText, int id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The values are read from the arguments bundle, which the framework restores when the
        // fragment is recreated.
        mInitialText = getArguments().getString("initialText");
        mId = getArguments().getInt("id");
        int title = getArguments().getInt("titleId");
        int message = getArguments().getInt("messageId");
        mAllowCloseOnEmptyEditBox = getArguments().getBoolean("allowCloseOnEmptyEditBox");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.input_text_dialog, null);
        TextView descriptionTextView = (TextView) layout.findViewById(R.id.descriptionTextView);
        final EditText inputEditText = (EditText) layout.findViewById(R.id.inputEditText);
        inputEditText.setText(mInitialText);
        // The whole initial text is selected, so the first keystroke replaces it.
        inputEditText.selectAll();

        descriptionTextView.setText(message);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(layout);

        // Set the action buttons
        builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
            // This empty handler is still needed so the button exists; its real click handling is
            // installed in onShow.
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        });

        builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        });

        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();

        // getButton returns null until the dialog is shown, so the positive button can only be
        // rewired here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                inputEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Focus and the soft keyboard are requested once the window is visible, so typing
                // can start right away.
                imm.showSoftInput(inputEditText, InputMethodManager.SHOW_IMPLICIT);

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                // Setting the button's own View click listener bypasses AlertDialog's automatic
                // dismiss, so this handler decides when the dialog closes.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For example, with allowCloseOnEmptyEditBox false and an empty box, a
                        // toast is shown and the dialog stays open. With it true, an empty string
                        // is delivered.
                        if ( mAllowCloseOnEmptyEditBox == false ) {
                            if (inputEditText.getText() == null || inputEditText.getText().toString().equals("")) {
                                Toast.makeText(getActivity(), "Please input value", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // Only the first matching listener is notified.
                        if ( mDialogClosedListener != null ) {
                            mDialogClosedListener.onOKPressed(inputEditText.getText().toString(), mId);
                        }  else if ( getTargetFragment() instanceof InputTextDialogClosedListener ) {
                            ((InputTextDialogClosedListener) getTargetFragment()).onOKPressed(inputEditText.getText().toString(), mId);
                        } else if ( getActivity() instanceof InputTextDialogClosedListener ) {
                            ((InputTextDialogClosedListener) getActivity()).onOKPressed(inputEditText.getText().toString(), mId);
                        }
                        // The dialog closes after OK even if no listener was found.
                        dismiss();
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * A listener set here takes priority over both the target fragment and the activity.
     */
    public void setInputTextDialogClosedListener(InputTextDialogClosedListener listener) {
        mDialogClosedListener = listener;
    }
}
