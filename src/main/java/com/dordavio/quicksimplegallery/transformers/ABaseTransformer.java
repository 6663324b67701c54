/*
 * ViewPager calls transformPage for each attached page on every scroll step, and the template
 * resets the page, applies the subclass effect, then runs the post hook. Because the reset comes
 * first, a subclass sets only the properties it changes, and all others are back at their plain
 * values.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Base of the viewer's page transitions. Each call first resets the page to its plain state, then
 * lets the subclass apply its effect, then runs the post step.
 */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View page, float position) {
		onPreTransform(page, position);
		onTransform(page, position);
		onPostTransform(page, position);
	}

	/**
	 * position is the page's offset from the centre in page widths: 0 is the shown page, -1 the
	 * page just left of it and 1 the page just right of it.
	 */
	protected abstract void onTransform(View page, float position);

	/**
	 * With paging off, every page is held at the centre against the pager's scroll, so only the
	 * effect moves it.
	 */
	protected boolean isPagingEnabled() {
		return false;
	}

	/**
	 * Undoes what an earlier transition may have left on the page. Pages a full width or more
	 * away are made transparent, so pages held at the centre do not show through.
	 */
	protected void onPreTransform(View page, float position) {
		final float width = page.getWidth();

		page.setRotation(0f);
		page.setRotationX(0f);
		page.setRotationY(0f);
		page.setScaleX(1f);
		page.setScaleY(1f);
		page.setPivotX(width * 0.5f);
		page.setPivotY(page.getHeight() * 0.5f);
		page.setTranslationY(0f);
		// Example: a 1000-pixel page at position 0.5 gets translationX -500, which cancels the
		// pager's offset so the page stays centred.
		page.setTranslationX(isPagingEnabled() ? 0f : -width * position);
		page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
		page.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing here; a subclass overrides it to act after its effect.
	 */
	protected void onPostTransform(View page, float position) {
	}
}
