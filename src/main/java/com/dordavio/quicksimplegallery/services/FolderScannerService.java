/*
 * Builds the gallery's folder and image lists in the background and publishes them as the app-wide
 * FolderScannerData. Each start intent is handled on the IntentService worker thread by
 * onHandleIntent. First, scanAllFolders fills mFolderItems in one of two ways: by querying
 * MediaStore through loadAllImages, or by a native directory walk that hands batches to
 * onFolderScanned. Next, scanWithSAF appends folders reached through Storage Access Framework
 * grants and calls onFolderScanningFinished. That method merges the new items with the previous
 * global data, keeps the user's selection and swaps the result into Globals under its locks. A
 * local broadcast then announces the end of the scan, and the static flags mIsRunning and
 * mPendingScanning let callers see whether a scan is running or queued.
 */
package com.dordavio.quicksimplegallery.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugsnag.android.Bugsnag;
import com.fstop.Native.FolderScannedProcessor;
import com.fstop.Native.NativeFolderHolder;
import com.fstop.Native.NativeMethods;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.FolderScannerData;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.StorageAccessFrameworkManager;
import com.dordavio.quicksimplegallery.database.DatabaseCreator.TableIncludedExcludedFolder;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Runs as an IntentService, so start requests are handled one at a time on a single worker thread.
 * As the FolderScannedProcessor it receives callbacks from the native folder walker.
 */
public class FolderScannerService extends IntentService implements FolderScannedProcessor {
    public FolderScannerService() {
        super("FolderScannerService");
    }

    /**
     * Reads the static flag that onHandleIntent holds true for the whole scan, from before the
     * first pass until just before the completion broadcast.
     */
    public static boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Set by onStartCommand when a request is accepted and cleared as soon as onHandleIntent
     * starts. While it is true, further start requests are dropped, so at most one request waits
     * behind a running scan.
     */
    static boolean mPendingScanning = false;
    /**
     * True from the start of onHandleIntent until both scan passes have finished and the data has
     * been published.
     */
    static Boolean mIsRunning = false;

