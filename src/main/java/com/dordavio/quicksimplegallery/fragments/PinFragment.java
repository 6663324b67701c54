/*
 * Wraps a PinLockView with indicator dots and reports PINs to a parent PinPatternDialogFragment.
 * In mode 2, each completed PIN is reported as entered and the view is reset for another try.
 * Pressing the check button runs a two-step creation flow: the first PIN is stored, and the second
 * is compared with it. A match is reported as a created PIN, and a mismatch restarts from the
 * first step with the first prompt.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.dordavio.quicksimplegallery.R;

public class PinFragment extends Fragment {
    private final static int STATE_INPUTTING_FIRST_PIN = 1;
    private final static int STATE_INPUTTING_CONFIRMATION_PIN = 2;

    /**
     * This is the step of the check-button creation flow and decides which prompt is shown.
     */
    int mInputState = STATE_INPUTTING_FIRST_PIN;
    // mode 2: an existing pin is entered, otherwise a new one is created
    int mMode = 1;
    TextView mDescriptionView;
    PinLockView mPinLockView;
    String mFirstPin = "";
    String mSecondPin = "";

    private void resetPinLockView() {
        mPinLockView.resetPinLockView();
    }

    private void setFirstDescription() {
        mDescriptionView.setText(R.string.pinPattern_inputPin);
    }

    private void setSecondDescription() {
        mDescriptionView.setText(R.string.pinPattern_inputPinAgain);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_fragment, container, false);

        IndicatorDots indicatorDots = (IndicatorDots)view.findViewById(R.id.indicatorDots);
        mPinLockView = (PinLockView)view.findViewById(R.id.pinLockView);
        // The dots are attached before any input, so they show how many digits have been typed.
        mPinLockView.attachIndicatorDots(indicatorDots);
        mPinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                // Outside mode 2 a completed PIN is ignored here; creation waits for the check
                // button.
                if ( mMode == 2 ) {
                    onPinEntered(pin);
                    // The view is reset after reporting, so the next attempt starts empty.
                    resetPinLockView();
                }
            }

            @Override
            public void onEmpty() {

            }

            @Override
            public void onPinChange(int i, String s) {

            }

            @Override
            public void onCheckClicked(String pin) {
                if ( mInputState == STATE_INPUTTING_FIRST_PIN ) {
                    // move to second state of inputting pin
                    mFirstPin = pin;
                    mInputState = STATE_INPUTTING_CONFIRMATION_PIN;
                    setSecondDescription();
                    resetPinLockView();
                } else {
                    mSecondPin = pin;

                    // For example, "1234" then "1234" reports "1234" as created. "1234" then
                    // "1243" resets to the first step.
                    if ( mSecondPin.equals(mFirstPin)) {
                        onPinCreated(pin);
                    } else {
                        mInputState = STATE_INPUTTING_FIRST_PIN;
                        setFirstDescription();
                        resetPinLockView();
                    }
                }
            }
        });

        mDescriptionView = (TextView)view.findViewById(R.id.descriptionTextView);

        // The first prompt is set only in the first state. A view recreated during confirmation is
        // left as the layout provides it.
        if ( mInputState == STATE_INPUTTING_FIRST_PIN) {
            mDescriptionView.setText(R.string.pinPattern_inputPin);
        }

        return view;
    }

    /**
     * If the parent is not a PinPatternDialogFragment, the PIN is silently dropped.
     */
    void onPinCreated(String pin) {
        Fragment parentFragment = getParentFragment();

        if ( parentFragment != null && parentFragment instanceof PinPatternDialogFragment ) {
            ((PinPatternDialogFragment)parentFragment).onPinCreated(pin);
        }
    }

    void onPinEntered(String pin) {
        Fragment parentFragment = getParentFragment();

        if ( parentFragment != null && parentFragment instanceof PinPatternDialogFragment ) {
            ((PinPatternDialogFragment)parentFragment).onPinEntered(pin);
        }
    }
    /**
     * This is read in onComplete, so it should be called before the user finishes typing a PIN.
     */
    public void setMode(int mode) {
        mMode = mode;
    }
}
