/*
 * Passes the new scroll offsets followed by the previous ones.
 */
package com.dordavio.quicksimplegallery.interfaces;

public interface OnScrollChangedListener {
    void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
