/*
 * A scrollable view that shows the images of one folder or of a combined view (all media, photos,
 * videos, favorites), supplies the texts for its top cover header, and turns touch input into
 * opening, selecting and drag-selecting images. Taps and long presses go through a
 * GestureDetector2 whose listener finds the DrawItem under the finger through mPainter and reports
 * it to the hosting activity, which must implement ListOfImagesProcessor. Once a long press starts
 * a selection, onTouchEvent handles the drag itself: it rewrites isSelected flags between the
 * start index and the finger's index, and posts an auto-scroll runnable when the finger is near
 * the top or bottom edge. The selection, path and count helpers all read mItems, the same list
 * that sortItems and recreateDrawItems pass on.
 */
package com.dordavio.quicksimplegallery.views;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.bugsnag.android.Bugsnag;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.GestureDetector2;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItemSorts;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.drawing.ImageDrawItem;
import com.dordavio.quicksimplegallery.interfaces.ListOfImagesProcessor;
import com.dordavio.quicksimplegallery.interfaces.TopImagePainterProcessor;
import com.dordavio.quicksimplegallery.painters.BaseImagePainter;

import java.io.File;
import java.util.ArrayList;

public class ListOfImagesView extends ListOfSomethingView implements TopImagePainterProcessor {

    private GestureDetector2 mGestureDetector;

    public ArrayList<ImageAdapterItem> mItems = new ArrayList<>();

    /**
     * Numeric view kind; the values 5, 7, 8 and 9 select fixed header titles, and the value is
     * also passed to sorting and to the painter when draw items are rebuilt.
     */
    private int mViewType;
    public boolean mIsDragSelect = false;
    /**
     * Draw item index where the long press started the drag; it stays fixed while the finger
     * moves.
     */
    public int mDragSelectStartIndex = 0;
    /**
     * End of the range selected on the previous move, kept so the next move can clear that range
     * before selecting the new one.
     */
    public int mDragSelectPreviousIndex = 0;
    /**
     * Auto-scroll direction: 1 scrolls down, -1 scrolls up, 0 stops; the runnable multiplies its
     * step by this value and stops reposting itself at 0.
     */
    int mAutoScroll = 0;
    /**
     * Last touch position in view coordinates (scroll not added), read by the auto scroller to set
     * its speed.
     */
    public Point mPosition = new Point();
    public boolean mUseTopAlbumCover = false;
    /**
     * May be null; the header title then falls back to an empty string and the folder path to
     * null.
     */
    public FolderAdapterItem mFolderShowingImagesAdapterItem;

    public ListOfImagesView(Context context) {
        super(context);
        init(context);
    }

    public ListOfImagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListOfImagesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public boolean useTopCoverImageForImages() {
        return true;
    }

    @Override
    public boolean useTopCoverImageForFolders() {
        return false;
    }

    @Override
    public String getTopCoverImageTitle() {
        String folderName = "";

        // The fixed view types take priority, so their titles never depend on the folder item.
        if (mViewType == 5){
            return CommonFunctions.getString(R.string.topHero_allMedia);
        }
        else if (mViewType == 7){
            return CommonFunctions.getString(R.string.topHero_allPhotos);
        }
        else if (mViewType == 8){
            return CommonFunctions.getString(R.string.topHero_allVideos);
        }
        else if (mViewType == 9){
            return CommonFunctions.getString(R.string.topHero_favorites);
        }

        if (mFolderShowingImagesAdapterItem == null){
            return folderName;
        }

        // The title is the last path segment, for example "/storage/emulated/0/DCIM/Camera" gives
        // "Camera"; a null display path makes the title null.
        String path = mFolderShowingImagesAdapterItem.getDisplayPath();
        if (path != null)
            folderName = (new File(path)).getName();
        else
            folderName = path;
        return folderName;
    }

    @Override
    public String getTopCoverImageFolderPath() {
        if (mFolderShowingImagesAdapterItem != null)
            return mFolderShowingImagesAdapterItem.getDisplayPath();
        else
            return null;
    }

    @Override
    public String getPathForImage() {
        return null;
    }

