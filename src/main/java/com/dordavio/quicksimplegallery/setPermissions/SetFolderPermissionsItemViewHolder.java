/*
 * Holds the views of one row, looked up once when the holder is built, so an adapter can rebind a
 * reused row without searching its view tree again.
 */
package com.dordavio.quicksimplegallery.setPermissions;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;

/**
 * One folder row of the permission screens: path, granted/missing marker and menu button.
 * mTopLayout is the whole row, which takes the clicks.
 */
public class SetFolderPermissionsItemViewHolder extends RecyclerView.ViewHolder {
    public TextView mFolderPathTextView;
    public View mStatusView;
    public TextView mMenuTextView;
    public View mTopLayout;

    public SetFolderPermissionsItemViewHolder(View itemView) {
        super(itemView);
        // findViewById returns null for an id the row layout lacks, and such a field stays null.
        mFolderPathTextView = itemView.findViewById(R.id.folderPathTextView);
        mStatusView = itemView.findViewById(R.id.statusView);
        mMenuTextView = itemView.findViewById(R.id.menuTextView);
        mTopLayout = itemView.findViewById(R.id.topLayout);
    }
}
