/*
 * A plain holder with two public fields that the viewer page reads and sets directly; nothing here
 * checks or resets them.
 */
package com.dordavio.quicksimplegallery.viewModels;

import androidx.lifecycle.ViewModel;

import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;

/**
 * Keeps one viewer page's item across configuration changes. isFirstTime stays true until the
 * page has stored its first item.
 */
public class ViewImageViewModel extends ViewModel {
    public boolean isFirstTime = true;
    public ImageAdapterItem mImageItem = null;
}
