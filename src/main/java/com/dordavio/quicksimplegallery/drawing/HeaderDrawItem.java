/*
 * Draws one line of header text, shortened with an ellipsis to fit its row. The row height is
 * meant to come from mTotalHeight, which is measured with the constructor's paint; drawing uses
 * the paint passed to draw.
 */
package com.dordavio.quicksimplegallery.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

/**
 * Group header line (a letter, folder, size group or date) drawn in the theme's group header
 * colour. mTotalHeight is the text height for the paint given to the constructor.
 */
public class HeaderDrawItem extends DrawItem
{
	/**
	 * ascent is negative, so for example ascent -30 and descent 8 give a height of 38.
	 */
	public int mTotalHeight;

	private String mText;
	private String mFittedText = null;
	private int mTextColor;
	/**
	 * Applied on the left when drawing and taken off twice from the width when fitting the text.
	 */
	private int mLeftMargin = (int)CommonFunctions.getPixelsFromDip(5);

	public HeaderDrawItem(String text, Paint paint, Context context)
	{
		mText = text;
		mTextColor = Globals.mThemeItems.getGroupHeaderTextColor(context);

		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		mTotalHeight = fontMetrics.descent - fontMetrics.ascent;
	}

	@Override
	public void draw(Canvas canvas, Paint paint, int topOffset)
	{
		paint.setColor(mTextColor);
		paint.setAntiAlias(true);

		// Text too wide for the row is cut with an ellipsis, once, at the first draw.
		if (mFittedText == null)
			mFittedText = TextUtils.ellipsize(mText, new TextPaint(paint), bounds.width() - mLeftMargin * 2, TextUtils.TruncateAt.END).toString();

		// The baseline sits -ascent below bounds.top, which puts the top of the text at the top of
		// the row.
		canvas.drawText(mFittedText, bounds.left + mLeftMargin, bounds.top - paint.getFontMetricsInt().ascent, paint);
	}
}
