/*
 * Leaves paging off, so pages stay stacked at the centre; pages a width or more away are already
 * transparent from the base reset.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class FadePageTransformer extends ABaseTransformer {
	@Override
	protected void onTransform(View page, float position) {
		// Pages stay at the centre and cross-fade: at position 0.3 the coming page is 70% opaque.
		if (position > -1f && position < 1f) {
			page.setAlpha(1f - Math.abs(position));
		}
	}
}
