/*
 * Lists the persisted URI permissions the app holds, one row per grant with a readable folder
 * path. Each row offers a popup menu for releasing that grant. init rebuilds the items from the
 * content resolver. It runs in the constructor and again whenever
 * FoldersGrantedPermissionsFragment receives a "permissionGranted" broadcast. Deleting a row
 * releases its permission, removes the row from the list and sends "permissionRevoked" so
 * FoldersNeedPermissionsFragment can recheck its folders. Each item keeps its UriPermission, which
 * is the exact grant the delete path releases.
 */
package com.dordavio.quicksimplegallery.setPermissions;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;

import java.util.ArrayList;
import java.util.List;

public class FoldersWithGrantedPermissionsAdapter extends RecyclerView.Adapter<SetFolderPermissionsItemViewHolder> {
    Activity mContext;
    ArrayList<FolderPermissionsHelper.FolderItem> mItems = new ArrayList<>();
    ActivityResultLauncher<Intent> mActivityLauncher;

    public FoldersWithGrantedPermissionsAdapter(Activity context, ActivityResultLauncher<Intent> activityResultLauncher) {
        this.mContext = context;
        mActivityLauncher = activityResultLauncher;
        init();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Clearing first means repeated calls replace the list instead of adding duplicate rows.
     */
    public void init() {
        List<UriPermission> list = mContext.getContentResolver().getPersistedUriPermissions();
        mItems.clear();

        for (UriPermission perm : list) {
            FolderPermissionsHelper.IdAndPath data = FolderPermissionsHelper.getIdAndPathFromUri(perm.getUri());

            // A readable path comes from FolderPermissionsHelper.getIdAndPathFromUri. When that
            // returns null, the raw path of the URI is shown instead.
            FolderPermissionsHelper.FolderItem item = new FolderPermissionsHelper.FolderItem(data != null ? data.path : perm.getUri().getPath(), true);
            // Kept so that deletion releases exactly the URI that was granted.
            item.uriPermission = perm;

            mItems.add(item);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SetFolderPermissionsItemViewHolder holder, int position) {
        // The bound position is captured by the menu listener below, so a row must be rebound
        // whenever items before it are removed.
        final int adapterPosition = position;
        FolderPermissionsHelper.FolderItem item = mItems.get(adapterPosition);
        holder.mFolderPathTextView.setText(item.path);
        holder.mStatusView.setBackgroundColor(item.hasPermission ? Color.GREEN : Color.RED);

        holder.mMenuTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(mContext, holder.mMenuTextView);
                popup.inflate(R.menu.folders_with_granted_permission_menu_item);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.deleteMenuItem:

                                try {
                                    // Release errors are printed and swallowed, and the row is
                                    // removed from the list either way.
                                    Globals.mApplicationContext.getContentResolver().releasePersistableUriPermission(item.uriPermission.getUri(),
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                mItems.remove(adapterPosition);

                                FoldersWithGrantedPermissionsAdapter.this.notifyItemRemoved(adapterPosition);
                                // Rebinding the rows from the removed position onward lets their
                                // listeners capture their new positions. For example, deleting
                                // index 1 of four rows moves the old rows 2 and 3 to indices 1 and
                                // 2. Those rebinds keep each row's next delete pointed at the
                                // right item.
                                FoldersWithGrantedPermissionsAdapter.this.notifyItemRangeChanged(adapterPosition, FoldersWithGrantedPermissionsAdapter.this.getItemCount());

                                //send broadcast to other fragments to make sure the old path is removed : -permissionRevoked-
                                Intent intent = new Intent();
                                intent.setAction("com.dordavio.quicksimplegallery.permissionRevoked");
                                LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);

                                break;
                            default:
                                break;
                        }
                        // Returning true marks every menu click as handled, including clicks that
                        // match no case.
                        return true;
                    }
                });

                popup.show();//showing popup menu
            }
        });
    }


    @NonNull
    @Override
    public SetFolderPermissionsItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.set_folder_permission_needed_adapter_item, parent, false);
        return new SetFolderPermissionsItemViewHolder(layout);
    }

    public void refreshPermissions() {
        // No writable flag is passed here. The existing items are rechecked in place, and then all
        // rows are redrawn.
        FolderPermissionsHelper.fillPermissions(mItems);
        notifyDataSetChanged();
    }
}
