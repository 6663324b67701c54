/*
 * Turns each page about its vertical axis by 90 degrees per unit of position, pivoting on the edge
 * it shares with the neighbouring page.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class CubeOutTransformer extends ABaseTransformer {
	@Override
	public boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void onTransform(View page, float position) {
		page.setPivotX(position < 0f ? page.getWidth() : 0f);
		page.setPivotY(page.getHeight() * 0.5f);
		page.setRotationY(90f * position);
	}
}
