/*
 * Fills a template into one reusable char buffer. format resets the length and template position
 * and copies the literal text before the first '%'. Each eat appends its value, and
 * nextPlaceholder then steps over that '%' and copies the literal text up to the next one. The
 * result is read as get() together with length(), and it stays valid only until the next format.
 */
package com.dordavio.quicksimplegallery.classes;

/**
 * Builds short strings from a template without allocating: every '%' in the template is replaced,
 * in order, by the values given to eat. For example format("%%.jpg").eat("/cache/").eat(42)
 * gives "/cache/42.jpg". There is one shared instance, so callers lock on instance() while they
 * build and read it.
 */
public class GFStringBuilder {
    private static final GFStringBuilder sInstance = new GFStringBuilder();

    private char[] mBuffer = new char[256];
    /**
     * Number of valid chars in mBuffer; the chars past it are left over from earlier strings.
     */
    private int mLength;
    private String mTemplate = "";
    private int mTemplatePosition;

    public static GFStringBuilder instance() {
        return sInstance;
    }

    /**
     * Starts a new string on the shared instance and copies the template up to its first '%'.
     */
    public static GFStringBuilder format(String template) {
        sInstance.mTemplate = template;
        sInstance.mTemplatePosition = 0;
        sInstance.mLength = 0;
        sInstance.copyTemplateUpToPlaceholder();
        return sInstance;
    }

    public GFStringBuilder eat(String value) {
        int length = value.length();
        ensureCapacity(mLength + length);
        value.getChars(0, length, mBuffer, mLength);
        mLength += length;
        return nextPlaceholder();
    }

    public GFStringBuilder eat(int value) {
        // Digits are written backwards from the end of their slot; long keeps -2^31 positive.
        long rest = Math.abs((long) value);
        // For -305, rest is 305, digits is 3 and length is 4; '-' goes at mLength and the loop
        // writes '5', '0', '3' from mLength + 3 back to mLength + 1. Zero gives one digit, "0".
        int digits = 1;
        for (long v = rest; v >= 10; v /= 10)
            digits++;
        int length = digits + (value < 0 ? 1 : 0);
        ensureCapacity(mLength + length);
        if (value < 0)
            mBuffer[mLength] = '-';
        for (int i = mLength + length - 1; i >= mLength + length - digits; i--) {
            mBuffer[i] = (char) ('0' + rest % 10);
            rest /= 10;
        }
        mLength += length;
        return nextPlaceholder();
    }

    /**
     * The characters built so far; only the first length() of them are valid.
     */
    public char[] get() {
        return mBuffer;
    }

    public int length() {
        return mLength;
    }

    /**
     * Past the last '%', the position equals the template length and nothing is skipped or copied,
     * so format("a").eat(1) gives "a1".
     */
    private GFStringBuilder nextPlaceholder() {
        if (mTemplatePosition < mTemplate.length())
            mTemplatePosition++; // skips the '%' just filled
        copyTemplateUpToPlaceholder();
        return this;
    }

    private void copyTemplateUpToPlaceholder() {
        int end = mTemplate.indexOf('%', mTemplatePosition);
        if (end == -1)
            end = mTemplate.length();
        ensureCapacity(mLength + end - mTemplatePosition);
        mTemplate.getChars(mTemplatePosition, end, mBuffer, mLength);
        mLength += end - mTemplatePosition;
        mTemplatePosition = end;
    }

    private void ensureCapacity(int capacity) {
        if (capacity > mBuffer.length) {
            // Grows to at least double the size, so needing 300 chars with 256 gives 512.
            char[] buffer = new char[Math.max(capacity, mBuffer.length * 2)];
            System.arraycopy(mBuffer, 0, buffer, 0, mLength);
            mBuffer = buffer;
        }
    }
}
