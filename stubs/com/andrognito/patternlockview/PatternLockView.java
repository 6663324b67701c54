/*
 * Stand-in for the PatternLockView library's PatternLockView: a 3x3 grid of dots. Touch draws a
 * path through the dots (a dot passed over between two chosen ones joins the path too), and the
 * listeners hear of the start, each added dot, the finished pattern and its clearing.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    private static final int SIZE = 3;

    /** One dot of the grid. */
    public static class Dot {
        private final int mRow;
        private final int mColumn;

        private Dot(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }
    }

    private final Dot[][] mDots = new Dot[SIZE][SIZE];
    private final ArrayList<Dot> mPattern = new ArrayList<>();
    private final ArrayList<PatternLockViewListener> mListeners = new ArrayList<>();
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDrawing;
    private float mTouchX;
    private float mTouchY;

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                mDots[row][column] = new Dot(row, column);
            }
        }

        TypedArray a = context.obtainStyledAttributes(
                new int[] {android.R.attr.textColorPrimary, android.R.attr.colorAccent});
        mDotPaint.setColor(a.getColor(0, Color.GRAY));
        mPathPaint.setColor(a.getColor(1, Color.BLUE));
        a.recycle();
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        mListeners.add(listener);
    }

    public void clearPattern() {
        mPattern.clear();
        invalidate();
        for (PatternLockViewListener listener : mListeners) {
            listener.onCleared();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square, 280dp unless the parent decides.
        int size = Math.round(280 * getResources().getDisplayMetrics().density);
        size = Math.min(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / (float) SIZE;
    }

    private float centerOf(int rowOrColumn) {
        return (rowOrColumn + 0.5f) * cellSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        for (int i = 1; i < mPattern.size(); i++) {
            Dot from = mPattern.get(i - 1);
            Dot to = mPattern.get(i);
            canvas.drawLine(centerOf(from.mColumn), centerOf(from.mRow), centerOf(to.mColumn), centerOf(to.mRow),
                    mPathPaint);
        }
        if (mDrawing && !mPattern.isEmpty()) {
            Dot last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerOf(last.mColumn), centerOf(last.mRow), mTouchX, mTouchY, mPathPaint);
        }

        for (Dot[] row : mDots) {
            for (Dot dot : row) {
                boolean chosen = mPattern.contains(dot);
                canvas.drawCircle(centerOf(dot.mColumn), centerOf(dot.mRow), cell * (chosen ? 0.12f : 0.07f),
                        chosen ? mPathPaint : mDotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mTouchX = event.getX();
        mTouchY = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (!mPattern.isEmpty()) {
                    clearPattern();
                }
                mDrawing = true;
                addDotAt(mTouchX, mTouchY);
                break;
            case MotionEvent.ACTION_MOVE:
                addDotAt(mTouchX, mTouchY);
                break;
            case MotionEvent.ACTION_UP:
                mDrawing = false;
                if (!mPattern.isEmpty()) {
                    List<Dot> pattern = new ArrayList<>(mPattern);
                    for (PatternLockViewListener listener : mListeners) {
                        listener.onComplete(pattern);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mDrawing = false;
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    /** Adds the dot under (x, y) if it is not in the pattern yet, after a dot it jumped over. */
    private void addDotAt(float x, float y) {
        float cell = cellSize();
        int column = (int) (x / cell);
        int row = (int) (y / cell);
        if (x < 0 || y < 0 || column >= SIZE || row >= SIZE
                || Math.hypot(x - centerOf(column), y - centerOf(row)) > cell * 0.35f) {
            return;
        }
        Dot dot = mDots[row][column];
        if (mPattern.contains(dot)) {
            return;
        }

        if (!mPattern.isEmpty()) {
            Dot last = mPattern.get(mPattern.size() - 1);
            if ((row - last.mRow) % 2 == 0 && (column - last.mColumn) % 2 == 0) {
                Dot between = mDots[(row + last.mRow) / 2][(column + last.mColumn) / 2];
                if (!mPattern.contains(between)) {
                    add(between);
                }
            }
        }
        add(dot);
    }

    private void add(Dot dot) {
        mPattern.add(dot);
        List<Dot> progress = new ArrayList<>(mPattern);
        for (PatternLockViewListener listener : mListeners) {
            if (progress.size() == 1) {
                listener.onStarted();
            }
            listener.onProgress(progress);
        }
    }
}
