/*
 * Leaves paging off and turns pages 90 degrees per page width about the bottom centre.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class FanTransformer extends ABaseTransformer {
	private static final float MAX_ROTATION = 90f;

	@Override
	protected void onTransform(View page, float position) {
		// Pages stay at the centre and turn about their bottom centre like the blades of a fan:
		// the leaving page swings down to the left and the coming one rises from the right.
		page.setPivotX(page.getWidth() * 0.5f);
		page.setPivotY(page.getHeight());
		// Example: at position -0.5 the leaving page is turned -45 degrees.
		page.setRotation(MAX_ROTATION * position);
	}
}
