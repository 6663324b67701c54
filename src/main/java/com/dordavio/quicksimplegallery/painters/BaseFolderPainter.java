/*
 * Lays out folder tiles in a row-major grid and paints them with small status badges.
 * recreateDrawItems builds one FolderDrawItem per adapter item and may put a cover strip in front,
 * shifting every cell down. recalculateDrawItems re-lays the existing items below that strip. draw
 * runs under Globals.drawMutex, paints only the items near the visible band and paints a dragged
 * folder last. The badge methods share two horizontal cursors that drawOverlayIcons resets for
 * each tile, and each badge bitmap is built lazily and then kept for the painter's lifetime.
 */
package com.dordavio.quicksimplegallery.painters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.SvgIconManager;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.drawing.FolderDrawItem;
import com.dordavio.quicksimplegallery.drawing.TopImageDrawItem;
import com.dordavio.quicksimplegallery.metadata.MetadataManager;
import com.dordavio.quicksimplegallery.views.ListOfFoldersAndImagesView;
import com.dordavio.quicksimplegallery.views.ListOfSomethingView;

import java.util.ArrayList;

public class BaseFolderPainter extends BasePainter {
	/**
	 * Gap in pixels between the tile edge and the first badge; computed once when the class loads.
	 */
	private static final int OVERLAY_ICON_HORIZONTAL_OFFSET = (int)CommonFunctions.getPixelsFromDip(5);
	private static final int OVERLAY_ICON_VERTICAL_OFFSET = (int)CommonFunctions.getPixelsFromDip(5);

	/**
	 * Each badge drawable is null until its getter first builds it, and is then reused for every
	 * tile.
	 */
	private BitmapDrawable mPinDrawable;
	private BitmapDrawable mRecycleBinDrawable;
	private BitmapDrawable mNewFolderDrawable;
	private BitmapDrawable mFolderButtonBitmapDrawable;
	private BitmapDrawable mLockedFolderDrawable;
	private BitmapDrawable mHiddenFolderDrawable;
	private BitmapDrawable mSdCardDrawable;
	private BitmapDrawable mCustomLocationDrawable;
	
	/**
	 * Scratch rectangle reused by drawFolder so that no rectangle is allocated on each frame.
	 */
	private Rect mTempBoundsRect = new Rect();
	
	RectF mDestClipRectF = new RectF();
	Path mFillPath = new Path();
	
	/**
	 * Badge cursors shared by the draw*Icon methods. The right one moves left as right-side badges
	 * are placed and the left one moves right. drawOverlayIcons resets both for each tile, so the
	 * badge methods must be called after that reset.
	 */
	private int mIconPositionRightSide = 0;
	private int mIconPositionLeftSide = 0;
	/**
	 * Stays 0 when the one-argument constructor is used; it is the tint given to the folder button
	 * icon.
	 */
	private int mFolderIconColor = 0;
	
	BaseFolderPainter(ListOfSomethingView v) {
		super(v);
	}

	BaseFolderPainter(ListOfSomethingView v, Context context) {
		super(v);
		mFolderIconColor = Globals.mThemeItems.getFolderIconColor(context);
	}

	/**
	 * The badge is 10% of the tile width, and its height keeps the bitmap's aspect ratio. For a
	 * 300 px tile and a 64x48 bitmap it is 30 px wide and 22 px high (30*0.75 = 22.5, truncated).
	 * It ends at the right cursor, and the cursor then moves left by the badge width, so the next
	 * badge sits flush against it.
	 */
	private void drawHiddenStatusIcon(Canvas c, FolderDrawItem folderDrawItem) {
		if (!((FolderAdapterItem)folderDrawItem.getAdapterItem()).mIsHidden)
			return;
		
		BitmapDrawable image = getHiddenStatusIcon();
		int imageWidth = (int)(folderDrawItem.imageBounds.width() * getOverlayIconWidthRatio());
		int imageHeight = (int)(imageWidth * ((float)image.getBitmap().getHeight() / (float)image.getBitmap().getWidth()));
		
		image.setBounds(mIconPositionRightSide - imageWidth, 
				folderDrawItem.imageBounds.top + OVERLAY_ICON_VERTICAL_OFFSET, 
				mIconPositionRightSide, folderDrawItem.imageBounds.top + imageHeight + OVERLAY_ICON_VERTICAL_OFFSET);
		
		image.draw(c);
		
		mIconPositionRightSide -= imageWidth;
	}
	
