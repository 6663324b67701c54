/*
 * Hosts a PIN or pattern input as a child fragment and passes its result to a listener. The child
 * calls back into onPinEntered, onPatternEntered, onPinCreated or onPatternCreated. Entries are
 * compared against mProtectionString in checking mode; in creating mode the new value goes to the
 * creation listener. The instance is retained, so mIsUsingPin and the listeners survive
 * configuration changes; the listeners must be set before the dialog is shown.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dordavio.quicksimplegallery.R;

/**
 * PIN or pattern dialog hosting a PinFragment or a PatternFragment. Mode 2 checks an entry against
 * the given protection string; any other mode creates a new PIN or pattern, entered twice, and
 * offers a button to switch between the two.
 */
public class PinPatternDialogFragment extends DialogFragment {

    public interface OnExistingPinPatternListener {
        void onPinPatternCorrect();

        void onDialogCanceled();
    }

    public interface OnNewPinPatternListener {
        void onPatternCreated(String pattern);

        void onPinCreated(String pin);
    }

    /**
     * 2 means checking an existing entry; the same value is handed to the child fragment.
     */
    int mMode;
    String mProtectionString;
    /**
     * Starts from the arguments and flips each time the switch button is pressed, only while
     * creating.
     */
    boolean mIsUsingPin;
    private OnExistingPinPatternListener mOnExistingPinPatternListener = null;
    private OnNewPinPatternListener mOnNewPinPatternListener = null;

    /**
     * aProtectionString is the stored PIN or pattern (null when creating one). aIsUsingPin picks
     * the PIN pad over the pattern grid, for checking and as the first choice when creating.
     */
    public static PinPatternDialogFragment newInstance(int aMode, String aProtectionString, boolean aIsUsingPin) {
        PinPatternDialogFragment frag = new PinPatternDialogFragment();
        Bundle args = new Bundle();
        args.putInt("mode", aMode);
        args.putString("protectionString", aProtectionString);
        args.putBoolean("isUsingPin", aIsUsingPin);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners live only in fields, so the instance is kept across configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // Read once here; a retained instance keeps these values, including a flipped mIsUsingPin.
        mMode = getArguments().getInt("mode");
        mProtectionString = getArguments().getString("protectionString");
        mIsUsingPin = getArguments().getBoolean("isUsingPin");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_pattern_dialog_fragment, container, false);

        Button switchButton = view.findViewById(R.id.pinPatternDialogFragmentSwitchButton);
        // Checking mode gets no switch: the input type must match the kind of stored entry.
        if (mMode == 2) {
            switchButton.setVisibility(View.GONE);
        } else {
            switchButton.setOnClickListener(v -> {
                // The state is flipped before showInput so that it builds the other kind of input
                // and relabels the button.
                mIsUsingPin = !mIsUsingPin;
                showInput(switchButton);
            });
        }

        showInput(switchButton);
        return view;
    }

    /**
     * Puts a fresh PIN pad or pattern grid in the dialog. An entry half made is dropped.
     */
    private void showInput(Button aSwitchButton) {
        Fragment input;
        if (mIsUsingPin) {
            PinFragment pinFragment = new PinFragment();
            pinFragment.setMode(mMode);
            input = pinFragment;
        } else {
            PatternFragment patternFragment = new PatternFragment();
            patternFragment.setMode(mMode);
            input = patternFragment;
        }
        // The label names the input the button switches to, not the one shown.
        aSwitchButton.setText(mIsUsingPin ? R.string.pinPattern_usePattern : R.string.pinPattern_usePin);

        // replace removes the previous input fragment, so there is never more than one in the
        // frame.
        getChildFragmentManager().beginTransaction().replace(R.id.pinPatternDialogFragmentFrameLayout, input).commit();
    }

    private void checkEntry(String aEntry) {
        // A null aEntry would throw here; with mProtectionString null, no entry ever matches.
        if (aEntry.equals(mProtectionString)) {
            // Dismissed before the listener runs, so the listener may show other UI right away.
            dismiss();
            if (mOnExistingPinPatternListener != null) {
                mOnExistingPinPatternListener.onPinPatternCorrect();
            }
        } else {
            // The dialog stays open for another try; the input has already cleared itself.
            Toast.makeText(getActivity(), mIsUsingPin ? R.string.pinPattern_wrongPin : R.string.pinPattern_wrongPattern, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the checking listener hears a cancel; the creation listener gets no call.
        super.onCancel(dialog);
        if (mOnExistingPinPatternListener != null) {
            mOnExistingPinPatternListener.onDialogCanceled();
        }
    }

    @Override
    public void onDestroyView() {
        // Keeps a configuration change from dismissing the retained dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Called by the pattern input once the new pattern has been confirmed.
     */
    public void onPatternCreated(String aPattern) {
        dismiss();
        if (mOnNewPinPatternListener != null) {
            mOnNewPinPatternListener.onPatternCreated(aPattern);
        }
    }

    public void onPatternEntered(String aPattern) {
        checkEntry(aPattern);
    }

    /**
     * As with a pattern, the dialog closes before the new PIN reaches the listener.
     */
    public void onPinCreated(String aPin) {
        dismiss();
        if (mOnNewPinPatternListener != null) {
            mOnNewPinPatternListener.onPinCreated(aPin);
        }
    }

    /**
     * The PIN input sends each completed entry here for checking.
     */
    public void onPinEntered(String aPin) {
        checkEntry(aPin);
    }

    public void setOnExistingPinPatternListener(OnExistingPinPatternListener aListener) {
        mOnExistingPinPatternListener = aListener;
    }

    public void setOnNewPinPatternListener(OnNewPinPatternListener aListener) {
        mOnNewPinPatternListener = aListener;
    }
}
