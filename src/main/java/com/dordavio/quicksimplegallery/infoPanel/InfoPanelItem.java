/*
 * Plain record with public, non-final fields that callers read and set directly.
 */
package com.dordavio.quicksimplegallery.infoPanel;

/**
 * One row the info panel of the viewer can show. positionInJson is its index in the stored
 * order, or -1 when it is not stored.
 */
public class InfoPanelItem {
    public int id;
    public String title;
    public boolean isVisible;
    public boolean paidOnly;
    public int positionInJson = -1;

    /**
     * positionInJson is not set here and stays -1.
     */
    public InfoPanelItem(int id, String title, boolean isVisible, boolean paidOnly) {
        this.id = id;
        this.title = title;
        this.isVisible = isVisible;
        this.paidOnly = paidOnly;
    }
}
