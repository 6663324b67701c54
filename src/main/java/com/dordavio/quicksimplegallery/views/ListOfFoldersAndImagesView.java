/*
 * A scrolling Android view that shows a section of folders followed by a section of images, each
 * laid out and drawn by its own BasePainter. Callers fill mFolders and mImages, set both painters,
 * then call notifyChanges, which sorts the lists, rebuilds the draw items, shifts every image item
 * below the folder block and resizes the view. Taps and long presses are hit-tested against the
 * folder painter first and the image painter second, and the result is forwarded to the hosting
 * context, which must implement ListOfImagesProcessor. Pinch gestures change the global column
 * counts or list item height for whichever section the pinch started on, and the preferences are
 * then saved.
 */
package com.dordavio.quicksimplegallery.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.AdapterItem;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItemSorts;
import com.dordavio.quicksimplegallery.classes.GestureDetector2;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItemSorts;
import com.dordavio.quicksimplegallery.classes.StorageUtils;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.drawing.FolderDrawItem;
import com.dordavio.quicksimplegallery.drawing.ImageDrawItem;
import com.dordavio.quicksimplegallery.interfaces.ListOfImagesProcessor;
import com.dordavio.quicksimplegallery.interfaces.TopImagePainterProcessor;
import com.dordavio.quicksimplegallery.painters.BasePainter;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.io.File;
import java.util.ArrayList;

public class ListOfFoldersAndImagesView extends ListOfSomethingView implements TopImagePainterProcessor{
	/**
	 * Public and mutated by callers; the selection helpers below read each item's isSelected flag
	 * straight from these lists.
	 */
	public ArrayList<ImageAdapterItem> mImages = new ArrayList<ImageAdapterItem>();
	public ArrayList<FolderAdapterItem> mFolders = new ArrayList<FolderAdapterItem>();
	/**
	 * Holds the currently browsed path; a null path means the root level, which changes the title,
	 * the cover path and the image sorting.
	 */
	public FoldersState mExplorerFoldersState = new FoldersState();
	/**
	 * Only stored and returned here, while mImagesViewType is passed to the image painter and to
	 * the image sort.
	 */
	private int mFoldersViewType;
	private int mImagesViewType;
	/**
	 * Chooses between the nested and the favorite folder sort settings in sortItems, and enables
	 * image sorting at root level on TAB_FAVORITES.
	 */
	private int mTabType = TabsNavigationManager.TAB_NESTED_FOLDERS;
	/**
	 * The folder painter's height is the vertical offset applied to every image draw item, so it
	 * must be laid out first.
	 */
	private BasePainter mFoldersPainter;
	public void setFoldersPainter(BasePainter painter) {
		mFoldersPainter = painter;
	}
	public void setImagesPainter(BasePainter painter) {
		mImagesPainter = painter;
	}
	private BasePainter mImagesPainter;
	private GestureDetector2 mGestureDetector;
	/**
	 * Shown as the cover title only while no folder path is set.
	 */
	private String mTopHeroImageTitle;

	class MyGestureListener extends GestureDetector2.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
       		return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap that ends a scroll is consumed without opening anything.
			if(isScrolling()) {
				return true;
			}
			
    		// Touch coordinates are view-relative, so the scroll offset is added to get content
    		// coordinates; folders win when both painters could report a hit.
    		DrawItem item = mFoldersPainter.getItemOnPosition(e.getX(),e.getY()+getScrollY());
    		if(item == null) {
    			item = mImagesPainter.getItemOnPosition(e.getX(),e.getY()+getScrollY());
    		}
    		
    		if(item == null) {
    			// A tap on empty space is still reported as consumed.
    			return true;
    		}
    		
    		if(item instanceof FolderDrawItem) {
    			FolderDrawItem folderDrawItem = (FolderDrawItem)item;
       			mActivity.processSingleTapUpOnFolder(folderDrawItem.mFolderItem);
       		} else if(item instanceof ImageDrawItem) {
       			ImageDrawItem imageDrawItem = (ImageDrawItem)item;
       			mActivity.processSingleTapUpOnImage(imageDrawItem.mImageItem);
       		}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Feedback is given before the hit test, so it also fires on empty space or when
			// multi-select is not allowed.
			performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
			
