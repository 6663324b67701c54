/*
 * Keeps normal paging and scales each page on both axes by one minus its distance from the centre.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class ScaleInOutTransformer extends ABaseTransformer {
	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void onTransform(View page, float position) {
		// Sliding pages scale about their inner edge: the leaving page shrinks away, the coming
		// page grows in. Example: at position 0.25 the coming page is at 75% size.
		final float scale = position < 0f ? 1f + position : 1f - position;
		// Position 0 takes the right-edge pivot at scale 1, so the shown page is unchanged.
		page.setPivotX(position < 0f ? 0f : page.getWidth());
		page.setScaleX(scale);
		page.setScaleY(scale);
	}
}
