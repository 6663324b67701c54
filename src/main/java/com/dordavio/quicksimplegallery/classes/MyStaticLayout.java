/*
 * A StaticLayout that always reports every line as the range to draw. The canvas clip is ignored,
 * so drawing is not limited to the lines inside the visible region.
 */
package com.dordavio.quicksimplegallery.classes;

import android.graphics.Canvas;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

public class MyStaticLayout extends StaticLayout {

	public MyStaticLayout(CharSequence source, TextPaint paint, int width, Alignment align, float spacingmult, float spacingadd, boolean includepad) {
		super(source, paint, width, align, spacingmult, spacingadd, includepad);
	}

	public MyStaticLayout(CharSequence source, int bufstart, int bufend, TextPaint paint, int outerwidth, Alignment align, float spacingmult, float spacingadd, boolean includepad) {
		super(source, bufstart, bufend, paint, outerwidth, align, spacingmult, spacingadd, includepad);
	}

	// Constructor which attempts to ellipsize text to first available line(s) when the text won't fit in the given width and height.
	public MyStaticLayout(CharSequence source, int bufstart, int bufend, TextPaint paint, int outerwidth, Alignment align, float spacingmult, float spacingadd, boolean includepad, TextUtils.TruncateAt ellipsize, int ellipsizedWidth) {
		super(source, bufstart, bufend, paint, outerwidth, align, spacingmult, spacingadd, includepad, ellipsize, ellipsizedWidth);
	}

	public static long packRangeInLong(int start, int end) {
		// The start goes in the high 32 bits and the end in the low 32 bits. For example, (2, 5)
		// becomes 0x0000000200000005. The int end is sign-extended before the OR.
		return (((long) start) << 32) | end;
	}

	@Override
	public long getLineRangeForDraw(Canvas canvas) {
		// The end is the inclusive index of the last line. A 3-line layout gives the range 0..2.
		return packRangeInLong(0, getLineCount()-1);
	}
}
