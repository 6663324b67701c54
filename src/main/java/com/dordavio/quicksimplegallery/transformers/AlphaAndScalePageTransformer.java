/*
 * Keeps normal paging and scales each page uniformly about the centre pivot set by the base reset.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class AlphaAndScalePageTransformer extends ABaseTransformer {
	private static final float MIN_SCALE = 0.8f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void onTransform(View page, float position) {
		// Sliding pages shrink to 80% and fade to half at one page away. Example: at position 0.5
		// the page is at 90% size and 75% opacity.
		final float closeness = 1f - Math.min(1f, Math.abs(position));
		final float scale = MIN_SCALE + (1f - MIN_SCALE) * closeness;
		page.setScaleX(scale);
		page.setScaleY(scale);
		page.setAlpha(MIN_ALPHA + (1f - MIN_ALPHA) * closeness);
	}
}
