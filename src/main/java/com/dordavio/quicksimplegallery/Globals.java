/*
 * Holds the process-wide state as static fields: the context, database wrapper and managers that
 * GalleryApplication assigns, the settings loaded from the two preference stores, and flags for
 * the current run. It also builds the paths of the app's private recycle bin, temp and cache
 * folders and creates them with a .nomedia marker. Shared values that are costly to find, the
 * GPU's largest texture side and two thumbnail bitmap pools, are worked out on first request under
 * the class lock and then kept. The folder helpers need mApplicationContext set first, and a pool
 * keeps the size it was built with.
 */
package com.dordavio.quicksimplegallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.DisplayMetrics;

import com.dordavio.quicksimplegallery.activity.ViewImageActivity;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.CoverImageManager;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.FolderScannerData;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.MediaFilter;
import com.dordavio.quicksimplegallery.classes.ThemeItems;
import com.dordavio.quicksimplegallery.classes.ThumbnailsManager;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.database.DatabaseWrapper;
import com.dordavio.quicksimplegallery.pool.BitmapPool;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * App-wide state. GalleryApplication fills in the context, the database and the managers before
 * any screen or service runs. The settings start at the values below, which stand as defaults:
 * CommonFunctions.loadPreferences and loadDefaultSharedPreferences pass the current value as the
 * default of most reads, so a key never stored keeps it.
 */
public class Globals {

    public enum AnimationType { NONE, BACK_FROM_FLING, BACK_FROM_ONE_FINGER_ZOOM, BACK_FROM_ROTATE_ZOOM, BACK_FROM_CLOSING_ACTIVITY }

    public enum FileOperationsType { SAF_FOR_ALL_FILES, MEDIA_STORE_API }

    public enum ReloadFolderDataType { rfdReloadAlways, rfdReloadIfEmpty, rfdReloadIfHiddenFilesNotLoaded }

    public enum RotateType { ROTATE_LEFT, ROTATE_RIGHT, ROTATE_180 }

    public enum StorageLocationType { INTERNAL_STORAGE, SD_CARD, CUSTOM_LOCATION, UNKNOWN }

    /**
     * Four bytes a pixel, so a 300 by 300 thumbnail takes 360,000 bytes.
     */
    public static final Bitmap.Config THUMBS_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /** XMP property that marks a file as favourite when its value is "1". */
    public static final String XMP_TAG_FAVORITE = "xmp:Favorite";

    // Set going by GalleryApplication
    public static Context mApplicationContext;
    /**
     * Null until GalleryApplication.onCreate assigns them, so nothing that runs earlier in the
     * process may touch these four.
     */
    public static DatabaseWrapper mDatabaseWrapper;
    public static ThumbnailsManager mThumbnailsManager;
    public static TabsNavigationManager mTabsNavigationManager;
    public static CoverImageManager mCoverImageManager;

    /**
     * Built at class load, unlike the four above, so they exist even before GalleryApplication has
     * run.
     */
    public static ThemeItems mThemeItems = new ThemeItems();
    public static FolderScannerData mFolderScannerData = new FolderScannerData();
    public static MediaFilter mMediaFilter = new MediaFilter();
    /**
     * Final lock objects, so every thread that synchronises on one of them meets the same monitor.
     */
    public static final Object drawMutex = new Object();
    public static final Object mItemsMutex = new Object();
    /**
     * Plain ArrayLists with no locking of their own; code that reads and changes them from several
     * threads has to agree on a lock.
     */
    public static ArrayList<String> mLockedFolders = new ArrayList<>();
    public static ArrayList<String> mPinnedFolders = new ArrayList<>();
    public static ArrayList<String> mListOfNewFolders = new ArrayList<>();
    /** The images the viewer shows when it is started without a uri. */
    public static ArrayList<ImageAdapterItem> mTempListOfImages = new ArrayList<>();
    public static HashMap<Integer, Boolean> mDontAskAgainHashMap = new HashMap<>();
    public static FolderAdapterItem mLongPressedFolderItem = null;
    /**
     * Made once at class load with the default locale, so a later change of locale does not reach
     * it. A DateFormat keeps state while it formats, so two threads must not use it at the same
     * time.
     */
    public static DateFormat mDateFormatter = DateFormat.getDateInstance();
    public static String mExtendedDebugData = "";

    // Run state
    public static boolean preferencesLoaded = false;
    public static boolean restartApp = false;
    public static int currentVersion = 0;
    public static boolean isFirstTimePurchase = false;
    public static boolean showPurchaseNotification = false;
    public static boolean mAlreadyInputPinInPreferences = false;
    public static boolean mAlreadyShowedDecodeFileForImageReader = false;
    public static boolean mComparingNamesByNumberFails = false;

