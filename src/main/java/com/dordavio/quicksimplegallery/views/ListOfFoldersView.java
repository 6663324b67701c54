/*
 * Shows folders in a grid or list drawn by the inherited painter, and lets the user open,
 * multi-select or drag-reorder them. setFoldersViewItems filters the caller's folders by media
 * type and by the global folder-name filter into mItems, which getItems hands to the painter.
 * onTouchEvent sends events either to the gesture listener, whose taps and long presses go to the
 * hosting activity, or to the custom-reordering handler. During a drag, the handler, the
 * auto-scroll runnable and updateDragItemBounds share mPosition, mAutoScroll, mIsDragging and
 * mDraggedDrawItem. The Context must implement ListOfImagesProcessor, because init casts it.
 */
package com.dordavio.quicksimplegallery.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.BoxAnimator;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.CustomOrderManager;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItemSorts;
import com.dordavio.quicksimplegallery.classes.GestureDetector2;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.drawing.FolderDrawItem;
import com.dordavio.quicksimplegallery.interfaces.BoxAnimationInterface;
import com.dordavio.quicksimplegallery.interfaces.BoxAnimationOwnerInterface;
import com.dordavio.quicksimplegallery.interfaces.ListOfImagesProcessor;
import com.dordavio.quicksimplegallery.interfaces.TopImagePainterProcessor;

import java.util.ArrayList;

public class ListOfFoldersView extends ListOfSomethingView implements TopImagePainterProcessor, BoxAnimationOwnerInterface {
    public GestureDetector2 mGestureDetector;
    public ArrayList<FolderAdapterItem> mItems = new ArrayList<FolderAdapterItem>();


    public ListOfFoldersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ListOfFoldersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListOfFoldersView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Each constructor calls this after the superclass constructor. The cast below throws
     * ClassCastException if the Context does not implement ListOfImagesProcessor.
     */
    public void init(Context context) {
        super.init(context);

        mGestureDetector = new GestureDetector2(context, new MyGestureListener());

        mActivity = (ListOfImagesProcessor) context;
    }

    /**
     * Filters a shallow copy of the caller's list and replaces mItems with the result. The
     * filtered list is then passed to CommonFunctions.addNewFolders.
     */
    public void setFoldersViewItems(ArrayList<FolderAdapterItem> items, boolean showImages, boolean showVideos,
                                    boolean considerFolderNameFilter) {
        items = new ArrayList<FolderAdapterItem>(items);

        mItems = filterFoldersForFoldersView(items, showImages, showVideos, considerFolderNameFilter);
        CommonFunctions.addNewFolders(mItems);
    }


    /**
     * Builds and returns a new list and leaves the input untouched. The name test is a
     * case-insensitive substring match: filter "cam" keeps "Camera" and drops "Downloads". The
     * test is skipped when the filter is null or empty.
     */
    public ArrayList<FolderAdapterItem> filterFoldersForFoldersView(ArrayList<FolderAdapterItem> items, boolean showImages,
                                                                    boolean showVideos, boolean considerFolderNameFilter) {
        ArrayList<FolderAdapterItem> filteredItems = new ArrayList<FolderAdapterItem>();

        int size = items.size();
        for (int i = 0; i < size; ++i) {
            FolderAdapterItem item = items.get(i);

            if (considerFolderNameFilter
                    && Globals.mMediaFilter.mFolderNameFilter != null
                    && !Globals.mMediaFilter.mFolderNameFilter.equals("")
                    && !item.mFolderName.toLowerCase().contains(
                    Globals.mMediaFilter.mFolderNameFilter.toLowerCase())) {
                continue;
            }

            // The recycle bin passes this test even when it holds no media of a shown type.
            if (item.mIsRecycleBin
                    || (showImages && folderHasImages(item))
                    || (showVideos && folderHasVideos(item))) {
                // When only one media type is shown, or any media filter is on, a narrowed copy is
                // built. It is kept only if it still has images, and this applies to the recycle
                // bin too. When both types are shown and no filter is on, the original item is
                // kept as it is.
                if (!showImages || !showVideos
                        || Globals.mMediaFilter.isAnyFilterEnabled()) {
                    item = new FolderAdapterItem(item, showImages, showVideos);
                    if (item.mImages.size() > 0) {
                        filteredItems.add(item);
                    }
                } else {
                    filteredItems.add(item);
                }
            }
        }

        return filteredItems;
    }

