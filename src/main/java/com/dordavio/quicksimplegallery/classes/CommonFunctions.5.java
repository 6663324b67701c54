package com.dordavio.quicksimplegallery.classes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.interfaces.LoadingExplorerDataProgressListener;
import com.dordavio.quicksimplegallery.services.LongTaskService;
import java.io.File;
import java.util.ArrayList;

public class CommonFunctions {

    /**
     * Copies the "preferences" file into Globals once per process. Every call after the first does
     * nothing, so values written to the file later are not picked up here.
     */
    public static void loadPreferences() {
        // Most reads pass the field's current value as the default. A missing key therefore keeps
        // whatever Globals already holds instead of resetting it.
        if (!Globals.preferencesLoaded) {
            SharedPreferences preferences = Globals.mApplicationContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            Globals.scanDefaultStorageLocations = preferences.getBoolean("scanDefaultStorageLocations", Globals.scanDefaultStorageLocations);
            Globals.ignoreCommonNotWantedFolders = preferences.getBoolean("ignoreCommonNotWantedFolders", Globals.ignoreCommonNotWantedFolders);
            Globals.ignoreFilesStartingWithDot = preferences.getBoolean("ignoreFilesStartingWithDot", Globals.ignoreFilesStartingWithDot);
            Globals.isUsingPin = preferences.getBoolean("isUsingPin", Globals.isUsingPin);
            Globals.currentProtectionString = preferences.getString("currentProtectionString", Globals.currentProtectionString);
            Globals.mNumberOfImagesGridColumnsPortrait = preferences.getInt("numberOfImagesGridColumnsPortrait", Globals.mNumberOfImagesGridColumnsPortrait);
            Globals.mNumberOfImagesGridColumnsLandscape = preferences.getInt("numberOfImagesGridColumnsLandscape", Globals.mNumberOfImagesGridColumnsLandscape);
            Globals.mNumberOfImagesListColumnsPortrait = preferences.getInt("numberOfImagesListColumnsPortrait", Globals.mNumberOfImagesListColumnsPortrait);
            Globals.mNumberOfImagesListColumnsLandscape = preferences.getInt("numberOfImagesListColumnsLandscape", Globals.mNumberOfImagesListColumnsLandscape);
            // The stored key says "List" while the field says "Grid". Keep the key strings exactly
            // as they are, or values saved under the old key stop loading. The same applies to the
            // other renamed keys below.
            Globals.mNumberOfFolderGridColumnsPortrait = preferences.getInt("numberOfFolderListColumnsPortrait", Globals.mNumberOfFolderGridColumnsPortrait);
            Globals.mNumberOfFolderGridColumnsLandscape = preferences.getInt("numberOfFolderListColumnsLandscape", Globals.mNumberOfFolderGridColumnsLandscape);
            Globals.mNumberOfNestedFolderGridColumnsPortrait = preferences.getInt("numberOfNestedFolderListColumnsPortrait", Globals.mNumberOfNestedFolderGridColumnsPortrait);
            Globals.mNumberOfNestedFolderGridColumnsLandscape = preferences.getInt("numberOfNestedFolderListColumnsLandscape", Globals.mNumberOfNestedFolderGridColumnsLandscape);
            Globals.imagesSortType = preferences.getInt("imagesDefaultSortType", Globals.imagesSortType);
            Globals.imagesSortIsAscending = preferences.getBoolean("imagesDefaultSortIsAscending", Globals.imagesSortIsAscending);
            Globals.imagesViewStyle = preferences.getInt("imagesDefaultViewStyle", Globals.imagesViewStyle);
            Globals.imagesShowGroups = preferences.getBoolean("imagesShowGroups", Globals.imagesShowGroups);
            Globals.imagesGroupType = preferences.getInt("imagesGroupType", Globals.imagesGroupType);
            Globals.foldersViewStyle = preferences.getInt("foldersViewStyle", Globals.foldersViewStyle);
            Globals.foldersSortType = preferences.getInt("foldersSortType", Globals.foldersSortType);
            Globals.foldersSortIsAscending = preferences.getBoolean("foldersSortIsAscending", Globals.foldersSortIsAscending);
            Globals.nestedFoldersViewStyle = preferences.getInt("nestedFoldersViewStyle", Globals.nestedFoldersViewStyle);
            Globals.nestedFoldersSortType = preferences.getInt("nestedFoldersSortType", Globals.nestedFoldersSortType);
            Globals.nestedFoldersSortIsAscending = preferences.getBoolean("nestedFoldersSortIsAscending", Globals.nestedFoldersSortIsAscending);
            Globals.favoriteFoldersViewStyle = preferences.getInt("favoriteFoldersViewStyle", Globals.favoriteFoldersViewStyle);
            Globals.favoriteFoldersSortType = preferences.getInt("favoriteFoldersSortType", Globals.favoriteFoldersSortType);
            Globals.favoriteFoldersSortIsAscending = preferences.getBoolean("favoriteFoldersSortIsAscending", Globals.favoriteFoldersSortIsAscending);
            Globals.customPrimaryColor = preferences.getInt("customPrimaryColor", Globals.customPrimaryColor);
            Globals.customAccentColor = preferences.getInt("customAccentColor", Globals.customAccentColor);
            Globals.customImageViewerBackgroundColor = preferences.getInt("customImageViewerBackgroundColor", Globals.customImageViewerBackgroundColor);
            // This read uses a fixed default, not the current field. A missing key sets the date
            // to 0 even if Globals held something else. The same holds for
            // lastTimeCheckedServerMessage and previousRunWasWithVersion.
            Globals.lastRecycleBinClearDate = preferences.getLong("lastClearRecycleBinDate", 0);
            Globals.firstRunDate = preferences.getLong("firstRunDate", Globals.firstRunDate);
            Globals.lastUsedTab = preferences.getInt("lastUsedTab", Globals.lastUsedTab);
            Globals.showInfoPanel = preferences.getBoolean("showInfoPanel", Globals.showInfoPanel);
            Globals.lastShowedWhatsNewDialogBuildNumber = preferences.getInt("lastShowedWhatsNewDialogBuildNumber", Globals.lastShowedWhatsNewDialogBuildNumber);
            Globals.customBrightnessValue = preferences.getFloat("customBrightnessValue", Globals.customBrightnessValue);
            Globals.lastBatchRenamePattern = preferences.getString("lastBatchRenamePattern", Globals.lastBatchRenamePattern);
            Globals.lastTimeCheckedServerMessage = preferences.getLong("lastTimeCheckedServerMessage", 0);
            // A missing key yields true, whatever the field held before.
            Globals.removeDuplicatedFolders = preferences.getBoolean("removeDuplicatedFolders", true);
            Globals.lastTimeOnAppOpenAdShowed = preferences.getLong("lastTimeOnAppOpenedAdShowed", Globals.lastTimeOnAppOpenAdShowed);
            Globals.lastTimeAppWillBeFreeMessageShowed = preferences.getLong("lastTimeAppWillBeFreeMessageShowed", Globals.lastTimeAppWillBeFreeMessageShowed);
            // A missing key stores null here. parseJSONString must cope with that case.
            Globals.mMediaFilter.mJSONString = preferences.getString("mediaFilterJSON", null);
            Globals.previousRunWasWithVersion = preferences.getLong("previousRunWasWithVersion", 0);
            Globals.receivedPermissionAtLeastOnce = preferences.getBoolean("receivedPermissionAtLeastOnce", Globals.receivedPermissionAtLeastOnce);
            // This must run after mJSONString is assigned above, or the filter is parsed from the
            // previous string.
            Globals.mMediaFilter.parseJSONString();
        }
        // This is set outside the guard, so it is true after any call.
        Globals.preferencesLoaded = true;
    }

