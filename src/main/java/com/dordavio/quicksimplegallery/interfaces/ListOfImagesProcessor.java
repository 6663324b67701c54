/*
 * Groups multi-select permission checks and switches, single-tap handlers for folders and images,
 * the action-mode title refresh, the custom reordering state and the pull-to-refresh layout.
 */
package com.dordavio.quicksimplegallery.interfaces;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;

/**
 * What the list views ask of the activity that hosts them (their Context).
 */
public interface ListOfImagesProcessor {
    boolean mayMultiSelectFolders();

    boolean mayMultiSelectImages();

    void switchToFolderMultiSelect();

    void switchToImageMultiSelect();

    void processSingleTapUpOnFolder(FolderAdapterItem folderItem);

    /**
     * Unlike the folder handler, the image tap handler returns a boolean to its caller.
     */
    boolean processSingleTapUpOnImage(ImageAdapterItem imageItem);

    void updateActionModeTitle();

    boolean isCustomReordering();

    /**
     * May return null when the screen has no pull-to-refresh.
     */
    SwipeRefreshLayout getSwipeRefreshLayout();
}
