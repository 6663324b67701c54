/*
 * Base type for list entries: the selection flag the views toggle, plus default title and count
 * values that subclasses override.
 */
package com.dordavio.quicksimplegallery.classes;

/**
 * Common base of the folder and image entries the list views show and select.
 */
public class AdapterItem {
    /**
     * Every item starts unselected; the list views set and clear it.
     */
    public boolean isSelected = false;

    /**
     * The base item has no title of its own; FolderAdapterItem gives its folder name.
     */
    public String getTitle() {
        return null;
    }

    /**
     * A single item stands for one medium; FolderAdapterItem counts its images.
     */
    public int getNumMedia() {
        return 1;
    }
}
