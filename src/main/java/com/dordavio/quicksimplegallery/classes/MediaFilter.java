/*
 * Decides which gallery items stay visible, using four kinds of criteria: orientation show-flags,
 * favorite/not-favorite flags, a set of included extension ids and a file-name substring. An item
 * is hidden as soon as any enabled criterion rejects it. The verdict is stored on the item itself,
 * so each item is evaluated once. The extensions, file name and favorite flags can be saved to a
 * JSON string and read back, but the orientation flags are not part of it.
 */
package com.dordavio.quicksimplegallery.classes;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.metadata.MetadataManager;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaFilter {

    private boolean mShowPortrait;
    private boolean mShowLandscape;
    private boolean mShowSquare;
    private boolean mShowFavorites;
    private boolean mShowNotFavorites;
    private String mFileName = null;
	public String mJSONString;

    /**
     * Holds the extension ids to show. An empty set means extensions are not filtered.
     */
    private HashSet<Integer> mListOfIncludedExtensions = new HashSet<Integer>();


	public String mFolderNameFilter = "";

    public void addExtension(int extensionId)
    {
        mListOfIncludedExtensions.add(extensionId);
    }

    public ArrayList<ImageAdapterItem> filterArrayListIfNeeded(ArrayList<ImageAdapterItem> listOfItems)
    {
        ArrayList<ImageAdapterItem> newArrayList;
        // The check uses the shared Globals.mMediaFilter, while each item is judged by this
        // instance. If nothing is enabled, the caller's own list object is returned rather than a
        // copy.
        if (Globals.mMediaFilter.isAnyFilterEnabled()) {
            newArrayList = new ArrayList<>();

            for (ImageAdapterItem imageAdapterItem : listOfItems) {
                if (filterOutItem(imageAdapterItem) == false)
                    newArrayList.add(imageAdapterItem);
            }
        }
        else
        {
            newArrayList = listOfItems;
        }

        return newArrayList;
    }

	public boolean filterExtensions()
    {
        return ( mListOfIncludedExtensions.size() > 0);
    }

    public boolean filterFavorites()
    {
        return (mShowFavorites || mShowNotFavorites);
    }

    public boolean filterName()
    {
		if (mFileName == null)
			return false;

        return mFileName.length() > 0;
    }

	public boolean filterOrientation() {
		return (mShowLandscape || mShowPortrait || mShowSquare);
	}

    public boolean filterOutItem(ImageAdapterItem imageAdapterItem) {
        // A null isFilteredOut means the item has not been judged yet. Nothing in this class
        // resets it, so later changes to the settings do not affect items that were already
        // judged.
        if (imageAdapterItem.isFilteredOut == null) {
            imageAdapterItem.isFilteredOut = filterOutItemInternal(imageAdapterItem);
        }

        return imageAdapterItem.isFilteredOut;
    }

    // returns true if the item is filtered out
    public boolean filterOutItemInternal(ImageAdapterItem imageAdapterItem) {
        if (isAnyFilterEnabled() == false)
            return false;


		if (filterOrientation())
		{
			// These are show-flags on the stored width and height. With only landscape on, an
			// 800x600 item passes. A 600x800 item is rejected by the portrait check, and a 500x500
			// item by the square check.
			if (isShowSquare() == false && imageAdapterItem.height == imageAdapterItem.width)
				return true;

			if (isShowLandscape() == false && imageAdapterItem.height < imageAdapterItem.width)
				return true;

			if (isShowPortrait() == false && imageAdapterItem.height > imageAdapterItem.width)
				return true;
        }

        if (filterFavorites())
        {
            // This looks up the favorite state in MetadataManager for each item being judged.
            boolean isFavoriteImage = MetadataManager.isFavoriteImage(imageAdapterItem.imagePath);
            if (isShowFavorites() == false && isFavoriteImage == true)
                return true;

            if (isShowNotFavorites() == false && isFavoriteImage == false)
                return true;
        }


        if (filterExtensions())
        {
            // An extensionId of 0 means it has not been looked up yet. An extension that is not
            // found is stored as -1, so the lookup is not repeated. Such an item is then hidden
            // unless -1 is in the set.
            if (imageAdapterItem.extensionId == 0)
            {
                Integer extensionId = ExtensionsManager.getExtensionId("." + CommonFunctions.getExtension(imageAdapterItem.imageName));
                imageAdapterItem.extensionId = (extensionId != null) ? extensionId : -1;
            }

            if (showExtensionId(imageAdapterItem.extensionId) == false)
                return true;
        }

        if (filterName())
        {
            if (imageAdapterItem.imageName == null)
                return true;

            // String.contains makes this a case-sensitive substring match. For example, the filter
            // "IMG" keeps "IMG_01.jpg" but hides "img_01.jpg".
            if (imageAdapterItem.imageName.contains(getFileName()) == false)
                return true;
        }

        return false;
    }

	public String getFileName() {
		return mFileName;
	}

	/**
	 * The JSON holds only the extensions, the file name and the two favorite flags. With a null
	 * mFileName, org.json leaves the "filename" key out.
	 */
	public String getJSONString() {

        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray extensionIdsJSONArray = new JSONArray();
            for (Integer extension : mListOfIncludedExtensions) {
                extensionIdsJSONArray.put(extension);
            }

            jsonObject.put("extensions", extensionIdsJSONArray);
            jsonObject.put("filename", mFileName);
            jsonObject.put("showFavorites", mShowFavorites);
            jsonObject.put("showNotFavorites", mShowNotFavorites);

        } catch (JSONException e) {
            e.printStackTrace();
        }

		return jsonObject.toString();
	}

	public HashSet<Integer> getListOfIncludedExtensions()
	{
		return mListOfIncludedExtensions;
	}

    // returns true if any filter is enabled
    public boolean isAnyFilterEnabled() {

        // This combines the same conditions as filterFavorites, filterOrientation,
        // filterExtensions and filterName.
        if (filterFavorites() || filterOrientation() || mListOfIncludedExtensions.size() > 0 || (mFileName != null && mFileName.length() > 0))
            return true;

        return false;
    }

    public boolean isShowFavorites() {
        return mShowFavorites;
    }

	public boolean isShowLandscape() {
		return mShowLandscape;
	}

    public boolean isShowNotFavorites() {
        return mShowNotFavorites;
    }

	public boolean isShowPortrait() {
		return mShowPortrait;
	}

	public boolean isShowSquare() {
		return mShowSquare;
	}

	void parseJSONString()
	{
		if (mJSONString == null)
			return;

        // The extensions are cleared before parsing. Fields are read in order, so a JSONException
        // at any key leaves that field and every later field with its previous value. Ids that
        // were already added stay in the set.
        mListOfIncludedExtensions.clear();
        try {
            JSONObject jObject = null;
            jObject = new JSONObject(mJSONString);
            // get extension ids
            JSONArray jArray = (JSONArray) jObject.get("extensions");
            for (int i = 0; i < jArray.length(); i++)
            {
                Integer extension = jArray.getInt(i);
                mListOfIncludedExtensions.add(extension);
            }

            // get file name
			mFileName = jObject.getString("filename");

            // get favorites flags
            mShowFavorites = jObject.getBoolean("showFavorites");
            mShowNotFavorites = jObject.getBoolean("showNotFavorites");

        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

    public void reset() {
        resetExtensions();
        mShowFavorites = false;
        mShowNotFavorites = false;
        // An empty string turns the name filter off, just like null does. The orientation flags
        // are not reset.
        mFileName = "";
    }

    public void resetExtensions() {
        mListOfIncludedExtensions.clear();
    }

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

    public void setShowFavorites(boolean showFavorites) {
        mShowFavorites = showFavorites;
    }

	public void setShowLandscape(boolean showLandscape)
	{
		mShowLandscape = showLandscape;
	}

    public void setShowNotFavorites(boolean showNotFavorites) {
        mShowNotFavorites = showNotFavorites;
    }

	public void setShowPortrait(boolean showPortrait) {
		mShowPortrait = showPortrait;
	}

	public void setShowSquare(boolean showSquare)
	{
		mShowSquare = showSquare;
	}

    public boolean showExtensionId(int extensionId)
    {
        return (mListOfIncludedExtensions.contains(extensionId));
    }
}
