/*
 * Gets the new size first, then the old one.
 */
package com.dordavio.quicksimplegallery.interfaces;

public interface ViewSizeChangedProcessor {
    void onViewSizeChanged(int width, int height, int oldWidth, int oldHeight);
}
