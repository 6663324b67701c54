/*
 * All view options arrive in one call when OK is pressed: sort, direction, style, scope and
 * grouping.
 */
package com.dordavio.quicksimplegallery.interfaces;

public interface ViewPropertiesDialogListener {
    void onOKClicked(int sortType, boolean isAscending, int viewStyle, boolean onlyThisFolder, boolean showGroups, int groupType);
}
