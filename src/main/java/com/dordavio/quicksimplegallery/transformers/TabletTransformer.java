/*
 * Keeps normal paging and turns pages about the vertical centre pivot the base reset sets.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class TabletTransformer extends ABaseTransformer {
	/**
	 * Example: at position 0.5 the page turns -15 degrees; the clamp stops it at 30 either way.
	 */
	private static final float MAX_ROTATION = 30f;

	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void onTransform(View page, float position) {
		// Sliding pages turn about their vertical centre line like panels on a tilted tablet: the
		// leaving page faces right, the coming page faces left, 30 degrees at one page away.
		page.setRotationY(-MAX_ROTATION * Math.max(-1f, Math.min(1f, position)));
	}
}
