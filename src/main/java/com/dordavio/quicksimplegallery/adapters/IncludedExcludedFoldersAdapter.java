/*
 * Shows the user's included or excluded folders as a list, where each row gives the folder's name,
 * its path and a menu to delete it or re-grant access. The activity builds the rows with
 * setIncludedExcludedFolderItems, which also runs setPermissions so that each row knows whether
 * folder access is held before the first bind. In included mode, onBindViewHolder colors a status
 * view from that flag and the menu offers a permission item. That item launches the system folder
 * picker through the launcher the activity supplied. The activity reads the items back with
 * getItems, and its launcher receives the picker's result.
 */
package com.dordavio.quicksimplegallery.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.IncludedExcludedFoldersActivity;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper.DisplayNameAndPath;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper.FolderItem;
import com.dordavio.quicksimplegallery.viewHolders.IncludedExcludedFolderViewHolder;

import java.io.File;
import java.util.ArrayList;

public class IncludedExcludedFoldersAdapter extends RecyclerView.Adapter<IncludedExcludedFolderViewHolder>
{
    /**
     * One row's data: the stored path, a File made from it, and the access flag that
     * setPermissions fills in.
     */
    public class IncludedExcludedFolderItem
    {
        public String mPath;
        File mFile;
        /**
         * Stays false until setPermissions runs, so rows added through addItem alone show red.
         */
        boolean permissionGranted = false;

        IncludedExcludedFolderItem(String path)
        {
            mPath = path;
            mFile = new File(mPath);
        }
    }

    private IncludedExcludedFoldersActivity mContext;
    private ArrayList<IncludedExcludedFolderItem> mItems = new ArrayList<>();
    private Drawable mFolderDrawable;
    /**
     * Owned by the activity, so the folder picker's result is delivered to the activity, not to
     * this adapter.
     */
    ActivityResultLauncher<Intent> mFolderPermissionsChangedActivityLauncher;
    /**
     * Chosen once in the constructor; it decides whether the status view and the permission menu
     * item appear.
     */
    boolean mIsIncludedFolders = false;

    public IncludedExcludedFoldersAdapter(IncludedExcludedFoldersActivity context,
                                          ActivityResultLauncher<Intent> folderPermissionsChangedActivityLauncher,
                                          boolean isIncludedFolders)
    {
        mContext = context;
        mIsIncludedFolders = isIncludedFolders;
        mFolderPermissionsChangedActivityLauncher = folderPermissionsChangedActivityLauncher;
    }