    /**
     * Rereads the default preference file on every call, with no loaded flag. It can be called
     * again after a settings change to refresh Globals.
     */
    public static void loadDefaultSharedPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Globals.mApplicationContext);

        Globals.maximumBrightness = preferences.getBoolean("maximumBrightness", Globals.maximumBrightness);
        // A missing key means .nomedia files are honoured. loadFolderData reads this flag.
        Globals.followNomediaFile = preferences.getBoolean("followNoMediaFile", true);
        Globals.hideHiddenFoldersOnStart = preferences.getBoolean("hideHiddenFoldersOnStart", Globals.hideHiddenFoldersOnStart);
        Globals.usePinPatternProtection = preferences.getBoolean("usePinPatternProtection", Globals.usePinPatternProtection);
        Globals.protectHiddenFiles = preferences.getBoolean("protectHiddenFiles", Globals.protectHiddenFiles);
        Globals.protectDeletingFiles = preferences.getBoolean("protectDeletingFiles", Globals.protectDeletingFiles);
        Globals.protectWholeApp = preferences.getBoolean("protectWholeApp", Globals.protectWholeApp);
        Globals.displayNumbersOnFolderThumbnails = preferences.getBoolean("displayNumbersOnFolderThumbnails", Globals.displayNumbersOnFolderThumbnails);
        Globals.useSquareThumbnailsForImages = preferences.getBoolean("useSquareThumbsForImages", Globals.useSquareThumbnailsForImages);
        Globals.useSquareThumbnailsForFolders = preferences.getBoolean("useSquareThumbsForFolders", Globals.useSquareThumbnailsForFolders);
        Globals.useFingerprintSensor = preferences.getBoolean("useFingerprintSensor", Globals.useFingerprintSensor);
        Globals.isImageViewerEndless = preferences.getBoolean("isImageViewerEndless", Globals.isImageViewerEndless);
        Globals.keepScreenOnInMediaViewer = preferences.getBoolean("keepScreenOnInMediaViewer", Globals.keepScreenOnInMediaViewer);
        Globals.enableSwipeDownToCloseImageViewer = preferences.getBoolean("enableSwipeDownToCloseImageViewer", Globals.enableSwipeDownToCloseImageViewer);
        Globals.mediaViewerAutoHideToolbar = preferences.getBoolean("mediaViewerAutoHideToolbar", Globals.mediaViewerAutoHideToolbar);
        Globals.useNotchAreaInImageViewer = preferences.getBoolean("useNotchAreaInImageViewer", Globals.useNotchAreaInImageViewer);
        Globals.keepRotationInImageViewer = preferences.getBoolean("keepRotationInImageViewer", Globals.keepRotationInImageViewer);
        Globals.mediaViewerTapOnLeftRightSideAdvancesImage = preferences.getBoolean("mediaViewerTapOnLeftRightSideAdvancesImage", Globals.mediaViewerTapOnLeftRightSideAdvancesImage);
        // These values are stored as strings and parsed here. The default is a fixed 3, not the
        // current field value. A stored value that is not a decimal integer throws
        // NumberFormatException out of this method, and every field after it keeps its old value.
        Globals.moveToNextPrevImageAnimationSpeed = Integer.parseInt(preferences.getString("moveToNextPrevImageAnimationSpeed", Integer.toString(3)));
        Globals.showCenteredIconsInBottomAppBar = preferences.getBoolean("showCenteredIconsInBottomToolbar", Globals.showCenteredIconsInBottomAppBar);
        Globals.imageViewerSwipeLength = Integer.parseInt(preferences.getString("imageViewerSwipeLength", Integer.toString(3)));
        Globals.theme = Integer.parseInt(preferences.getString("theme", Integer.toString(Globals.theme)));
        Globals.baseCustomTheme = Integer.parseInt(preferences.getString("baseCustomTheme", Integer.toString(Globals.baseCustomTheme)));
        Globals.backgroundInImageViewer = Integer.parseInt(preferences.getString("backgroundInImageViewer", Integer.toString(Globals.backgroundInImageViewer)));
        Globals.showCheckeredBackground = preferences.getBoolean("showCheckeredBackground", Globals.showCheckeredBackground);
        Globals.displayFilenamesInGrid = preferences.getBoolean("displayFilenamesInGrid", Globals.displayFilenamesInGrid);
        Globals.displayFilenamesOnlyForVideos = preferences.getBoolean("displayFilenamesOnlyForVideos", Globals.displayFilenamesOnlyForVideos);
        Globals.hideExtensionWhenDisplayingFilenames = preferences.getBoolean("hideExtensionWhenDisplayingFilenames", Globals.hideExtensionWhenDisplayingFilenames);
        Globals.mSeparateAllPhotosAndVideos = preferences.getBoolean("separatePhotosAndVideos", Globals.mSeparateAllPhotosAndVideos);
        Globals.loopVideosInVideoPlayer = preferences.getBoolean("loopVideos", Globals.loopVideosInVideoPlayer);
        Globals.useRecycleBin = preferences.getBoolean("useRecycleBin", Globals.useRecycleBin);

        // Unlike the other parsed values, these four are caught one by one. A bad stored string
        // leaves the field at its previous value, and loading carries on with the next setting.
        try {
            Globals.recycleBinPosition = Integer.parseInt(preferences.getString("recycleBinPosition", Integer.toString(Globals.recycleBinPosition)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Globals.recycleBinVisibility = Integer.parseInt(preferences.getString("recycleBinVisibility", Integer.toString(Globals.recycleBinVisibility)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Globals.recycleBinRetentionPeriod = Integer.parseInt(preferences.getString("recycleBinRetentionPeriod", Integer.toString(Globals.recycleBinRetentionPeriod)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Globals.showTopHereImage = preferences.getBoolean("showTopHeroImage", Globals.showTopHereImage);
        Globals.useRoundCornersForFolders = preferences.getBoolean("useRoundCornersForFolders", Globals.useRoundCornersForFolders);

        try {
            Globals.rotationInImageViewer = Integer.parseInt(preferences.getString("rotationInImageViewer", Integer.toString(Globals.rotationInImageViewer)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Globals.deleteConfirmationInImageViewer = preferences.getBoolean("deleteConfirmationInImageViewer", Globals.deleteConfirmationInImageViewer);
        Globals.autoStartVideosInImageViewer = preferences.getBoolean("autoStartVideosInImageViewer", Globals.autoStartVideosInImageViewer);
        Globals.loopSlideshow = preferences.getBoolean("loopSlideshow", Globals.loopSlideshow);
        Globals.useInternalVideoPlayer = preferences.getBoolean("useInternalVideoPlayer", Globals.useInternalVideoPlayer);
        Globals.loopVideosInImageViewer = preferences.getBoolean("loopVideosInImageViewer", Globals.loopVideosInImageViewer);
        // Missing keys fall back to fixed values, 2 for font size and 5 for the startup screen,
        // rather than to the current fields.
        Globals.fontSizeForFolders = Integer.parseInt(preferences.getString("fontSizeForFolders", Integer.toString(2)));
        Globals.startupScreen = Integer.parseInt(preferences.getString("startupScreen", Integer.toString(5)));
        Globals.showBreadcrumbsInExplorerMode = preferences.getBoolean("showBreadcrumbsInExplorerMode", Globals.showBreadcrumbsInExplorerMode);
        Globals.useBestFit = preferences.getBoolean("useBestFit", Globals.useBestFit);
        Globals.useGesturesForCustomBrightness = preferences.getBoolean("useGesturesForCustomBrightness", Globals.useGesturesForCustomBrightness);
        Globals.rememberCustomBrightness = preferences.getBoolean("rememberCustomBrightness", Globals.rememberCustomBrightness);
        Globals.disablePanningWithFillScreen = preferences.getBoolean("disablePanningWithFillScreen", Globals.disablePanningWithFillScreen);
        Globals.enlargeToFillScreen = preferences.getBoolean("enlargeToFillScreen", Globals.enlargeToFillScreen);
        Globals.slideshowInterval = Integer.parseInt(preferences.getString("slideshowInterval", Integer.toString(Globals.slideshowInterval)));
        Globals.slideshowTransition = Integer.parseInt(preferences.getString("slideshowTransition", Integer.toString(Globals.slideshowTransition)));
        Globals.mediaViewerTransition = Integer.parseInt(preferences.getString("mediaViewerTransition", Integer.toString(Globals.mediaViewerTransition)));
        Globals.hideTopToolbar = preferences.getBoolean("hideTopToolbar", Globals.hideTopToolbar);
        Globals.mThumbnailDatabaseSize = Integer.parseInt(preferences.getString("thumbnailDatabaseSize", Integer.toString(Globals.mThumbnailDatabaseSize)));
        Globals.mTabsVisibility = Integer.parseInt(preferences.getString("tabsVisibility", Integer.toString(Globals.mTabsVisibility)));
        Globals.mTabLayoutTitleType = Integer.parseInt(preferences.getString("tabsTitleType", Integer.toString(Globals.mTabLayoutTitleType)));
        Globals.mSortAsNumbers = preferences.getBoolean("sortAsNumbers", Globals.mSortAsNumbers);
        Globals.mShuffleSlideshow = preferences.getBoolean("shuffleSlideshow", Globals.mShuffleSlideshow);
        Globals.mTransparentToolbarInMediaViewer = preferences.getBoolean("transparentToolbarInMediaViewer", Globals.mTransparentToolbarInMediaViewer);
        Globals.mIsSlideshowReversed = preferences.getBoolean("isSlideshowReversed", Globals.mIsSlideshowReversed);
        Globals.mShowVideoDuration = preferences.getBoolean("showVideoDuration", Globals.mShowVideoDuration);
        Globals.playFullVideoInSlideshow = preferences.getBoolean("playFullVideoInSlideshow", Globals.playFullVideoInSlideshow);
        Globals.mUseMediaStoreApiFileOperations = preferences.getBoolean("useMediaStoreApiForFileOperation", Globals.mUseMediaStoreApiFileOperations);
    }

    public static void loadDontAskAgainPreferences() {
        // The map is cleared first, so afterwards it holds exactly keys 1 and 2. A flag that was
        // never stored reads as false.
        Globals.mDontAskAgainHashMap.clear();
        SharedPreferences preferences = Globals.mApplicationContext.getSharedPreferences("dontAskAgainPreferences", Context.MODE_PRIVATE);
        boolean value = preferences.getBoolean("DONT_ASK_1", false);
        // The map key is the number in the stored key, so "DONT_ASK_1" maps to 1.
        Globals.mDontAskAgainHashMap.put(1, value);
        value = preferences.getBoolean("DONT_ASK_2", false);
        Globals.mDontAskAgainHashMap.put(2, value);
    }

    /**
     * Fills resultFolders with the direct subfolders of path, and resultImages with the scanner's
     * images for path. resultFolders may be null, in which case folders are skipped. resultImages
     * must not be null. Both lists are appended to, not cleared.
     */
    public static void loadFolderData(String path, ArrayList<FolderAdapterItem> resultFolders, ArrayList<ImageAdapterItem> resultImages, LoadingExplorerDataProgressListener progressListener) {
        File folder = new File(path);
        int index = 0;
        // listFiles returns null when path is not a directory or cannot be read. The folder step
        // is then skipped, but images are still added below.
        File[] files = folder.listFiles();
        if (files != null) {
            int totalSize = files.length;
            for (File f : files) {
                index++;
                // The count covers every entry, files included, and progress is reported only at
                // multiples of 50. For example, 120 entries report 50/120 and 100/120, and nothing
                // at 120. Fewer than 50 entries report nothing.
                if (progressListener != null && index % 50 == 0) {
                    progressListener.onProgressChanges(index, totalSize);
                }
                if (f.isDirectory()) {
                    // With followNomediaFile on, a subfolder that holds a ".nomedia" file is left
                    // out. With it off, every subfolder is listed.
                    if (!Globals.followNomediaFile || !(new File(f, ".nomedia")).exists()) {
                        if (resultFolders != null) {
                            FolderAdapterItem fi = new FolderAdapterItem(f);
                            resultFolders.add(fi);
                        }
                    }
                }
            }
        }

        // Images come from the scanner's data, not from the directory listing above. Files seen in
        // the loop are only counted for progress.
        resultImages.addAll(Globals.mFolderScannerData.getImagesForFolder(path));
    }

    /**
     * Always returns true; callers cannot get false from this method.
     */
    public static boolean mayShowAds() {
        return true;
    }

    /**
     * Move images to recycle bin using MediaStore.
     *
     * @param paths List of selected images
     */
    public static void moveImagesToRecycleBinUsingMediaStore(ArrayList<String> paths) {
        // Hands the move to LongTaskService through the application context and returns at once.
        // The move runs later, outside the caller.
        Intent intent = new Intent(Globals.mApplicationContext, LongTaskService.class);
        Bundle bundle = new Bundle();
        // Task type 13 selects the MediaStore path. The SAF variant below is identical except for
        // type 7, so the number alone decides which path runs.
        bundle.putInt("taskType", 13);
        // The paths are passed under "selectedImages", the same key used by the SAF variant.
        bundle.putStringArrayList("selectedImages", paths);
        intent.putExtras(bundle);

        Globals.mApplicationContext.startService(intent);
    }

    public static void moveImagesToRecycleBinUsingSAF(ArrayList<String> paths) {
        Intent intent = new Intent(Globals.mApplicationContext, LongTaskService.class);
        Bundle bundle = new Bundle();
        // Task type 7 selects the SAF path. The bundle keys match the MediaStore variant above.
        bundle.putInt("taskType", 7);
        bundle.putStringArrayList("selectedImages", paths);
        intent.putExtras(bundle);

        Globals.mApplicationContext.startService(intent);
    }

}
