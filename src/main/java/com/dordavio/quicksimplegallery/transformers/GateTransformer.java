/*
 * Leaves paging off, so only each page's turn about its edge changes.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class GateTransformer extends ABaseTransformer {
	@Override
	protected void onTransform(View page, float position) {
		// Pages stay at the centre and swing like the wings of a gate: the leaving page on its left
		// edge, the coming page on its right edge, each a quarter turn when a page away.
		if (position < 0f) {
			page.setPivotX(0f);
			page.setRotationY(90f * position);
		} else {
			page.setPivotX(page.getWidth());
			// Position 0 lands here with no turn, so the shown page stays flat.
			page.setRotationY(-90f * position);
		}
	}
}
