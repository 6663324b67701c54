/*
 * Stand-in for the PinLockView library's PinLockView: a keypad (digits 1-9 and 0, a delete key and
 * a check key) that keeps the entered PIN of up to PIN_LENGTH digits, shows it on the attached
 * IndicatorDots and reports it to its PinLockListener.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PinLockView extends RecyclerView {
    private static final int PIN_LENGTH = 4;
    // Keys in keypad order: 1-9, then delete, 0 and check.
    private static final int DELETE_KEY = 9;
    private static final int CHECK_KEY = 11;

    private final String[] mKeys;
    private String mPin = "";
    private PinLockListener mListener;
    private IndicatorDots mIndicatorDots;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mKeys = new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "\u2190", "0",
                context.getString(android.R.string.ok)};
        setLayoutManager(new GridLayoutManager(context, 3));
        setAdapter(new KeyAdapter());
    }

    public void setPinLockListener(PinLockListener listener) {
        mListener = listener;
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        mIndicatorDots = indicatorDots;
        mIndicatorDots.update(PIN_LENGTH, mPin.length());
    }

    public void resetPinLockView() {
        mPin = "";
        updateDots();
    }

    private void updateDots() {
        if (mIndicatorDots != null) {
            mIndicatorDots.update(PIN_LENGTH, mPin.length());
        }
    }

    private void onKey(int index) {
        if (index == CHECK_KEY) {
            if (mPin.length() == PIN_LENGTH) {
                mListener.onCheckClicked(mPin);
            }
        } else if (index == DELETE_KEY) {
            if (mPin.isEmpty()) {
                return;
            }
            mPin = mPin.substring(0, mPin.length() - 1);
            updateDots();
            mListener.onPinChange(mPin.length(), mPin);
            if (mPin.isEmpty()) {
                mListener.onEmpty();
            }
        } else if (mPin.length() < PIN_LENGTH) {
            mPin += mKeys[index];
            updateDots();
            mListener.onPinChange(mPin.length(), mPin);
            if (mPin.length() == PIN_LENGTH) {
                mListener.onComplete(mPin);
            }
        }
    }

    private class KeyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Button key = new Button(parent.getContext());
            key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            key.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(key) { };
            key.setOnClickListener(v -> onKey(holder.getAbsoluteAdapterPosition()));
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((Button) holder.itemView).setText(mKeys[position]);
        }

        @Override
        public int getItemCount() {
            return mKeys.length;
        }
    }
}
