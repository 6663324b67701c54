/*
 * Lists a fixed set of other apps, each with a title, a description and an image. Tapping a row
 * hands that app's package name to CommonFunctions.openPlayStore. The constructor fills the four
 * entries once, and nothing changes them afterwards.
 */
package com.dordavio.quicksimplegallery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.viewHolders.OtherAppsViewHolder;

import java.util.ArrayList;

public class OtherAppsAdapter extends RecyclerView.Adapter<OtherAppsViewHolder>
{

    /**
     * One catalogue entry. The empty and zero defaults are always overwritten, because the
     * constructor is the only way an entry is made.
     */
    static class OtherAppItem
    {
        String mTitle = "";
        String mDescription = "";
        int mImageId = 0;
        String mPackageName = "";

        public OtherAppItem(String title, String description, int imageId, String packageName)
        {
            mTitle = title;
            mDescription = description;
            mImageId = imageId;
            mPackageName = packageName;
        }
    }

    /**
     * Kept from construction and used when a row is tapped to open the store page.
     */
    Context mContext = null;

    ArrayList<OtherAppItem> mItems = new ArrayList<>();

    public OtherAppsAdapter(Context context)
    {
        mContext = context;
        init();
    }

    /**
     * The order of these calls is the order of the rows on screen. Changing the count means only
     * adding or removing calls here, since getItemCount reads the list size.
     */
    private void init()
    {
        mItems.add(new OtherAppItem("F-Stop image gallery", "Our premium image gallery app. Probably the most feature rich image gallery and organizing app on the Play Store. It has features like tagging, rating, albums, smart albums, favorites. bookmarks, it can show your images on map, and many many more. Give it a try.", R.drawable.fstop, "com.fstop.photo"));
        mItems.add(new OtherAppItem("Gallery Elite", "Based on new architecture, this is gallery for local files, packed with customizations like customizable toolbars. It is suitable for one handed operation. Most likely it will soon be second most feature rich Gallery app on Android (after F-Stop).", R.drawable.gallery_elite, "com.dordavio.gallery.elite.pro"));
        mItems.add(new OtherAppItem("EZ Gallery", "Beautiful simple gallery. Uses new bottom navigation for simple one handed usage. If you are not satisfied with your default gallery, try this one. Please don't expect advanced features like cloud connectivity, as this is EZ = easy = simple Gallery, meant to replace your stock gallery.", R.drawable.ezgallery, "com.dordavio.essentialgallery"));
        mItems.add(new OtherAppItem("Photo resize", "This is our app for simple batch image resizing. Select images (or use sharing from other apps) you want to resize, set how you want to resize them and let the app do it's magic. At the end you can easily share images. Easy to use, but still powerful enough.", R.drawable.photoresizer, "com.dordavio.photo.resize"));
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(OtherAppsViewHolder viewHolder, int position)
    {
        int pos = viewHolder.getAdapterPosition();

        // The item is captured by the click lambda, so each row's tap opens the package of the
        // entry it was bound with.
        OtherAppItem item = mItems.get(pos);

        viewHolder.mTitleTextView.setText(item.mTitle);
        viewHolder.mDescriptionTextView.setText(item.mDescription);
        viewHolder.mImageView.setImageResource(item.mImageId);

        // The whole row layout is the tap target, not only the image or the title.
        viewHolder.mMainLayout.setOnClickListener(view -> CommonFunctions.openPlayStore(mContext, item.mPackageName));
    }

    @Override
    public OtherAppsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.other_apps_adapter_item, parent, false);
        OtherAppsViewHolder vh = new OtherAppsViewHolder(v);
        return vh;
    }
}
