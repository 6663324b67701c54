/*
 * Caches colours and drawable ids read from custom attributes of an Android theme, with one
 * nullable Integer per attribute. Each getter resolves its attribute through
 * Context.getTheme().resolveAttribute on its first call, stores the result and returns the stored
 * value on later calls. The theme of the first Context passed in therefore wins until reset()
 * clears every field and the next calls resolve again. Three getters start from Color.WHITE and
 * keep it when the attribute cannot be resolved; the rest store whatever the TypedValue holds.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import com.dordavio.quicksimplegallery.R;

public class ThemeItems {
    /**
     * Each field stays null until its getter has resolved it once. Null, not zero, marks an
     * unresolved entry, because zero is itself a possible colour result.
     */
    private Integer mToolbarIconColor = null;
    private Integer mAccentColor = null;
    private Integer mPrimaryColor = null;
    private Integer mListBackgroundColor = null;
    private Integer mStatusBarColor = null;
    private Integer mGroupHeaderTextColor = null;
    private Integer mImageViewerBackgroundColor = null;
    /**
     * Holds the raw attribute data; getIsDarkTheme turns it into a boolean.
     */
    private Integer mIsDarkTheme = null;
    private Integer mListViewTextLighterColor = null;
    private Integer mListViewTextDarkerColor = null;
    private Integer mFolderIconColor = null;
    private Integer mTransparentToolbarColor = null;
    /**
     * Unlike the colour fields, the two drawable fields hold resource ids taken from
     * TypedValue.resourceId, not colour data.
     */
    private Integer mTransparentToolbarDrawableId = null;
    private Integer mTransparentBottomBarDrawableId = null;
    private Integer mMediaViewerToolbarIconColor = null;

    public int getFolderIconColor(Context context) {
        if (mFolderIconColor == null) {
            final TypedValue typedValue = new TypedValue();
            // With resolveRefs set to true, the lookup follows references, so data holds the final
            // colour value rather than the id of a colour resource.
            context.getTheme().resolveAttribute(R.attr.folderIconColor, typedValue, true);
            mFolderIconColor = typedValue.data;
        }
        // Later calls skip the lookup and ignore the Context passed in.
        return mFolderIconColor;
    }

    public int getGroupHeaderTextColor(Context context) {
        if (mGroupHeaderTextColor == null) {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.groupHeaderTextColor, typedValue, true);
            mGroupHeaderTextColor = typedValue.data;
        }
        return mGroupHeaderTextColor;
    }

    public int getImageViewerBackgroundColor(Context context) {
        if (mImageViewerBackgroundColor == null) {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.imageViewerBackgroundColor, typedValue, true);
            mImageViewerBackgroundColor = typedValue.data;
        }
        return mImageViewerBackgroundColor;
    }

    public boolean getIsDarkTheme(Context context) {
        if (mIsDarkTheme == null) {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.isDarkTheme, typedValue, true);
            mIsDarkTheme = typedValue.data;
        }
        // Only a stored value of exactly 1 counts as dark; 0 or any other value yields false.
        return mIsDarkTheme == 1;
    }
    public int getListBackgroundColor(Context context) {
        if (mListBackgroundColor == null) {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.listBackgroundColor, typedValue, true);
            mListBackgroundColor = typedValue.data;
        }
        return mListBackgroundColor;
    }

    public int getListViewTextDarkerColor(Context context) {
        if (mListViewTextDarkerColor == null) {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.listViewTextDarkerColor, typedValue, true);
            mListViewTextDarkerColor = typedValue.data;
        }
        return mListViewTextDarkerColor;
    }

    public int getListViewTextLighterColor(Context context) {
        if (mListViewTextLighterColor == null) {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.listViewTextLighterColor, typedValue, true);
            mListViewTextLighterColor = typedValue.data;
        }
        return mListViewTextLighterColor;
    }

    public int getMediaViewerToolbarIconColor(Context context) {
        if (mMediaViewerToolbarIconColor == null) {
            // White is stored before the lookup, so it stays as the fallback when resolveAttribute
            // returns false because the theme does not define the attribute.
            mMediaViewerToolbarIconColor = Color.WHITE;
            final Resources.Theme theme = context.getTheme();
            TypedValue typedValue = new TypedValue();
            if (theme.resolveAttribute(R.attr.mediaViewerToolbarIconColor, typedValue, true)) {
                mMediaViewerToolbarIconColor = typedValue.data;
            }
        }
        return mMediaViewerToolbarIconColor;
    }

    public int getStatusBarColor(Context context) {
        if (mStatusBarColor == null) {
            // Same white fallback as the toolbar icon colour: if the theme lacks statusBarColor,
            // white is cached and returned.
            mStatusBarColor = Color.WHITE;
            final Resources.Theme theme = context.getTheme();
            TypedValue typedValue = new TypedValue();
            if (theme.resolveAttribute(R.attr.statusBarColor, typedValue, true)) {
                mStatusBarColor = typedValue.data;
            }
        }
        return mStatusBarColor;
    }

    /**
     * Package-private, unlike the other getters; ThemeManager.getAccentColor calls it for every
     * theme except THEME_CUSTOM.
     */
    int getThemeAccentColor(Context context) {
        if (mAccentColor == null) {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            mAccentColor = typedValue.data;
        }

        return mAccentColor;
    }

    public int getThemePrimaryColor(Context context) {
        if (mPrimaryColor == null) {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            mPrimaryColor = typedValue.data;
        }

        return mPrimaryColor;
    }

    public int getToolbarIconColor(Context context) {
        if (mToolbarIconColor == null) {
            mToolbarIconColor = Color.WHITE;
            final Resources.Theme theme = context.getTheme();
            TypedValue typedValue = new TypedValue();
            if (theme.resolveAttribute(R.attr.toolbarIconColor, typedValue, true)) {
                mToolbarIconColor = typedValue.data;
            }
        }
        return mToolbarIconColor;
    }
    public int getTransparentBottomBarDrawable(Context context) {
        if (mTransparentBottomBarDrawableId == null) {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.transparentBottomBarDrawable, typedValue, true);
            // Reads resourceId rather than data, so the caller receives a drawable resource id to
            // pass to the resource APIs, not a colour.
            mTransparentBottomBarDrawableId = typedValue.resourceId;
        }
        return mTransparentBottomBarDrawableId;
    }

    public int getTransparentToolbarColor(Context context) {
        if (mTransparentToolbarColor == null) {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.transparentToolbarColor, typedValue, true);
            mTransparentToolbarColor = typedValue.data;
        }
        return mTransparentToolbarColor;
    }
    public int getTransparentToolbarDrawable(Context context) {
        if (mTransparentToolbarDrawableId == null) {
            final TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.transparentToolbarDrawable, typedValue, true);
            mTransparentToolbarDrawableId = typedValue.resourceId;
        }
        return mTransparentToolbarDrawableId;
    }

    /**
     * Call this after the active theme changes; otherwise every getter keeps returning values
     * resolved from the previous theme. Clearing to null rather than to a default makes each
     * getter do a fresh lookup on its next call.
     */
    public void reset() {
        mToolbarIconColor = null;
        mAccentColor = null;
        mPrimaryColor = null;
        mListBackgroundColor = null;
        mStatusBarColor = null;
        mGroupHeaderTextColor = null;
        mImageViewerBackgroundColor = null;
        mIsDarkTheme = null;
        mListViewTextDarkerColor = null;
        mListViewTextLighterColor = null;
        mFolderIconColor = null;
        mTransparentToolbarColor = null;
        mTransparentToolbarDrawableId = null;
        mTransparentBottomBarDrawableId = null;
        mMediaViewerToolbarIconColor = null;
    }
}
