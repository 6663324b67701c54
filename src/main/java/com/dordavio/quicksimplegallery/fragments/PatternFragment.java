/*
 * Wraps a 3×3 PatternLockView and turns each drawn pattern into a string of digits 1–9, row by
 * row, which it reports to a parent PinPatternDialogFragment. In mode 2 a single drawing is
 * reported as an entered pattern. In any other mode the user draws twice, and only a matching pair
 * is reported as a created pattern. A mismatch returns to the first drawing. mInputState and mMode
 * are shared by the listener callbacks and onCreateView.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.dordavio.quicksimplegallery.R;

import java.util.List;

public class PatternFragment extends Fragment {
    private static final int STATE_INPUTTING_FIRST_PATTERN = 1;
    private static final int STATE_INPUTTING_CONFIRMATION_PATTERN = 2;
    PatternLockView mPatternLockView;
    String mFirstPattern;
    String mSecondPattern;
    /**
     * This holds the step of the two-draw creation flow. Mode 2 never leaves the first state.
     */
    int mInputState = STATE_INPUTTING_FIRST_PATTERN;
    // mode 2: an existing pattern is entered, otherwise a new one is created
    int mMode = 2;
    private TextView mDescriptionView;

    /**
     * Each dot maps to row*3 + column + 1, in drawing order. For example, top-left, centre and
     * bottom-right give "159". The conditions exclude each other, so a dot adds at most one digit,
     * and an empty list gives "".
     */
    private String getStringFromPattern(List<PatternLockView.Dot> input) {
        String output = "";

        for (PatternLockView.Dot dot : input) {
            if (dot.getRow() == 0 && dot.getColumn() == 0) {
                output += "1";
            }
            if (dot.getRow() == 0 && dot.getColumn() == 1) {
                output += "2";
            }
            if (dot.getRow() == 0 && dot.getColumn() == 2) {
                output += "3";
            }
            if (dot.getRow() == 1 && dot.getColumn() == 0) {
                output += "4";
            }
            if (dot.getRow() == 1 && dot.getColumn() == 1) {
                output += "5";
            }
            if (dot.getRow() == 1 && dot.getColumn() == 2) {
                output += "6";
            }
            if (dot.getRow() == 2 && dot.getColumn() == 0) {
                output += "7";
            }
            if (dot.getRow() == 2 && dot.getColumn() == 1) {
                output += "8";
            }
            if (dot.getRow() == 2 && dot.getColumn() == 2) {
                output += "9";
            }
       }


        return output;
    }

    /**
     * If the parent is not a PinPatternDialogFragment, the result is silently dropped.
     */
    private void onPatternCreated(String pattern) {
        Fragment parentFragment = getParentFragment();

        if ( parentFragment != null && parentFragment instanceof PinPatternDialogFragment ) {
            ((PinPatternDialogFragment)parentFragment).onPatternCreated(pattern);
        }
    }

    private void onPatternEntered(String pattern) {
        Fragment parentFragment = getParentFragment();

        if ( parentFragment != null && parentFragment instanceof PinPatternDialogFragment ) {
            ((PinPatternDialogFragment)parentFragment).onPatternEntered(pattern);
        }
    }

    /**
     * This text is shown when the first or a restarted drawing is expected.
     */
    private void setFirstDescription() {
        mDescriptionView.setText(R.string.pinPattern_inputPattern);
    }

    private void setSecondDescription() {
        mDescriptionView.setText(R.string.pinPattern_inputPatternAgain);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.pattern_fragment, container,
                false);

        mPatternLockView = (PatternLockView)view.findViewById(R.id.patternLockView);
        mPatternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {

            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {

                if (mInputState  == STATE_INPUTTING_FIRST_PATTERN) {
                    mFirstPattern = getStringFromPattern(pattern);
                    // In entry mode the view is cleared before the result is reported, so it is
                    // ready for another attempt.
                    if ( mMode == 2 ) {
                        mPatternLockView.clearPattern();
                        onPatternEntered(mFirstPattern);
                    } else {
                        // go to second state of inputting pattern
                        mPatternLockView.clearPattern();
                        // The first drawing is kept in mFirstPattern so the confirmation can be
                        // compared with it.
                        mInputState = STATE_INPUTTING_CONFIRMATION_PATTERN;
                        setSecondDescription();
                    }
                } else if ( mInputState == STATE_INPUTTING_CONFIRMATION_PATTERN ) {
                    mSecondPattern = getStringFromPattern(pattern);

                    // For example, "1235" then "1235" reports a created pattern. "1235" then "123"
                    // resets to the first step with the first-pattern prompt.
                    if (mSecondPattern.equals(mFirstPattern)) {
                        onPatternCreated(mSecondPattern);
                    } else {
                        mInputState = STATE_INPUTTING_FIRST_PATTERN;
                        mPatternLockView.clearPattern();
                        setFirstDescription();
                    }
                }
            }

            @Override
            public void onCleared() {

            }
        });

        mDescriptionView = (TextView)view.findViewById(R.id.descriptionTextView);

        // The prompt is set here only for the first state. In the confirmation state it is not set
        // here.
        if ( mInputState == STATE_INPUTTING_FIRST_PATTERN) {
            mDescriptionView.setText(R.string.pinPattern_inputPattern);
        }

        return view;
    }

    /**
     * mMode is read in onComplete, so it must be set before the first pattern is finished.
     */
    public void setMode(int mode) {
        mMode = mode;
    }
}
