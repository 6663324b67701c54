/*
 * Keeps normal paging and scales pages within one width of the centre about their inner edge;
 * further pages are left as the base reset set them.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class ZoomOutSlideTransformer extends ABaseTransformer {
	private static final float MIN_SCALE = 0.7f;

	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void onTransform(View page, float position) {
		if (position <= -1f || position >= 1f) {
			return;
		}

		// Pages zoom out to 70% as soon as the swipe starts and slide at that size, then zoom back
		// in at the centre. Both pages reach the small size by a third of a page, so the middle of
		// the swipe shows two small pages side by side.
		final float scale = Math.max(MIN_SCALE, 1f - 0.9f * Math.abs(position));
		// Example: at position 0.2 the scale is 1 - 0.18 = 0.82, about the page's left edge.
		page.setPivotX(position < 0f ? page.getWidth() : 0f);
		page.setScaleX(scale);
		page.setScaleY(scale);
	}
}
