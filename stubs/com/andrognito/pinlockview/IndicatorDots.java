/* Stand-in for the PinLockView library's IndicatorDots: a row of dots, one filled per entered digit. */
package com.andrognito.pinlockview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {
    private final int mColor;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        mColor = a.getColor(0, Color.GRAY);
        a.recycle();
    }

    /** Shows pinLength dots, the first filled ones filled. */
    void update(int pinLength, int filled) {
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(14 * density);

        while (getChildCount() < pinLength) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, size / 2, size / 2, size / 2);
            addView(new View(getContext()), params);
        }

        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setStroke(Math.round(2 * density), mColor);
            dot.setColor(i < filled ? mColor : Color.TRANSPARENT);
            getChildAt(i).setBackground(dot);
        }
    }
}