    /**
     * Collects media whose direct parent directory equals folderPath exactly and returns them as
     * at most one FolderAdapterItem, since every accepted row shares the same folder key. Returns
     * an empty list when nothing matches and null on a SecurityException, so callers must tell
     * these apart. Any other exception propagates.
     */
    public static ArrayList<FolderAdapterItem> getImagesFromFolder(Context context, String folderPath) {
        try {

            HashSet<String> existingFolders = new HashSet<String>();
            HashMap<String, FolderAdapterItem> folderMap = new HashMap<String, FolderAdapterItem>();
            ArrayList<FolderAdapterItem> allFolders = new ArrayList<FolderAdapterItem>();
            ArrayList<Uri> internalUris = new ArrayList<Uri>();
            ArrayList<Uri> externalUris = new ArrayList<Uri>();
            // Fills both lists with content URIs. Every internal URI is queried before any
            // external one, and all rows go into the same shared folder map.
            CommonFunctions.getContentUris(internalUris, externalUris);

            for (int j = 1; j <= 2; j++) {
                ArrayList<Uri> uris;

                if (j == 1)
                    uris = internalUris;
                else
                    uris = externalUris;

                for (Uri uri : uris) {
                    String[] columns;

                    ArrayList<String> pathsAdded = new ArrayList<>();

                    // ORIENTATION and DURATION are requested only from Android Q on. The index
                    // lookups and reads below use the same version check, because asking the
                    // cursor for a column that was not requested makes getColumnIndexOrThrow
                    // throw.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        columns = new String[]{ImageColumns.DATA, ImageColumns.ORIENTATION, MediaStore.Images.Media.DATE_MODIFIED, ImageColumns.WIDTH, ImageColumns.HEIGHT, ImageColumns.SIZE, ImageColumns.DATE_TAKEN, MediaColumns.DURATION};
                    else
                        columns = new String[]{ImageColumns.DATA, MediaStore.Images.Media.DATE_MODIFIED, ImageColumns.WIDTH, ImageColumns.HEIGHT, ImageColumns.SIZE, ImageColumns.DATE_TAKEN};

                    Cursor cursor = null;

                    try {
                        // The pattern wraps folderPath in %, so rows anywhere below folderPath
                        // also come back. For example, "/sdcard/DCIM" matches
                        // "/sdcard/DCIM/Camera/a.jpg", which the exact parent check further down
                        // then rejects.
                        String[] params = {"%" + folderPath + "%"};
                        // Results are sorted by file path. A query that throws is swallowed and
                        // leaves cursor null, so that URI simply contributes nothing.
                        cursor = context.getContentResolver().query(uri, columns, ImageColumns.DATA + " like ? ", params, ImageColumns.DATA);
                    } catch (Exception e) {
                    }

                    if (cursor != null) {
                        int path1Col = cursor.getColumnIndexOrThrow(ImageColumns.DATA);
                        int dateModificationCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
                        int dateTakenCol = cursor.getColumnIndexOrThrow(ImageColumns.DATE_TAKEN);
                        int widthCol = cursor.getColumnIndexOrThrow(ImageColumns.WIDTH);
                        int heightCol = cursor.getColumnIndexOrThrow(ImageColumns.HEIGHT);
                        int sizeCol = cursor.getColumnIndexOrThrow(ImageColumns.SIZE);
                        // Below Q these indices stay 0. They are only read inside the same Q
                        // check, so the placeholder value is never used to fetch data.
                        int orientationCol = 0;
                        int durationCol = 0;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            orientationCol = cursor.getColumnIndexOrThrow(ImageColumns.ORIENTATION);
                            durationCol = cursor.getColumnIndexOrThrow(MediaColumns.DURATION);
                        }

                        String path = null;

                        Bugsnag.leaveBreadcrumb("start cursor.moveToNext");
                        int firstTime = 0;

                        // Each row becomes one ImageAdapterItem under its folder. Rows with a null
                        // path, or whose parent is not folderPath, are skipped.
                        while (cursor.moveToNext())
                        {
                            if (firstTime == 0)
                                Bugsnag.leaveBreadcrumb("cursor.moveToNext firstTime");

                            int width = cursor.getInt(widthCol);
                            int height = cursor.getInt(heightCol);
                            long size = cursor.getLong(sizeCol);
                            int orientation = 0;
                            long duration = 0;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                orientation = cursor.getInt(orientationCol);
                                // Duration is read as an int and widened into the long field.
                                duration = cursor.getInt(durationCol);
                            }

                            path = cursor.getString(path1Col);

                            if (path != null) {
                                File imageFile;

                                try {
                                    imageFile = new File(path);
                                } catch (Exception ex) {
                                    // Stores the failing path in the global debug text before
                                    // rethrowing, so a crash report carries the value that caused
                                    // it.
                                    Globals.mExtendedDebugData = "Path1 = null, path= " + path;
                                    throw ex;
                                }

                                String folder = imageFile.getParent();

                                // This comparison is exact and case-sensitive, while the map below
                                // is keyed by the lower-cased path.
                                if (folder != null && folder.equals(folderPath)) {
                                    existingFolders.add(folder);
                                    // Looking up by the lower-cased path means the folder item is
                                    // created only once, on the first matching row, and later rows
                                    // append to it.
                                    FolderAdapterItem folderAdapterItem = folderMap.get(folder.toLowerCase());

                                    if (folderAdapterItem == null) {
                                        folderAdapterItem = new FolderAdapterItem(imageFile);
                                        folderAdapterItem.mStorageLocationType = FolderPermissionsHelper.getStorageLocationType(folder);

                                        try {
                                            folderAdapterItem.mFolderName = imageFile.getParentFile().getName();
                                            folderAdapterItem.mFolderPath = imageFile.getParentFile().getAbsolutePath();
                                        } catch (Exception ex) {
                                            Globals.mExtendedDebugData = "Path3 = " + imageFile.getAbsolutePath() + ", " + path;
                                            throw ex;
                                        }

                                        allFolders.add(folderAdapterItem);
                                        folderMap.put(folder.toLowerCase(), folderAdapterItem);
                                    }
                                    ImageAdapterItem imageAdapterItem = new ImageAdapterItem();
                                    imageAdapterItem.imageName = imageFile.getName();
                                    imageAdapterItem.folderPath = folder;
                                    imageAdapterItem.imagePath = path;
                                    // isVideo is 1 only when getFileType returns 2 for the file
                                    // name, and 0 for every other result.
                                    imageAdapterItem.isVideo = CommonFunctions.getFileType(imageAdapterItem.imageName) == 2 ? 1 : 0;
                                    // MediaStore stores DATE_MODIFIED in seconds, so it is scaled
                                    // to milliseconds, for example 1,000 becomes 1,000,000.
                                    // DATE_TAKEN is already in milliseconds and is stored
                                    // unchanged.
                                    imageAdapterItem.lastModificationDate = cursor.getLong(dateModificationCol) * 1000;
                                    imageAdapterItem.dateTaken = cursor.getLong(dateTakenCol);
                                    imageAdapterItem.size = size;

                                    imageAdapterItem.width = width;
                                    imageAdapterItem.height = height;

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        // When the stored orientation is 90 or 270, width and
                                        // height are swapped so the item describes the image as
                                        // displayed. A 4000x3000 photo with orientation 90 is
                                        // stored as 3000 wide and 4000 high.
                                        if (orientation == 90 || orientation == 270) {
                                            imageAdapterItem.width = height;
                                            imageAdapterItem.height = width;
                                        }

                                        imageAdapterItem.duration = duration;
                                    }

                                    folderAdapterItem.mImages.add(imageAdapterItem);
                                    pathsAdded.add(path);
                                    // Counts the rows added so far. The breadcrumb above is left
                                    // on every row until the first one is accepted.
                                    firstTime++;
                                }
                            }
                        }

                        cursor.close();
                    }
                }
            }

            return allFolders;
        } catch (SecurityException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Puts the old items into a map keyed by imagePath, then goes over destImages once. Each new
     * item whose path matches gets the old item's data through copyDataFromAfterRescan. If two
     * source items share a path, the later one wins, and new items with no old counterpart are
     * left untouched.
     */
    void fixValuesForFolders(ArrayList<ImageAdapterItem> sourceImages, ArrayList<ImageAdapterItem> destImages) {
        HashMap<String, ImageAdapterItem> hashMap = new HashMap<>();
        for (ImageAdapterItem imageItem : sourceImages) {
            hashMap.put(imageItem.imagePath, imageItem);
        }

        final int destImagesSize = destImages.size();

        for (int i = 0; i < destImagesSize; i++) {
            ImageAdapterItem destImageItem = destImages.get(i);
            ImageAdapterItem sourceImageItem = hashMap.get(destImageItem.imagePath);

            if (sourceImageItem != null) {
                destImageItem.copyDataFromAfterRescan(sourceImageItem);
            }
        }
    }

    /**
     * Records the paths of every selected folder and image in the current global data. The
     * selection then survives the swap to a newly built FolderScannerData, because
     * reselectImagesAndFolders reapplies it by path.
     */
    void fillSelectedImagesAndFolders() {
        mSelectedFolders.clear();
        mSelectedImages.clear();

        for (FolderAdapterItem folder : Globals.mFolderScannerData.mAllFolders) {
            if (folder.isSelected) {
                mSelectedFolders.add(folder.mFolderPath);
            }
            for (ImageAdapterItem image : folder.mImages) {
                if (image.isSelected) {
                    mSelectedImages.add(image.imagePath);
                }
            }
        }
    }

    /**
     * Fills the new FolderScannerData with every scanned folder. Where the same folder path exists
     * in the old global data, the old image values are carried into the new items, and the old
     * folder item is pointed at the new image list. Folders are then pruned, a single recycle-bin
     * entry is rebuilt when that option is on, and the data is marked as loaded.
     */
    void setItems(FolderScannerData currentFolderScannerData) {

        for (FolderAdapterItem folderAdapterItem : mFolderItems) {
            FolderAdapterItem currentFolderAdapterItem = Globals.mFolderScannerData.getFolderByPath(folderAdapterItem.mFolderPath);
            currentFolderScannerData.mAllFolders.add(folderAdapterItem);

            if (currentFolderAdapterItem != null) {
                // Resets the date on the old folder item before its image list is replaced by the
                // freshly scanned one.
                currentFolderAdapterItem.setLastModificationDate(0);

                fixValuesForFolders(currentFolderAdapterItem.mImages, folderAdapterItem.mImages);
                // After this line the old folder item and the new one share the same image list.
                currentFolderAdapterItem.mImages = folderAdapterItem.mImages;
            }
        }

        // Remove folders that are not there anymore.
        if (mScannedFolders != null) {
            // Runs for an explicit list of scanned paths. A folder is dropped only if it is in the
            // new data but absent from mFolderItems, and its images are cleared first.
            for (String path : mScannedFolders) {
                FolderAdapterItem folderFromList = currentFolderScannerData.getFolderByPath(path);
                FolderAdapterItem folder = getFolderByPath(path);

                if (folder == null && folderFromList != null) {
                    folderFromList.mImages.clear();
                    currentFolderScannerData.mAllFolders.remove(folderFromList);
                }
            }
        } else {
            // Iterates over a copy so that removing from mAllFolders cannot invalidate the loop's
            // iterator. Every folder not found in mFolderItems is removed.
            ArrayList<FolderAdapterItem> folders = new ArrayList<FolderAdapterItem>();
            folders.addAll(currentFolderScannerData.mAllFolders);

            for (FolderAdapterItem folder : folders) {
                FolderAdapterItem scannedFolder = getFolderByPath(folder.mFolderPath);

                if (scannedFolder == null) {
                    currentFolderScannerData.mAllFolders.remove(folder);
                }
            }
        }

        // recycle folder
        if (Globals.useRecycleBin) {
            // Only the first recycle-bin folder is removed. The break exits before the iterator is
            // used again after the removal, and addRecycleBinFolder then appends a fresh entry.
            for (FolderAdapterItem folder : currentFolderScannerData.mAllFolders) {
                if (folder.mIsRecycleBin) {
                    currentFolderScannerData.mAllFolders.remove(folder);
                    break;
                }
            }

            CommonFunctions.addRecycleBinFolder(currentFolderScannerData.mAllFolders);
        }

        currentFolderScannerData.mDataIsLoaded = true;
    }

    /**
     * Linear search over this scan's folders, using an exact, case-sensitive path match. Returns
     * the first hit, or null when there is none.
     */
    FolderAdapterItem getFolderByPath(String path) {
        for (FolderAdapterItem folder : mFolderItems) {
            if (folder.mFolderPath.equals(path))
                return folder;
        }

        return null;
    }

    /**
     * Only sets flags to true, and only on the newly published global data. Paths that no longer
     * exist after the rescan are silently dropped.
     */
    void reselectImagesAndFolders() {
        for (FolderAdapterItem folder : Globals.mFolderScannerData.mAllFolders) {
            if (mSelectedFolders.contains(folder.mFolderPath)) {
                folder.isSelected = true;
            }

            for (ImageAdapterItem image : folder.mImages) {
                if (mSelectedImages.contains(image.imagePath)) {
                    image.isSelected = true;
                }
            }
        }
    }

    /**
     * For each included folder returned by this database query, its stored fullPath is parsed as a
     * URI. Folders are skipped when no id and path can be derived or when no permitted URI is
     * found. Otherwise the folder's tree is loaded recursively through
     * StorageAccessFrameworkManager and appended to mFolderItems. Afterwards the included and
     * excluded lists are reloaded and the scan is finished.
     */
    void scanWithSAF() {
        ArrayList<TableIncludedExcludedFolder> includedFolders = Globals.mDatabaseWrapper
                .getIncludedExcludedFoldersFromDB(true, false, true);

        mScannedFolders = new ArrayList<>();
        for (TableIncludedExcludedFolder folder : includedFolders) {
            FolderPermissionsHelper.IdAndPath idAndPath = FolderPermissionsHelper
                    .getIdAndPathFromUri(Uri.parse(folder.fullPath));

            if (idAndPath == null || idAndPath.path == null)
                continue;

            Uri candidateUri = Uri.parse(folder.fullPath);
            Uri pickedUri = FolderPermissionsHelper.getUriWithPermissionForUri(Uri.parse(folder.fullPath));

            if (pickedUri == null)
                continue;

            FolderPermissionsHelper.DisplayNameAndPath nameAndPathFromUri = FolderPermissionsHelper.getDisplayNameAndPathFromUri(pickedUri);
            // The document id of the permitted tree URI is the starting directory for the
            // recursive walk.
            String pickedDir = DocumentsContract.getDocumentId(pickedUri);

            ArrayList<FolderAdapterItem> folderItems = new ArrayList<>();

            StorageAccessFrameworkManager managerSaf = new StorageAccessFrameworkManager();
            // The manager is given the folders collected so far, including the MediaStore results
            // from scanAllFolders.
            managerSaf.init(mFolderItems);

            // Results are collected in the local folderItems list. The two global flags control
            // which folders and dot-files the walk skips.
            managerSaf.loadDataRecursively(this, candidateUri, pickedUri, pickedDir, nameAndPathFromUri.name, folderItems, false, Globals.ignoreCommonNotWantedFolders, Globals.ignoreFilesStartingWithDot);

            // Appends to mFolderItems rather than replacing it, so results from the MediaStore or
            // native pass are kept.
            mFolderItems.addAll(folderItems);
        }

        // Reloads these lists so that setFolderIsHiddenFlags, reached through
        // onFolderScanningFinished, works with current database values.
        mIncludedFolders = Globals.mDatabaseWrapper.getAllFoldersToScan(false);
        mExcludedFolders = Globals.mDatabaseWrapper.getIncludedExcludedFoldersFromDB(false, true, false);

        // A null list makes setItems take the branch that removes every folder missing from this
        // scan's mFolderItems.
        mScannedFolders = null;
        onFolderScanningFinished();
    }

    /**
     * folderPaths is not used here. The MediaStore pass, or the folder walk while hidden folders
     * are shown, always covers everything.
     */
    public void scanAllFolders(ArrayList<String> folderPaths) {
        // When .nomedia files are honoured, the scan reads MediaStore. Otherwise a full native
        // walk runs with images and videos allowed, which also turns on mWillLoadHiddenFiles.
        if (Globals.followNomediaFile)
            loadAllImages(this);
        else
            performCustomScanning(null, true, true);
    }

    /**
     * Holds the folders found by the current scan. loadAllImagesInternal replaces it whole,
     * onFolderScanned and scanWithSAF append to it, and performCustomScanning and
     * onFolderScanningFinished clear it.
     */
    ArrayList<FolderAdapterItem> mFolderItems = new ArrayList<FolderAdapterItem>();
    private ArrayList<TableIncludedExcludedFolder> mIncludedFolders;
    private ArrayList<TableIncludedExcludedFolder> mExcludedFolders;
    /**
     * Paths that the native walk reported as containing a .nomedia file. setFolderIsHiddenFlags
     * reads them to mark folders as hidden.
     */
    ArrayList<String> mFoldersWithNoMediaFile = new ArrayList<>();
    /**
     * Chooses how setItems prunes folders: a list limits the check to those paths, and null checks
     * every folder.
     */
    ArrayList<String> mScannedFolders = new ArrayList<>();
    /**
     * Set only by the full native walk. It decides whether hidden flags are computed and is copied
     * into mHiddenFilesAreLoaded of the published data.
     */
    boolean mWillLoadHiddenFiles = false;
    /**
     * False only when performCustomScanning is given an explicit folder list.
     */
    public boolean mIsFullScan = true;

    /**
     * Snapshots of selected folder and image paths, kept only between fillSelectedImagesAndFolders
     * and reselectImagesAndFolders.
     */
    HashSet<String> mSelectedFolders = new HashSet<String>();
    HashSet<String> mSelectedImages = new HashSet<String>();

    /**
     * Clearing mPendingScanning before the work lets one new request queue while this scan runs.
     * The scanAllFolders pass must come first because scanWithSAF appends to its results.
     * mIsRunning is reset before the broadcast, so receivers calling isRunning see false.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<String> folderPaths = null;

        if (intent != null) {
            // The "foldersToProcess" extra may be absent, which leaves both folderPaths and
            // mScannedFolders null.
            folderPaths = intent.getStringArrayListExtra("foldersToProcess");
            mScannedFolders = folderPaths;
        }

        mIsRunning = true;
        mPendingScanning = false;

        scanAllFolders(folderPaths);
        scanWithSAF();

        mIsRunning = false;
        Intent resultIntent = new Intent("com.dordavio.quicksimplegallery.foldersScanned");
        LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(resultIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While a request is already pending, the intent is not handed to IntentService, so it is
        // never queued.
        if (mPendingScanning)
            return flags;

        mPendingScanning = true;


        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Makes up to three attempts. After an IllegalStateException it waits 300 ms and retries, and
     * it stops at the first success. Since mFolderItems is assigned only after a complete pass, a
     * failed attempt leaves it unchanged. Any other exception propagates.
     */
    private void loadAllImages(Context context) {
        final int maxTries = 3;

        for (int i = 1; i <= maxTries; i++) {
            try {
                loadAllImagesInternal(context);
                break;
            } catch (IllegalStateException ex) {
                try {
                    // The wait also happens after the third failure, before the method returns.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ex.printStackTrace();
            }
        }
    }


    /**
     * Resets the scan state, loads the included and excluded folders from the database and starts
     * the native walk, which reports back through onFolderScanned. An explicit folder list gives a
     * partial scan with no exclusions that honours allowVideo. A null list scans every included
     * folder minus the excluded ones, always allowing video.
     */
    public void performCustomScanning(ArrayList<String> folders, boolean allowVideo, boolean allowImages) {
        NativeMethods nativeMethods = new NativeMethods(this);

        mFolderItems.clear();
        mFoldersWithNoMediaFile.clear();

        mIncludedFolders = Globals.mDatabaseWrapper.getAllFoldersToScan(allowImages);
        mExcludedFolders = Globals.mDatabaseWrapper.getIncludedExcludedFoldersFromDB(false, true, false);

        if (folders != null) {
            mIsFullScan = false;

            // The native method takes a String array, so the list is copied into one in the same
            // order.
            String[] includedFoldersStr = new String[folders.size()];
            int i = 0;

            for (String folder : folders)
                includedFoldersStr[i++] = folder;

            nativeMethods.loopFolders("", !Globals.followNomediaFile, Globals.ignoreCommonNotWantedFolders, Globals.ignoreFilesStartingWithDot, allowVideo, -1, includedFoldersStr, null, null);
        } else {
            mIsFullScan = true;
            String[] includedFoldersStr = new String[mIncludedFolders.size()];

            for (int j = 0; j < mIncludedFolders.size(); j++)
                includedFoldersStr[j] = mIncludedFolders.get(j).fullPath;

            String[] excludedFoldersStr = new String[mExcludedFolders.size()];

            for (int i = 0; i < mExcludedFolders.size(); i++)
                excludedFoldersStr[i] = mExcludedFolders.get(i).fullPath;

            // Hidden folders are loaded whenever .nomedia files are not followed. The same value
            // is passed as the second argument of the walk.
            mWillLoadHiddenFiles = !Globals.followNomediaFile;

            nativeMethods.loopFolders("", !Globals.followNomediaFile, Globals.ignoreCommonNotWantedFolders, Globals.ignoreFilesStartingWithDot, true, -1, includedFoldersStr, excludedFoldersStr, null);
        }
    }

    /**
     * Reads every row of each media URI with no filter and groups the files by parent folder,
     * leaving out folders under an excluded path. The result replaces mFolderItems only when every
     * URI has been processed. A SecurityException is logged and leaves the previous list in place.
     */
    private void loadAllImagesInternal(Context context) {
        try {

            mIncludedFolders = Globals.mDatabaseWrapper.getAllFoldersToScan(false);
            mExcludedFolders = Globals.mDatabaseWrapper.getIncludedExcludedFoldersFromDB(false, true, false);

            HashSet<String> existingFolders = new HashSet<String>();
            HashMap<String, FolderAdapterItem> folderMap = new HashMap<String, FolderAdapterItem>();
            ArrayList<FolderAdapterItem> allFolders = new ArrayList<FolderAdapterItem>();
            ArrayList<Uri> internalUris = new ArrayList<Uri>();
            ArrayList<Uri> externalUris = new ArrayList<Uri>();
            CommonFunctions.getContentUris(internalUris, externalUris);

            for (int j = 1; j <= 2; j++) {
                ArrayList<Uri> uris;

                if (j == 1)
                    uris = internalUris;
                else
                    uris = externalUris;

                for (Uri uri : uris) {
                    String[] columns;

                    ArrayList<String> pathsAdded = new ArrayList<>();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        columns = new String[]{ImageColumns.DATA, ImageColumns.ORIENTATION, MediaStore.Images.Media.DATE_MODIFIED, ImageColumns.WIDTH, ImageColumns.HEIGHT, ImageColumns.SIZE, ImageColumns.DATE_TAKEN, MediaColumns.DURATION};
                    else
                        columns = new String[]{ImageColumns.DATA, MediaStore.Images.Media.DATE_MODIFIED, ImageColumns.WIDTH, ImageColumns.HEIGHT, ImageColumns.SIZE, ImageColumns.DATE_TAKEN};

                    Cursor cursor = null;

                    try {
                        cursor = context.getContentResolver().query(uri, columns, null, null, ImageColumns.DATA);
                    } catch (Exception e) {
                    }

                    if (cursor != null) {
                        int path1Col = cursor.getColumnIndexOrThrow(ImageColumns.DATA);
                        int dateModificationCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
                        int dateTakenCol = cursor.getColumnIndexOrThrow(ImageColumns.DATE_TAKEN);
                        int widthCol = cursor.getColumnIndexOrThrow(ImageColumns.WIDTH);
                        int heightCol = cursor.getColumnIndexOrThrow(ImageColumns.HEIGHT);
                        int sizeCol = cursor.getColumnIndexOrThrow(ImageColumns.SIZE);
                        int orientationCol = 0;
                        int durationCol = 0;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            orientationCol = cursor.getColumnIndexOrThrow(ImageColumns.ORIENTATION);
                            durationCol = cursor.getColumnIndexOrThrow(MediaColumns.DURATION);
                        }

                        String path = null;

                        Bugsnag.leaveBreadcrumb("start cursor.moveToNext");
                        int firstTime = 0;

                        while (cursor.moveToNext())
                        {
                            if (firstTime == 0)
                                Bugsnag.leaveBreadcrumb("cursor.moveToNext firstTime");

                            int width = cursor.getInt(widthCol);
                            int height = cursor.getInt(heightCol);
                            long size = cursor.getLong(sizeCol);
                            int orientation = 0;
                            long duration = 0;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                orientation = cursor.getInt(orientationCol);
                                duration = cursor.getInt(durationCol);
                            }

                            path = cursor.getString(path1Col);

                            if (path != null) {
                                File imageFile;

                                try {
                                    imageFile = new File(path);
                                } catch (Exception ex) {
                                    Globals.mExtendedDebugData = "Path1 = null, path= " + path;
                                    throw ex;
                                }

                                String folder = imageFile.getParent();

                                if (folder != null) {
                                    existingFolders.add(folder);

                                    boolean skip = false;

                                    if (!skip) {
                                        for (TableIncludedExcludedFolder excludedFolder : mExcludedFolders) {
                                            // A prefix test, so an excluded "/sdcard/A" also
                                            // excludes "/sdcard/A/B". The match is case-sensitive.
                                            if (folder != null && folder.startsWith(excludedFolder.fullPath)) {
                                                skip = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!skip) {
                                        // Keyed by the lower-cased path, so "/x/Pics" and
                                        // "/x/pics" merge into the item created for whichever row
                                        // came first.
                                        FolderAdapterItem folderAdapterItem = folderMap.get(folder.toLowerCase());

                                        if (folderAdapterItem == null) {
                                            folderAdapterItem = new FolderAdapterItem(imageFile);
                                            folderAdapterItem.mStorageLocationType = FolderPermissionsHelper.getStorageLocationType(folder);

                                            try {
                                            folderAdapterItem.mFolderName = imageFile.getParentFile().getName();
                                            folderAdapterItem.mFolderPath = imageFile.getParentFile().getAbsolutePath();
                                            } catch (Exception ex) {

                                                Globals.mExtendedDebugData = "Path3 = " + imageFile.getAbsolutePath() + ", " + path;
                                                throw ex;
                                            }

                                            allFolders.add(folderAdapterItem);
                                            folderMap.put(folder.toLowerCase(), folderAdapterItem);
                                        }
                                        ImageAdapterItem imageAdapterItem = new ImageAdapterItem();
                                        imageAdapterItem.imageName = imageFile.getName();
                                        imageAdapterItem.folderPath = folder;
                                        imageAdapterItem.imagePath = path;
                                        imageAdapterItem.isVideo = CommonFunctions.getFileType(imageAdapterItem.imageName) == 2 ? 1 : 0;
                                        imageAdapterItem.lastModificationDate = cursor.getLong(dateModificationCol) * 1000;
                                        imageAdapterItem.dateTaken = cursor.getLong(dateTakenCol);
                                        imageAdapterItem.size = size;

                                        imageAdapterItem.width = width;
                                        imageAdapterItem.height = height;

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            if (orientation == 90 || orientation == 270) {
                                                imageAdapterItem.width = height;
                                                imageAdapterItem.height = width;
                                            }

                                            imageAdapterItem.duration = duration;
                                        }

                                        folderAdapterItem.mImages.add(imageAdapterItem);
                                        pathsAdded.add(path);
                                        firstTime++;
                                    }
                                }
                            }
                        }

                        cursor.close();
                    }
                }
            }

            // Reached only after every URI was read without an exception escaping.
            mFolderItems = allFolders;
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks each folder hidden or not, using the included, excluded and .nomedia lists. Results
     * are cached by path, so a path that appears twice is evaluated only once.
     */
    public void setFolderIsHiddenFlags(ArrayList<FolderAdapterItem> folders) {
        HashMap<String, Boolean> walkedFolders = new HashMap<>();

        for (FolderAdapterItem folder : folders) {
            Boolean isHidden = walkedFolders.get(folder.mFolderPath);

            if (isHidden == null) {
                isHidden = CommonFunctions.isImageInHiddenFolder(folder.mFolderPath, mIncludedFolders, mExcludedFolders, mFoldersWithNoMediaFile);
                walkedFolders.put(folder.mFolderPath, isHidden);
            }

            folder.mIsHidden = isHidden;
        }
    }

    @Override
    public void onFolderScanned(NativeFolderHolder holder) {
        // Queries the whole external images table again for every batch, to get values keyed by
        // full path.
        HashMap<String, ImageData> imagesData = getAdditionalData();
        HashMap<String, FolderAdapterItem> folderHashes = new HashMap<String, FolderAdapterItem>();
        HashSet<String> imagesSet = new HashSet<String>();
        ArrayList<FolderAdapterItem> newFolders = new ArrayList<FolderAdapterItem>();

        for (int i = 0; i < holder.numImages; i++) {
            ImageAdapterItem imageAdapterItem = new ImageAdapterItem();
            imageAdapterItem.imageName = holder.imageNamesStr[i];
            imageAdapterItem.folderPath = holder.imagePathsStr[i];
            // The full path is the folder path and file name joined by "/", and it must match
            // MediaStore's DATA value for the lookup below to hit.
            imageAdapterItem.imagePath = imageAdapterItem.folderPath + "/" + imageAdapterItem.imageName;
            imageAdapterItem.isVideo = CommonFunctions.getFileType(imageAdapterItem.imagePath) == 2 ? 1 : 0;

            File imageFile = new File(imageAdapterItem.imagePath);

            ImageData imageData = imagesData.get(imageAdapterItem.imagePath);

            // A positive MediaStore value wins. Otherwise the file's own timestamp is used, which
            // File.lastModified returns as 0 when the file is missing.
            if (imageData != null && imageData.lastModificationDate > 0)
                imageAdapterItem.lastModificationDate = imageData.lastModificationDate;
            else
                imageAdapterItem.lastModificationDate = imageFile.lastModified();

            if (imageData != null && imageData.dateTaken > 0)
                imageAdapterItem.dateTaken = imageData.dateTaken;

            // Same rule for size: a positive MediaStore size wins, otherwise File.length is used,
            // which gives 0 for a missing file.
            if (imageData != null && imageData.size > 0)
                imageAdapterItem.size = imageData.size;
            else
                imageAdapterItem.size = imageFile.length();

            FolderAdapterItem folderAdapterItem = folderHashes.get(imageAdapterItem.folderPath);

            if (folderAdapterItem == null) {
                File folderFile = new File(imageAdapterItem.folderPath);

                folderAdapterItem = new FolderAdapterItem(folderFile);
                folderAdapterItem.setLastModificationDate(0);
                folderAdapterItem.mStorageLocationType = FolderPermissionsHelper.getStorageLocationType(folderAdapterItem.mFolderPath);
                newFolders.add(folderAdapterItem);
                folderHashes.put(imageAdapterItem.folderPath, folderAdapterItem);
            }

            // A path that appears twice in the batch is added only once.
            if (imagesSet.contains(imageAdapterItem.imagePath) == false) {
                imagesSet.add(imageAdapterItem.imagePath);
                folderAdapterItem.mImages.add(imageAdapterItem);
            }
        }

        mFolderItems.addAll(newFolders);

        // foldersWithNoMedia
        int size = 0;

        // A null hasNoMedia array records nothing. Otherwise each index is read against
        // folderPathsStr at the same position.
        if (holder.hasNoMedia != null)
            size = holder.hasNoMedia.length;

        for (int i = 0; i < size; i++) {
            if (holder.hasNoMedia[i])
                mFoldersWithNoMediaFile.add(holder.folderPathsStr[i]);
        }
    }


    /**
     * Maps each external image's file path to its size, modification time in milliseconds and date
     * taken. If the query fails, the exception is logged and the map built so far, possibly empty,
     * is returned. When two rows share a path, the later row overwrites the earlier one.
     */
    private HashMap<String, ImageData> getAdditionalData() {
        HashMap<String, ImageData> imagesData = new HashMap<String, ImageData>();

        try {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN};

            ContentResolver contentResolver = getContentResolver();
            Cursor cursor = contentResolver.query(uri, projection, null, null, null);

            // An empty cursor fails moveToFirst and leaves the map empty.
            if (cursor != null && cursor.moveToFirst()) {
                int dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                int dateTakenColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);

                do {
                    String data = cursor.getString(dataColumn);
                    long lastModificationDate = cursor.getLong(dateModifiedColumn);
                    long size = cursor.getLong(sizeColumn);
                    long dateTaken = cursor.getLong(dateTakenColumn);

                    // The seconds-to-milliseconds scaling happens here, so ImageData always holds
                    // milliseconds for its modification time.
                    imagesData.put(data, new ImageData(size, lastModificationDate * 1000, dateTaken));
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return imagesData;
    }

    @Override
    public void onFolderScanningFinished() {
        android.util.Log.i("BI", "onFolderScanningFinished");
        synchronized (Globals.mFolderScannerData.mutex) {
            FolderScannerData folderScannerData = new FolderScannerData();
            if (mWillLoadHiddenFiles)
                setFolderIsHiddenFlags(mFolderItems);
            folderScannerData.mHiddenFilesAreLoaded = mWillLoadHiddenFiles;
            setItems(folderScannerData);
            folderScannerData.sortImagesInsideFolders();
            folderScannerData.setLatestImage();
            fillSelectedImagesAndFolders();

            synchronized (Globals.drawMutex) {
                // The nested drawMutex means drawing code never sees a half-swapped reference.
                Globals.mFolderScannerData = folderScannerData;
            }

            reselectImagesAndFolders();
        }

        // Only the list is emptied. The folder items themselves were added to the published data
        // by setItems and stay there.
        mFolderItems.clear();
    }

    /**
     * Holds MediaStore values for one file: size, modification time already converted to
     * milliseconds, and date taken. onFolderScanned treats a value of 0 as missing.
     */
    public static class ImageData
    {
        public ImageData(long size, long lastModificationDate, long dateTaken)
        {
            this.lastModificationDate = lastModificationDate;
            this.dateTaken = dateTaken;
            this.size = size;
        }
        long lastModificationDate;
        long dateTaken;
        long size;
    }
}
