/*
 * Pulls every page at a positive position back to the centre, as the base reset does for all pages
 * when paging is off; pages on the left slide normally.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

public class StackTransformer extends ABaseTransformer {
	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void onTransform(View page, float position) {
		// The left page slides off as usual and uncovers the right page, which waits under it at
		// the centre like the next card of a stack.
		if (position > 0f) {
			page.setTranslationX(-page.getWidth() * position);
		}
	}
}
