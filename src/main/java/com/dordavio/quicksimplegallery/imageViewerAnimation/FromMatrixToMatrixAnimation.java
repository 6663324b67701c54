/*
 * Moves an image item's transform from a start matrix to an end matrix. One ValueAnimator runs
 * from 0 to 1, and on each frame the nine matrix values are blended linearly, written into the
 * item's matrix, and the view is redrawn. At the end the item takes the exact end values, the
 * view's animation type is cleared, the view is optionally recentred on an index, and it is
 * notified. Callers may change the duration, interpolator, matrices or extra listener before
 * calling animate. stopAnimation discards the animator, so each instance serves a single run.
 */
package com.dordavio.quicksimplegallery.imageViewerAnimation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.interfaces.AnimatedImageView;

public class FromMatrixToMatrixAnimation extends ImageViewerAnimationBase {

	ValueAnimator mValueAnimator = null;
	
	Matrix mStartMatrix = new Matrix();
	Matrix mEndMatrix = new Matrix();
	
	Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
	
	public interface AdditionalAnimationUpdatedListener {
		public void animationUpdated(float aAnimatedValue);
	}
	
	AdditionalAnimationUpdatedListener mAnimationUpdatedListener;
	
	public FromMatrixToMatrixAnimation(Matrix aStartMatrix, final Matrix aEndMatrix,
			final ImageAdapterItem aItem,
			final AnimatedImageView aAnimatedImageView,
			final int aCenterIndexOnEnd
			) {
		
		
		// Copies the given matrices so that later changes by the caller do not alter the
		// animation.
		mStartMatrix.set(aStartMatrix);
		mEndMatrix.set(aEndMatrix);
		
		mStartMatrix.getValues(mStartMatrixValues);
		mEndMatrix.getValues(mEndMatrixValues);
		
		// A single value gives an animation from 0 to that value, so the animated value serves as
		// the blend fraction.
		mValueAnimator = ValueAnimator.ofFloat(1);

		mValueAnimator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {

				super.onAnimationEnd(animation);

				// ValueAnimator also reports the end after cancel(), so a stopped animation still
				// jumps the item to the end matrix.
				aItem.matrix.setValues(mEndMatrixValues);
				
				aAnimatedImageView.invalidateView();
				
				aAnimatedImageView.setAnimationType(Globals.AnimationType.NONE);

				// -1 means the view is not recentred.
				if (aCenterIndexOnEnd != -1) {
					aAnimatedImageView.centerOnIndex(aCenterIndexOnEnd);
				}
				
				aAnimatedImageView.onAnimationEnd();
			}

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);

			}

		});

		mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = ((Float) (animation.getAnimatedValue()))
						.floatValue();

				// Linear blend per element; for example, a start scale of 1 and an end scale of 3
				// at a value of 0.5 give 2. The interpolator shapes only how the value moves over
				// time.
				for (int i = 0; i < 9; i++) {
					mTempMatrixValues[i] = mStartMatrixValues[i]
							+ ((mEndMatrixValues[i] - mStartMatrixValues[i]) * value);
				}
				
				// this is used if we want to animate another property.
				if (mAnimationUpdatedListener != null) {
					mAnimationUpdatedListener.animationUpdated(value);
				}
				
				aItem.matrix.setValues(mTempMatrixValues);
				
				aAnimatedImageView.invalidateView();
			}
		});
		
		mValueAnimator.setDuration(CommonFunctions.getFromMatrixToMatrixDuration());
		mValueAnimator.setInterpolator(mInterpolator);
		
	}

	public void animate() {
		mValueAnimator.start();
	}
	
	/**
	 * The update listener reads the value arrays, not the matrices, so they are refreshed here;
	 * call this before animate for the change to take effect.
	 */
	public void fixMatrices(int aBitmapWidth, int aDecodedWidth) {
		
		CommonFunctions.fixMatrix(aBitmapWidth, aDecodedWidth, mStartMatrix);
		CommonFunctions.fixMatrix(aBitmapWidth, aDecodedWidth, mEndMatrix);
		
		mStartMatrix.getValues(mStartMatrixValues);
		mEndMatrix.getValues(mEndMatrixValues);
		
	}
	
	public void setDuration(int aDuration) {
		mValueAnimator.setDuration(aDuration);
	}

	public void setInterpolator(Interpolator aInterpolator) {
		mValueAnimator.setInterpolator(aInterpolator);
	}
	
	@Override
	public void stopAnimation() {
		if (mValueAnimator != null) {
			
			mValueAnimator.cancel();
		}
		mValueAnimator = null;
	}

	public void setAdditionalAnimationUpdatedListener(
			AdditionalAnimationUpdatedListener aAnimationUpdatedListener) {
		
		mAnimationUpdatedListener = aAnimationUpdatedListener;
		
	}
}