    /**
     * Counts only entries with isVideo == 0. Any other value is neither an image nor a video here.
     */
    public boolean folderHasImages(FolderAdapterItem folderItem) {
        for (ImageAdapterItem img : folderItem.mImages) {
            if (img.isVideo == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean folderHasVideos(FolderAdapterItem folderItem) {
        for (ImageAdapterItem img : folderItem.mImages) {
            if (img.isVideo == 1) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the path of the first image in the first folder that has any. The inner loop returns
     * on its first element. Returns null when no folder has images.
     */
    @Override
    public String getPathForImage() {
        for (FolderAdapterItem item : mItems) {
            for (ImageAdapterItem img : item.mImages) {
                return img.imagePath;
            }
        }

        return null;
    }

    @Override
    public ArrayList<?> getItems() {
        return mItems;
    }

    /**
     * Paths come back in the order getSelectedItems lists them. That list is cast unchecked to
     * folder items.
     */
    public ArrayList<String> getSelectedFoldersPaths() {
        ArrayList<String> selectedFolders = new ArrayList<String>();

        ArrayList<FolderAdapterItem> selectedItems = (ArrayList<FolderAdapterItem>) getSelectedItems();

        if (selectedItems.size() == 0) {
            return selectedFolders;
        }

        for (int i = 0, size = selectedItems.size(); i < size; ++i) {
            selectedFolders.add(selectedItems.get(i).mFolderPath);
        }

        return selectedFolders;
    }

    /**
     * In grid mode, a pinch changes the column count for the current orientation, which is judged
     * by height > width. The count is capped at 6 in portrait and 10 in landscape. In list mode,
     * item heights change instead. Preferences are saved in both cases.
     */
    @Override
    public void updateNumberOfColumns(double zoomScaleBeforeTransform,
                                      double zoomScaleAfterTransform) {
        if (mPainter.isGridPainter()) {
            if (getHeight() > getWidth()) {
                Globals.mNumberOfFolderGridColumnsPortrait = Math.min(
                        calculateColumns(
                                Globals.mNumberOfFolderGridColumnsPortrait,
                                zoomScaleBeforeTransform,
                                zoomScaleAfterTransform), 6);
            } else {
                Globals.mNumberOfFolderGridColumnsLandscape = Math.min(
                        calculateColumns(
                                Globals.mNumberOfFolderGridColumnsLandscape,
                                zoomScaleBeforeTransform,
                                zoomScaleAfterTransform), 10);
            }
        } else {
            CommonFunctions.updateListItemsHeight(
                    zoomScaleBeforeTransform, zoomScaleAfterTransform);
        }

        CommonFunctions.savePreferences(Globals.mApplicationContext);
    }

    /**
     * Zooming from 1.0 to 1.2 turns 3 columns into 2. Equal scales fail the > 0 test, so they
     * count as zooming out and add a column. The result never drops below 1.
     */
    public int calculateColumns(int numColumns,
                                double zoomScaleBeforeTransform, double zoomScaleAfterTransform) {
        // the grid zoomed in
        if ((zoomScaleAfterTransform - zoomScaleBeforeTransform) > 0) {
            numColumns--;
        } else {// the grid zoomed out
            numColumns++;
        }

        if (numColumns < 1) {
            numColumns = 1;
        }

        return numColumns;
    }


    @Override
    public String getVideosPhotosLine() {
        // Passes zero photos and zero videos, so only the folder count mItems.size() feeds the
        // text.
        return CommonFunctions.getNumPhotosVideosFolderText(0, 0,
                mItems.size());
    }

    @Override
    public boolean useTopCoverImageForImages() {
        return false;
    }

    @Override
    public boolean useTopCoverImageForFolders() {
        return true;
    }

    @Override
    public String getTopCoverImageFolderPath() {
        return null;
    }

    @Override
    public String getTopCoverImageTitle() {
        return mTitle;
    }

    /**
     * Defaults to the folders title resource until setTitle replaces it.
     */
    String mTitle = CommonFunctions
            .getString(R.string.topHero_folders);

    public void setTitle(String title) {
        this.mTitle = title;
    }


    ///////////////////
    ///tap events
    class MyGestureListener extends
            GestureDetector2.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * When taps are blocked, this long press only clears the block. Otherwise, and only if the
         * activity allows multi-select, it records the pressed folder globally. It then switches
         * to multi-select and passes that folder through the single-tap path.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (!mayProcessTaps()) {
                setMayProcessTaps(true);
                return;
            }

            if (!mActivity.mayMultiSelectFolders())
                return;

            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            //long tap is like multi-select
            DrawItem item = mPainter.getItemOnPosition(e.getX(), e.getY() + getScrollY());
            if (item == null)
                return;

            if (!(item instanceof FolderDrawItem)) {
                return;
            }

            FolderDrawItem folderItem = (FolderDrawItem) item;
            Globals.mLongPressedFolderItem = folderItem.mFolderItem;

            mActivity.switchToFolderMultiSelect();
            mActivity.processSingleTapUpOnFolder(folderItem.mFolderItem);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {

            return false;
        }

        /**
         * Always returns true. When taps are blocked, the first tap only clears the block.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (!mayProcessTaps()) {
                setMayProcessTaps(true);
                return true;
            }

            DrawItem item = mPainter.getItemOnPosition(event.getX(), event.getY() + getScrollY());

            // A null result also fails instanceof, so taps on empty space end here.
            if (!(item instanceof FolderDrawItem)) {
                return true;
            }

            FolderDrawItem folderItem = (FolderDrawItem) item;

            if (folderItem == null) {
                return true;
            }

            if (mActivity != null) {
                mActivity.processSingleTapUpOnFolder(folderItem.mFolderItem);
            }

            return true;
        }
    }

    /**
     * Stores the touch position for the auto-scroller and the drag code. On ACTION_UP it stops
     * auto-scrolling, because the runnable reposts only while mAutoScroll is non-zero. It also
     * ends dragging before the reordering handler runs, so the up event falls through to the
     * superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mPosition.set((int) event.getX(), (int) event.getY());
        if ((event.getAction()) == MotionEvent.ACTION_UP) {
            mAutoScroll = 0;
            mIsDragging = false;
        }

        // In reordering mode the gesture detector is skipped entirely, so taps and long presses do
        // nothing.
        if (mActivity.isCustomReordering()) {
            handleTouchEventsCustomReordering(event);
        } else if (mayProcessThisEvent(event)) {
            if (mGestureDetector.onTouchEvent(event)) {
                return true;
            }
        }

        // Keeps the superclass from scrolling the view while an item is being dragged.
        if (mIsDragging) {
            return true;
        }


        return super.onTouchEvent(event);
    }

    /////
    //custom reordering, animation


    DrawItem mDraggedDrawItem = null;
    /**
     * Offset from the finger to the dragged item's top-left, in content coordinates. It is
     * captured on ACTION_DOWN and reused on every move.
     */
    public Point mDifferenceToTopLeft = new Point();


    /**
     * DOWN starts a drag on the first item whose drag handle is under the finger. MOVE reorders
     * the items, animates them and auto-scrolls. UP saves the new order and lays the items out
     * again.
     */
    public void handleTouchEventsCustomReordering(MotionEvent event) {
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            for (DrawItem item : mPainter.mDrawItems) {
                if (item.dragHandleRect.contains((int) (event.getX()), (int) (event.getY()) + getScrollY())) {
                    mIsDragging = true;
                    mDraggedDrawItem = item;
                    item.isDragged = true;

                    // Item at (100, 500) in content, finger at (130, 220) with scrollY 300: the
                    // difference is (-30, -20).
                    mDifferenceToTopLeft.set(
                            item.bounds.left - (int) event.getX(),
                            item.bounds.top - (int) event.getY() - getScrollY()
                    );
                    // These pre-drag rects are the base that updateDragItemBounds offsets from on
                    // every move.
                    mDraggedDrawItem.beforeDragImageBounds.set(mDraggedDrawItem.imageBounds);
                    mDraggedDrawItem.beforeDragBounds.set(mDraggedDrawItem.bounds);

                    //drag started
                    return;
                }

            }
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            if (mDraggedDrawItem != null) {
                mDraggedDrawItem.isDragged = false;
            }

            //reordered, set order
            updateItemPositions();

            mDraggedDrawItem = null;

            mPainter.recalculateDrawItems(getItems(), getWidth(), getContext());

            invalidate();
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            if (mDraggedDrawItem == null) {
                return;
            }

            // Runs only when the dragged item has moved to a new index in mDrawItems.
            if (fixPositionOfItemsForCustomSort()) {
                if (mBoxAnimator != null) {
                    mBoxAnimator.stopAnimator();
                }

                //set start animation rectangles. end animation should be the current position
                for (DrawItem item : mPainter.mDrawItems) {
                    item.startAnimationRect.set(item.bounds);
                    item.startAnimationImageRect.set(item.imageBounds);
                }

                //recalculate positions
                mPainter.recalculateDrawItems(getItems(), getWidth(), getContext());

                ArrayList<BoxAnimationInterface> boxes = new ArrayList<BoxAnimationInterface>();
                //fix end animation rectangles
                for (DrawItem item : mPainter.mDrawItems) {
                    // The dragged item is left out so it follows the finger instead of animating.
                    if (item == mDraggedDrawItem) {
                        continue;
                    }

                    //set end animation rectangle to the current bounds of the item
                    item.endAnimationRect.set(item.bounds);
                    item.endAnimationImageRect.set(item.imageBounds);
                    item.mAnimateRect = true;

                    item.setAnimationLength(200);

                    boxes.add(item);
                }

                //run animation on those draw items
                mBoxAnimator = new BoxAnimator(this, boxes);
                mBoxAnimator.startAnimation(200);
            }

            // Runs after recalculation, which may have moved the dragged item to its new slot, so
            // it is put back under the finger.
            updateDragItemBounds();


            // The bottom third scrolls down (+1), the top third scrolls up (-1), and the middle
            // stops. A new runnable chain is posted only when none is running, which mAutoScroll
            // == 0 shows.
            if (event.getY() > getHeight() * 2 / 3) {
                if (mAutoScroll == 0) {
                    postDelayed(mAutoScroller, 5);
                    mAutoScroll = 1;
                }
            } else if (event.getY() < getHeight() / 3) {
                if (mAutoScroll == 0) {
                    postDelayed(mAutoScroller, 5);
                    mAutoScroll = -1;
                }
            } else {
                mAutoScroll = 0;
            }

            invalidate();

        }
    }


    /**
     * Speed rises linearly to 30 px per 5 ms tick at either edge. With height 900: y=150 gives
     * 30*(1-150/300)=15, scrolled as -15. y=800 gives 30*((800-600)/300)=20. Re-moving the dragged
     * item keeps it under the finger while the content scrolls.
     */
    Runnable mAutoScroller = new Runnable() {
        public void run() {
            int y = mPosition.y;

            int speed = 0;

            if (y < getHeight() / 3) {
                speed = (int) (30 * (1.0f - (float) y / (((float) getHeight()) / 3.0f)));

            } else {
                float m = getHeight() * 0.666666F;

                speed = (int) (30 * ((y - m) / ((float) (getHeight()) / 3.0f)));
            }

            scrollBy(0, mAutoScroll * speed);

            if (mAutoScroll != 0) {
                postDelayed(this, 5);
            }

            updateDragItemBounds();
        }
    };

    /**
     * Resets the dragged item to its pre-drag rects, then shifts both by the same delta. The image
     * top-left ends at finger + mDifferenceToTopLeft + scrollY. With the earlier example at the
     * same touch point, that puts it back at (100, 500).
     */
    void updateDragItemBounds() {
        if (mDraggedDrawItem == null) {
            return;
        }

        int dX = mDraggedDrawItem.beforeDragImageBounds.left - mPosition.x - mDifferenceToTopLeft.x;
        int dY = mDraggedDrawItem.beforeDragImageBounds.top - mPosition.y - mDifferenceToTopLeft.y - getScrollY();

        mDraggedDrawItem.bounds.set(mDraggedDrawItem.beforeDragBounds);
        mDraggedDrawItem.imageBounds.set(mDraggedDrawItem.beforeDragImageBounds);
        mDraggedDrawItem.bounds.offset(-dX, -dY);
        mDraggedDrawItem.imageBounds.offset(-dX, -dY);
    }

    /**
     * The caller makes sure a drag is active. Subtracting the offset from the dragged bounds gives
     * roughly the finger position in content coordinates. The first other item whose fixed reorder
     * rect holds that point gives the new index. Returns true only if the list actually changed.
     */
    boolean fixPositionOfItemsForCustomSort() {
        int draggedItemIndex = mPainter.mDrawItems.indexOf(mDraggedDrawItem);

        int size = mPainter.mDrawItems.size();

        int dX = mDraggedDrawItem.bounds.left - mDifferenceToTopLeft.x;
        int dY = mDraggedDrawItem.bounds.top - mDifferenceToTopLeft.y;

        int indexToInsert = -1;
        for (int index = 0; index < size; ++index) {
            DrawItem item = mPainter.mDrawItems.get(index);

            if (item == mDraggedDrawItem) {
                continue;
            }

            if (item.fixedBoundsWhenReordering.contains(dX, dY)) {
                indexToInsert = index;
                break;
            }
        }

        if (indexToInsert != -1) {
            if (draggedItemIndex != indexToInsert) {
                //remove item
                mPainter.mDrawItems.remove(mDraggedDrawItem);

                //insert at specific position
                mPainter.mDrawItems.add(indexToInsert, mDraggedDrawItem);

                return true;
            }
        }

        return false;
    }

    /**
     * Saves folder paths in the current draw order. Draw items that are not folders are skipped.
     */
    void updateItemPositions() {
        ArrayList<String> paths = new ArrayList<String>();

        for (DrawItem item : mPainter.mDrawItems) {
            if (!(item instanceof FolderDrawItem)) {
                continue;
            }

            paths.add(((FolderDrawItem) item).mFolderItem.mFolderPath);
        }

        CustomOrderManager.setPaths(paths);
    }

    /**
     * Sorts mItems in place by the global folder sort type and direction.
     */
    public void sortItems() {
        FolderAdapterItemSorts.sortItems(Globals.foldersSortType, Globals.foldersSortIsAscending, mItems);
    }

    public BoxAnimator mBoxAnimator = null;
    public boolean mUseTopAlbumCover = false;

    @Override
    public void onAnimationFinished(ArrayList<BoxAnimationInterface> arrayList) {
        mBoxAnimator = null;

        invalidate();
    }

    @Override
    public void onNewFrame() {
        invalidate();
    }

    /**
     * True from a drag-starting ACTION_DOWN until the next ACTION_UP.
     */
    boolean mIsDragging = false;

    public Point mPosition = new Point();
    /**
     * Scroll direction: -1 up, 0 stopped, 1 down. It multiplies the auto-scroller's speed.
     */
    int mAutoScroll = 0;

}