    		DrawItem item = mFoldersPainter.getItemOnPosition(e.getX(),e.getY()+getScrollY());
    		if(item == null) {
    			item = mImagesPainter.getItemOnPosition(e.getX(),e.getY()+getScrollY());
    		}
    		
    		if(item instanceof ImageDrawItem) {
        		// When the activity refuses multi-select the long press ends here with no
        		// selection change.
        		if(mActivity.mayMultiSelectImages() == false)
    			{
    				return;
    			}
    			
       			ImageDrawItem imageDrawItem = (ImageDrawItem)item;
				// The activity is switched into image multi-select before the item is passed
				// through the same call a single tap uses.
				mActivity.switchToImageMultiSelect();
	   			mActivity.processSingleTapUpOnImage(imageDrawItem.mImageItem);
    		} else if(item instanceof FolderDrawItem)
    		{
    			if(mActivity.mayMultiSelectFolders() == false)
    			{
    				return;
    			}
    			
    			FolderDrawItem folderDrawItem = (FolderDrawItem)item;
				// Same pattern as images: switch to folder multi-select, then hand over the
				// pressed folder.
				mActivity.switchToFolderMultiSelect();
	   			mActivity.processSingleTapUpOnFolder(folderDrawItem.mFolderItem);
    		}			
		}
}

	public ListOfFoldersAndImagesView(Context context) {
		super(context);
		init(context);
	}

	public ListOfFoldersAndImagesView(Context context, AttributeSet attrs) {
	    super(context, attrs);
		init(context);
	}
	
	public ListOfFoldersAndImagesView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
		init(context);
	}
	
	@Override
	public void init(Context context) {
		super.init(context);
		
		mGestureDetector = new GestureDetector2(context, new MyGestureListener());
		// The cast throws ClassCastException if the inflating context does not implement
		// ListOfImagesProcessor.
		mActivity = (ListOfImagesProcessor) context;
	}
	
	public void notifyChanges() {
		// All refresh work goes into a Runnable handed to executeNowOrLater rather than running
		// inline.
		executeNowOrLater(new Runnable() {
			
			@Override
			public void run() {
				// Both painters are required, because image layout depends on the folder painter's
				// height.
				if(mImagesPainter == null || mFoldersPainter == null) {
					return;
				}
				// Sorting comes before rebuilding so the draw items follow the new list order.
				sortItems();
				recreateDrawItems();

				// A zero target is treated as unset and replaced with the current scroll offset
				// before the size changes.
				if(mScrollToOnNextUpdate == 0) {
					mScrollToOnNextUpdate = getScrollY();
				}

				// Runs after recreateDrawItems because the needed height is read from the
				// painters' freshly computed heights.
				setSize();

				executeRunnablesOnDataSet();
			}
		});
	}
	
	public void setTopHeroImageTitle(String title) {
		mTopHeroImageTitle = title;
	}
	
	public void addImagesToFolders()
	{
		// The scanner's per-folder image lists are read under its mutex so they are not changed
		// mid-copy.
		synchronized(Globals.mFolderScannerData.mutex) {
			int numFolders = mFolders.size();
			for(int i = 0;i < numFolders;i++) {
				FolderAdapterItem item = mFolders.get(i);
				// Clearing first keeps repeated calls from duplicating images; a folder with no
				// scanner entry ends up empty.
				item.mImages.clear();
				ArrayList<ImageAdapterItem> images = Globals.mFolderScannerData.getImagesForFolder(item.mFolderPath);
				if(images != null) {
					item.mImages.addAll(images);
				}
			}
		}
		
		invalidate();
	}
	
	/**
	 * Both painters lay out from y = 0, then the image items are moved down by the folder block
	 * height; with folders 600 px tall, an image at top 0, bottom 200 ends up at 600 to 800.
	 */
	void recreateDrawItems() {
		mFoldersPainter.recreateDrawItems(mFolders,getWidth(),getContext());
		mImagesPainter.recreateDrawItems(mImages,getWidth(),mImagesViewType,mExplorerFoldersState.getFullPathString(),getContext());
		// image items are laid out below the folders
		int fullHeight = mFoldersPainter.getHeight();
		for(DrawItem drawItem : mImagesPainter.mDrawItems) {
			drawItem.bounds.bottom+=fullHeight;
			drawItem.bounds.top+=fullHeight;
			
			drawItem.imageBounds.bottom+=fullHeight;
			drawItem.imageBounds.top+=fullHeight;
		}
	}
	
	public int getNumImages() {
		int numImages = 0;
		for(ImageAdapterItem item : mImages) {
			// isVideo is an int flag; only 0 counts here and only 1 counts in getNumVideos, so any
			// other value is counted by neither.
			if(item.isVideo == 0) {
				numImages++;
			}
		}
		
		return numImages;
	}
	
	public int getNumVideos() {
		int numVideos = 0;
		for(ImageAdapterItem item : mImages) {
			if(item.isVideo == 1) {
				numVideos++;
			}
		}
		
		return numVideos;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(mFoldersPainter == null) {
			return;
		}

		// Both painters get the same visible window in content coordinates, from the scroll offset
		// to its bottom edge plus the drawing offset.
		mFoldersPainter.draw(canvas, getScrollY(), getScrollY()+getHeight()+getDrawingOffset());
		mImagesPainter.draw(canvas, getScrollY(), getScrollY()+getHeight()+getDrawingOffset());
		super.drawDragHandler(canvas);
	}

	public boolean onTouchEvent(MotionEvent e) {
		// Events that mayProcessThisEvent rejects, or that the gesture detector does not consume,
		// fall through to the parent's handling.
		if(mayProcessThisEvent(e) && mGestureDetector.onTouchEvent(e)) { 
			return true;
		}
		return super.onTouchEvent(e);
	}

	@Override
	public String getTopCoverImageFolderPath()
	{
		// At root level there is no cover folder path.
		if(mExplorerFoldersState == null || mExplorerFoldersState.getPath() == null) {
			return null;
		}

		return mExplorerFoldersState.getDisplayPath();
	}
	
	@Override
	public String getTopCoverImageTitle()
	{
		// At root level the title set through setTopHeroImageTitle is used instead of a folder
		// name.
		if(mExplorerFoldersState == null || mExplorerFoldersState.getPath() == null) {
			return mTopHeroImageTitle;
		}

		return mExplorerFoldersState.getName();
	}
	
	@Override
	public boolean useTopCoverImageForFolders()
	{
		return true;
	}
	
	@Override
	public boolean useTopCoverImageForImages()
	{
		return false;
	}

	@Override
	public String getVideosPhotosLine() {
		return CommonFunctions.getNumPhotosVideosFolderText(getNumImages(),getNumVideos(),mFolders.size());
	}
	
    public int calculateColumns(int current, double distBetweenFingers, double distBetweenFingersCurrent) {
    	// Fingers moving apart reduce the column count, pinching in or an unchanged distance adds
    	// one; starting from 3, spreading gives 2 and pinching gives 4, and the result never drops
    	// below 1.
    	boolean decrement = (distBetweenFingersCurrent-distBetweenFingers) > 0;
        int proposed = current;
        if(decrement) {
            proposed--;
        } else {
            proposed++;
        }

        return proposed >= 1 ? proposed : 1;
    }
	
	@Override
	public void updateNumberOfColumns(double distBetweenFingers, double distBetweenFingersCurrent) {
		// The item under the finger when the pinch began decides which section changes; any other
		// item type changes nothing, though preferences are still saved.
		if(mObjectBehindFingerWhenPinchingColumns == null) {
			return;
		}

		if(mObjectBehindFingerWhenPinchingColumns instanceof ImageAdapterItem) {
			updateImagesNumberOfColumns(distBetweenFingers, distBetweenFingersCurrent);
		} else if(mObjectBehindFingerWhenPinchingColumns instanceof FolderAdapterItem) {
			updateFoldersNumberOfColumns(distBetweenFingers, distBetweenFingersCurrent);
		}
		
		CommonFunctions.savePreferences(Globals.mApplicationContext);
	}
	
	public void updateFoldersNumberOfColumns(double distBetweenFingers, double distBetweenFingersCurrent) {
		if(mFoldersPainter.isGridPainter()) {
			// A view with height equal to width counts as landscape.
			boolean isPortrait = getHeight()>getWidth();
			if(isPortrait) {
				Globals.mNumberOfNestedFolderGridColumnsPortrait=calculateColumns(Globals.mNumberOfNestedFolderGridColumnsPortrait, distBetweenFingers, distBetweenFingersCurrent);
			} else {
				Globals.mNumberOfNestedFolderGridColumnsLandscape=calculateColumns(Globals.mNumberOfNestedFolderGridColumnsLandscape, distBetweenFingers, distBetweenFingersCurrent);
			}
		} else {
			// List-style painters react to the pinch by changing the shared list item height
			// instead of a column count.
			CommonFunctions.updateListItemsHeight(distBetweenFingers, distBetweenFingersCurrent);
		}
	}
	
	public void updateImagesNumberOfColumns(double distBetweenFingers, double distBetweenFingersCurrent) {
		if(mImagesPainter.isGridPainter()) {
			boolean isPortrait = getHeight()>getWidth();
			if(isPortrait) {
				Globals.mNumberOfImagesGridColumnsPortrait=calculateColumns(Globals.mNumberOfImagesGridColumnsPortrait, distBetweenFingers, distBetweenFingersCurrent);
			} else {
				Globals.mNumberOfImagesGridColumnsLandscape=calculateColumns(Globals.mNumberOfImagesGridColumnsLandscape, distBetweenFingers, distBetweenFingersCurrent);
			}
		} else {
			CommonFunctions.updateListItemsHeight(distBetweenFingers, distBetweenFingersCurrent);
		}
	}
	
	public int getNumSelectedFolders() {
		ArrayList<?> items = mFolders;
		int selected = 0;
		int numItems = items.size();
		for(int i = 0;i < numItems;i++) {
			AdapterItem item = (AdapterItem)items.get(i);
			if(item.isSelected) {
				selected++;
			}
		}

		return selected;
	}
	
	public int getNumSelectedImages() {
		ArrayList<?> items = mImages;
		int selected = 0;
		int numItems = items.size();
		for(int i = 0;i < numItems;i++) {
			AdapterItem item = (AdapterItem)items.get(i);
			if(item.isSelected) {
				selected++;
			}
		}
			
		return selected;
	}
	
	public int getTotalNumItems() {
		// Returns the size of whichever list holds a selection, images first, or 0 when nothing is
		// selected.
		if(getNumSelectedImages() != 0) {
			return mImages.size();
		} else if(getNumSelectedFolders() != 0){
			return mFolders.size();
		}

		return 0;
	}
	
	public boolean areImagesSelected() {
		for(AdapterItem item : mImages) {
			if(item.isSelected) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean areFoldersSelected() {
		for(AdapterItem item : mFolders) {
			if(item.isSelected) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public ArrayList<?> getItems() {
		// Only the image list is exposed, never the folders.
		return mImages;
	}
	
	@Override
	public int getNumSelectedItems() {
		// Image selection takes priority; folder selections are counted only when no image is
		// selected.
		int selected = getNumSelectedImages();
		if(selected != 0) {
			return selected;
		} else {
			return getNumSelectedFolders();
		}
	}

	@Override
	public ArrayList<?> getSelectedItems() {
		// Mirrors getNumSelectedItems: the selected images if there are any, otherwise the
		// selected folders, possibly empty.
		ArrayList<?> selectedImages = getSelectedImages();
		if(selectedImages.size() != 0) {
			return selectedImages;
		} else {
			return getSelectedFolders();
		}
	}
	
	public ArrayList<?> getSelectedFolders() {
		ArrayList<?> items = mFolders;
		ArrayList<AdapterItem> selected = new ArrayList<AdapterItem>();
		int numItems = items.size();
		for(int i = 0;i < numItems;i++) {
			AdapterItem item = (AdapterItem)items.get(i);
			if(item.isSelected) {
				selected.add(item);
			}
		}

		return selected;
	}

	public ArrayList<String> getSelectedFoldersPaths() {
		ArrayList<String> selected = new ArrayList<String>();
		ArrayList<?> selectedFolders = getSelectedFolders();
		if(selectedFolders.size() == 0) {
			return selected;
		}
		
		int numItems = selectedFolders.size();
		for(int i = 0;i < numItems;i++) {
			// The cast holds because getSelectedFolders only draws from mFolders.
			FolderAdapterItem item = (FolderAdapterItem)selectedFolders.get(i);
			selected.add(item.mFolderPath);
		}

		return selected;

	}
	
	public ArrayList<?> getSelectedImages() {
		ArrayList<?> items = mImages;
		ArrayList<AdapterItem> selected = new ArrayList<AdapterItem>();
		int numItems = items.size();
		for(int i = 0;i < numItems;i++) {
			AdapterItem item = (AdapterItem)items.get(i);
			if(item.isSelected) {
				selected.add(item);
			}
		}

		return selected;
	}

	public ArrayList<String> getSelectedImagesPaths() {
		ArrayList<String> selected = new ArrayList<String>();
		ArrayList<?> selectedImages = getSelectedImages();
		if(selectedImages.size() == 0) {
			return selected;
		}
		
		int numItems = selectedImages.size();
		for(int i = 0;i < numItems;i++) {
			// The cast holds because getSelectedImages only draws from mImages.
			ImageAdapterItem item = (ImageAdapterItem)selectedImages.get(i);
			selected.add(item.imagePath);
		}

		return selected;
	}
	
	@Override
	public AdapterItem getObjectClosestToThePoint(Point screenPos) {
		// Each painter contributes its own nearest item; when both return one, the one whose
		// bounds centre is closer to the point wins.
		DrawItem folderDrawItem = getDrawItemClosestToThePointInternal(screenPos, mFoldersPainter);
		DrawItem imageDrawItem = getDrawItemClosestToThePointInternal(screenPos, mImagesPainter);
		
		if(folderDrawItem != null || imageDrawItem != null) {
			if(folderDrawItem == null && imageDrawItem != null) {
				return imageDrawItem.getAdapterItem();
			} else if(folderDrawItem != null && imageDrawItem == null) {
				return folderDrawItem.getAdapterItem();
			} else {
				// Centres use integer division, so odd bounds round down; squared distances are
				// compared, and a tie goes to the image.
				Point folderDrawItemCenter = new Point((folderDrawItem.bounds.left+folderDrawItem.bounds.right)/2,(folderDrawItem.bounds.top+folderDrawItem.bounds.bottom)/2);
				Point imageDrawItemCenter = new Point((imageDrawItem.bounds.left+imageDrawItem.bounds.right)/2,(imageDrawItem.bounds.top+imageDrawItem.bounds.bottom)/2);
				double folderDrawItemCenterSpacingToFocus = CommonFunctions.getSpacingSquare(screenPos.x,screenPos.y,folderDrawItemCenter.x,folderDrawItemCenter.y);
				double imageDrawItemCenterSpacingToFocus = CommonFunctions.getSpacingSquare(screenPos.x, screenPos.y, imageDrawItemCenter.x, imageDrawItemCenter.y);
				if(folderDrawItemCenterSpacingToFocus < imageDrawItemCenterSpacingToFocus) {
					return folderDrawItem.getAdapterItem();
				} else {
					return imageDrawItem.getAdapterItem();
				}
			}
		}
		
		return null;
	}

	@Override
	public int getNeededHeight() {
		int foldersHeight = 0;
		int imagesHeight = 0;

		if(mFoldersPainter != null) {
			foldersHeight = mFoldersPainter.getHeight();
		}
		if(mImagesPainter != null) {
			imagesHeight = mImagesPainter.getHeight();
		}

		// The taller of the two painter heights is used, plus a 3 dp margin.
		return Math.max(foldersHeight, imagesHeight)+(int)CommonFunctions.getPixelsFromDip(3);
	}
	
	@Override
	public void sortItems()
	{
		// Images are sorted only inside a folder or on TAB_FAVORITES. Folders use the nested sort
		// settings on TAB_NESTED_FOLDERS, the default, and the favorite settings otherwise.
		if(mExplorerFoldersState.getPath() != null) {
			ImageAdapterItemSorts.sortItems(mImages, mExplorerFoldersState.getPath(), getImagesViewType());
		} else if(mTabType == TabsNavigationManager.TAB_FAVORITES) {
			ImageAdapterItemSorts.sortItems(mImages, null, getImagesViewType());
		}

		// The tab type picks the sort field and the direction from the same pair of global
		// settings, both nested or both favorite.
		FolderAdapterItemSorts.sortItems(mTabType == TabsNavigationManager.TAB_NESTED_FOLDERS ? Globals.nestedFoldersSortType : Globals.favoriteFoldersSortType,
				mTabType == TabsNavigationManager.TAB_NESTED_FOLDERS ? Globals.nestedFoldersSortIsAscending : Globals.favoriteFoldersSortIsAscending,
				mFolders);
	}

	/**
	 * Tracks the browsed path and its storage root; a null path stands for the root level, and the
	 * root is recomputed on every setPath.
	 */
	public class FoldersState {
		private String mCurrentExplorerModeRoot;
		private String mCurrentExplorerPath;

		public FoldersState() {
			mCurrentExplorerModeRoot = null;
			mCurrentExplorerPath = null;
		}

		public String getDisplayPath() {
			if(mCurrentExplorerPath == null) {
				return null;
			} else {
				// Custom URIs show only their last path segment, while plain file paths are shown
				// whole.
				if(CommonFunctions.isFromCustomUri(mCurrentExplorerPath)) {
					Uri uri = Uri.parse(mCurrentExplorerPath);
					return uri.getLastPathSegment();
				} else {
					return mCurrentExplorerPath;
				}
			}
		}
		
		public String getFullPathString() {
			if(mCurrentExplorerPath == null) {
				return null;
			}
			else {
				return mCurrentExplorerPath;
			}
		}
		
		public String getName() {
			if(mCurrentExplorerPath == null) {
				// At root level the name comes from a string resource rather than a path.
				return CommonFunctions.getString(R.string.general_root);
			} else {
				if(CommonFunctions.isFromCustomUri(mCurrentExplorerPath)) {
					Uri folderUri = Uri.parse(mCurrentExplorerPath);
					// Names of custom URIs come from the permissions helper's lookup, not from the
					// URI text.
					return FolderPermissionsHelper.getDisplayNameAndPathFromUri(folderUri).name;
				} else {
					File file = new File(mCurrentExplorerPath);
					return file.getName();
				}
			}
		}
		
		public void setPath(String path) {
			mCurrentExplorerPath = path;
			// The root is reset first so that setting a null path also clears it.
			mCurrentExplorerModeRoot = null;
			
			if(mCurrentExplorerPath != null) {
				mCurrentExplorerModeRoot = StorageUtils.getRootOfPath(mCurrentExplorerPath);
			}
		}

		public String getPath() {
			return mCurrentExplorerPath;
		}
		
		public String getRoot() {
			return mCurrentExplorerModeRoot;
		}
	}
	
	public int getFoldersViewType() {
		return mFoldersViewType;
	}

	public void setFoldersViewType(int mFoldersViewType) {
		this.mFoldersViewType = mFoldersViewType;
	}

	public int getImagesViewType() {
		return mImagesViewType;
	}

	public void setImagesViewType(int mImagesViewType) {
		this.mImagesViewType = mImagesViewType;
	}

	public int getTabType() {
		return mTabType;
	}

	public void setTabType(int mTabType) {
		this.mTabType = mTabType;
	}

	@Override
	public String getPathForImage() {
		// With no images listed, the scanner's latest image is used, or null if it has none;
		// otherwise the first image in the current sort order.
		if(mImages == null || mImages.size() == 0) {
			if(Globals.mFolderScannerData.getLatestImage() == null) {
				return null;
			}
			return Globals.mFolderScannerData.getLatestImage().imagePath;
		} else {
			return mImages.get(0).imagePath;
		}
	}
}