    // "preferences" file
    public static boolean scanDefaultStorageLocations = true;
    public static boolean ignoreCommonNotWantedFolders = true;
    public static boolean ignoreFilesStartingWithDot = true;
    public static boolean removeDuplicatedFolders = true;
    public static boolean removedIncludedFoldersDialogDisplayed = false;
    public static boolean receivedPermissionAtLeastOnce = false;
    /**
     * Passed with currentProtectionString to PinPatternDialogFragment.newInstance by
     * FileOperationActivity whenever the whole app is protected.
     */
    public static boolean isUsingPin = true;
    public static String currentProtectionString = "";
    // -1: the painters work the grid columns out from the width of the view on first layout
    public static int mNumberOfImagesGridColumnsPortrait = -1;
    public static int mNumberOfImagesGridColumnsLandscape = -1;
    /**
     * List views start at fixed counts instead of -1: one column upright and two on the side.
     */
    public static int mNumberOfImagesListColumnsPortrait = 1;
    public static int mNumberOfImagesListColumnsLandscape = 2;
    public static int mNumberOfFolderGridColumnsPortrait = -1;
    public static int mNumberOfFolderGridColumnsLandscape = -1;
    public static int mNumberOfNestedFolderGridColumnsPortrait = -1;
    public static int mNumberOfNestedFolderGridColumnsLandscape = -1;
    // Sort types 1 name, 2 path, 3 size, 4 modified, 5 number of items, 6 taken, 7 custom;
    // view styles 1 basic, 2 centered text, 3 clean, 4 grid, 5 list, 6 folder list, 7 mosaic.
    public static int imagesSortType = 4;
    /**
     * Images start by modified date (4), newest first since ascending is false, in the grid style
     * (4).
     */
    public static boolean imagesSortIsAscending = false;
    public static int imagesViewStyle = 4;
    public static boolean imagesShowGroups = false;
    // 1 day, 2 week, 3 month, 4 year
    public static int imagesGroupType = 3;
    /**
     * Folder lists start by name (1), ascending, in the basic style (1); the nested and favourite
     * lists start from the same values.
     */
    public static int foldersViewStyle = 1;
    public static int foldersSortType = 1;
    public static boolean foldersSortIsAscending = true;
    public static int nestedFoldersViewStyle = 1;
    public static int nestedFoldersSortType = 1;
    public static boolean nestedFoldersSortIsAscending = true;
    public static int favoriteFoldersViewStyle = 1;
    public static int favoriteFoldersSortType = 1;
    public static boolean favoriteFoldersSortIsAscending = true;
    /**
     * Packed ARGB ints; the leading 0xFF makes each colour fully opaque.
     */
    public static int customPrimaryColor = 0xFF3F51B5;
    public static int customAccentColor = 0xFFFF4081;
    public static int customImageViewerBackgroundColor = 0xFF000000;
    /**
     * Milliseconds since the epoch, compared with System.currentTimeMillis; the starting 0 makes
     * GalleryApplication find a recycle bin clear due on a first start.
     */
    public static long lastRecycleBinClearDate = 0;
    /**
     * 0 means not yet stamped; GalleryApplication sets and saves it on the first start.
     */
    public static long firstRunDate = 0;
    public static int lastUsedTab = 0;
    public static boolean showInfoPanel = false;
    public static int lastShowedWhatsNewDialogBuildNumber = 0;
    /** Screen brightness of the viewer, 0..1; below 0 leaves the system brightness. */
    public static float customBrightnessValue = -1f;
    public static String lastBatchRenamePattern = "";
    public static long lastTimeCheckedServerMessage = 0;
    public static long lastTimeOnAppOpenAdShowed = 0;
    public static long lastTimeAppWillBeFreeMessageShowed = 0;
    public static long previousRunWasWithVersion = 0;

