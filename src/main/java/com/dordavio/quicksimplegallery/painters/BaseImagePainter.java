/*
 * Draws the overlays on each grid thumbnail and works out the group headers and the optional cover
 * item that sit between thumbnails. calculateHeader compares each item with the one before it and
 * returns a full-width HeaderDrawItem when the sort key (first letter, size group, folder or date
 * period) changes. The overlay methods share two horizontal cursors: drawTopLeftOverlayIcons and
 * drawTopRightOverlayIcons reset them for each item before any icon is drawn, and each icon moves
 * its cursor so later icons stack beside it. Icons, gradients and filename layouts are built on
 * first use and cached.
 */
package com.dordavio.quicksimplegallery.painters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.TextPaint;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.MyStaticLayout;
import com.dordavio.quicksimplegallery.classes.SvgIconManager;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.drawing.HeaderDrawItem;
import com.dordavio.quicksimplegallery.drawing.ImageDrawItem;
import com.dordavio.quicksimplegallery.drawing.TopImageDrawItem;
import com.dordavio.quicksimplegallery.metadata.MetadataManager;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;
import com.dordavio.quicksimplegallery.views.ListOfSomethingView;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class BaseImagePainter extends BasePainter {
	/**
	 * Gradient shaders keyed by filename line count; a count seen again reuses the shader built
	 * for the first height seen with that count.
	 */
	Map<Integer, LinearGradient> mLinearGradients = new HashMap<Integer, LinearGradient>();
	Paint mLinearGradientPaint = null;
	Paint mVideoDurationPaint = null;
	/**
	 * Size of the "0:00:00" template, measured once in the constructor and used to lay out every
	 * duration label, whatever its real length.
	 */
	int mVideoDurationTextHeight = 0;
	int mVideoDurationTextWidth = 0;
	private static final int OVERLAY_ICON_HORIZONTAL_OFFSET = (int)CommonFunctions.getPixelsFromDip(5);
	private static final int OVERLAY_ICON_VERTICAL_OFFSET = (int)CommonFunctions.getPixelsFromDip(5);
	private static float OVERLAY_ICON_WIDTH_RATIO = 0.12f;
	public class SizeGroup {
		long toBytes;
		String description;
		
		public SizeGroup(long toBytes, String description) {
			this.toBytes = toBytes;
			this.description = description;
		}
	}
	
	ArrayList<SizeGroup> mSizeGroups = new ArrayList<SizeGroup>();
	TextPaint mFilenameTextPaint;
	/**
	 * Horizontal cursors for stacking overlay icons: the right one moves leftwards, the left one
	 * rightwards, both in canvas pixels.
	 */
	private int mIconPositionRightSide = 0;
	private int mIconPositionLeftSide = 0;
	private BitmapDrawable mSdCardDrawable;
	private BitmapDrawable mCustomLocationDrawable;
	
	BaseImagePainter(ListOfSomethingView listOfSomethingView) {
		super(listOfSomethingView);

		Paint textPaint;
		Rect r = new Rect();
		
		mVideoDurationPaint = new Paint();
		mVideoDurationPaint.setColor(0xFFFFFFFF);
		mVideoDurationPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		mVideoDurationPaint.setTextSize(CommonFunctions.getPixelsFromDip(13));
		// Measured before the shadow and alpha are set, so the bounds come from the glyphs alone.
		mVideoDurationPaint.getTextBounds("0:00:00", 0, 7, r);
		mVideoDurationPaint.setShadowLayer(10.0f, 0, 0, Color.BLACK);
		mVideoDurationPaint.setAlpha(230);
		mVideoDurationTextHeight = r.height();
		mVideoDurationTextWidth = r.width();
		
		textPaint = new Paint();
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextSize(CommonFunctions.getPixelsFromDip(11));
		mFilenameTextPaint = new TextPaint(textPaint);
		initSizeGroups();
	}

	/**
	 * Draws a strip of the given height at the bottom of the item, fading from transparent at its
	 * top to opaque black at the item's bottom edge. The shader runs from y 0 to height, so the
	 * canvas is translated to the strip's top before drawPaint; the clip keeps drawPaint from
	 * filling the whole canvas.
	 */
	private void drawGrad(Canvas canvas, ImageDrawItem drawItem, int height, int numLines) {
		LinearGradient linearGrad = mLinearGradients.get(numLines);
		if (linearGrad == null) {
			linearGrad = new LinearGradient(0, 0, 0, height, 0x00000000, 0xFF000000, Shader.TileMode.MIRROR);
			// The shared paint is only created together with a new shader, so it exists once any
			// gradient has been built.
			mLinearGradientPaint = new Paint();
			mLinearGradientPaint.setDither(true);
			mLinearGradients.put(numLines, linearGrad);
		}
		mLinearGradientPaint.setShader(linearGrad);
		canvas.save();
		canvas.clipRect(drawItem.bounds.left, drawItem.bounds.bottom - height, drawItem.bounds.right, drawItem.bounds.bottom);
		canvas.translate(drawItem.bounds.left, drawItem.bounds.bottom - height);
		canvas.drawPaint(mLinearGradientPaint);
		canvas.restore();
	}

	/**
	 * Items in the recycle bin and items on internal storage get no icon. The storage type is
	 * resolved once and stored on the adapter item, so later draws skip the lookup.
	 */
	private void drawSdCardIcon(Canvas canvas, ImageDrawItem drawItem) {
		if (drawItem.mImageItem.recycleBinUuid != null)
			return;
		if (((ImageAdapterItem)drawItem.getAdapterItem()).storageLocationType
				== Globals.StorageLocationType.UNKNOWN) {
			((ImageAdapterItem)drawItem.getAdapterItem()).storageLocationType =
					FolderPermissionsHelper.getStorageLocationType(((ImageAdapterItem)drawItem.getAdapterItem()).imagePath);
		}

		if (((ImageAdapterItem)drawItem.getAdapterItem()).storageLocationType
				== Globals.StorageLocationType.INTERNAL_STORAGE)
			return;

		int rightSide = mIconPositionRightSide;
		int leftSide;
		BitmapDrawable drawable = null;
		if (((ImageAdapterItem)drawItem.getAdapterItem()).storageLocationType
				== Globals.StorageLocationType.SD_CARD) {
			drawable = getSdCardIcon();
		} else
			drawable = getCustomLocationIcon();

		// Icon width is 12% of the image width and height keeps the bitmap's aspect: a 200px image
		// gives width 24, and a 48x36 bitmap gives height 18.
		int iconWidth = (int)(drawItem.imageBounds.width() * OVERLAY_ICON_WIDTH_RATIO);
		int iconHeight = (int)(iconWidth * (drawable.getBitmap().getHeight() / (float)drawable.getBitmap().getWidth()));
		leftSide = rightSide - iconWidth;
		drawable.setBounds(leftSide, drawItem.imageBounds.top + OVERLAY_ICON_VERTICAL_OFFSET, rightSide, drawItem.imageBounds.top + iconHeight + OVERLAY_ICON_VERTICAL_OFFSET);
		drawable.draw(canvas);
		// Moves the right cursor past this icon so any further right-side icon is placed to its
		// left.
		mIconPositionRightSide -= iconWidth;
	}

	/**
	 * Built once per painter from the SVG resource in white and then reused; getSdCardIcon follows
	 * the same pattern.
	 */
	private BitmapDrawable getCustomLocationIcon() {
		if (mCustomLocationDrawable == null) {
			mCustomLocationDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext, R.raw.svg_folder_gear, Integer.valueOf(0xFFFFFFFF));
		}
		
		return mCustomLocationDrawable;
	}

	private BitmapDrawable getSdCardIcon() {
		if (mSdCardDrawable == null) {
			mSdCardDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext, R.raw.svg_sd, Integer.valueOf(0xFFFFFFFF));
		}
		
		return mSdCardDrawable;
	}

	/**
	 * Inserts the cover item at index 0 and pushes every existing item down by its height, so it
	 * must run after the other items are laid out. The cover is one fifth of the usable screen
	 * height, e.g. 1920 gives 384, and spans one column width.
	 */
	void addTopImageDrawItem(ArrayList<DrawItem> drawItems, int columnWidth) {
		if (!Globals.showTopHereImage)
			return;
		if (mTopImagePainterProcessor == null)
			return;
		if (!mTopImagePainterProcessor.useTopCoverImageForImages())
			return;
		if (mView.getMeasuredHeight() < mView.getMeasuredWidth())
			// we're in landscape mode, so don't add top here image
			return;
		
		TopImageDrawItem topImageDrawItem = new TopImageDrawItem();
		topImageDrawItem.setTitle(mTopImagePainterProcessor.getTopCoverImageTitle());
		topImageDrawItem.setFolderPath(mTopImagePainterProcessor.getTopCoverImageFolderPath());
		topImageDrawItem.setNumPhotosVideos(mTopImagePainterProcessor.getVideosPhotosLine());
		Point size = CommonFunctions.getAppUsableScreenSize(mView.getContext());
		int height = (int)(((float)size.y) / 5.0f);
		topImageDrawItem.bounds.set(0, 0, columnWidth, height);
		for (DrawItem drawItem : drawItems) {
			// Both the outer bounds and the image bounds move, or the image would be drawn away
			// from its cell.
			drawItem.bounds.top += height;
			drawItem.bounds.bottom += height;
			drawItem.imageBounds.top += height;
			drawItem.imageBounds.bottom += height;
		}
		drawItems.add(0, topImageDrawItem);
	}

	/**
	 * Returns a header when imageItem starts a new group relative to previousImageadapterItem, or
	 * null when it stays in the same group; a null previous item marks the first item and always
	 * starts a group for the handled sort types. Per-table properties, when given, override the
	 * global sort, group and show-groups settings.
	 */
	HeaderDrawItem calculateHeader(ImageAdapterItem previousImageadapterItem, ImageAdapterItem imageItem,
			int spacing, int itemHeight, int height,
			boolean forceNewHeader, DatabaseCreator.TableViewProperties tableViewProperties, Context context) {
		String header = null;
		GregorianCalendar thisModTime = new GregorianCalendar();
		GregorianCalendar prevModTime = new GregorianCalendar();

		int sortType = Globals.imagesSortType;
		if (tableViewProperties != null)
			sortType = tableViewProperties.sortType;
		int groupType = Globals.imagesGroupType;
		if (tableViewProperties != null)
			groupType = tableViewProperties.groupType;
		boolean showGroups = Globals.imagesShowGroups;
		if (tableViewProperties != null)
			showGroups = tableViewProperties.showGroups;

		// Sort type 1 groups by first letter, compared case-insensitively; imageName must be
		// non-empty because charAt(0) is read.
		if (showGroups && sortType == 1) {
			if (previousImageadapterItem == null
					|| Character.toUpperCase(previousImageadapterItem.imageName.charAt(0)) != Character.toUpperCase(imageItem.imageName.charAt(0))) {
				header = String.valueOf(Character.toUpperCase(imageItem.imageName.charAt(0)));
			}
		} else if (showGroups && sortType == 3) {
			// A sizeGroupIndex of -1 means not yet computed; the index is stored on the item so
			// each item is classified only once.
			if (previousImageadapterItem != null && previousImageadapterItem.sizeGroupIndex == -1)
				previousImageadapterItem.sizeGroupIndex = getSizeGroupIndex(previousImageadapterItem);
			if (imageItem.sizeGroupIndex == -1)
				imageItem.sizeGroupIndex = getSizeGroupIndex(imageItem);
			if (previousImageadapterItem == null
					|| previousImageadapterItem.sizeGroupIndex != imageItem.sizeGroupIndex) {
				header = mSizeGroups.get(imageItem.sizeGroupIndex).description;
			}
		} else if (showGroups && sortType == 2) {
			if (previousImageadapterItem == null || !imageItem.folderPath.equals(previousImageadapterItem.folderPath)) {
				header = imageItem.folderPath;
			}
		} else if (showGroups && (sortType == 4 || sortType == 6)) {
			boolean newGroup = false;
			if (sortType == 4)
				thisModTime.setTime(new Date(imageItem.lastModificationDate));
			else
				thisModTime.setTime(new Date(getDateTakenOrLastModificationDate(imageItem)));
			if (previousImageadapterItem == null) {
				newGroup = true;
			} else {
				if (sortType == 4) {
					prevModTime.setTime(new Date(previousImageadapterItem.lastModificationDate));
					thisModTime.setTime(new Date(imageItem.lastModificationDate));
				} else {
					prevModTime.setTime(new Date(getDateTakenOrLastModificationDate(previousImageadapterItem)));
					thisModTime.setTime(new Date(getDateTakenOrLastModificationDate(imageItem)));
				}
				// Group type 1 is day, 2 week, 3 month and 4 year. Any other value leaves newGroup
				// false, and even a first item then gets no header because no header text is built
				// below.
				if (groupType == 1)
					newGroup = !CommonFunctions.isSameDay(prevModTime, thisModTime);
				else if (groupType == 2)
					newGroup = !CommonFunctions.isSameWeek(prevModTime, thisModTime);
				else if (groupType == 3)
					newGroup = !CommonFunctions.isSameMonth(prevModTime, thisModTime);
				else if (groupType == 4)
					newGroup = !CommonFunctions.isSameYear(prevModTime, thisModTime);
			}
			if (newGroup) {
				if (groupType == 1) {
					if (sortType == 4)
						header = Globals.mDateFormatter.format(imageItem.lastModificationDate);
					else
						header = Globals.mDateFormatter.format(getDateTakenOrLastModificationDate(imageItem));
				} else if (groupType == 2)
					header = "Week " + thisModTime.get(GregorianCalendar.WEEK_OF_YEAR) + ", " + thisModTime.get(GregorianCalendar.YEAR);
				else if (groupType == 3)
					header = CommonFunctions.getMonthName(thisModTime.get(GregorianCalendar.MONTH)+1) + " " + thisModTime.get(GregorianCalendar.YEAR);
				else if (groupType == 4)
					header = Integer.toString(thisModTime.get(GregorianCalendar.YEAR));								
			}
		}
		if (header != null) {
			// After the first header, the current row (itemHeight + spacing) is skipped, and the
			// header's top is one more spacing below that. For example, height 500, spacing 7
			// and itemHeight 350 give a header top of 864. forceNewHeader drops the skip.
			if (previousImageadapterItem != null && !forceNewHeader) {
				// we should leave a space
				height += itemHeight + spacing;
			} else {
				// no space needed for first item
			}
			HeaderDrawItem headerItem = new HeaderDrawItem(header, mHeaderPaint, context);
			headerItem.bounds.left = 0;
			headerItem.bounds.right = mView.getWidth();
			headerItem.bounds.top = height + spacing;
			// The header spans the whole view width and is as tall as the HeaderDrawItem reports.
			headerItem.bounds.bottom = headerItem.bounds.top + headerItem.mTotalHeight;
			return headerItem;
		}
		return null;
	}

	/**
	 * Uses 1.5 times the base icon ratio, so a 200px image gives a 36px icon; the left cursor then
	 * advances past it for any further left-side icon.
	 */
	void drawFavoriteIcon(Canvas canvas, ImageDrawItem drawItem) {
		if (!MetadataManager.isFavoriteImage(drawItem.mImageItem.imagePath))
			return;

		int leftSide = mIconPositionLeftSide;
		BitmapDrawable drawable = getFavoriteDrawable();

		int iconWidth = (int)(drawItem.imageBounds.width() * OVERLAY_ICON_WIDTH_RATIO * 1.5);
		int iconHeight = (int)(iconWidth * (drawable.getBitmap().getHeight() / (float)drawable.getBitmap().getWidth()));
		drawable.setBounds(leftSide, drawItem.imageBounds.top + OVERLAY_ICON_VERTICAL_OFFSET, leftSide + iconWidth, drawItem.imageBounds.top + iconHeight + OVERLAY_ICON_VERTICAL_OFFSET);
		drawable.draw(canvas);
		mIconPositionLeftSide += iconWidth;
	}

	/**
	 * Shown only when filenames are enabled, and only for videos when that option is set. The
	 * layout is built once per draw item at the item's width and cached on it, so a later change
	 * to the extension setting does not affect an item already drawn.
	 */
	void drawFilename(Canvas canvas, ImageDrawItem drawItem) {
		if (!Globals.displayFilenamesInGrid)
			return;
		if (Globals.displayFilenamesOnlyForVideos && drawItem.mImageItem.isVideo == 0)
			return;

		if (drawItem.mFilenameStaticLayout == null) {
			String filename = drawItem.mImageItem.imageName;
			if (Globals.hideExtensionWhenDisplayingFilenames)
				filename = CommonFunctions.getFileWithoutExtension(filename);
			drawItem.mFilenameStaticLayout = new MyStaticLayout(filename, mFilenameTextPaint, drawItem.bounds.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
		}
		// The gradient strip is exactly as tall as the text block, so the text is drawn over a
		// dark band anchored to the item's bottom edge.
		drawGrad(canvas, drawItem, drawItem.mFilenameStaticLayout.getHeight(), drawItem.mFilenameStaticLayout.getLineCount());
		canvas.save();
		canvas.translate(drawItem.bounds.left, drawItem.bounds.bottom - drawItem.mFilenameStaticLayout.getHeight());
		drawItem.mFilenameStaticLayout.draw(canvas);
		canvas.restore();
	}

	/**
	 * Resets the left cursor to the image's left edge plus the offset; this must run before the
	 * left-side icons of each item.
	 */
	void drawTopLeftOverlayIcons(Canvas canvas, ImageDrawItem drawItem) {
		mIconPositionLeftSide = drawItem.imageBounds.left + OVERLAY_ICON_HORIZONTAL_OFFSET;
		drawFavoriteIcon(canvas, drawItem);
	}

	void drawTopRightOverlayIcons(Canvas canvas, ImageDrawItem drawItem) {
		mIconPositionRightSide = drawItem.imageBounds.right - OVERLAY_ICON_HORIZONTAL_OFFSET;
		drawSdCardIcon(canvas, drawItem);
	}

	/**
	 * Only videos get this overlay. The play icon is a 25dp square 4dp inside the image's top-left
	 * corner, and the duration text sits to its right, centred on it vertically.
	 */
	void drawVideoIconOverlay(Canvas canvas, ImageDrawItem drawItem) {
		if (drawItem.mImageItem.isVideo != 0) {
			int videoIconSize = (int)(CommonFunctions.getPixelsFromDip(25));
			int padding = (int)(CommonFunctions.getPixelsFromDip(4));

			int durationTextLeft = padding;
			int durationTextTop;

			mTempRect.set(drawItem.imageBounds);
			
			mTempRect.left = drawItem.imageBounds.left + padding;
			mTempRect.top = drawItem.imageBounds.top + padding;
			mTempRect.right = mTempRect.left + videoIconSize;
			mTempRect.bottom = mTempRect.top + videoIconSize;

			boolean drawIcon = true;
			// The icon is dropped when the image is no wider than three paddings plus the icon
			// plus the template text. At one pixel per dip and a 50px template, any image 87px
			// wide or less shows the text alone at a 2dp padding.
			if (Globals.mShowVideoDuration && drawItem.imageBounds.width() <= padding * 3 + videoIconSize + mVideoDurationTextWidth) {
				// not enough room, so skip the icon and draw only the text with a smaller padding
				drawIcon = false;
				padding = (int)(CommonFunctions.getPixelsFromDip(2));
				durationTextLeft = padding;
				durationTextTop = padding;
				
				durationTextTop += drawItem.imageBounds.top;
			} else {
				fixIconBoundsToBeSquareForMosaic(mTempRect);
				
				// durationTextLeft is relative to the image until the image's left edge is added
				// below; the top is already absolute in both branches.
				durationTextLeft += mTempRect.width() + padding;
				durationTextTop = mTempRect.top + ((mTempRect.height() - mVideoDurationTextHeight) / 2);
			}
			
			if (drawIcon) {
				getPlayButtonDrawable().setBounds(mTempRect);
				getPlayButtonDrawable().setAlpha(PLAY_BUTTON_ALPHA);
				getPlayButtonDrawable().draw(canvas);
			}
			
			if (Globals.mShowVideoDuration) {
				durationTextLeft += drawItem.imageBounds.left;
				// drawText takes a baseline, so the template height is added to place the text's
				// top at durationTextTop.
				canvas.drawText(CommonFunctions.convertMillisecondsToDurationString(drawItem.mImageItem.duration), durationTextLeft, durationTextTop + mVideoDurationTextHeight, mVideoDurationPaint);
			}
		}
	}

	/**
	 * A dateTaken of zero or below is treated as absent.
	 */
	long getDateTakenOrLastModificationDate(ImageAdapterItem imageItem) {
		if (imageItem.dateTaken > 0)
			return imageItem.dateTaken;
		else
			return imageItem.lastModificationDate;
	}

	/**
	 * Returns the first group whose upper bound is at least the size, with inclusive bounds: 100
	 * bytes gives 0 and 2000 bytes gives 2 ("1KB-10KB"). Sizes above every bound fall into the
	 * last group.
	 */
	int getSizeGroupIndex(ImageAdapterItem imageItem) {
		int index = 0;
		for (SizeGroup sizeGroup : mSizeGroups) {
			if (imageItem.size <= sizeGroup.toBytes)
				return index;
			index++;
		}
		return mSizeGroups.size() - 1;
	}

	/**
	 * Bounds must stay in ascending order because getSizeGroupIndex stops at the first match. The
	 * largest bound, 1024 cubed, still fits in an int.
	 */
	public void initSizeGroups() {
		mSizeGroups.clear();
		mSizeGroups.add(new SizeGroup(100, "0B-100B"));
		mSizeGroups.add(new SizeGroup(1024, "100B-1KB"));
		mSizeGroups.add(new SizeGroup(10240, "1KB-10KB"));
		mSizeGroups.add(new SizeGroup(1024 * 1024, "10KB-1MB"));
		mSizeGroups.add(new SizeGroup(5 * 1024 * 1024, "1MB-5MB"));
		mSizeGroups.add(new SizeGroup(10 * 1024 * 1024, "5MB-10MB"));
		mSizeGroups.add(new SizeGroup(50 * 1024 * 1024, "10MB-50MB"));
		mSizeGroups.add(new SizeGroup(100 * 1024 * 1024, "50MB-100MB"));
		mSizeGroups.add(new SizeGroup(1024 * 1024 * 1024, ">100MB"));
	}

	/**
	 * Shrinks mTempRect by a quarter of its width on every side, e.g. 40 wide becomes 20 wide.
	 */
	void insetRectForVideoIcon(Rect r) {
		int inset = (mTempRect.right - mTempRect.left) / 4;
		mTempRect.inset(inset, inset);
	}

	@Override
	void prepareTopImageItem() {
		TopImageDrawItem topImageDrawItem = null;
		for (DrawItem drawItem : mDrawItems) {
			if (drawItem instanceof TopImageDrawItem) {
				topImageDrawItem = (TopImageDrawItem)drawItem;				
				break;
			}
		}
		if (topImageDrawItem != null) {
			for (DrawItem drawItem : mDrawItems) {
				if (drawItem instanceof ImageDrawItem) {
					topImageDrawItem.setPath(((ImageDrawItem)drawItem).mImageItem.imagePath);
					break;
				}
			}
		}
	}
}
