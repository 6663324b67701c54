/*
 * Progress comes as counts, e.g. 3 and 10 for three of ten done.
 */
package com.dordavio.quicksimplegallery.interfaces;

public interface LoadingExplorerDataProgressListener {
    void onProgressChanges(int numFinished, int numTotal);
}
