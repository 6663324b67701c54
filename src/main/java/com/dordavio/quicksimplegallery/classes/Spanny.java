/*
 * Adds one helper to SpannableStringBuilder that appends text already styled.
 */
package com.dordavio.quicksimplegallery.classes;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

/**
 * A SpannableStringBuilder that appends a piece of text together with the spans that style it.
 */
public class Spanny extends SpannableStringBuilder {

    /**
     * Appends text and applies every span to exactly that text.
     */
    public Spanny append(CharSequence text, Object... spans) {
        // The start is taken before appending, so each span covers only the new text; with no
        // spans this is a plain append.
        int start = length();
        append(text);
        for (Object span : spans)
            setSpan(span, start, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }
}
