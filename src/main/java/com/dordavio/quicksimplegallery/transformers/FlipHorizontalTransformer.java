/*
 * Flips each page about its vertical centre line by 180 degrees per unit of position, hiding it
 * once it has turned past edge-on.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class FlipHorizontalTransformer extends ABaseTransformer {
	@Override
	protected void onPostTransform(View page, float position) {
		super.onPostTransform(page, position);
		// Only the page within half a page of centre is shown; e.g. position 0.6 gives a 108
		// degree turn, and that page is hidden.
		if (position > -0.5f && position < 0.5f) {
			page.setVisibility(View.VISIBLE);
		} else {
			page.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onTransform(View page, float position) {
		final float rotation = 180f * position;
		page.setAlpha(rotation <= 90f && rotation >= -90f ? 1f : 0f);
		page.setPivotX(page.getWidth() * 0.5f);
		page.setPivotY(page.getHeight() * 0.5f);
		page.setRotationY(rotation);
	}
}
