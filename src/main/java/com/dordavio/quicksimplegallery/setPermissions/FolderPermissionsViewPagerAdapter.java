/*
 * Supplies the pages of the folder-permissions screen: two pages when folders needing permission
 * are to be shown, with position 0 listing those folders and position 1 the granted ones,
 * otherwise a single granted-folders page. The folder list and always-writable flag are passed
 * only to the needs-permission page, and page titles follow the same layout.
 */
package com.dordavio.quicksimplegallery.setPermissions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

import java.util.ArrayList;

public class FolderPermissionsViewPagerAdapter extends FragmentStatePagerAdapter {

    ArrayList<String> mFolders;
    boolean mUseAlwaysWritableFolders;

    /**
     * Decides both the page count and which fragment sits at each position.
     */
    boolean mShowFoldersThatNeedPermissions = false;

    public FolderPermissionsViewPagerAdapter(FragmentManager fm, @NonNull ArrayList<String> p_Folders, boolean p_ShowFoldersThatNeedPermissions, boolean p_UseAlwaysWritableFolders) {
        super(fm);
        mFolders = p_Folders;

        mShowFoldersThatNeedPermissions = p_ShowFoldersThatNeedPermissions;
        mUseAlwaysWritableFolders = p_UseAlwaysWritableFolders;
    }

    @Override
    public int getCount() {
        if (mShowFoldersThatNeedPermissions) {
            return 2;
        }
        else {
            return 1;
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int p_Position) {
        if (mShowFoldersThatNeedPermissions) {
            // Any position other than 1 gives the needs-permission page, so with two pages it is
            // always first.
            if (p_Position != 1) {
                return new FoldersNeedPermissionsFragment(mFolders, mUseAlwaysWritableFolders);
            } else {
                return new FoldersGrantedPermissionsFragment();
            }
        }
        else {
            return new FoldersGrantedPermissionsFragment();
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int p_Position) {
        if (mShowFoldersThatNeedPermissions) {
            if (p_Position != 1) {
                return CommonFunctions.getString(R.string.permissionsActivity_permissionsNeeded);
            } else {
                return CommonFunctions.getString(R.string.permissionsActivity_permissionsGranted);
            }
        }
        else {
            return CommonFunctions.getString(R.string.permissionsActivity_permissionsGranted);
        }
    }
}
