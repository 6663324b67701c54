/*
 * Swings each page from its top-centre point, tilting 15 degrees per unit of position; pages to
 * the right tilt counter-clockwise.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class RotateUpTransformer extends ABaseTransformer {
	private static final float ROT_MOD = -15f;

	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void onTransform(View view, float position) {
		final float width = view.getWidth();

		view.setPivotX(width * 0.5f);
		view.setPivotY(0f);
		view.setTranslationX(0f);
		view.setRotation(ROT_MOD * position);
	}
}
