/*
 * With paging on, the base reset leaves translation at zero, so pages keep the pager's own slide.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

/**
 * The plain slide: pages move with the finger and nothing else changes.
 */
public class SimpleTransformer extends ABaseTransformer {
	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void onTransform(View page, float position) {
	}
}
