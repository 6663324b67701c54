/*
 * Animates an image after a pan: a fling along one axis decays with friction, then a spring
 * settles the image so its edges meet the screen bounds or, when it is smaller than the screen, so
 * it sits centred. Each instance owns one axis, horizontal or vertical, and two can be paired
 * through setOrthogonalAnimator so that each frame writes both axes into the shared item matrix.
 * Every frame rebuilds the item's matrix from the matrix saved at construction plus the fling and
 * spring offsets, then invalidates the view. Ending either phase adds its offset to the item's
 * savedMatrix, and the view's animation type becomes NONE once nothing remains to run.
 */
package com.dordavio.quicksimplegallery.imageViewerAnimation;

import android.graphics.Matrix;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.views.MyImageView;

public class ImageViewFlingAndSpringAnimator extends ImageViewerAnimationBase {

    /**
     * The fling or spring currently running, or null when neither is; stopAnimation cancels it and
     * each end listener clears it.
     */
    DynamicAnimation mAnimation = null;
    MyImageView mImageView;

    int mScreenWidth;
    int mScreenHeight;
    boolean mIsHorizontal;
    /**
     * Pixel bounds along the animated axis that the image's leading and trailing edges are held
     * to; set by fling and read by spring.
     */
    int mBorderOne;
    int mBorderTwo;
    /**
     * Latest value of whichever phase is running; when that phase ends it is added to the item's
     * savedMatrix and reset to 0.
     */
    float mAnimationValue;
    ImageAdapterItem mImageItem;
    /**
     * Animator for the other axis, whose offset is copied into each frame so that this animator's
     * matrix rewrite keeps the other axis's motion.
     */
    ImageViewFlingAndSpringAnimator mOrthogonalAnimator;
    /**
     * Every frame starts from this matrix, so the offsets are absolute from construction rather
     * than added frame after frame.
     */
    Matrix mSavedMatrix = new Matrix();
    /**
     * Offsets of the two phases along this axis; their sum is the total displacement from
     * mSavedMatrix.
     */
    float mLastFlingAnimatedValue = 0;
    float mLastSpringAnimatedValue = 0;
    /**
     * True only during the cancel in stopAnimation, so the fling's end listener does not start a
     * spring.
     */
    boolean mStopRequested = false;

    public ImageViewFlingAndSpringAnimator(MyImageView imageView, int screenWidth,
                                           int screenHeight, boolean isHorizontal,
                                           ImageAdapterItem imageAdapterItem) {
        mImageView = imageView;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mIsHorizontal = isHorizontal;
        mImageItem = imageAdapterItem;
        // Matrix.set copies the values, so later edits to the item matrix leave this baseline
        // unchanged.
        mSavedMatrix.set(imageAdapterItem.matrix);
    }

    /**
     * animate the imageView with fling and spring
     */
    public void animateWithFlingAndSpring(float velocity) {
        fling(velocity);
    }

    /**
     * fixes the saved matrix
     */
    public void fixMatrix(int bitmapWidth, int decodedWidth) {
        // Adjusts only mSavedMatrix, so the change shows on the next animation frame, which
        // rebuilds the item matrix from it.
        CommonFunctions.fixMatrix(bitmapWidth, decodedWidth, mSavedMatrix);
    }

