/*
 * Animates an EditImageView's image along one axis after a drag. First a friction fling runs,
 * stopping early once an image edge crosses the allowed borders. Then a critically damped spring
 * pulls the image back inside those borders. Both animations drive a 0-based offset that is
 * applied on top of the view's mSavedMatrix each frame to produce mCurrentMatrix. When an
 * animation ends, the final offset is baked into mSavedMatrix. mAnimation tracks whichever
 * animation is running so stopAnimation can cancel it.
 */
package com.dordavio.quicksimplegallery.classes;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.dordavio.quicksimplegallery.views.EditImageView;

public class ImageFlingAndSpringAnimator {

    EditImageView mEditImageView;
    int mScreenWidth;
    int mScreenHeight;
    boolean mIsHorizontal;
    /**
     * Scratch buffer reused by the matrix getters; each call overwrites it.
     */
    float[] mValues = new float[9];
    /**
     * Latest animation offset relative to mSavedMatrix, folded into that matrix when an animation
     * ends.
     */
    float mAnimationValue;
    /**
     * Allowed edge range along the animated axis in screen pixels, computed by fling and reused by
     * spring.
     */
    int mBorderOne;
    int mBorderTwo;
    DynamicAnimation mAnimation = null;
    Rect mGridViewRect = null;
    public ImageFlingAndSpringAnimator(EditImageView editImageView, int  screenWidth, int screenHeight, boolean isHorizontal, Rect gridViewRect) {
        mEditImageView = editImageView;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mIsHorizontal = isHorizontal;
        // The rect is copied, so later changes to the caller's Rect do not affect this instance.
        if(gridViewRect!=null) {
            mGridViewRect = new Rect();
            mGridViewRect.set(gridViewRect);
        }
    }

    public void animateWithFlingAndSpring(float velocity) {
        fling(velocity);
    }

