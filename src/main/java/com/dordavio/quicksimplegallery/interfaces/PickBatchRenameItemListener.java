/*
 * Hands the chosen BatchRenameItem to the listener.
 */
package com.dordavio.quicksimplegallery.interfaces;

import com.dordavio.quicksimplegallery.classes.BatchRenameItem;

public interface PickBatchRenameItemListener {
    void onBatchRenameItemSelected(BatchRenameItem item);
}
