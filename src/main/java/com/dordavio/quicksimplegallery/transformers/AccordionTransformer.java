/*
 * Leaves paging off, so both pages stay over each other at the centre and only their horizontal
 * scale about the chosen edge changes.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class AccordionTransformer extends ABaseTransformer {
	@Override
	protected void onTransform(View page, float position) {
		// The leaving page folds towards its left edge while the coming page unfolds from its
		// right edge. Example: at position -0.25 the left page is 75% wide.
		page.setPivotX(position < 0f ? 0f : page.getWidth());
		page.setScaleX(position < 0f ? 1f + position : 1f - position);
	}
}
