/*
 * Keeps normal paging and, for pages within one width of the centre, scales, shifts and fades them
 * together.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class ZoomOutPageTransformer extends ABaseTransformer {
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void onTransform(View page, float position) {
		// Further pages keep the base reset, which leaves them transparent.
		if (position <= -1f || position >= 1f) {
			return;
		}

		// Pages zoom out to 85% and fade to half while sliding. They are pulled in by the room the
		// shrink frees, so neighbouring pages keep touching.
		final float scale = Math.max(MIN_SCALE, 1f - Math.abs(position));
		// Example: a 1000x2000 page at -0.1 has scale 0.9 and margins 50 and 100, so translationX
		// is 0 and alpha is about 0.67.
		final float horizontalMargin = page.getWidth() * (1f - scale) / 2f;
		final float verticalMargin = page.getHeight() * (1f - scale) / 2f;
		page.setTranslationX(position < 0f ? horizontalMargin - verticalMargin / 2f : -horizontalMargin + verticalMargin / 2f);
		page.setScaleX(scale);
		page.setScaleY(scale);
		page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1f - MIN_SCALE) * (1f - MIN_ALPHA));
	}
}
