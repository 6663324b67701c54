/*
 * Moves no page itself: for every registered view id, it looks the view up inside each page passed
 * to transformPage and shifts it sideways by part of the page's offset. Entries are appended
 * through addViewToParallax; registering the same id twice applies both entries, and the later
 * one's shift wins.
 */
package com.dordavio.quicksimplegallery.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Pages slide as usual, and chosen views inside them are shifted against the slide so they move
 * slower than their page.
 */
public class MyParallaxPageTransformer implements ViewPager.PageTransformer {
	private final ArrayList<ParallaxTransformInformation> mViewsToParallax = new ArrayList<>();

	/**
	 * Returns this transformer, so calls can be chained.
	 */
	public MyParallaxPageTransformer addViewToParallax(ParallaxTransformInformation aInformation) {
		mViewsToParallax.add(aInformation);
		return this;
	}

	@Override
	public void transformPage(View page, float position) {
		final int pageWidth = page.getWidth();

		for (ParallaxTransformInformation information : mViewsToParallax) {
			// The lookup runs on every scroll step; pages without that view are skipped.
			View view = page.findViewById(information.mViewId);
			if (view == null) {
				continue;
			}

			// An effect of 2 moves the view back by half of its page's offset, so it travels at
			// half the page's speed. Pages a full width or more away are reset.
			if (position > -1f && position < 1f) {
				// Positive positions use the enter divisor; negative positions and 0 use the exit
				// divisor.
				float effect = position > 0f ? information.mParallaxEnterEffect : information.mParallaxExitEffect;
				// Example: width 1000, position 0.5 and effect 2 give translationX -250.
				view.setTranslationX(-position * pageWidth / effect);
			} else {
				view.setTranslationX(0f);
			}
		}
	}

	/**
	 * The view's id inside a page, and the divisors of its parallax while the page comes in
	 * (enter) and while it leaves (exit).
	 */
	public static class ParallaxTransformInformation {
		int mViewId;
		float mParallaxEnterEffect;
		float mParallaxExitEffect;

		public ParallaxTransformInformation(int aViewId, float aParallaxEnterEffect, float aParallaxExitEffect) {
			mViewId = aViewId;
			mParallaxEnterEffect = aParallaxEnterEffect;
			mParallaxExitEffect = aParallaxExitEffect;
		}
	}
}
