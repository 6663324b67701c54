/*
 * Applies its effect only between positions -1 and 0; the coming page and pages further away keep
 * the plain slide the base reset leaves.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class ForegroundToBackgroundTransformer extends ABaseTransformer {
	private static final float MIN_SCALE = 0.5f;

	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void onTransform(View page, float position) {
		// The leaving page stays at the centre and sinks into the background, shrinking to half
		// and fading, while the coming page slides in. Example: at -0.5 it is 75% size, 50% opaque.
		if (position < 0f && position > -1f) {
			// Scale falls from 1 at position 0 to 0.5 at -1, about the centre pivot.
			final float scale = 1f + (1f - MIN_SCALE) * position;
			page.setTranslationX(-page.getWidth() * position);
			page.setScaleX(scale);
			page.setScaleY(scale);
			page.setAlpha(1f + position);
		}
	}
}