    // Default shared preferences (the settings screens)
    public static boolean maximumBrightness = false;
    public static boolean followNomediaFile = true;
    public static boolean hideHiddenFoldersOnStart = true;
    /**
     * Both this and protectWholeApp must be true before FileOperationActivity shows the PIN or
     * pattern dialog on entry.
     */
    public static boolean usePinPatternProtection = false;
    public static boolean protectHiddenFiles = false;
    public static boolean protectDeletingFiles = false;
    public static boolean protectWholeApp = false;
    public static boolean displayNumbersOnFolderThumbnails = true;
    public static boolean useSquareThumbnailsForImages = true;
    public static boolean useSquareThumbnailsForFolders = true;
    public static boolean useFingerprintSensor = false;
    public static boolean isImageViewerEndless = false;
    public static boolean keepScreenOnInMediaViewer = false;
    public static boolean enableSwipeDownToCloseImageViewer = true;
    public static boolean mediaViewerAutoHideToolbar = false;
    public static boolean useNotchAreaInImageViewer = false;
    public static boolean keepRotationInImageViewer = false;
    public static boolean mediaViewerTapOnLeftRightSideAdvancesImage = false;
    // 1 slowest .. 4 fastest
    public static int moveToNextPrevImageAnimationSpeed = 3;
    public static boolean showCenteredIconsInBottomAppBar = false;
    public static int imageViewerSwipeLength = 3;
    public static int theme = 1;
    public static int baseCustomTheme = 1;
    // 1 theme colour, 2 black, 3 50% grey, 4 white, 5 custom, 6 blurred image
    public static int backgroundInImageViewer = 1;
    public static boolean showCheckeredBackground = false;
    public static boolean displayFilenamesInGrid = false;
    public static boolean displayFilenamesOnlyForVideos = false;
    public static boolean hideExtensionWhenDisplayingFilenames = false;
    public static boolean mSeparateAllPhotosAndVideos = false;
    public static boolean loopVideosInVideoPlayer = false;
    public static boolean useRecycleBin = true;
    // 1 top, 2 bottom
    public static int recycleBinPosition = 2;
    // 1 always, 3 only when not empty
    public static int recycleBinVisibility = 3;
    /** Days an item stays in the recycle bin; 0 keeps it until the bin is emptied. */
    public static int recycleBinRetentionPeriod = 30;
    public static boolean showTopHereImage = true;
    public static boolean useRoundCornersForFolders = true;
    // 1 system, 2 sensor, 3 current orientation, 4 portrait, 5 landscape
    public static int rotationInImageViewer = 1;
    public static boolean deleteConfirmationInImageViewer = true;
    public static boolean autoStartVideosInImageViewer = false;
    public static boolean loopSlideshow = false;
    public static boolean useInternalVideoPlayer = true;
    public static boolean loopVideosInImageViewer = false;
    // 1 small, 2 medium, 3 large
    public static int fontSizeForFolders = 2;
    public static int startupScreen = 5;
    public static boolean showBreadcrumbsInExplorerMode = true;
    public static boolean useBestFit = true;
    public static boolean useGesturesForCustomBrightness = false;
    public static boolean rememberCustomBrightness = false;
    public static boolean disablePanningWithFillScreen = false;
    public static boolean enlargeToFillScreen = false;
    /** Seconds. */
    public static int slideshowInterval = 3;
    // 1..18 page transformers, 19 random (slideshow)
    public static int slideshowTransition = 1;
    public static int mediaViewerTransition = 1;
    public static boolean hideTopToolbar = false;
    /** Thumbnail edge in hundreds of pixels. */
    public static int mThumbnailDatabaseSize = 3;
    public static int mTabsVisibility = 1;
    // 1 text, 2 icons
    public static int mTabLayoutTitleType = 1;
    public static boolean mSortAsNumbers = true;
    public static boolean mShuffleSlideshow = false;
    public static boolean mTransparentToolbarInMediaViewer = false;
    public static boolean mIsSlideshowReversed = false;
    public static boolean mShowVideoDuration = true;
    public static boolean playFullVideoInSlideshow = false;
    public static boolean mUseMediaStoreApiFileOperations = false;

    // Viewer and lists
    public static boolean useCachePreviewImages = true;
    /** 4 decodes every image from the file itself and skips the preview cache. */
    public static int mImageQuality = 3;
    public static boolean mAnimateGifOnlyInCenteredImage = true;
    /** Height of a list row in dp, 80 at least. */
    public static int mListItemHeight = 100;

    /**
     * 0 until calculateCachePreviewImageSize has run for a viewer, and getCachePreviewImageSize
     * returns that 0 until then.
     */
    private static int mCachePreviewImageSize = 0;
    /**
     * 0 marks the size as not yet asked; getMaxTextureSize never leaves it at 0 once it has run.
     */
    private static int mMaxTextureSize = 0;
    /**
     * Each pool is built on its first request and then kept for the life of the process.
     */
    private static BitmapPool mThumbnailsDecodingBitmapPool;
    private static BitmapPool mThumbnailsScalingAndRotatingBitmapPool;

    /**
     * Context.getDatabasePath only builds the path inside the app's databases folder and does not
     * create the file, so the path is known before the database exists.
     */
    public static String getFullDBPath(Context context) {
        return context.getDatabasePath(DatabaseCreator.DB_NAME).getAbsolutePath();
    }

    /**
     * The app's own storage: no permission is needed and nothing else lists it.
     */
    private static String getAppStorageFolder() {
        // getExternalFilesDir returns null when shared storage is not available, and the internal
        // files folder is used instead, so the folders below may sit in either place.
        File folder = mApplicationContext.getExternalFilesDir(null);
        if (folder == null)
            folder = mApplicationContext.getFilesDir();
        // The trailing slash lets the getters below append a folder name directly.
        return folder.getAbsolutePath() + "/";
    }

