/*
 * Shows the entries of one directory in a RecyclerView and lets the user walk the file system.
 * Tapping a folder row reloads the adapter with that folder and notifies the listener, and goUp
 * moves to the parent folder. init replaces the item list, sorts it and refreshes the whole view,
 * while mCurrentPath records the directory being shown. The folder and file drawables must be set
 * through their setters before rows bind; otherwise the icon view receives null.
 */
package com.dordavio.quicksimplegallery.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.viewHolders.FileFolderPickerViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileFolderPickerAdapter extends RecyclerView.Adapter<FileFolderPickerViewHolder>{
    private Drawable mFolderDrawable;
    private Drawable mFileDrawable;
    private ArrayList<FileFolderItem> mItems = new ArrayList<>();
    private String mCurrentPath;
    private boolean mMayPickFile = false;
    int mSelectableItemBackgroundId = 0;
    public interface OnFileFolderPickerListener {
        void onFolderChanged(File aFile);
    }
    OnFileFolderPickerListener mOnFileFolderPickerListener = null;
    private Context mContext;

    public FileFolderPickerAdapter(Context aContext) {
        mContext = aContext;
    }

    /**
     * Wraps a File and caches its isDirectory answer after the first call, since the sort
     * comparator asks for it many times.
     */
    class FileFolderItem {
        File mFile;
        Boolean mIsDirectory = null;

        public FileFolderItem(File aFile) {
            mFile = aFile;
        }

        boolean isDirectory() {
            if (mIsDirectory == null) {
                mIsDirectory = mFile.isDirectory();
            }

            return mIsDirectory;
        }
    }

    /**
     * Directories come before files, and within each group names are compared with
     * String.compareTo, which is case-sensitive. For example, folders "b" and "A" sort as "A",
     * "b", while a file "a.jpg" still sorts after a folder "z".
     */
    private void sortItems() {
        Collections.sort(mItems, new Comparator<FileFolderItem>() {
            @Override
            public int compare(FileFolderItem aItem1, FileFolderItem aItem2) {
                if (aItem1.isDirectory() && !aItem2.isDirectory()) {
                    return -1;
                }

                if (aItem2.isDirectory() && !aItem1.isDirectory()) {
                    return 1;
                }

                return aItem1.mFile.getName().compareTo(aItem2.mFile.getName());
            }
        });
    }

    public String getCurrentPath() {
        return mCurrentPath;
    }

    @Override
    public int getItemCount() { return mItems.size(); }

    /**
     * Resolves the theme's selectable background only once; a value of 0 means it has not been
     * resolved yet.
     */
    int getSelectableItemBackgroundId() {
        if (mSelectableItemBackgroundId == 0) {
            // ?android:attr/selectableItemBackground
            TypedValue outValue = new TypedValue();
            mContext.getTheme().
                    resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            mSelectableItemBackgroundId = outValue.resourceId;
        }
        return mSelectableItemBackgroundId;
    }

    /**
     * At the file-system root, getParent returns null and the call does nothing.
     */
    public void goUp() {
        File file = new File(mCurrentPath);
        String parentPath = file.getParent();
        if (parentPath == null) {
            return;
        }

        init(parentPath);
    }

    public void init(String aPath) {
        mCurrentPath = aPath;

        try {
            // When the path cannot be listed, listFiles returns null and the loop throws. The
            // catch then leaves the list empty, although mCurrentPath has already changed to the
            // new path.
            mItems.clear();
            File[] files = new File(aPath).listFiles();
            for (File file : files) {
                FileFolderItem item = new FileFolderItem(file);
                mItems.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sortItems();

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final FileFolderPickerViewHolder aFileFolderPickerViewHolder, int aPosition) {
        final int adapterPosition = aFileFolderPickerViewHolder.getAdapterPosition();
        final FileFolderItem item = mItems.get(adapterPosition);


        if (item.mFile.isDirectory()) {
            aFileFolderPickerViewHolder.mFileFolderImageView.setImageDrawable(mFolderDrawable);
        }
        else {
            aFileFolderPickerViewHolder.mFileFolderImageView.setImageDrawable(mFileDrawable);
        }
        aFileFolderPickerViewHolder.mTitleTextView.setTextColor(Globals.mThemeItems.getToolbarIconColor(Globals.mApplicationContext));

        aFileFolderPickerViewHolder.mTitleTextView.setText(item.mFile.getName());

        // Rows are clickable for directories, and also for files when mMayPickFile is set. Other
        // rows have their listener and ripple background removed, because a recycled holder may
        // still carry them from a folder row.
        if (item.mFile.isDirectory() || mMayPickFile) {
            aFileFolderPickerViewHolder.mRelativeLayout.setBackgroundResource(getSelectableItemBackgroundId());

            aFileFolderPickerViewHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!item.mFile.isDirectory()) {
                        return;
                    }

                    // init runs before the listener call, so getCurrentPath already returns the
                    // new folder when onFolderChanged is called.
                    init(item.mFile.getAbsolutePath());
                    if (mOnFileFolderPickerListener != null) {
                        mOnFileFolderPickerListener.onFolderChanged(item.mFile);
                    }
                }
            });
        }

        else {
            aFileFolderPickerViewHolder.mRelativeLayout.setOnClickListener(null);
            aFileFolderPickerViewHolder.mRelativeLayout.setBackground(null);
        }
    }

    @Override
    public FileFolderPickerViewHolder onCreateViewHolder(ViewGroup aViewGroup, int aViewType) {
        View rowItem = LayoutInflater.from(aViewGroup.getContext()).inflate(R.layout.file_folder_picker_adapter_item, aViewGroup, false);
        return new FileFolderPickerViewHolder(rowItem);
    }

    public void setFileDrawable(Drawable aFileDrawable) {
        mFileDrawable = aFileDrawable;
    }

    public void setFolderDrawable(Drawable aFolderDrawable) {
        mFolderDrawable = aFolderDrawable;
    }

    public void setOnFileFolderPickerListener(OnFileFolderPickerListener aOnFileFolderPickerListener) {
        mOnFileFolderPickerListener = aOnFileFolderPickerListener;
    }
}