	/**
	 * Same placement as the hidden badge, drawn only for tiles flagged as new folders.
	 */
	private void drawNewFolderIcon(Canvas c, FolderDrawItem folderDrawItem) {
		if (!folderDrawItem.mFolderItem.mIsNewFolder)
			return;
		
		BitmapDrawable image = getNewFolderDrawable();
		int imageWidth = (int)(folderDrawItem.imageBounds.width() * getOverlayIconWidthRatio());
		int imageHeight = (int)(imageWidth * ((float)image.getBitmap().getHeight() / (float)image.getBitmap().getWidth()));
		
		image.setBounds(mIconPositionRightSide - imageWidth, 
				folderDrawItem.imageBounds.top + OVERLAY_ICON_VERTICAL_OFFSET, 
				mIconPositionRightSide, folderDrawItem.imageBounds.top + imageHeight + OVERLAY_ICON_VERTICAL_OFFSET);
		
		image.draw(c);
		
		mIconPositionRightSide -= imageWidth;
	}
	
	/**
	 * Drawn only when the folder path is in Globals.mPinnedFolders; the match is on the exact path
	 * string.
	 */
	private void drawPinnedIcon(Canvas c, FolderDrawItem folderDrawItem) {
		String path = folderDrawItem.mFolderItem.mFolderPath;
		
		if (!Globals.mPinnedFolders.contains(path))
			return;
		
		BitmapDrawable image = getPinIcon();
		int imageWidth = (int)(folderDrawItem.imageBounds.width() * getOverlayIconWidthRatio());
		int imageHeight = (int)(imageWidth * ((float)image.getBitmap().getHeight() / (float)image.getBitmap().getWidth()));
		
		image.setBounds(mIconPositionRightSide - imageWidth, 
				folderDrawItem.imageBounds.top + OVERLAY_ICON_VERTICAL_OFFSET, 
				mIconPositionRightSide, folderDrawItem.imageBounds.top + imageHeight + OVERLAY_ICON_VERTICAL_OFFSET);
		
		image.draw(c);
		
		mIconPositionRightSide -= imageWidth;
	}
	
	/**
	 * Badge shown only on the recycle-bin tile.
	 */
	private void drawRecycleBinStatusIcon(Canvas c, FolderDrawItem folderDrawItem) {
		if (!folderDrawItem.mFolderItem.mIsRecycleBin)
			return;
		
		BitmapDrawable image = getRecycleBinIcon();
		int imageWidth = (int)(folderDrawItem.imageBounds.width() * getOverlayIconWidthRatio());
		int imageHeight = (int)(imageWidth * ((float)image.getBitmap().getHeight() / (float)image.getBitmap().getWidth()));
		
		image.setBounds(mIconPositionRightSide - imageWidth, 
				folderDrawItem.imageBounds.top + OVERLAY_ICON_VERTICAL_OFFSET, 
				mIconPositionRightSide, folderDrawItem.imageBounds.top + imageHeight + OVERLAY_ICON_VERTICAL_OFFSET);
		
		image.draw(c);
		
		mIconPositionRightSide -= imageWidth;
	}

	/**
	 * Internal storage gets no badge. SD_CARD gets the SD icon, and any other location type gets
	 * the custom-location icon.
	 */
	private void drawSdCardIcon(Canvas c, FolderDrawItem folderDrawItem) {
		if (((FolderAdapterItem)folderDrawItem.getAdapterItem()).mStorageLocationType == Globals.StorageLocationType.INTERNAL_STORAGE) {
			return;
		}
		
		BitmapDrawable image = null;
		
		if (((FolderAdapterItem)folderDrawItem.getAdapterItem()).mStorageLocationType == Globals.StorageLocationType.SD_CARD)
			image = getSdCardIcon();
		else
			image = getCustomLocationIcon();
		
		int imageWidth = (int)(folderDrawItem.imageBounds.width() * getOverlayIconWidthRatio());
		int imageHeight = (int)(imageWidth * ((float)image.getBitmap().getHeight() / (float)image.getBitmap().getWidth()));
		
		image.setBounds(mIconPositionRightSide - imageWidth, 
				folderDrawItem.imageBounds.top + OVERLAY_ICON_VERTICAL_OFFSET, 
				mIconPositionRightSide, folderDrawItem.imageBounds.top + imageHeight + OVERLAY_ICON_VERTICAL_OFFSET);
		image.draw(c);

		mIconPositionRightSide -= imageWidth;
	}

