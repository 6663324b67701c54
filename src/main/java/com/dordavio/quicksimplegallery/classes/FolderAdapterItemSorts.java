/*
 * Sorts lists of folder entries in place by name, full path, last modification date, item count or
 * a stored custom order. Each comparator first asks returnAdditionalSorts, which lifts new folders
 * to the top, places the recycle bin by Globals.recycleBinPosition and lifts pinned folders. Only
 * on a tie there does the chosen key decide. Because that prefix result is never negated,
 * descending orders reverse only the key and keep those special folders where they are.
 */
package com.dordavio.quicksimplegallery.classes;

import com.dordavio.quicksimplegallery.Globals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FolderAdapterItemSorts
{
	public static void sortItems(int sortType, boolean sortUp, ArrayList<FolderAdapterItem> items)
	{
		if(items == null)
			return;
		
		// Only the codes 1, 2, 4, 5 and 7 pick a comparator; any other code, like a null list,
		// leaves the list untouched. Code 7 ignores sortUp.
		switch(sortType)
		{
			case 1:
				Collections.sort(items, sortUp ? new ComparableByNameAscending() : new ComparableByNameDescending());
				break;
				
			case 2:
				Collections.sort(items, sortUp ? new ComparableByFullPathAscending() : new ComparableByFullPathDescending());
				break;
				
			case 4:
				Collections.sort(items, sortUp ? new ComparableByLastModificationDateAscending() : new ComparableByLastModificationDateDescending());
				break;

			case 5:
				Collections.sort(items, sortUp ? new ComparableByNumberOfItemsAscending() : new ComparableByNumberOfItemsDescending());
				break;
				
			case 7:
				Collections.sort(items, new ComparableCustomAscending());
				break;
		}
	}
	
	/**
	 * Returns -1 when object1 must come first, 1 when object2 must, and 0 to hand the decision to
	 * the caller's key. Checks run in the order new folder, recycle bin, pinned, so a new folder
	 * outranks a pinned one. With recycleBinPosition 1 the bin leads, with 2 it trails, and with
	 * any other value it takes no special place.
	 */
	public static int returnAdditionalSorts(FolderAdapterItem object1, FolderAdapterItem object2)
	{
		if(object1.mIsNewFolder && !object2.mIsNewFolder)
			return -1;
		else if(object2.mIsNewFolder && !object1.mIsNewFolder)
			return 1;
		else
		{
			if(Globals.recycleBinPosition == 1)
			{
				if(object1.mIsRecycleBin && !object2.mIsRecycleBin)
					return -1;
				else if(object2.mIsRecycleBin && !object1.mIsRecycleBin)
					return 1;
			}
			else if(Globals.recycleBinPosition == 2)
			{
				if(object1.mIsRecycleBin && !object2.mIsRecycleBin)
					return 1;
				else if(object2.mIsRecycleBin && !object1.mIsRecycleBin)
					return -1;
			}
			
			if(Globals.mPinnedFolders.contains(object1.mFolderPath) && !Globals.mPinnedFolders.contains(object2.mFolderPath))
				return -1;
			else if(Globals.mPinnedFolders.contains(object2.mFolderPath) && !Globals.mPinnedFolders.contains(object1.mFolderPath)) 
				return 1;
			else
				return 0;
		}
	}
	
	public static class ComparableByNameAscending implements Comparator<FolderAdapterItem>
	{
		public int compare(FolderAdapterItem object1, FolderAdapterItem object2)
		{
			String name1 = object1.mFolderName;
			String name2 = object2.mFolderName;
					
			int value = returnAdditionalSorts(object1, object2);
			if(value != 0)
				return value;
			
			// A nonzero result from the numeric-aware comparison wins; the case-insensitive
			// compare is only the fallback when it reports a tie.
			value = CommonFunctions.sortStringByNumber(name1, name2);
			if(value != 0)
				return value;
			
			return name1.compareToIgnoreCase(name2);
		}
	}
	
	public static class ComparableByNameDescending implements Comparator<FolderAdapterItem>
	{
		public int compare(FolderAdapterItem object1, FolderAdapterItem object2)
		{
			String name1 = object1.mFolderName;
			String name2 = object2.mFolderName;
					
			int value = returnAdditionalSorts(object1, object2);
			if(value != 0)
				return value;
			
			value = CommonFunctions.sortStringByNumber(name1, name2);
			// Both key steps are negated here, but the special-folder result above is returned as
			// is.
			if(value != 0)
				return -value;
			
			return -name1.compareToIgnoreCase(name2);
		}
	}
	
	public static class ComparableByFullPathAscending implements Comparator<FolderAdapterItem>
	{
		public int compare(FolderAdapterItem object1, FolderAdapterItem object2)
		{
			String path1 = object1.mFolderPath;
			String path2 = object2.mFolderPath;
					
			int value = returnAdditionalSorts(object1, object2);
			if(value != 0)
				return value;
			
			// Same two-step key as the name sort, applied to the whole path string.
			value = CommonFunctions.sortStringByNumber(path1, path2);
			if(value != 0)
				return value;
			
			return path1.compareToIgnoreCase(path2);
		}
	}
	
	public static class ComparableByFullPathDescending implements Comparator<FolderAdapterItem>
	{
		public int compare(FolderAdapterItem object1, FolderAdapterItem object2)
		{
			String path1 = object1.mFolderPath;
			String path2 = object2.mFolderPath;
					
			int value = returnAdditionalSorts(object1, object2);
			if(value != 0)
				return value;
			
			value = CommonFunctions.sortStringByNumber(path1, path2);
			if(value != 0)
				return -value;
			
			return -path1.compareToIgnoreCase(path2);
		}
	}
	
	public static class ComparableByLastModificationDateAscending implements Comparator<FolderAdapterItem>
	{
		public int compare(FolderAdapterItem object1, FolderAdapterItem object2)
		{
			int value = returnAdditionalSorts(object1, object2);
			if(value != 0)
				return value;
			
			// Compared with explicit branches rather than subtraction, since the dates are long
			// and the comparator must return an int. Each getLastModificationDate call may trigger
			// the lazy scan of that folder's items.
			if(object2.getLastModificationDate() == object1.getLastModificationDate())
				return 0;
			else if(object2.getLastModificationDate() > object1.getLastModificationDate())
				return -1;
			else
				return 1;
		}
	}
	
	public static class ComparableByLastModificationDateDescending implements Comparator<FolderAdapterItem>
	{
		public int compare(FolderAdapterItem object1, FolderAdapterItem object2)
		{
			int value = returnAdditionalSorts(object1, object2);
			if(value != 0)
				return value;
			
			if(object2.getLastModificationDate() == object1.getLastModificationDate())
				return 0;
			else if(object2.getLastModificationDate() > object1.getLastModificationDate())
				return 1;
			else
				return -1;
		}
	}
	
	public static class ComparableByNumberOfItemsAscending implements Comparator<FolderAdapterItem>
	{
		public int compare(FolderAdapterItem object1, FolderAdapterItem object2)
		{
			int value = returnAdditionalSorts(object1, object2);
			if(value != 0)
				return value;
			
			// Subtraction gives a negative value when object1 has fewer items, e.g. 3 and 8 give
			// -5, so smaller folders come first.
			return object1.mImages.size() - object2.mImages.size();
		}
	}
	
	public static class ComparableByNumberOfItemsDescending implements Comparator<FolderAdapterItem>
	{
		public int compare(FolderAdapterItem object1, FolderAdapterItem object2)
		{
			int value = returnAdditionalSorts(object1, object2);
			if(value != 0)
				return value;
			
			return object2.mImages.size() - object1.mImages.size();
		}
	}
	
	public static class ComparableCustomAscending implements Comparator<FolderAdapterItem>
	{
		public int compare(FolderAdapterItem object1, FolderAdapterItem object2)
		{	
			int value = returnAdditionalSorts(object1, object2);
			if(value != 0)
				return value;
			
			// When both positions are -1, names decide case-insensitively; otherwise the raw
			// difference decides, so -1 against 3 gives -4 and the first folder sorts ahead.
			int posPath1 = CustomOrderManager.getPositionForPath(object1.mFolderPath);
			int posPath2 = CustomOrderManager.getPositionForPath(object2.mFolderPath);
			
			if(posPath1 == -1 && posPath2 == -1)
				return object1.mFolderName.compareToIgnoreCase(object2.mFolderName);
			else
				return posPath1 - posPath2;
		}
	}
	
}
