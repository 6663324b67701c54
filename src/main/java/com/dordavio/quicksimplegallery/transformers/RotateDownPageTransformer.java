/*
 * Keeps normal paging and tilts each sliding page about its bottom centre by 15 degrees per page
 * width.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class RotateDownPageTransformer extends ABaseTransformer {
	private static final float ROT_MOD = 15f;

	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void onTransform(View page, float position) {
		// The mirror of RotateUpTransformer: with a bottom-centre pivot, position 1 tilts the page
		// to +15 degrees and position -1 to -15.
		page.setPivotX(page.getWidth() * 0.5f);
		page.setPivotY(page.getHeight());
		// At position 0 the tilt is zero, so the shown page stands upright.
		page.setRotation(ROT_MOD * position);
	}
}