    /**
     * Borders depend on whether the scaled image exceeds the screen on that axis. Example,
     * horizontal with a 1080 screen: an 800 px image at scale 1 is not zoomed, giving borders 140
     * and 940 so it stays centered. A 2000 px image is zoomed, giving borders 0 and 1080, so its
     * left edge must stay at or below 0 and its right edge at or above 1080.
     */
    public void fling(final float velocity) {
        float scale = getMatrixScale(mEditImageView.mCurrentMatrix);
        if(mEditImageView.mBitmap==null)
            return;
        int size = 0;
        if(mIsHorizontal) {
            size = (int) (mEditImageView.mBitmap.getWidth() * scale);
            boolean is_zoomed = size > mScreenWidth;
            if (is_zoomed) {
                mBorderOne = 0;
                mBorderTwo = mScreenWidth;

            } else {
                mBorderOne = mScreenWidth / 2 - size / 2;
                mBorderTwo = mScreenWidth / 2 + size / 2;
            }
        }else {
            size = (int) (mEditImageView.mBitmap.getHeight() * scale);
            boolean is_zoomed = size > mScreenHeight;
            if (is_zoomed) {
                mBorderOne = 0;
                mBorderTwo = mScreenHeight;

            } else {
                mBorderOne = mScreenHeight / 2 - size / 2;
                mBorderTwo = mScreenHeight / 2 + size / 2;
            }

        }

        FloatValueHolder valueHolder = new FloatValueHolder();
        final FlingAnimation flingAnimation = new FlingAnimation(valueHolder);
        // A final copy is needed so the update listener can use the size.
        final int bitmapScaledSize = size;
        flingAnimation.setStartVelocity(velocity)
                .setFriction(0.6f);
        flingAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            @Override
            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                Log.i("BI", "fling value=" + value+", velocity="+velocity);
                float newX ;
                float newY ;
                mAnimationValue  = value;
                if(mIsHorizontal) {
                    float currentTranslationY = getMatrixTranslationY(mEditImageView.mCurrentMatrix);
                    float oldTranslationY = getMatrixTranslationY(mEditImageView.mSavedMatrix);
                    newX = value;
                    newY = currentTranslationY - oldTranslationY;
                }else {
                    float currentTranslationX = getMatrixTranslationX(mEditImageView.mCurrentMatrix);
                    float oldTranslationX = getMatrixTranslationX(mEditImageView.mSavedMatrix);
                    newX = currentTranslationX - oldTranslationX;
                    newY = value;
                }
                mEditImageView.mCurrentMatrix.set(mEditImageView.mSavedMatrix);
                mEditImageView.mCurrentMatrix.postTranslate(newX, newY);
                float translation;
                if(mIsHorizontal) {
                    translation = getMatrixTranslationX(mEditImageView.mCurrentMatrix);
                }else {
                    translation = getMatrixTranslationY(mEditImageView.mCurrentMatrix);
                }
                // The fling stops as soon as the near edge passes mBorderOne or the far edge falls
                // short of mBorderTwo. Example: zoomed horizontally with translation 10 > 0, so it
                // cancels and the spring takes over.
                if (translation>mBorderOne) {
                    Log.i("BI", "cAncel1");
                    flingAnimation.cancel();
                }
                if(translation+bitmapScaledSize<mBorderTwo) {
                    Log.i("BI", "cAncel2");
                    flingAnimation.cancel();
                }
                mEditImageView.invalidate();
            }
        });
        flingAnimation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                mAnimation = null;
                if(mIsHorizontal) {
                    mEditImageView.mSavedMatrix.postTranslate(mAnimationValue, 0);
                }else {
                    mEditImageView.mSavedMatrix.postTranslate(0, mAnimationValue);
                }
                mAnimationValue  = 0;
                spring(velocity);
            }
        });
        mAnimation = flingAnimation;
        flingAnimation.start();
    }

    float getMatrixScale(Matrix matrix) {
        matrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    float getMatrixTranslationX(Matrix matrix) {
        matrix.getValues(mValues);
        return mValues[Matrix.MTRANS_X];
    }
    float getMatrixTranslationY(Matrix matrix) {
        matrix.getValues(mValues);
        return mValues[Matrix.MTRANS_Y];
    }

    /**
     * Assumes a bitmap is present and that fling has already set the borders. The spring starts at
     * offset 0 with the given velocity; damping ratio 1 means no overshoot.
     */
    public void spring(float velocity) {
        FloatValueHolder valueHolder = new FloatValueHolder();
        final SpringAnimation springAnim = new SpringAnimation(valueHolder);
        SpringForce springForce = new SpringForce();
        springForce.setDampingRatio(1f)
                .setStiffness(200f);
        springAnim.setSpring(springForce);
        springAnim.setStartValue(0);
        springAnim.setStartVelocity(velocity);
        springAnim.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            @Override
            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                Log.i("BI", "spring value=" + value+", velocity="+velocity);
                float newX ;
                float newY ;
                mAnimationValue  = value;
                if(mIsHorizontal) {
                    float currentTranslationY = getMatrixTranslationY(mEditImageView.mCurrentMatrix);
                    float oldTranslationY = getMatrixTranslationY(mEditImageView.mSavedMatrix);
                    newX = value;
                    newY = currentTranslationY - oldTranslationY;
                }else {
                    float currentTranslationX = getMatrixTranslationX(mEditImageView.mCurrentMatrix);
                    float oldTranslationX = getMatrixTranslationX(mEditImageView.mSavedMatrix);
                    newX = currentTranslationX - oldTranslationX;
                    newY = value;
                }
                mEditImageView.mCurrentMatrix.set(mEditImageView.mSavedMatrix);
                mEditImageView.mCurrentMatrix.postTranslate(newX, newY);

                mEditImageView.invalidate();
            }
        });
        springAnim.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                // Commits the final spring offset to mSavedMatrix so the next gesture starts from
                // the settled position.
                if(mIsHorizontal) {
                    mEditImageView.mSavedMatrix.postTranslate(mAnimationValue, 0);
                }else {
                    mEditImageView.mSavedMatrix.postTranslate(0, mAnimationValue);
                }
                mAnimationValue  = 0;
                mAnimation = null;
            }
        });

        float scale = getMatrixScale(mEditImageView.mCurrentMatrix);
        int scaledWidth = (int) (mEditImageView.mBitmap.getWidth() * scale);
        int scaledHeight = (int) (mEditImageView.mBitmap.getHeight() * scale);
        float translationX = getMatrixTranslationX(mEditImageView.mCurrentMatrix);
        float translationY = getMatrixTranslationY(mEditImageView.mCurrentMatrix);
        // distance needed to bring the image back inside the borders; 0 means no spring
        float moveToValue = 0;
        if (mIsHorizontal) {
            if (scaledWidth > mScreenWidth) {
                // Example: zoomed with translationX 50 gives -50, bringing the left edge to 0.
                // translationX -1000 with width 2000 and border 1080 leaves the right edge at
                // 1000, giving 80 so that edge reaches 1080.
                if (translationX > mBorderOne) {
                    moveToValue = -translationX;
                }
                if (translationX + scaledWidth < mBorderTwo) {
                    moveToValue = -(translationX + (scaledWidth - mBorderTwo));
                }
            } else {
                // When not zoomed, the image returns to the centered start border. Example: 140 -
                // 200 = -60.
                moveToValue = mBorderOne - translationX;
            }
        }else {
        if (scaledHeight > mScreenHeight) {
            if (translationY > mBorderOne) {
                moveToValue = -translationY;
            }
            if (translationY + scaledHeight < mBorderTwo) {
                moveToValue = -(translationY + (scaledHeight - mBorderTwo));
            }
        } else {
            moveToValue = mBorderOne - translationY;
        }
        }
        // With no correction needed the spring is never started, so its end listener does not run.
        // mAnimation then stays null, as set by the fling's end listener.
        if (moveToValue != 0) {
            Log.i("BI", "movingt to position "+moveToValue);
            // animateToFinalPosition starts the spring if it is not already running.
            springAnim.animateToFinalPosition(moveToValue);
            mAnimation = springAnim;
        }
    }

    /**
     * Cancelling a fling fires its end listener, which still starts a spring back into the
     * borders.
     */
    public void stopAnimation() {
        if(mAnimation!=null)
            mAnimation.cancel();
    }
}
