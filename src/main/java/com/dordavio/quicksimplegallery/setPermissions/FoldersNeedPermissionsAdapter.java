/*
 * Lists folders that the caller names and paints each row green when its permission is held and
 * red when it is not. Tapping a row opens the system folder picker at that folder. setData turns
 * the paths into items and fills their permission state before the adapter is attached.
 * refreshPermissions fills that state again and redraws after the fragment learns of a grant or a
 * revoke. The picker is launched through the fragment's launcher, whose callback persists the
 * chosen URI.
 */
package com.dordavio.quicksimplegallery.setPermissions;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Color;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.StorageUtils;

import java.util.ArrayList;
import java.util.List;

public class FoldersNeedPermissionsAdapter extends RecyclerView.Adapter<SetFolderPermissionsItemViewHolder> {
    Activity mContext;
    ArrayList<FolderPermissionsHelper.FolderItem> mItems = new ArrayList<>();

    ActivityResultLauncher<Intent> mActivityLauncher;
    /**
     * Passed to FolderPermissionsHelper.fillPermissions each time permission states are filled.
     */
    boolean mUseAlwaysWritableFolders;

    public FoldersNeedPermissionsAdapter(Activity context, ActivityResultLauncher<Intent> activityResultLauncher, boolean useAlwaysWritableFolders) {
        this.mContext = context;
        mActivityLauncher = activityResultLauncher;
        this.mUseAlwaysWritableFolders = useAlwaysWritableFolders;
    }

    private void init() {
        List<UriPermission> list = mContext.getContentResolver().getPersistedUriPermissions();

        for (UriPermission perm : list) {
            FolderPermissionsHelper.FolderItem item = new FolderPermissionsHelper.FolderItem(perm.getUri().getPath());
            mItems.add(item);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SetFolderPermissionsItemViewHolder holder, int position) {
        // The row's current adapter position picks the item, and the click listener below captures
        // that item.
        final int adapterPosition = holder.getAdapterPosition();
        FolderPermissionsHelper.FolderItem item = mItems.get(adapterPosition);
        holder.mFolderPathTextView.setText(item.path);
        holder.mStatusView.setBackgroundColor(item.hasPermission ? Color.GREEN : Color.RED);
        holder.mMenuTextView.setVisibility(View.GONE);//this view is used only in FoldersWithGrantedPermissionsAdapter

        holder.mTopLayout.setOnClickListener((view) -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // EXTRA_INITIAL_URI only suggests where the picker opens. The user may
                        // still choose another folder, and the fragment's callback persists
                        // whatever comes back.
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                FolderPermissionsHelper.getExactUriForFolderPath(item.path));
                        mActivityLauncher.launch(intent);

                    } catch (Exception e) {
                        // Any failure in building or launching the intent is shown as a long toast
                        // naming the internal storage root, instead of propagating out of the
                        // click.
                        String internalStorage = StorageUtils.getInternalStorageRoot();
                        Toast.makeText(mContext, "Internal ERROR occurred! Internal storage = " + internalStorage
                                + ". Please contact our support, so we can fix this", Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    @NonNull
    @Override
    public SetFolderPermissionsItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.set_folder_permission_needed_adapter_item, parent, false);
        return new SetFolderPermissionsItemViewHolder(layout);
    }

    public void refreshPermissions() {
        FolderPermissionsHelper.fillPermissions(mItems, mUseAlwaysWritableFolders);
        notifyDataSetChanged();
    }

    /**
     * Appends to the current items without clearing them, and sends no change notification.
     * setupViews calls it before the adapter is set on the RecyclerView, so the first layout
     * already sees the rows. For example, a list of two paths adds two items, and both then get
     * their permission state filled.
     */
    public void setData(ArrayList<String> list) {
        for (String folder : list) {
            FolderPermissionsHelper.FolderItem item = new FolderPermissionsHelper.FolderItem(folder);
            mItems.add(item);
        }
        FolderPermissionsHelper.fillPermissions(mItems, mUseAlwaysWritableFolders);
    }
}
