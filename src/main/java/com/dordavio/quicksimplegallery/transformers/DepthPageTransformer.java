/*
 * Keeps normal paging for all pages except one coming in from the right.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class DepthPageTransformer extends ABaseTransformer {
	private static final float MIN_SCALE = 0.75f;

	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void onTransform(View page, float position) {
		// The left page slides away as usual. The right page waits behind it at the centre and
		// comes forward, growing from 75% and fading in.
		if (position > 0f && position < 1f) {
			// Example: at position 0.4 the page is moved back 40% of its width, scaled to 90% and
			// 60% opaque.
			final float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
			page.setTranslationX(-page.getWidth() * position);
			page.setScaleX(scale);
			page.setScaleY(scale);
			page.setAlpha(1f - position);
		}
	}
}