    /**
     * fling this component
     */
    public void fling(float velocity) {
        // Without a bitmap there are no sizes to bound against, so no fling starts and mAnimation
        // keeps its previous value.
        float scale = CommonFunctions.getScale(mImageItem.matrix);
        if (mImageView.mImageManager.getImageBitmap(mImageItem) == null) {
            return;
        }
        float width = mImageView.mImageManager.getBitmapWidth(mImageItem) * scale;
        float height = mImageView.mImageManager.getBitmapHeight(mImageItem) * scale;
        // When the scaled image is wider (or taller) than the screen, the borders are the screen
        // edges; otherwise they frame a centred image. For example, screen 1080 and width 600 give
        // 240 and 840.
        if (mIsHorizontal) {
            if (width > mScreenWidth) {
                mBorderOne = 0;
                mBorderTwo = mScreenWidth;
            } else {
                mBorderOne = (int)(mScreenWidth / 2 - width / 2);
                mBorderTwo = (int)(mScreenWidth / 2 + width / 2);
            }
        } else {
            if (height > mScreenHeight) {
                mBorderOne = 0;
                mBorderTwo = mScreenHeight;
            } else {
                mBorderOne = (int)(mScreenHeight / 2 - height / 2);
                mBorderTwo = (int)(mScreenHeight / 2 + height / 2);
            }
        }

        // Scaled size along the animated axis, used to find the trailing edge from the leading
        // edge.
        final int bitmapScaledSize = (int) (mIsHorizontal ? width : height);

        FloatValueHolder floatValueHolder = new FloatValueHolder();
        final FlingAnimation flingAnimation = new FlingAnimation(floatValueHolder);
        // A new FloatValueHolder starts at 0, so the fling value is a displacement from
        // mSavedMatrix.
        flingAnimation.setStartVelocity(velocity)
                .setFriction(1.5f);

        flingAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            @Override
            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                mAnimationValue = value;
                float xTrans = 0;
                float yTrans = 0;
                if (mIsHorizontal) {
                    mLastFlingAnimatedValue = value;
                    // The own axis gets the fling plus any earlier spring offset; the other axis
                    // repeats the paired animator's offset, or 0 when unpaired.
                    xTrans = mLastFlingAnimatedValue + mLastSpringAnimatedValue;
                    if (mOrthogonalAnimator == null) {
                        yTrans = 0;
                    } else {
                        yTrans = mOrthogonalAnimator.getLastAnimatedValue();
                    }
                } else {
                    mLastFlingAnimatedValue = value;
                    yTrans = mLastFlingAnimatedValue + mLastSpringAnimatedValue;
                    if (mOrthogonalAnimator == null) {
                        xTrans = 0;
                    } else {
                        xTrans = mOrthogonalAnimator.getLastAnimatedValue();
                    }
                }
                // Reset, then translate, so each frame places the image absolutely instead of
                // adding to the previous frame.
                mImageItem.matrix.set(mSavedMatrix);
                mImageItem.matrix.postTranslate(xTrans, yTrans);
                float xTransFixedAfterRotation = CommonFunctions.getXTransFixedAfterRotation(mImageItem.getRotationInImageViewer(), mImageItem.matrix, width);
                float yTransFixedAfterRotation = CommonFunctions.getYTransFixedAfterRotation(mImageItem.getRotationInImageViewer(), mImageItem.matrix, height);
                float fixedTrans = mIsHorizontal ? xTransFixedAfterRotation : yTransFixedAfterRotation;
                // Stop the fling once the leading edge passes mBorderOne or the trailing edge
                // comes inside mBorderTwo. For example, with border 0, a position of 20 cancels.
                // Cancel runs the end listener, which springs back with the velocity at that
                // moment.
                if (fixedTrans > mBorderOne) {
                    flingAnimation.cancel();
                }
                if (fixedTrans + bitmapScaledSize < mBorderTwo) {
                    flingAnimation.cancel();
                }

                mImageView.invalidate();

            }
        });
        flingAnimation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                // Commit the fling offset into the item's savedMatrix before the spring, which
                // starts its own value from 0.
                mAnimation = null;
                if (mIsHorizontal) {
                    mImageItem.savedMatrix.postTranslate(mAnimationValue, 0);
                } else {
                    mImageItem.savedMatrix.postTranslate(0, mAnimationValue);
                }
                mAnimationValue = 0;
                if (mStopRequested) {
                    mImageView.mAnimationType = Globals.AnimationType.NONE;
                    return;
                }
                // The spring starts with the fling's end velocity, which is non-zero when the
                // fling was cancelled at a border.
                spring(velocity);
            }
        });
        mAnimation = flingAnimation;
        flingAnimation.start();
    }

    /**
     * gets the last animated value
     */
    public float getLastAnimatedValue() {
        // Total offset along this axis, read by the paired animator on each of its frames.
        return mLastFlingAnimatedValue + mLastSpringAnimatedValue;
    }

    /**
     * sets the orthogonal animator for this animator
     */
    public void setOrthogonalAnimator(ImageViewFlingAndSpringAnimator animator) {
        mOrthogonalAnimator = animator;
    }

    /**
     * spring to edges
     */
    public void spring(float velocity) {
        FloatValueHolder floatValueHolder = new FloatValueHolder();
        final SpringAnimation springAnimation = new SpringAnimation(floatValueHolder);

        SpringForce springForce = new SpringForce();
        springForce.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
        springForce.setStiffness(SpringForce.STIFFNESS_LOW);
        springAnimation.setSpring(springForce);
        // The spring value is added onto mLastFlingAnimatedValue, so the spring moves the image
        // from where the fling left it.
        springAnimation.setStartValue(0);
        springAnimation.setStartVelocity(velocity);

        springAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            @Override
            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                mAnimationValue = value;

                float xTrans = 0;
                float yTrans = 0;
                if (mIsHorizontal) {
                    mLastSpringAnimatedValue = value;
                    xTrans = mLastSpringAnimatedValue + mLastFlingAnimatedValue;
                    if (mOrthogonalAnimator == null){
                        yTrans = 0;
                    } else {
                        yTrans = mOrthogonalAnimator.getLastAnimatedValue();
                    }
                } else {
                    mLastSpringAnimatedValue = value;
                    yTrans = mLastSpringAnimatedValue + mLastFlingAnimatedValue;
                    if (mOrthogonalAnimator == null){
                        xTrans = 0;
                    } else {
                        xTrans = mOrthogonalAnimator.getLastAnimatedValue();
                    }
                }

                mImageItem.matrix.set(mSavedMatrix);
                mImageItem.matrix.postTranslate(xTrans, yTrans);

                mImageView.invalidate();
            }
        });
        springAnimation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                if (mIsHorizontal) {
                    mImageItem.savedMatrix.postTranslate(mAnimationValue, 0);
                } else {
                    mImageItem.savedMatrix.postTranslate(0, mAnimationValue);
                }
                mAnimationValue = 0;
                mAnimation = null;
                mImageView.mAnimationType = Globals.AnimationType.NONE;
            }
        });

        // Position of the image as the fling left it, measured after rotation; finalPosition is
        // the spring offset that brings an edge back to its border.
        final float scale = CommonFunctions.getScale(mImageItem.matrix);
        final int bitmapWidth = mImageView.mImageManager.getBitmapWidth(mImageItem);
        final int bitmapHeight = mImageView.mImageManager.getBitmapHeight(mImageItem);
        final int scaledWidth = (int)(bitmapWidth * scale);
        final int scaledHeight = (int)(bitmapHeight * scale);
        final float xTrans = CommonFunctions.getXTransFixedAfterRotation(mImageItem.getRotationInImageViewer(), mImageItem.matrix, scaledWidth);
        final float yTrans = CommonFunctions.getYTransFixedAfterRotation(mImageItem.getRotationInImageViewer(), mImageItem.matrix, scaledHeight);
        float finalPosition = 0;
        // For a larger image, pull the leading edge back to 0 or push the trailing edge out to
        // mBorderTwo. With screen 1080 and width 2000, a position of 50 gives -50. At -1000 the
        // trailing edge sits at 1000, so the target is -(2000 - 1080 - 1000) = 80. For a smaller
        // image, the offset recentres it: border 240 at 300 gives -60.
        if (mIsHorizontal) {
            if (scaledWidth > mScreenWidth) {
                if (xTrans > mBorderOne) {
                    finalPosition = -xTrans;
                } else {
                    finalPosition = 0;
                }
                if (scaledWidth + xTrans < mBorderTwo) {
                    finalPosition = -(scaledWidth-mBorderTwo+xTrans);
                }
            } else {
                finalPosition = mBorderOne - xTrans;
            }
        } else {
            if (scaledHeight > mScreenHeight) {
                if (yTrans > mBorderOne) {
                    finalPosition = -yTrans;
                } else {
                    finalPosition = 0;
                }
                if (scaledHeight + yTrans < mBorderTwo) {
                    finalPosition = -(scaledHeight-mBorderTwo+yTrans);
                }
            } else {
                finalPosition = mBorderOne - yTrans;
            }
        }

        // A zero target means the image already sits within its borders, so no spring runs and the
        // animation ends at once; animateToFinalPosition both sets the target and starts the
        // spring.
        if (finalPosition != 0) {
            springAnimation.animateToFinalPosition(finalPosition);
            mAnimation = springAnimation;
        } else {
            mImageView.mAnimationType = Globals.AnimationType.NONE;
        }
    }

    @Override
    public void stopAnimation() {
        // On a fling, cancel() fires the end listener, which skips the spring while a stop is requested.
        if (mAnimation != null) {
            // The flag can be cleared right after cancel because the end listener runs inside
            // cancel(). A cancelled spring's listener commits its offset and sets the animation
            // type to NONE.
            mStopRequested = true;
            mAnimation.cancel();
            mStopRequested = false;
        }
    }
}