    // The folders end with "/", so callers append file names directly.
    public static String getRecycleBinFolder() {
        return getAppStorageFolder() + "RecycleBin/";
    }

    public static String getTempFolder() {
        return getAppStorageFolder() + "Temp/";
    }

    public static String getCacheFolder() {
        return getAppStorageFolder() + "Cache/";
    }

    public static void createFolder(String path) {
        // mkdirs creates missing parents too; its boolean result is dropped, so an existing folder
        // and a failed creation look alike here.
        new File(path).mkdirs();
    }

    /**
     * A .nomedia file keeps the copies in these folders out of the media scanners.
     */
    private static void createAppFolder(String path) {
        createFolder(path);
        try {
            // createNewFile leaves an existing .nomedia alone, so repeated calls change nothing;
            // an IOException is only logged and the folder stays in place.
            new File(path, ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void createRecycleBinFolder() {
        // Call one of these before writing into the folder; each may be called again without
        // clearing what is there.
        createAppFolder(getRecycleBinFolder());
    }

    public static void createTempFolder() {
        createAppFolder(getTempFolder());
    }

    public static void createCacheFolder() {
        createAppFolder(getCacheFolder());
    }

    /**
     * The cached previews are as large as the longer side of the screen.
     */
    public static void calculateCachePreviewImageSize(ViewImageActivity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Taking the larger side makes the size the same in either orientation: a 1080 by 2400
        // screen gives 2400.
        mCachePreviewImageSize = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getCachePreviewImageSize() {
        return mCachePreviewImageSize;
    }

    /**
     * The largest bitmap side the GPU can draw, asked once through a throw-away EGL context. 2048
     * is what every Android device supports, and stands when the GPU cannot be asked.
     */
    public static synchronized int getMaxTextureSize() {
        // Synchronized on the class, so two threads cannot run the EGL query at once, and a stored
        // result above 0 skips the query on every later call.
        if (mMaxTextureSize == 0) {
            // Starts at 2048, so if any call below throws before glGetIntegerv writes, the
            // fallback is what remains.
            int[] size = {2048};
            try {
                EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                // version receives the major number at index 0 and the minor at index 1; neither
                // value is used afterwards.
                EGL14.eglInitialize(display, version, 0, version, 1);
                // Asks for a config that can render OpenGL ES 2 into an offscreen pbuffer, which
                // needs no window.
                int[] configAttributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, numConfigs, 0);
                EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                // A 1 by 1 pbuffer is enough, because GL queries need a current context and
                // surface but not a visible one.
                EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                EGL14.eglMakeCurrent(display, surface, surface, context);
                // Valid only while the context is current on this thread, hence after
                // eglMakeCurrent.
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
                // Unbinds before destroying, so nothing is left current on the calling thread once
                // the method returns.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // A reported 16384 is kept, while 0 or less falls back to 2048; either way the field
            // ends above 0, so the query runs only once.
            mMaxTextureSize = size[0] > 0 ? size[0] : 2048;
        }
        return mMaxTextureSize;
    }

    /**
     * Bitmaps thumbnails are decoded into. A decode keeps both sides at least the thumbnail size,
     * so most fit in twice that size.
     */
    public static synchronized BitmapPool getThumbnailsDecodingBitmapPool() {
        if (mThumbnailsDecodingBitmapPool == null) {
            // With a saved thumbnail size of 300, the pooled bitmaps are 600 by 600.
            int size = CommonFunctions.getSavedThumbsSize() * 2;
            mThumbnailsDecodingBitmapPool = new BitmapPool(size, size, 10);
        }
        return mThumbnailsDecodingBitmapPool;
    }

    /**
     * Square bitmaps of the thumbnail size that decoded images are scaled, cropped and rotated
     * into.
     */
    public static synchronized BitmapPool getThumbnailsScalingAndRotatingBitmapPool() {
        if (mThumbnailsScalingAndRotatingBitmapPool == null) {
            // Same as the decode pool but without doubling: a size of 300 gives 300 by 300.
            int size = CommonFunctions.getSavedThumbsSize();
            mThumbnailsScalingAndRotatingBitmapPool = new BitmapPool(size, size, 10);
        }
        return mThumbnailsScalingAndRotatingBitmapPool;
    }

    public static boolean isTabLayoutUsingIcons() {
        // 2 is icons and 1 is text, as listed at mTabLayoutTitleType.
        return mTabLayoutTitleType == 2;
    }

    /**
     * From Android 11 the app can no longer write outside its own folders through files, so
     * every change goes through the Storage Access Framework.
     */
    public static boolean mustUseSAFForAllFiles() {
        // VERSION_CODES.R is API level 30, the same level mustUseScopedStorage checks.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * From Android 11 the legacy storage flag no longer applies, and only read access is asked.
     */
    public static boolean mustUseScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