    @Override
    public String getVideosPhotosLine() {
        int numImages = getNumImages();
        int numVideos = getNumVideos();
        return CommonFunctions.getNumPhotosVideosFolderText(numImages, numVideos, 0);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        mGestureDetector = new GestureDetector2(context, new MyGestureListener());
        // Every constructor calls this after super, so the hosting context must implement
        // ListOfImagesProcessor or construction fails with a ClassCastException.
        mActivity = (ListOfImagesProcessor)context;
    }

    class MyGestureListener extends GestureDetector2.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent ignore) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // While taps are blocked, this press only re-enables them and is otherwise ignored.
            if (!mayProcessTaps()) {
                setMayProcessTaps(true);
                return;
            }
            if (!mActivity.mayMultiSelectImages())
                return;

            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Painter positions are in content coordinates, so the scroll offset is added to the
            // touch y.
            DrawItem drawItem = mPainter.getItemOnPosition(e.getX(), e.getY() + getScrollY());
            if (drawItem == null)
                return;

            if (drawItem instanceof ImageDrawItem){
                ImageDrawItem id = ((ImageDrawItem)drawItem);
                // The press is handled as a tap after switching to multi-select; only when the
                // activity reports success does drag selection start, with the start and previous
                // index both set to the pressed item.
                mActivity.switchToImageMultiSelect();
                if (mActivity.processSingleTapUpOnImage(id.mImageItem)){
                    mIsDragSelect = true;
                    int index = mPainter.getItemIndexOnPosition(e.getX(), e.getY() + getScrollY());
                    mDragSelectStartIndex = index;
                    mDragSelectPreviousIndex = index;
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A blocked tap re-enables taps but is still reported as consumed.
            if (!mayProcessTaps()) {
                setMayProcessTaps(true);
                return true;
            }
            DrawItem drawItem = mPainter.getItemOnPosition(e.getX(), e.getY() + getScrollY());
            if (drawItem == null)
                return true;

            if (drawItem instanceof ImageDrawItem){
                ImageDrawItem iid = (ImageDrawItem)drawItem;
                mActivity.processSingleTapUpOnImage(iid.mImageItem);
            }

            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting the finger ends the drag and sets the direction to 0, so any pending auto-scroll
        // run stops reposting.
        if (event.getAction() == MotionEvent.ACTION_UP){
            mIsDragSelect = false;
            mAutoScroll = 0;
        }
        mPosition.set((int)event.getX(), (int)event.getY());
        if (mIsDragSelect){
            int onPosition = mPainter.getItemIndexOnPosition(mPosition.x,
                    mPosition.y + getScrollY());
            // A negative index leaves the selection unchanged, but the edge auto-scroll check
            // below still runs.
            if (onPosition >= 0) {
                int startSelection;
                int endSelection;
                // The old range is cleared first and the new one selected after, so dragging back
                // deselects items. Example: start 3, previous 8, finger now on 5: items 3..8 are
                // cleared, 3..5 are selected, and previous becomes 5.
                if (mDragSelectStartIndex < mDragSelectPreviousIndex) {
                    startSelection = mDragSelectStartIndex;
                    endSelection = mDragSelectPreviousIndex;
                }
                else {
                    startSelection = mDragSelectPreviousIndex;
                    endSelection = mDragSelectStartIndex;
                }


                for (int i = startSelection; i <= endSelection; i++){
                    // Indexes past the end of the draw list are skipped, and only image draw items
                    // carry a selectable ImageAdapterItem.
                    if (i < mPainter.mDrawItems.size()) {
                        DrawItem d = mPainter.mDrawItems.get(i);
                        if (d instanceof ImageDrawItem) {
                            ((ImageAdapterItem) d.getAdapterItem()).isSelected = false;
                        }
                    }
                }

                if (mDragSelectStartIndex < onPosition){
                    startSelection = mDragSelectStartIndex;
                    endSelection = onPosition;
                }
                else {
                    startSelection = onPosition;
                    endSelection = mDragSelectStartIndex;
                }

                for (int i = startSelection; i <= endSelection; i++){
                    if (i < mPainter.mDrawItems.size()) {
                        DrawItem d = mPainter.mDrawItems.get(i);
                        if (d instanceof ImageDrawItem) {
                            ((ImageAdapterItem) d.getAdapterItem()).isSelected = true;
                        }
                    }
                }
                mDragSelectPreviousIndex = onPosition;

                invalidate();
            }

            // The bottom fifth scrolls down and the top fifth scrolls up; the runnable is posted
            // only while the direction is 0, and the middle band resets it to 0, which stops the
            // scrolling.
            if (event.getY() > getHeight() * 4 / 5){
                if (mAutoScroll == 0) {
                    postDelayed(mAutoScroller, 5);
                    mAutoScroll = 1;
                }
            }
            else if (event.getY() < getHeight() / 5){
                if (mAutoScroll == 0) {
                    postDelayed(mAutoScroller, 5);
                    mAutoScroll = -1;
                }
            }
            else{
                mAutoScroll = 0;
            }

            mActivity.updateActionModeTitle();

            // While dragging, events are consumed here and never reach the gesture detector or the
            // superclass.
            return true;
        }
        if (mayProcessThisEvent(event)) {
            if (mGestureDetector.onTouchEvent(event))
                return true;
        }
        return super.onTouchEvent(event);
    }

    Runnable mAutoScroller = new Runnable() {
        @Override
        public void run() {
            int scrollValue;
            // Speed grows with how far the finger is into the outer third, up to 30 pixels per
            // run. Example with height 900: y 60 gives (1 - 60/300) * 30 = 24 up; y 720, the edge
            // of the bottom trigger band, gives (720 - 600) / 300 * 30 = 12 down.
            if (mPosition.y < (getHeight() / 3))
                scrollValue = (int)((1f - (mPosition.y / ((float)getHeight() / 3f))) * 30);
            else
                scrollValue = (int)(((mPosition.y - (getHeight() * 0.666666f)) / ((float)getHeight() / 3f)) * 30);
            scrollBy(0, mAutoScroll * scrollValue);
            // Reposting every 5 ms keeps scrolling until a touch sets the direction to 0.
            if (mAutoScroll != 0)
                postDelayed(this, 5);
        }
    };

    public void setViewType(int viewType) {
        mViewType = viewType;
    }

    public ArrayList<String > getSelectedImagesPaths(){
        ArrayList<String > selectedImagesPaths = new ArrayList<>();

        // Every selected item is cast to ImageAdapterItem, so the selection must hold only image
        // items.
        ArrayList<?> selectedItems = getSelectedItems();

        if (selectedItems.size() == 0){
            return selectedImagesPaths;
        }

        ImageAdapterItem imageAdapterItem;
        int size = selectedItems.size();

        for (int pos = 0; pos < size; pos++){
            imageAdapterItem = (ImageAdapterItem) selectedItems.get(pos);
            selectedImagesPaths.add(imageAdapterItem.imagePath);
        }
        return selectedImagesPaths;
    }

    public ArrayList<ImageAdapterItem> getSelectedImages(){
        ArrayList<ImageAdapterItem> selectedImages = new ArrayList<>();

        ArrayList<?> selectedItems = getSelectedItems();

        if (selectedItems.size() == 0){
            return selectedImages;
        }

        ImageAdapterItem imageAdapterItem;
        int size = selectedItems.size();

        for (int pos = 0; pos < size; pos++){
            imageAdapterItem = (ImageAdapterItem) selectedItems.get(pos);
            selectedImages.add(imageAdapterItem);
        }
        return selectedImages;
    }

    public ArrayList<String > getAllImagesPaths(){
        ArrayList<String > images = new ArrayList<>();

        // Each item is cast to ImageAdapterItem; a null list gives an empty result.
        if (getItems() == null)
            return images;

        int size = getItems().size();

        for (int pos = 0; pos < size; pos++){
            images.add(((ImageAdapterItem) getItems().get(pos)).imagePath);
        }

        return images;
    }

    public ArrayList<Uri> getSelectedImagesUris(){
        ArrayList<Uri> uris = new ArrayList<>();

        ArrayList<?> selectedItems = getSelectedItems();

        if (selectedItems.size() == 0){
            return uris;
        }

        ImageAdapterItem imageAdapterItem;
        int size = selectedItems.size();

        for (int pos = 0; pos < size; pos++){
            imageAdapterItem = (ImageAdapterItem) selectedItems.get(pos);
            // Items without a uri are skipped, so the result can be shorter than the selection.
            if (imageAdapterItem.uri != null)
                uris.add(imageAdapterItem.uri);
        }
        return uris;
    }

    @Override
    public ArrayList<?> getItems() {
        return mItems;
    }

    @Override
    public void sortItems(){
        // The folder path is passed only when a folder item is set, otherwise null.
        ImageAdapterItemSorts.sortItems(mItems,
                mFolderShowingImagesAdapterItem != null ? mFolderShowingImagesAdapterItem.mFolderPath : null, mViewType, getContext());
    }

    @Override
    void recreateDrawItems() {
        // The breadcrumbs bracket the rebuild, so a crash report shows whether it finished.
        Bugsnag.leaveBreadcrumb("start recreateDrawItems");
        mPainter.recreateDrawItems(getItems(), getWidth(), mViewType,
                (mFolderShowingImagesAdapterItem != null ?
                        mFolderShowingImagesAdapterItem.mFolderPath : null), getContext());
        Bugsnag.leaveBreadcrumb("end recreateDrawItems");
    }

    @Override
    public void updateNumberOfColumns(double startDistance, double currentDistance){
        // adjusts either the grid column count or the list item height
        BaseImagePainter painter = (BaseImagePainter) mPainter;
        // A grid pinch changes the column count for the current orientation, capped at 6 in
        // portrait and 10 in landscape; other painters change the list item height instead.
        // Example: 6 portrait columns pinched together become 7 and are capped back to 6.
        if (painter.isGridPainter()) {
            if (getHeight() > getWidth()) {
                Globals.mNumberOfImagesGridColumnsPortrait = Math.min(
                        calculateColumns(Globals.mNumberOfImagesGridColumnsPortrait, startDistance, currentDistance),
                        6);
            }
            else {
                Globals.mNumberOfImagesGridColumnsLandscape = Math.min(
                        calculateColumns(Globals.mNumberOfImagesGridColumnsLandscape, startDistance, currentDistance),
                        10);
            }
        }
        else{
            CommonFunctions.updateListItemsHeight(startDistance, currentDistance);
        }
        // Preferences are saved on every call, so each pinch step is persisted.
        CommonFunctions.savePreferences(Globals.mApplicationContext);
    }

    /**
     * Spreading the fingers (currentDistance above startDistance) removes one column. Pinching them
     * together, or an equal distance, adds one. The result never drops below 1.
     */
    public int calculateColumns(int columns, double startDistance, double currentDistance) {
        int result = 1;
        if (currentDistance - startDistance > 0) {
            result = columns - 1;
        } else {
            result = columns + 1;
        }
        if (result < 1) {
            result = 1;
        }
        return result;
    }

    public int getNumImages(){
        int numImages = 0;
        // Counting holds the shared item mutex so the list cannot change while it is being walked.
        synchronized (Globals.mItemsMutex) {
            int size = mItems.size();
            ImageAdapterItem aii;

            for (int pos = 0; pos < size; pos++) {
                aii = mItems.get(pos);
                // Only isVideo 0 counts as an image and 1 as a video; any other value is counted
                // in neither total.
                if (aii.isVideo == 0)
                    numImages++;
            }
        }
        return numImages;
    }

    public int getNumVideos() {
        int numVideos = 0;
        synchronized (Globals.mItemsMutex) {
            int size = mItems.size();
            ImageAdapterItem aii;

            for (int pos = 0; pos < size; pos++) {
                aii = mItems.get(pos);
                if (aii.isVideo == 1)
                    numVideos++;
            }
        }
        return numVideos;
    }

    public int getViewType() {
        return mViewType;
    }
}
