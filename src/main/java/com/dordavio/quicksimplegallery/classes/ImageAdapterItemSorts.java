/*
 * Orders image lists in place. sortItems takes the sort type and direction from the global
 * defaults, or from a saved view-properties row when one exists. It maps the type to one of the
 * nested comparators and reverses that comparator with Collections.reverseOrder for descending
 * order. The name-based comparators share compareNames, and the date-taken comparator uses the
 * modification date for items with no positive date taken.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Context;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImageAdapterItemSorts
{
	/**
	 * Sorts the images the way the view properties saved for viewPropertiesMode and folderPath say
	 * (the rows the painters read), or by the default images sort when none are saved. Types: 1
	 * name, 2 folder then name, 3 size, 4 modification date, 6 date taken (modification date when
	 * unknown). Types 5 and 7, the number of items and the dragged order, only order folders, so
	 * they and any other type leave the order unchanged.
	 */
	public static void sortItems(ArrayList<ImageAdapterItem> items, String folderPath, int viewPropertiesMode)
	{
		// A null list returns before the database is read.
		if(items == null)
			return;
		
		int sortType = Globals.imagesSortType;
		boolean sortUp = Globals.imagesSortIsAscending;
		DatabaseCreator.TableViewProperties viewProperties = Globals.mDatabaseWrapper.loadViewProperties(viewPropertiesMode, folderPath);
		if(viewProperties != null)
		{
			sortType = viewProperties.sortType;
			// Only the stored value 1 means ascending; any other value sorts descending.
			sortUp = viewProperties.isAscending == 1;
		}
		
		Comparator<ImageAdapterItem> comparator;
		switch(sortType)
		{
			case 1:
				comparator = new ComparableByName();
				break;
			case 2:
				comparator = new ComparableByFolderAndName();
				break;
			case 3:
				comparator = new ComparableBySize();
				break;
			case 4:
				comparator = new ComparableByLastModificationDate();
				break;
			case 6:
				comparator = new ComparableByDateTaken();
				break;
			default:
				return;
		}
		// Collections.sort is stable, so items that compare equal, such as two images of the same
		// size, keep their earlier order; reversing the comparator keeps that.
		Collections.sort(items, sortUp ? comparator : Collections.reverseOrder(comparator));
	}
	
	/**
	 * Same as the three-argument form; the settings come from the database, so the context is not
	 * needed.
	 */
	public static void sortItems(ArrayList<ImageAdapterItem> items, String folderPath, int viewPropertiesMode, Context context)
	{
		sortItems(items, folderPath, viewPropertiesMode);
	}
	
	/**
	 * Numbers in names compare by value when the sortAsNumbers setting is on ("img2" before
	 * "img10"), then names compare ignoring case.
	 */
	static int compareNames(ImageAdapterItem object1, ImageAdapterItem object2)
	{
		int value = CommonFunctions.sortStringByNumber(object1.imageName, object2.imageName);
		if(value != 0)
			return value;
		
		// Reached when the numeric comparison ties; "A.jpg" and "a.jpg" still compare equal here
		// and keep their order.
		return object1.imageName.compareToIgnoreCase(object2.imageName);
	}
	
	static long getDateTakenOrLastModificationDate(ImageAdapterItem item)
	{
		// A date taken of 0 or less counts as unknown: with dateTaken 0 and lastModificationDate
		// 1000, the item sorts by 1000.
		return item.dateTaken > 0 ? item.dateTaken : item.lastModificationDate;
	}
	
	public static class ComparableByName implements Comparator<ImageAdapterItem>
	{
		public int compare(ImageAdapterItem object1, ImageAdapterItem object2)
		{
			return compareNames(object1, object2);
		}
	}
	
	/**
	 * Keeps each folder's images together, which the path headers rely on.
	 */
	public static class ComparableByFolderAndName implements Comparator<ImageAdapterItem>
	{
		public int compare(ImageAdapterItem object1, ImageAdapterItem object2)
		{
			// Folder paths compare ignoring case, and names only decide the order within one
			// folder.
			int value = object1.folderPath.compareToIgnoreCase(object2.folderPath);
			if(value != 0)
				return value;
			
			return compareNames(object1, object2);
		}
	}
	
	public static class ComparableBySize implements Comparator<ImageAdapterItem>
	{
		public int compare(ImageAdapterItem object1, ImageAdapterItem object2)
		{
			// Long.compare gives the sign without the overflow that a subtraction cast to int
			// could cause.
			return Long.compare(object1.size, object2.size);
		}
	}
	
	public static class ComparableByLastModificationDate implements Comparator<ImageAdapterItem>
	{
		public int compare(ImageAdapterItem object1, ImageAdapterItem object2)
		{
			return Long.compare(object1.lastModificationDate, object2.lastModificationDate);
		}
	}
	
	public static class ComparableByDateTaken implements Comparator<ImageAdapterItem>
	{
		public int compare(ImageAdapterItem object1, ImageAdapterItem object2)
		{
			return Long.compare(getDateTakenOrLastModificationDate(object1), getDateTakenOrLastModificationDate(object2));
		}
	}
	
}
