/*
 * Splits a large image into a grid of tiles, and keeps each tile's source and drawing rectangles
 * plus any decoded bitmap. initialize checks the request and hands a ManagerInitializer to a
 * single worker thread. That job runs initializeInternal, which picks a cached or new
 * BitmapRegionDecoder, gives it to the TileReader, sizes the grid and fills it with pooled Tile
 * objects; it then marks the manager initialized and sends a local broadcast. After that, getTile
 * asks the TileReader to decode any tile still lacking a bitmap, and onRegionLoaded stores the
 * result if it still matches the current path and scale. The tile array and cached-tile count are
 * read and changed inside mMutex blocks.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.pool.BitmapPool;
import com.dordavio.quicksimplegallery.pool.ObjectPool;
import com.dordavio.quicksimplegallery.pool.PoolObject;
import com.dordavio.quicksimplegallery.pool.PoolObjectFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BitmapTilesManager {
    public interface TilesManagerListener {
        void onInitialized();
    }

    /**
     * Carries the arguments of one initialize call to the worker thread.
     */
    public class ManagerInitializer implements Runnable
    {
        int mOrientation;
        String mPath;
        TileReader mTileReader;
        Integer mFullWidth;
        Integer mFullHeight;
        TilesManagerListener mListener;

        public ManagerInitializer(String path, Integer fullWidth,
                                            Integer fullHeight, TileReader tileReader)
        {
            mTileReader = tileReader;
            mPath = path;
            mFullHeight = fullHeight;
            mFullWidth = fullWidth;
        }
        @Override
        public void run() {
            initializeInternal(mPath, mFullWidth, mFullHeight, mTileReader);
            // Set before the broadcast goes out, so a receiver that calls isInitialized() already
            // sees true.
            mIsInitialized = true;
            Intent intent = new Intent();
            intent.setAction("com.dordavio.quicksimplegallery.finishedInitializingBitmapTilesManager");

            // Send a message to the activity saying that it should show the gallery
            LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
        }
    }

    /**
     * removeEldestEntry answers true once size() exceeds mCapacity; the manager creates it with
     * capacity 3 and keys it by image path. It locks on itself, the same monitor
     * initializeInternal takes around its lookups.
     */
    public class RegionDecoderLRUCache<A, B> extends LRUCache<A, B> {

        static final long serialVersionUID = 41L;

        public RegionDecoderLRUCache(int capacity) {
            super(capacity);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<A, B> eldest) {
            synchronized (this) {
                return (size() > (mCapacity));
            }
        }
    }
    public class TilePoolObjectFactory implements PoolObjectFactory{
        @Override
        public PoolObject createPoolObject() {
            return new Tile();
        }
    }
    /**
     * One grid cell: mLoadingRect and mRealDataLoadingRect are in full-image pixels, mDrawingRect
     * is in scaled-down bitmap pixels, and mBitmap stays null until a decoded region arrives.
     */
    public class Tile implements PoolObject{
        public Bitmap mBitmap;
        public Rect mLoadingRect;
        public Rect mDrawingRect;
        public Rect mRealDataLoadingRect;

        public boolean mDrawnOnce = false;
        public Tile()
        {
            mLoadingRect = new Rect();
            mRealDataLoadingRect = new Rect();
            mDrawingRect = new Rect();
        }

        /**
         * Clears only the drawn flag; the bitmap and rectangles are reset in initializePoolObject.
         */
        @Override
        public void finalizePoolObject() {
            mDrawnOnce = false;
        }

        /**
         * mRealDataLoadingRect is not cleared here; initializeInternal overwrites all three
         * rectangles after taking a tile from the pool.
         */
        @Override
        public void initializePoolObject() {
            mBitmap = null;
            mLoadingRect.set(0,0,0,0);
            mDrawingRect.set(0,0,0,0);
        }


        /**
         * Adjusts only tiles in the last column or last row: their drawing extent starts at 0 and
         * spans the leftover source pixels divided by mScaleDown. Other tiles keep whatever
         * mDrawingRect already held.
         */
        public void setRectangles_180(int tileXIndex, int tileYIndex) {
            if (tileXIndex ==  mXSize-1)
            {
                mDrawingRect.left = 0;
                mDrawingRect.right = (mFullWidth -
                        getLoadingTileSize()*(mXSize-1))/mScaleDown;
            }
            if (tileYIndex ==  mYSize-1)
            {
                mDrawingRect.top = 0;
                mDrawingRect.bottom = (mFullHeight -
                        getLoadingTileSize()*(mYSize-1))/mScaleDown;
            }
        }

        /**
         * Axes are swapped: the y index decides the horizontal extent and the x index the vertical
         * one. First-row tiles span 0 to getTileSize() horizontally. Last-column tiles get a
         * height equal to the leftover image width, and last-row tiles a width equal to the
         * leftover image height, both divided by mScaleDown.
         */
        public void setRectangles_270CW(int tileXIndex, int tileYIndex) {
            if (tileYIndex == 0) {
                mDrawingRect.left = 0;
                mDrawingRect.right = getTileSize();
            }
            if (tileXIndex ==  mXSize-1)
            {
                mDrawingRect.top = 0;
                mDrawingRect.bottom = (mFullWidth -
                        getLoadingTileSize()*(mXSize-1))/mScaleDown;
            }
            if (tileYIndex == mYSize - 1) {
                mDrawingRect.right = mDrawingRect.left+
                        (mFullHeight - getLoadingTileSize()*(mYSize-1))/mScaleDown;
            }
        }

        /**
         * Here x drives the vertical extent: first-column tiles span 0 to getTileSize()
         * vertically, and the last column's height is the leftover image width. The last row's
         * width starts at 0 and equals the leftover image height, each divided by mScaleDown.
         */
        public void setRectangles_90CW(int tileXIndex, int tileYIndex) {
            if (tileXIndex == 0) {
                mDrawingRect.top = 0;
                mDrawingRect.bottom = getTileSize();
            }
            if (tileXIndex == mXSize - 1) {
                mDrawingRect.bottom = mDrawingRect.top+
                        (mFullWidth - getLoadingTileSize()*(mXSize-1))/mScaleDown;
            }

            if (tileYIndex ==  mYSize-1)
            {
                mDrawingRect.left = 0;
                mDrawingRect.right = (mFullHeight -
                        getLoadingTileSize()*(mYSize-1))/mScaleDown;
            }

        }

        /**
         * initializeInternal calls this for every tile after setting mDrawingRect to
         * (1,1,tileSize+1,tileSize+1). Example with width 5000 at scale 1: a loading size of 2046
         * gives three columns. Column 0 gets left 0 and right 2046. The last column keeps left 1
         * and gets right (1+5000-4092)/1 = 909, a width of 908 matching its 908 source pixels.
         */
        public void setRectangles_NoRotation(int tileXIndex, int tileYIndex) {
            if (tileXIndex == 0) {
                mDrawingRect.left = 0;
                mDrawingRect.right = getTileSize();
            }
            if (tileYIndex == 0) {
                mDrawingRect.top = 0;
                mDrawingRect.bottom = getTileSize();
            }

            if (tileXIndex ==  mXSize-1)
            {
                // left is added before dividing; at scale 2 a 5000-wide image has one 4092 tile,
                // and the last column gets right (1+5000-4092)/2 = 454.
                mDrawingRect.right = (mDrawingRect.left+mFullWidth -
                        getLoadingTileSize()*(mXSize-1))/mScaleDown;
            }

            if (tileYIndex ==  mYSize-1)
            {
                mDrawingRect.bottom = (mDrawingRect.top+mFullHeight -
                        getLoadingTileSize()*(mYSize-1))/mScaleDown;
            }
        }
    }
    /**
     * Side of a pooled tile bitmap; getTileSize() is two pixels less.
     */
    public static final int TILE_SIZE = 2048;

    private boolean mMayLoadTiles;
    private String mPath;
    public int mFullHeight;
    public int mFullWidth;

    public int mXSize = 0;
    public int mYSize = 0;
    Executor mExecutor;
    /**
     * Once mNumCachedTiles reaches this count, recycleBitmapIfNeeded starts releasing tile
     * bitmaps.
     */
    public static final int MAX_CACHED_TILES = 80;

    public static final int POOL_SIZE = 40;
    ArrayList<Bitmap> mListOfAvailableBitmaps = new ArrayList<>();

    /**
     * Indexed [column][row]; rebuilt by initializeInternal and set to null when the width or
     * height is 0.
     */
    Tile[][] mTiles;

    Object mMutex = new Object();

    /**
     * Keys from getKey for tiles whose region has been requested from the TileReader; an entry is
     * removed when its region arrives.
     */
    Map<Integer, Boolean> mListOfScheduledRegionDownloads = new HashMap<>();

    public BitmapPool mBitmapPool = new BitmapPool(TILE_SIZE, TILE_SIZE, POOL_SIZE);
    private boolean mIsInitialized = false;
    /**
     * Downsampling factor; it multiplies how many source pixels each tile covers.
     */
    private int mScaleDown = 1;

    private int mNumCachedTiles = 0;
    private RegionDecoderLRUCache<String, BitmapRegionDecoder> mRegionDecoderLRUCache;
    /**
     * Source of Tile objects; old tiles go back here when the grid is rebuilt.
     */
    ObjectPool mTilesPool = new ObjectPool(new TilePoolObjectFactory(), 200);
    int mOrientation = -1;

    public BitmapTilesManager(){
        mRegionDecoderLRUCache = new RegionDecoderLRUCache<>(3);
    }

    /**
     * Packs a tile index into one map key, e.g. (3,7) gives 1507; keys stay distinct while y is
     * below 500.
     */
    private int getKey(int x, int y){
        return x*500+y;
    }

    private void removeScheduledItems(TileReader tileReader)
    {
        tileReader.clearScheduledItems();
    }
    /**
     * Queues the tile's loading rectangle with the current path and scale on the TileReader and
     * records its key. Returns without queuing when x is outside the grid.
     */
    private void addItemToGet(int x, int y, TileReader tileReader, ImageAdapterItem item)
    {
        int key = getKey(x,y);
        synchronized (mMutex) {
            if (mTiles.length-1 < x)
                return;
            if (mTiles[x].length < y)
                return;
            tileReader.addItemToGet(mPath, mTiles[x][y].mLoadingRect, x, y, mScaleDown);

            mListOfScheduledRegionDownloads.put(Integer.valueOf(key), true);
        }
    }

    /**
     * Unlike recycleBitmaps, calls Bitmap.recycle on every tile bitmap instead of returning any to
     * mBitmapPool. Does nothing before initialization has finished.
     */
    public void clearAllBitmaps()
    {
        synchronized (mMutex) {
            if (!mIsInitialized)
                return;

            if (mTiles == null)
                return;
            for (int i=0; i<mXSize; i++)
            {
                for (int j=0; j<mYSize; j++)
                {
                    if (mTiles[i][j].mBitmap != null)
                        mTiles[i][j].mBitmap.recycle();
                    mTiles[i][j].mBitmap = null;
                }
            }
            mNumCachedTiles = 0;
        }
    }

    /**
     * Source pixels covered by one tile side: (2048-2)*scale, e.g. 2046 at scale 1 and 4092 at
     * scale 2. After downsampling, a decoded tile is therefore getTileSize() pixels wide.
     */
    public int getLoadingTileSize()
    {
        return TILE_SIZE*mScaleDown - mScaleDown*2;
    }
    public int getScaleDown() {
        return mScaleDown;
    }

    /**
     * Returns the tile at (x,y), or null before initialization or outside the grid. With
     * requestLoading set, a tile without a bitmap is queued on the TileReader, so the caller gets
     * the tile now and its bitmap later through onRegionLoaded.
     */
    public Tile getTile(boolean requestLoading, int x, int y, Rect entireScreenRect, TileReader tileReader, ImageAdapterItem item)
    {
        if (!mIsInitialized)
        {
            return null;
        }
        synchronized (mMutex) {
            if (mTiles == null)
                return null;
            if (mTiles.length-1 < x)
                return null;
            if (mTiles[x].length <= y)
                return null;
            if (mTiles[x][y] == null)
                return null;

            // mMayLoadTiles is false after reset or a decoder IOException, which stops new
            // requests.
            if (mMayLoadTiles && requestLoading && mTiles[x][y].mBitmap == null)
                addItemToGet(x, y, tileReader, item);

            Tile ret = null;
            try {
                ret = mTiles[x][y];
            }
            catch (RuntimeException ex)
            {
                return null;
            }
            return ret;
        }
    }

    /**
     * Zero overlap makes each loading rectangle equal its real-data rectangle.
     */
    public int getTileOverlap() {
        return 0;
    }

    public int getTileSize(){
        return TILE_SIZE-2;
    }

    /**
     * Checks the request, schedules a rebuild on the worker thread and returns at once;
     * isInitialized() stays false until that job finishes. Repeating the same path and scale does
     * nothing unless ignoreInitialization is set.
     */
    public void initialize(String path, Integer fullWidth, Integer fullHeight,
                           TileReader tileReader, int scaleDown, boolean ignoreInitialization){
        if (path == null)
            return;
        if (scaleDown <= 0)
        {
            // If scaledown is invalid, then reset everything
            reset();
            return;
        }
        if (!CommonFunctions.isRegionDecoderSupportedExtension(CommonFunctions.getExtension(path))) {
            // If the format isn't supported, reset everything
            reset();
            return;
        }
        if (mPath != null && mPath.equals(path) && scaleDown == mScaleDown && !ignoreInitialization)
        {
            return;
        }
        mPath = path;
        mScaleDown = scaleDown;
        mIsInitialized = false;
        ManagerInitializer managerInitializer = new ManagerInitializer(path, fullWidth, fullHeight, tileReader);
        // One thread runs initializations one at a time in submission order, so the latest
        // request's layout is the one left in place.
        if (mExecutor == null)
            mExecutor = Executors.newFixedThreadPool(1);
        mExecutor.execute(managerInitializer);
    }

    /**
     * Called from ManagerInitializer.run on the worker thread.
     */
    public void initializeInternal(String path, Integer fullWidth, Integer fullHeight, TileReader tileReader){

        // Drops requests queued for the previous image before the decoder is switched.
        removeScheduledItems(tileReader);

        Rect rect = new Rect();
        BitmapRegionDecoder decoder;
        mMayLoadTiles = true;
        try {
            // Reuses the decoder of a recently opened path; a new one is cached only when
            // newInstance returns non-null.
            synchronized (mRegionDecoderLRUCache) {
                if (mRegionDecoderLRUCache.containsKey(path))
                {
                    decoder = mRegionDecoderLRUCache.get(path);
                }
                else {
                    decoder = BitmapRegionDecoder.newInstance(path, false);
                    if (decoder != null)
                        mRegionDecoderLRUCache.put(path, decoder);
                }
            }
            tileReader.setDecoder(decoder);
            tileReader.setBitmapPool(mBitmapPool);
        }
        catch (IOException e) {
            mPath = null;
            mMayLoadTiles = false;
            e.printStackTrace();
        }
        // Old bitmaps are released before the grid is replaced.
        recycleBitmaps();

        synchronized (mListOfScheduledRegionDownloads)
        {
            mListOfScheduledRegionDownloads.clear();
        }
        if (fullWidth != null && fullHeight != null)
        {
            mFullWidth = fullWidth;
            mFullHeight = fullHeight;
        }
        else {
            // Get image dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header to get width and height without decoding pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            mFullHeight = options.outHeight;
            mFullWidth = options.outWidth;
        }
        synchronized (mMutex) {

            // A zero size leaves no grid; getTile then returns null and tileExists returns false.
            if (mFullWidth == 0 || mFullHeight == 0)
            {
                mTiles = null;
                return;
            }
            // Ceiling division: 5000 wide at scale 1 is 5000/2046 = 2 with 908 left over, so
            // mXSize becomes 3.
            mXSize = (mFullWidth / (getLoadingTileSize()));
            mYSize = (mFullHeight / (getLoadingTileSize()));

            if (mFullWidth % (getLoadingTileSize()) != 0)
                mXSize++;
            if (mFullHeight % (getLoadingTileSize()) != 0)
                mYSize++;

            // Previous tiles go back to mTilesPool before new ones are taken.
            Tile[][] tilesTemp = mTiles;

            mTiles = new Tile[mXSize][mYSize];

            if (tilesTemp != null)
            {
                for (int i = 0; i< tilesTemp.length; i++)
                {
                    for (int j = 0; j< tilesTemp[0].length; j++)
                    {
                        Tile tile = tilesTemp[i][j];
                        mTilesPool.freeObject(tile);
                    }
                }
            }
            for (int i=0; i<mXSize; i++) {
                for (int j = 0; j < mYSize; j++) {
                    Tile tile = (Tile)mTilesPool.newObject();
                    
                    Rect rectToFillWithData = tile.mLoadingRect;
                    rectToFillWithData.set(i * (getLoadingTileSize()) - getTileOverlap(),
                                           j * (getLoadingTileSize()) - getTileOverlap(),
                                           (i + 1) * (getLoadingTileSize()) + getTileOverlap(),
                                           ((j + 1) * (getLoadingTileSize())) + getTileOverlap());

                    Rect realDataLoadingRect = tile.mRealDataLoadingRect;
                    realDataLoadingRect.set(i * (getLoadingTileSize()),
                                        j * (getLoadingTileSize()),
                                        (i + 1) * (getLoadingTileSize()),
                                        ((j + 1) * (getLoadingTileSize())));

                    Rect drawingRect = tile.mDrawingRect;
                    
                    drawingRect.set(1, 1, getTileSize()+1, getTileSize()+1);

                    // With zero overlap these change nothing; they keep the first row and column
                    // from starting before the image edge.
                    if (i == 0)
                        tile.mLoadingRect.left = 0;
                    if (j == 0)
                        tile.mLoadingRect.top = 0;

                    // The last column and row stretch to the image edge, so they cover fewer
                    // pixels than a full tile when the size isn't a multiple of the loading size.
                    if (i ==  mXSize-1)
                    {
                        tile.mLoadingRect.right = mFullWidth;
                        tile.mRealDataLoadingRect.right = mFullWidth;
                    }
                    if (j ==  mYSize-1)
                    {
                        tile.mLoadingRect.bottom = mFullHeight;
                        tile.mRealDataLoadingRect.bottom = mFullHeight;
                    }
                    tile.setRectangles_NoRotation(i, j);

                    mTiles[i][j] = tile;
                }
            }
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }
    public boolean mayLoadTiles() {
        return mMayLoadTiles;
    }


    /**
     * Keeps a decoded region only if it fits the grid and still belongs to the current path and
     * scale. Otherwise it is recycled, so results for a previous image or scale are dropped.
     */
    public void onRegionLoaded(Bitmap bitmap, String path, int x, int y, int scaleDown) {

        synchronized (mMutex) {
            if (bitmap != null && mTiles != null &&
                    scaleDown == mScaleDown && path != null && path.equals(mPath)) {
                if (mTiles.length - 1 >= x && mTiles[x].length - 1 >= y) {
                    if (mTiles[x][y] == null)
                        return;
                    // Counts only tiles going from empty to filled, so a repeated delivery doesn't
                    // inflate mNumCachedTiles.
                    if (mTiles[x][y].mBitmap == null) {
                        mNumCachedTiles++;
                    }
                    mTiles[x][y].mBitmap = bitmap;
                    mListOfScheduledRegionDownloads.remove(Integer.valueOf(getKey(x, y)));
                    return;
                }
            }
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    /**
     * Returns the bitmap of tile (x,y) to mBitmapPool only once mNumCachedTiles has reached
     * MAX_CACHED_TILES. Below that count the bitmap stays cached.
     */
    public void recycleBitmapIfNeeded(int x, int y)
    {
        synchronized (mMutex) {
            Bitmap bitmap = mTiles[x][y].mBitmap;
            if (mNumCachedTiles < MAX_CACHED_TILES)
                return;
            mBitmapPool.recycle(bitmap);
            mTiles[x][y].mBitmap = null;
            mNumCachedTiles--;
        }
    }
    public void recycleBitmaps()
    {
        synchronized (mMutex) {
            if (mTiles == null)
                return;
            for (int i = 0; i < mXSize; i++) {
                for (int j = 0; j < mYSize; j++) {
                    if (mTiles[i][j] == null)
                        continue;
                    if (mTiles[i][j].mBitmap != null) {
                        // Only mutable TILE_SIZE-square bitmaps go back to mBitmapPool; any other
                        // bitmap is recycled outright.
                        if (mTiles[i][j].mBitmap.isMutable() && mTiles[i][j].mBitmap.getWidth() == TILE_SIZE &&
                                mTiles[i][j].mBitmap.getHeight() == TILE_SIZE) {
                            mBitmapPool.recycle(mTiles[i][j].mBitmap);
                        } else {
                            mTiles[i][j].mBitmap.recycle();
                        }
                    }
                    mTiles[i][j].mBitmap = null;
                }
            }
            mNumCachedTiles = 0;
        }
    }

    public void reset()
    {
        mPath = "";
        clearAllBitmaps();
        mIsInitialized = false;
        mMayLoadTiles = false;
    }

    /**
     * On a change of scale, pending requests and bitmaps for the old scale are discarded before
     * the new factor is stored. The same scale does nothing.
     */
    public void resetScaleDown(int scaleDown, TileReader tileReader) {

        if (scaleDown != mScaleDown) {
            removeScheduledItems(tileReader);
            mListOfScheduledRegionDownloads.clear();
            clearAllBitmaps();
            mScaleDown = scaleDown;
        }
    }

    /**
     * True only when the tile exists and already holds a bitmap.
     */
    public boolean tileExists(int i, int j) {

        if (!mIsInitialized)
        {
            return false;
        }
        synchronized (mMutex) {
            if (mTiles == null)
                return false;
            if (mTiles.length-1 < i)
                return false;
            if (mTiles[i].length-1 < j)
                return false;

            return (mTiles[i][j] != null && mTiles[i][j].mBitmap != null);
        }
    }
}