    /**
     * Null paths are skipped. The row is only appended: neither a notify call nor a permission
     * check is made here.
     */
    public void addItem(String path)
    {
        if (path == null)
        {
            return;
        }

        mItems.add(new IncludedExcludedFolderItem(path));
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    public ArrayList<IncludedExcludedFolderItem> getItems()
    {
        return mItems;
    }

    /**
     * Linear scan over the batch that fillPermissions filled. The first entry whose path equals
     * the given path decides, and a path with no entry counts as not granted.
     */
    boolean isPermissionGranted(ArrayList<FolderItem> folderItems, String path)
    {
        for (FolderItem item : folderItems)
        {
            if (item.path.equals(path))
            {
                return item.hasPermission;
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(IncludedExcludedFolderViewHolder viewHolder, int position)
    {
        int pos = viewHolder.getAdapterPosition();

        IncludedExcludedFolderItem folderItem = mItems.get(pos);
        viewHolder.mFolderImageView.setImageDrawable(mFolderDrawable);
        viewHolder.mTitleTextView.setTextColor(Globals.mThemeItems.getToolbarIconColor(Globals.mApplicationContext));
        viewHolder.mDescriptionTextView.setTextColor(Globals.mThemeItems.getToolbarIconColor(Globals.mApplicationContext));

        // INVISIBLE rather than GONE, so excluded-folder rows keep the same layout space as
        // included ones.
        if (!mIsIncludedFolders)
        {
            viewHolder.mPermissionStatusView.setVisibility(View.INVISIBLE);
        }
        else
        {
            viewHolder.mPermissionStatusView.setVisibility(View.VISIBLE);
            viewHolder.mPermissionStatusView.setBackgroundColor(folderItem.permissionGranted ? Color.GREEN : Color.RED);
        }

        Uri folderUri = Uri.parse(folderItem.mPath);
        DisplayNameAndPath displayNameAndPath;
        // Custom URIs get their name and path from the helper. Plain paths use the last path
        // segment as the name, so "/storage/emulated/0/DCIM/Camera" shows "Camera" over the full
        // path.
        if (CommonFunctions.isFromCustomUri(folderItem.mPath))
        {
            displayNameAndPath = FolderPermissionsHelper.getDisplayNameAndPathFromUri(folderUri);
        }
        else
        {
            displayNameAndPath = new DisplayNameAndPath();
            displayNameAndPath.path = folderItem.mPath;
            displayNameAndPath.name = (new File(folderItem.mPath)).getName();
        }

        viewHolder.mTitleTextView.setText(FolderPermissionsHelper.decodePath(displayNameAndPath.name));
        viewHolder.mDescriptionTextView.setText(FolderPermissionsHelper.decodePath(displayNameAndPath.path));

        viewHolder.mMenuTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final PopupMenu popup = new PopupMenu(mContext, viewHolder.mMenuTextView);
                popup.inflate(R.menu.included_folders_adapter_item_menu);

                //if not included folders, hide setPermissionMenuItem
                if (!mIsIncludedFolders)
                {
                    MenuItem setPermissionMenuItem = popup.getMenu().findItem(R.id.setPermissionMenuItem);
                    if (setPermissionMenuItem != null)
                    {
                        setPermissionMenuItem.setVisible(false);
                    }
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        int id = item.getItemId();
                        if (id == R.id.deleteMenuItem)
                        {
                            // Removed by object, not by the bound position, so the right row goes
                            // even after earlier rows have shifted. The holder's adapter position
                            // is still the old index until notifyItemRemoved is called.
                            mItems.remove(folderItem);
                            notifyItemRemoved(viewHolder.getAdapterPosition());
                        }
                        else if (id == R.id.setPermissionMenuItem)
                        {
                            openPermissionsActivity(folderItem.mPath);
                        }

                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Opens the system tree picker, preset to the folder's own location, so the user can grant
     * access to that folder again.
     */
    void openPermissionsActivity(String path)
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Stored custom URIs and plain file paths need different conversions to reach a URI the
        // picker accepts.
        Uri initUri = CommonFunctions.isFromCustomUri(path) ? FolderPermissionsHelper.getPermissionLikeUriForUri(Uri.parse(path)) : FolderPermissionsHelper.getPermissionUriForPath(path);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initUri);
        mFolderPermissionsChangedActivityLauncher.launch(intent);
    }

    @Override
    public IncludedExcludedFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.included_folders_adapter_item, parent, false);
        return new IncludedExcludedFolderViewHolder(v);
    }

    public void setFolderDrawable(Drawable folderDrawable)
    {
        mFolderDrawable = folderDrawable;
    }

    /**
     * Replaces every row with the database rows and checks permissions before notifying, so the
     * first bind already has the right colors.
     */
    public void setIncludedExcludedFolderItems(ArrayList<DatabaseCreator.TableIncludedExcludedFolder> folders)
    {
        mItems.clear();
        for (DatabaseCreator.TableIncludedExcludedFolder folder : folders)
        {
            mItems.add(new IncludedExcludedFolderItem(folder.fullPath));
        }
        setPermissions();
        notifyDataSetChanged();
    }

    /**
     * Checks every row's access in one batch: it builds a FolderItem for each path, calls
     * fillPermissions once, then matches the results back by path. Rows that share a path get the
     * same result.
     */
    public void setPermissions()
    {
        ArrayList<FolderItem> folderItems = new ArrayList<>();
        for (IncludedExcludedFolderItem item : mItems)
        {
            folderItems.add(new FolderPermissionsHelper.FolderItem(item.mPath));
        }

        FolderPermissionsHelper.fillPermissions(folderItems);

        for (IncludedExcludedFolderItem item : mItems)
        {
            item.permissionGranted = isPermissionGranted(folderItems, item.mPath);
        }
    }
}