	private BitmapDrawable getCustomLocationIcon() {
		if (mCustomLocationDrawable == null)
			mCustomLocationDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext, com.dordavio.quicksimplegallery.R.raw.svg_folder_gear, 0xffffffff);
		
		return mCustomLocationDrawable;
	}
	
	/**
	 * Returns null until the view has a width, because the icon is rasterized at half the view
	 * width. That size is fixed at the first successful call, so later width changes keep the
	 * first bitmap.
	 */
	private Drawable getFolderButtonDrawable() {
		if (mView.getWidth() == 0)
			return null;
		
		if (mFolderButtonBitmapDrawable == null)
			mFolderButtonBitmapDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext, com.dordavio.quicksimplegallery.R.raw.svg_folder, mFolderIconColor, mView.getWidth() / 2);
		
		return mFolderButtonBitmapDrawable;
	}
	
	/**
	 * Fraction of the tile width used as the badge width; the favorite badge scales it by 1.3.
	 */
	public float getOverlayIconWidthRatio() {
		return 0.1f;
	}
	
	private BitmapDrawable getHiddenStatusIcon() {
		if (mHiddenFolderDrawable == null)
			mHiddenFolderDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext, com.dordavio.quicksimplegallery.R.raw.svg_eye_off, 0xffffffff);

		return mHiddenFolderDrawable;
	}
	
	/**
	 * The colour follows the theme at the moment of first use, and the icon is 40 dip. Because it
	 * is cached, a later theme switch keeps the first colour.
	 */
	private BitmapDrawable getLockedFolderDrawable() {
		if (mLockedFolderDrawable == null)
			mLockedFolderDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext, 
					com.dordavio.quicksimplegallery.R.raw.svg_lock_full, 
					(Globals.mThemeItems.getIsDarkTheme(Globals.mApplicationContext)  ? 0xffffffff : 0xff000000), 
					(int)CommonFunctions.getPixelsFromDip(40), false, true);
		
		return mLockedFolderDrawable;
	}
	
	private BitmapDrawable getNewFolderDrawable() {
		if (mNewFolderDrawable == null)
			mNewFolderDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext, com.dordavio.quicksimplegallery.R.raw.svg_new_folder2, 0xffffffff);

		return mNewFolderDrawable;
	}
	
	private BitmapDrawable getPinIcon() {
		if (mPinDrawable == null)
			mPinDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext, com.dordavio.quicksimplegallery.R.raw.svg_pin, 0xffffffff);

		return mPinDrawable;
	}
	
	private BitmapDrawable getRecycleBinIcon() {
		if (mRecycleBinDrawable == null)
			mRecycleBinDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext, com.dordavio.quicksimplegallery.R.raw.svg_delete_outline,0xffffffff);

		return mRecycleBinDrawable;
	}
	
	private BitmapDrawable getSdCardIcon() {
		if (mSdCardDrawable == null)
			mSdCardDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext, com.dordavio.quicksimplegallery.R.raw.svg_sd, 0xffffffff);

		return mSdCardDrawable;
	}
	
	/**
	 * Adds the strip only when the feature is on, the processor wants a folder cover and the view
	 * has a grandparent whose measured height is at least its width. The strip is a fifth of the
	 * usable screen height, so a 2000 px screen gives 400 px.
	 */
	void addTopImageDrawItem(ArrayList<DrawItem> drawItems, int width) {
		if (!Globals.showTopHereImage)
			return;
		
		if (mTopImagePainterProcessor == null)
			return;
		
		if (!mTopImagePainterProcessor.useTopCoverImageForFolders())
			return;
		
		if ((mView == null) || (mView.getParent() == null) || ((mView.getParent().getParent()) == null))
			return;
		
		// A landscape grandparent gets no strip.
		if (((View)mView.getParent().getParent()).getMeasuredHeight() < ((View)mView.getParent().getParent()).getMeasuredWidth())
			return;
					
		TopImageDrawItem item = new TopImageDrawItem();
		item.setTitle(mTopImagePainterProcessor.getTopCoverImageTitle());
		item.setFolderPath(mTopImagePainterProcessor.getTopCoverImageFolderPath());
		item.setNumPhotosVideos(mTopImagePainterProcessor.getVideosPhotosLine());
		
		Point windowSize = CommonFunctions.getAppUsableScreenSize(mView.getContext());				
		int stripHeight = (int)(windowSize.y / 5f);
				
		item.bounds.set(0, 0, width, stripHeight);
		
		// Moves every existing cell down by the strip height, both its outer bounds and its image
		// bounds, to leave room above them.
		for (DrawItem currItem : drawItems) {
			currItem.bounds.top += stripHeight;
			currItem.bounds.bottom += stripHeight;
			
			currItem.imageBounds.top += stripHeight;
			currItem.imageBounds.bottom += stripHeight;
		}
		
		// Inserted at index 0. recalculateDrawItems reads the strip's bottom as the starting
		// offset for the cells below it.
		drawItems.add(0, item);
	}
	
	@Override
	public void draw(Canvas c, int visibleViewTop, int visibleViewBottom) {
		synchronized(Globals.drawMutex) {
			boolean didDrawItems = false;
			
			prepareTopImageItem();
									
			// Samples every hundredth item for the first one whose bottom reaches the visible top.
			// If none matches, the start stays 0.
			int numElements = mDrawItems.size();
			int firstVisible = 0;
			
			// Coarse search in steps of 100 for a starting point near the visible area
			for (int i=0; i<numElements; i+=100) {
				if (mDrawItems.get(i).bounds.bottom >= visibleViewTop) {
					firstVisible = i;

					break;
				}
			}
			
			// Steps back 100 items plus one row, because the sampled hit may lie past the true
			// first visible item. A hit at 300 with 4 columns starts the scan at 196. The clamp
			// below keeps the start from going negative.
			firstVisible -= 100;
			
			firstVisible -= this.getNumColumns();
			
			if (firstVisible < 0)
				firstVisible = 0;
			
			DrawItem firstDrawItem = null;
			DrawItem draggedItem = null;
			
			for (int i=firstVisible; i<numElements; i++) {
				DrawItem currItem = mDrawItems.get(i);
				
				boolean currTopIsOnScreen = (currItem.bounds.top >= visibleViewTop);
				boolean currTopIsAboveBottomOfScreen = (currItem.bounds.top <= visibleViewBottom);
				boolean currBottomIsBelowScreenTop = (currItem.bounds.bottom >= visibleViewTop);
				boolean currBottomIsOnScreen = (currItem.bounds.bottom <= visibleViewBottom);
				
				// An item is drawn if its top or its bottom lies inside the band, or if it spans
				// the whole band. The first miss after a drawn item ends the loop, which relies on
				// the items being ordered top to bottom.
				if (((currTopIsOnScreen && currTopIsAboveBottomOfScreen) || (currBottomIsBelowScreenTop && currBottomIsOnScreen)) || (!currTopIsOnScreen && !currBottomIsOnScreen)) {
					if (firstDrawItem == null)
						firstDrawItem = currItem;
					
					// A dragged item is recorded before the check below, so it is skipped here and
					// painted after the loop, on top of its neighbours.
					if (currItem.isDragged)
						draggedItem = currItem;
					
					if (currItem instanceof FolderDrawItem) {
						if (currItem != draggedItem) {
							FolderDrawItem folderDrawItem = (FolderDrawItem)currItem;
							
							drawItem(c, folderDrawItem);
						}
					} else
						currItem.draw(c, null, visibleViewTop);
					
					didDrawItems = true;
				} else if (didDrawItems)
					break;
			}
			
			if ((draggedItem != null) && (draggedItem instanceof FolderDrawItem))
				drawItem(c, (FolderDrawItem)draggedItem);			
		}
	}
	
	/**
	 * The favorite badge goes on the left side and is 1.3 times the normal width: 39 px on a 300
	 * px tile. The left cursor then moves right by that width.
	 */
	void drawFavoriteIcon(Canvas c, FolderDrawItem folderDrawItem) {
		boolean isFavoriteFolder = MetadataManager.isFavoriteFolder(folderDrawItem.mFolderItem.mFolderPath); 
		
		if (!isFavoriteFolder)
			return;
		
		BitmapDrawable image = getFavoriteDrawable();
		int imageWidth = (int)(folderDrawItem.imageBounds.width() * getOverlayIconWidthRatio() * 1.3);
		int imageHeight = (int)(imageWidth * ((float)image.getBitmap().getHeight() / (float)image.getBitmap().getWidth()));
		
		image.setBounds(mIconPositionLeftSide, 
				folderDrawItem.imageBounds.top + OVERLAY_ICON_VERTICAL_OFFSET, 
				mIconPositionLeftSide + imageWidth, folderDrawItem.imageBounds.top + imageHeight + OVERLAY_ICON_VERTICAL_OFFSET);
		
		image.draw(c);
		
		mIconPositionLeftSide += imageWidth;
	}
	
	/**
	 * Only tiles in a ListOfFoldersAndImagesView get the folder icon. It is inset by a fifth of
	 * the tile width on each side, so a 300 px square tile shows a 180 px icon. A RuntimeException
	 * from the draw call itself is ignored. Other exceptions record the rectangle and icon sizes
	 * in Globals.mExtendedDebugData and are then rethrown.
	 */
	void drawFolder(Canvas c, DrawItem drawItem) {
		try {
			if (mView instanceof ListOfFoldersAndImagesView) {
				Drawable folderButtonDrawable = getFolderButtonDrawable();

				if (folderButtonDrawable != null) {
					mTempBoundsRect.set(drawItem.imageBounds);
					mTempBoundsRect.inset(drawItem.imageBounds.width() / 5, drawItem.imageBounds.width() / 5);
					folderButtonDrawable.setBounds(mTempBoundsRect);
					
					try { folderButtonDrawable.draw(c); } catch (RuntimeException e) { }
				}
			}
		} catch (Exception e) {
			Drawable folderButtonDrawable = getFolderButtonDrawable(); 
			
			Globals.mExtendedDebugData = "mTempBoundsRect.width=" + mTempBoundsRect.width() + ", height=" + mTempBoundsRect.height() + ", " + folderButtonDrawable.getIntrinsicWidth() + ", " + folderButtonDrawable.getIntrinsicHeight(); 
			throw e;
		}
	}
	
	/**
	 * Both cursors start one offset in from the tile edges. The right-side badges are laid from
	 * right to left in this order: new, pinned, storage, hidden, recycle bin. The favorite badge
	 * goes on the left.
	 */
	void drawOverlayIcons(Canvas c, FolderDrawItem drawItem) {
		mIconPositionRightSide = drawItem.imageBounds.right - OVERLAY_ICON_HORIZONTAL_OFFSET;
		mIconPositionLeftSide = drawItem.imageBounds.left + OVERLAY_ICON_HORIZONTAL_OFFSET;
		
		drawNewFolderIcon(c, drawItem);
		drawPinnedIcon(c, drawItem);						
		drawSdCardIcon(c, drawItem);					
		drawHiddenStatusIcon(c, drawItem);
		drawRecycleBinStatusIcon(c, drawItem);
		drawFavoriteIcon(c, drawItem);
	}
	
	/**
	 * A cover image chosen for the path wins first. A locked folder shows the lock icon next, and
	 * otherwise the adapter item's own thumbnail is used.
	 */
	Bitmap getBitmap(FolderDrawItem drawItem, ImageAdapterItem adapterItem) {
		String coverImage = Globals.mCoverImageManager.getCoverImageForPath(drawItem.mFolderItem.mFolderPath);
		
		if (coverImage != null)
			return Globals.mThumbnailsManager.getThumbnailForPath(coverImage, null, 1);
		else if (Globals.mLockedFolders.contains(drawItem.mFolderItem.mFolderPath))
			return getLockedFolderDrawable().getBitmap();
		else
			return Globals.mThumbnailsManager.getThumbnailForPath(adapterItem.imagePath, adapterItem, 1);
	}
	
	float getHorizontalSpacing() {
		// Truncated to whole pixels even though the method returns a float.
		return (int)CommonFunctions.getPixelsFromDip(3);
	}
	
	/**
	 * Leaves room for columns+1 gaps, counting both outer edges, and splits the rest evenly. With
	 * a width of 1080, 3 columns and a 9 px gap, the result is (1080 - 36) / 3 = 348.
	 */
	int getImageSize(int width) {
		return (int)((width - ((getNumColumns() + 1) * getHorizontalSpacing())) / (float)getNumColumns());
	}
		
	/**
	 * Picks the nested or the top-level setting depending on the view type, and the landscape
	 * value when the view is wider than tall. A value of zero or less is replaced by one column
	 * per 160 dip of width (1080 px at 480 px per column gives 2). That value is written back to
	 * the matching global and the preferences are saved.
	 */
	int getNumColumns() {
		int result = Globals.mNumberOfFolderGridColumnsPortrait;
		int altResult = Globals.mNumberOfFolderGridColumnsLandscape;
		
		if (mView instanceof ListOfFoldersAndImagesView) {
			result = Globals.mNumberOfNestedFolderGridColumnsPortrait;
			altResult = Globals.mNumberOfNestedFolderGridColumnsLandscape;
		}
		
		if (mView.getWidth() > mView.getHeight())
			result = altResult;
		
		if (result <= 0) {
			result = (int)(mView.getWidth() / (CommonFunctions.getPixelsFromDip(160)));
						
			if (mView.getWidth() > mView.getHeight()) {
				if (mView instanceof ListOfFoldersAndImagesView)
					Globals.mNumberOfNestedFolderGridColumnsLandscape = result;
				else
					Globals.mNumberOfFolderGridColumnsLandscape = result;
			} else {
				if (mView instanceof ListOfFoldersAndImagesView)
					Globals.mNumberOfNestedFolderGridColumnsPortrait = result;
				else
					Globals.mNumberOfFolderGridColumnsPortrait = result;
			}

			CommonFunctions.savePreferences(Globals.mApplicationContext);
		}
		
		return result;
	}
	
	@Override
	public void recalculateDrawItems(ArrayList<?> folderItems, int totalWidth, Context context) {
		ArrayList<DrawItem> newDrawItems = new ArrayList<DrawItem>();

		int imageSize = getImageSize(totalWidth);
		
		int numColumns = getNumColumns();
		int spacing = (int)getHorizontalSpacing();
        int row = 0, column = 0;
        int top = 0;

		for (int i=0, len=mDrawItems.size(); i<len; i++) {
            DrawItem resultItem = mDrawItems.get(i);

            // The top strip keeps its band; the cells start below it.
            if (resultItem instanceof TopImageDrawItem) {
                // The strip's bottom becomes the vertical origin for every cell after it.
                top = resultItem.bounds.bottom;
                continue;
            }
            
            // Each cell has one gap before it plus one gap per earlier column. Column 2 with size
            // 348 and gap 9 gives left = 696 + 27 = 723 and right = 1071. Rows follow the same
            // rule, offset by top.
            resultItem.bounds.left = (column * imageSize) + ((column + 1) * spacing);
            resultItem.bounds.right = resultItem.bounds.left + imageSize;

            resultItem.bounds.top = top + (row * imageSize) + ((row + 1) * spacing);
            resultItem.bounds.bottom = resultItem.bounds.top + imageSize;
            
            // The image bounds and the reorder anchor both start as a copy of the cell.
            resultItem.imageBounds.set(resultItem.bounds);
            resultItem.fixedBoundsWhenReordering.set(resultItem.bounds);
            
            column++;
            
            if (column >= numColumns) {
               	column = 0;
               	row++;
            }
        }
	}
	
    @Override
    public void recreateDrawItems(ArrayList<?> folderItems, int totalWidth, Context context) {
        ArrayList<DrawItem> newDrawItems = new ArrayList<DrawItem>();

		int imageSize = getImageSize(totalWidth);
		int numColumns = getNumColumns();
		int spacing = (int)getHorizontalSpacing();
			
        int row = 0, column = 0;
            
		for (int i=0, len=folderItems.size(); i<len; i++) {
			FolderAdapterItem adapterItem = (FolderAdapterItem)folderItems.get(i);
            FolderDrawItem resultItem = new FolderDrawItem(adapterItem);
            
            resultItem.bounds.left = (column * imageSize) + ((column + 1) * spacing);
            resultItem.bounds.right = resultItem.bounds.left + imageSize;

            resultItem.bounds.top = (row * imageSize) + ((row + 1) * spacing);
            resultItem.bounds.bottom = resultItem.bounds.top + imageSize;
            
            resultItem.imageBounds.set(resultItem.bounds);
            resultItem.fixedBoundsWhenReordering.set(resultItem.bounds);
            
            newDrawItems.add(resultItem);
                        
            column++;
            
            if (column >= numColumns) {
               	column = 0;
               	row++;
            }
        }
		
		addTopImageDrawItem(newDrawItems, totalWidth);

        // The old list is replaced as a whole only after the new one is fully built.
        mDrawItems = newDrawItems;
    }
    
	@Override
	boolean useSquareThumbnails() {
		return Globals.useSquareThumbnailsForFolders;
	}
}
