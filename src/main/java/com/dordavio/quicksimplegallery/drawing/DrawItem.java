/*
 * Abstract base for everything drawn in a list view, holding its rectangles in content
 * coordinates. A BoxAnimator drives the box animation: setAnimationStart and setIsAnimating mark
 * the start, calculateAnimationBox is called with the elapsed time, and finishAnimation snaps to
 * the end. Subclasses override one of the draw methods; by default the three-argument one calls
 * the one-argument one, which draws nothing.
 */
package com.dordavio.quicksimplegallery.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dordavio.quicksimplegallery.classes.AdapterItem;
import com.dordavio.quicksimplegallery.classes.BoxAnimator;
import com.dordavio.quicksimplegallery.interfaces.BoxAnimationInterface;

/**
 * One laid-out element of a list view, in content coordinates: its box, the image part of it, and
 * the state that reordering and box animation need. While mAnimateRect is set, an animation moves
 * bounds and imageBounds from their start rectangles to their end rectangles.
 */
public abstract class DrawItem implements BoxAnimationInterface
{
	public Rect bounds = new Rect();
	public Rect imageBounds = new Rect();
	/**
	 * The grid slot while reordering, which stays put while the item is dragged or animated.
	 */
	public Rect fixedBoundsWhenReordering = new Rect();
	public Rect dragHandleRect = new Rect();
	public Rect beforeDragBounds = new Rect();
	public Rect beforeDragImageBounds = new Rect();
	public Rect startAnimationRect = new Rect();
	public Rect startAnimationImageRect = new Rect();
	public Rect endAnimationRect = new Rect();
	public Rect endAnimationImageRect = new Rect();
	public boolean isDragged = false;
	public boolean mAnimateRect = false;

	/**
	 * Separate from mAnimateRect: this flag is only set through setIsAnimating, while mAnimateRect
	 * says whether the rectangles should move.
	 */
	private boolean mIsAnimating = false;
	private long mAnimationStart = 0;
	/**
	 * 0 until setAnimationLength is called, which makes the animation jump straight to its end.
	 */
	private int mAnimationLength = 0;

	/**
	 * Null for items that show no adapter item, such as headers.
	 */
	public AdapterItem getAdapterItem()
	{
		return null;
	}

	public void draw(Canvas canvas)
	{
	}

	/**
	 * topOffset is the visible top of the view, for items whose drawing depends on scrolling.
	 */
	public void draw(Canvas canvas, Paint paint, int topOffset)
	{
		draw(canvas);
	}

	public void setAnimationLength(int animationLength)
	{
		mAnimationLength = animationLength;
	}

	/**
	 * value is the time in ms since the animation started. Returns true until the boxes reach
	 * their end rectangles.
	 */
	@Override
	public boolean calculateAnimationBox(BoxAnimator boxAnimator, int value)
	{
		// Items without a rectangle animation report themselves as finished at once.
		if (!mAnimateRect)
			return false;

		// Example: start 100, length 200, value 200 gives (200-100)/200 = 0.5. Values before the
		// start clamp to 0 and those past the end clamp to 1.
		float progress = 1f;
		if (mAnimationLength > 0)
			progress = Math.max(0f, Math.min(1f, (value - mAnimationStart) / (float)mAnimationLength));
		// Without an interpolator the motion is linear in time.
		float fraction = boxAnimator.mInterpolator != null ? boxAnimator.mInterpolator.getInterpolation(progress) : progress;

		interpolate(bounds, startAnimationRect, endAnimationRect, fraction);
		interpolate(imageBounds, startAnimationImageRect, endAnimationImageRect, fraction);
		// Bounds are already set at the end rectangles when this first returns false.
		return progress < 1f;
	}

	/**
	 * Leaves the boxes at their end rectangles.
	 */
	@Override
	public void finishAnimation()
	{
		if (mAnimateRect)
		{
			bounds.set(endAnimationRect);
			imageBounds.set(endAnimationImageRect);
			mAnimateRect = false;
		}
		mIsAnimating = false;
	}

	@Override
	public boolean isAnimating()
	{
		return mIsAnimating;
	}

	@Override
	public void setAnimationStart(long animationStart)
	{
		mAnimationStart = animationStart;
	}

	@Override
	public void setIsAnimating(boolean isAnimating)
	{
		mIsAnimating = isAnimating;
	}

	private static void interpolate(Rect result, Rect start, Rect end, float fraction)
	{
		// Each edge moves by its own rounded share. Example: left 0 to 100 at fraction 0.5 gives 0
		// + round(50) = 50.
		result.set(start.left + Math.round((end.left - start.left) * fraction),
				start.top + Math.round((end.top - start.top) * fraction),
				start.right + Math.round((end.right - start.right) * fraction),
				start.bottom + Math.round((end.bottom - start.bottom) * fraction));
	}
}
