/*
 * Gives animations in this package three shared nine-value matrix buffers and requires each to
 * support stopAnimation.
 */
package com.dordavio.quicksimplegallery.imageViewerAnimation;

/**
 * Base of the image viewer's animations. The arrays hold the nine values of a Matrix: the start,
 * the end, and the frame being built between them.
 */
public abstract class ImageViewerAnimationBase {

	float[] mStartMatrixValues = new float[9];
	float[] mEndMatrixValues = new float[9];
	float[] mTempMatrixValues = new float[9];

	public abstract void stopAnimation();
}
