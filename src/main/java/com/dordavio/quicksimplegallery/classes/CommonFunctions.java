package com.dordavio.quicksimplegallery.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.PickCopyFolderActivity;
import com.dordavio.quicksimplegallery.fragments.CustomizableDialogFragment;
import com.dordavio.quicksimplegallery.fragments.PinPatternDialogFragment;
import com.dordavio.quicksimplegallery.services.LongTaskService;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonFunctions {

    private static Pattern mPattern = Pattern.compile("-?\\d+");
    private static DecimalFormat mDecimalFormat = null;
    static boolean mAlreadyAskedForWritePermission = false;

    static float[] matrixValues = new float[9];



    /**
     * Queries every image URI, then every video URI, and returns the first nonzero id. It returns
     * 0 when nothing matches. A failing query is logged, and the next URI is tried.
     */
    public static int GetMediaStoreImageIdFromPath(String path, Context ctx){
        int id = 0;

		/* Try really hard to get an image id for the image */
        ArrayList<Uri> allImageUris = new ArrayList<Uri>();
        ArrayList<Uri> allVideoUris = new ArrayList<Uri>();
        getContentUris(allImageUris, allVideoUris);

        for(int i=1;i<=2;i++) {
            ArrayList<Uri> uriToCheck = i==1 ? allImageUris : allVideoUris;
            for (Uri imageUri : uriToCheck) {
                final String[] imageColumns = new String[]{MediaStore.Images.Media._ID};
                final String imageOrderBy = null;

                Cursor imageCursor = null;
                try {
                    imageCursor = ctx.getContentResolver().query(imageUri, imageColumns,
                            MediaStore.Images.Media.DATA + " = ? ",
                            new String[]{path}, imageOrderBy);
                    if (imageCursor == null)
                        continue;
                    if (imageCursor != null && imageCursor.getCount() > 0) {
                        if (imageCursor.moveToFirst()) {
                            id = imageCursor.getInt(0);
                        }
                    }
                    imageCursor.close();
                    imageCursor = null;
                    if (id != 0) {
                        //found the image, return the id
                        return id;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return id;
    }

    /**
     * Looks only in external images and returns 0 when the path is not found.
     */
    public static int GetMediaStoreImageIdFromPath2(String path, Context ctx) {
        int id = 0;

        Cursor c = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{path}, null);
        if(c != null &&
                c.getCount() > 0) {
            if(c.moveToFirst()) {
                id = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            }
        }
        if(c != null) {
            c.close();
            c = null;
        }

        return id;
    }

    /**
     * Returns null when no external image has this id.
     */
    public static String GetMediaStoreImagePathFromId(long id, Context ctx){
        String path = null;
        Cursor cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID+"=?",
                new String[]{Long.toString(id)}, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return path;
    }

    /**
     * Images are tried before videos. It returns null when the path is in neither table.
     */
    public static Uri GetMediaStoreURIFromPath(String path, Context ctx) {
        Uri uri = null;

        Cursor c = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{path}, null);
        if(c != null &&
                c.getCount() > 0) {
            if(c.moveToFirst()) {
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
            }
        }
        if(c != null) {
            c.close();
            c = null;
        }

        if(uri == null) {
            //may be a video
            c = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.VideoColumns.DATA + "=?", new String[]{path}, null);
            if(c != null &&
                    c.getCount() > 0) {
                if(c.moveToFirst()) {
                    uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
                }
            }
            if(c != null) {
                c.close();
                c = null;
            }
        }
        return uri;
    }


    /**
     * Null or empty parts are dropped. For example, ("a","b") gives "a, b", and (null,"b") gives
     * "b".
     */
    public static String addCommaAndString(String currentSx, String newDx) {
        if(newDx == null || newDx.equals(""))
            return currentSx;
        if(currentSx == null || currentSx.equals("")) {
            return newDx;
        }

        return currentSx + ", " + newDx;
    }

    /**
     * setFlags replaces any flags already on the intent. From API 30 on, only read access is
     * granted.
     */
    public static void addIntentFlags(Intent aIntent) {
        if (Build.VERSION.SDK_INT < 30) {
            aIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            aIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Unknown folders are inserted at index 0, so the last one in Globals.mListOfNewFolders ends
     * up first. Folders already listed keep their place and are only flagged.
     */
    public static void addNewFolders(ArrayList<FolderAdapterItem> mFolders) {
        //add new folders, if not already added
        for(String aFolderPath : Globals.mListOfNewFolders) {
            FolderAdapterItem aFolder = getFolder(aFolderPath, mFolders);
            if(aFolder == null) { //ok, really new
                aFolder = new FolderAdapterItem(new File(aFolderPath));
                aFolder.mIsNewFolder = true;
                mFolders.add(0, aFolder);
            } else { //already existing, but mark as new folder!
                aFolder.mIsNewFolder = true;
            }
        }
    }

    public static void addRecycleBinFolder(ArrayList<FolderAdapterItem> mFolders) {
        //add now the recycle bin folder
        FolderAdapterItem aNewFolder = new FolderAdapterItem(new File(Globals.getRecycleBinFolder()));
        aNewFolder.mIsRecycleBin = true;

        //show count of items in recycle bin
        aNewFolder.mImages = Globals.mDatabaseWrapper.loadRecycleBinItems();
        // Any visibility value other than 1 or 3 keeps the bin hidden. Its items are loaded even
        // when it is not shown.
        if(Globals.recycleBinVisibility == 1 ||
                (Globals.recycleBinVisibility == 3 && aNewFolder.mImages.size() > 0)) //1=show always;3=show only if non-empty
            mFolders.add(0, aNewFolder);
    }

    public static void askForCopyFolder(Activity aContext, boolean aIsCopy) {
        Intent pickedFolderActivity = new Intent(aContext, PickCopyFolderActivity.class);
        pickedFolderActivity.putExtra("isCopy", aIsCopy);
        // Request code 6 must match the code handled in the caller's activity result.
        aContext.startActivityForResult(pickedFolderActivity, 6);
    }

    public static void askForNewPinPassword(FragmentManager aFragmentManager, final PinPatternDialogFragment.OnNewPinPatternListener aNewPinPatternListener) {
        PinPatternDialogFragment aPinPatternDialogFragment = PinPatternDialogFragment.newInstance(1, null, Globals.isUsingPin);
        aPinPatternDialogFragment.setOnNewPinPatternListener(new PinPatternDialogFragment.OnNewPinPatternListener() {
            @Override
            public void onPatternCreated(String currentProtectionString) {
                //refresh variables
                Globals.currentProtectionString = currentProtectionString;
                Globals.isUsingPin = false;
                // Globals are updated and saved before the caller's listener runs, so the listener
                // sees the new settings.
                Globals.usePinPatternProtection = true; //we obviously just set one! So we want to use it!

                savePreferences(Globals.mApplicationContext);

                if(aNewPinPatternListener != null)
                    aNewPinPatternListener.onPatternCreated(currentProtectionString);
            }

            @Override
            public void onPinCreated(String currentProtectionString) {
                //refresh variables
                Globals.currentProtectionString = currentProtectionString;
                Globals.isUsingPin = true;
                Globals.usePinPatternProtection = true; //we obviously just set one! So we want to use it!

                savePreferences(Globals.mApplicationContext);

                if(aNewPinPatternListener != null)
                    aNewPinPatternListener.onPinCreated(currentProtectionString);
            }
        });
        aPinPatternDialogFragment.show(aFragmentManager, "pinPatternDialog");
    }

    public static void askForOneFolderPermissionAndPerformFileOperation(final ActivityResultLauncher<Intent> aLauncher, final ArrayList<String> aSelectedImagePaths, final AppCompatActivity aActivity) {
        // Always-writeable folders are included by default.
        askForOneFolderPermissionAndPerformFileOperation(aLauncher, aSelectedImagePaths, aActivity, true);
    }

    /**
     * Shows an explanation first; the folder picker opens only after OK. The picker starts at the
     * first selected folder that lacks permission. Any failure building the intent shows a toast
     * instead of launching.
     */
    public static void askForOneFolderPermissionAndPerformFileOperation(final ActivityResultLauncher<Intent> aLauncher, final ArrayList<String> aSelectedImagePaths, final AppCompatActivity aActivity, boolean aIncludeAlwaysWriteableFolders) {
        final Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                try {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, FolderPermissionsHelper.getExactUriForFolderPath(FolderPermissionsHelper.getFirstFolderWithoutPermissionsByPath(aSelectedImagePaths, aIncludeAlwaysWriteableFolders)));
                    aLauncher.launch(intent);
                } catch(Exception ex) {
                    Toast.makeText(aActivity, "Internal Error 2: Please report this error to our support, so we can fix it.", Toast.LENGTH_LONG).show();
                }
            }
        };

        final CustomizableDialogFragment aCustomizableDialogFragment = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(getString(R.string.general_permissionNeeded), getString(R.string.general_oneFolderNeedsPermission));
        aCustomizableDialogFragment.addPositiveButton(R.string.general_ok, () -> {
            aCustomizableDialogFragment.dismiss();
            aRunnable.run();
        });
        aCustomizableDialogFragment.show(aActivity.getSupportFragmentManager(), "customizable_dialog");
    }

    public static void askForWriteExternalStoragePermissions(Activity aActivity) {
        // Check if we have write/read permission
        String[] granted = getPermissionsToRequest();
        // Requests are made only when at least one permission is missing, with request code 13.
        if (!hasPermissions(aActivity, granted)) {
            ActivityCompat.requestPermissions(
                    aActivity,
                    granted,
                    13
            );
        }
    }

    /**
     * Returns 0 past the end of the string so the comparison loops can treat 0 as a terminator
     * instead of going out of range.
     */
    static char charAt(String s, int i) {
        if (i >= s.length()) {
            return 0;
        } else {
            return s.charAt(i);
        }
    }

    public static boolean checkPermissionsForFolder(String aFolderPath, AppCompatActivity aStartingActivityForResult) {
        ArrayList<String> aFoldersPath = new ArrayList<>();
        aFoldersPath.add(aFolderPath);
        return checkPermissionsForFolders(aFoldersPath, aStartingActivityForResult);
    }

    public static boolean checkPermissionsForFolders(ArrayList<String> aFoldersPath, AppCompatActivity aStartingActivityForResult) {
        // Storage Access Framework grants per folder when required for all files; otherwise only
        // paths on the SD card may need the picker.
        if (Globals.mustUseSAFForAllFiles()) {
            return FolderPermissionsHelper.checkFoldersPermissions(aFoldersPath, aStartingActivityForResult);
        } else {
            return showStorageAccessFrameworkPickerForSDCardIfNeededByStrings(aStartingActivityForResult, aFoldersPath);
        }
    }

    public static boolean checkPermissionsForImages(ArrayList<String> aImagesPath, AppCompatActivity aStartingActivityForResult) {
        return showFolderPermissionsDialogForSelectedImages(aImagesPath, aStartingActivityForResult);
    }

    public static void closeInputStreamQuietly(InputStream aInputStream) {
        if(aInputStream != null) {
            try {
                aInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Natural sort: runs of digits compare by value, so "img2" sorts before "img10", while other
     * characters compare one by one by char code. Spaces and zeros before each character are
     * skipped.
     */
    public static int compareByNumberInName(String string1, String string2){
        int ia=0, ib=0;
        int nza=0, nzb=0;
        char ca, cb;
        int result;

        while(true){
            nza = nzb = 0;

            ca = charAt(string1, ia);
            cb = charAt(string2, ib);

            // skip over leading spaces or zeros
            while(Character.isSpaceChar(ca) || ca=='0') {
                if(ca=='0') {
                    nza++;
                } else {
                    // only count consecutive zeroes
                    nza=0;
                }
                ca = charAt(string1, ++ia);
            }

            while(Character.isSpaceChar(cb) || cb=='0') {
                if(cb=='0') {
                    nzb++;
                } else {
                    // only count consecutive zeroes
                    nzb=0;
                }
                cb = charAt(string2, ++ib);
            }

            // process run of digits
            if(Character.isDigit(ca) && Character.isDigit(cb)){
                // A tie here leaves ca and cb equal, so the loop goes on digit by digit through
                // the rest of the run.
                if((result = compareRight(string1.substring(ia), string2.substring(ib))) != 0){
                    return result;
                }
            }

            // Both strings are exhausted, since charAt yields 0 past the end. Only zeros skipped
            // in this last pass are counted, because nza and nzb are reset at the top of every
            // pass.
            if(ca==0 && cb==0){
                // The strings compare the same. Prefer the one with fewer zeros.
                return nza - nzb;
            }

            if(ca<cb){
                return -1;
            } else if(ca>cb){
                return +1;
            }

            ia++; ib++;
        }
    }

    /**
     * Compares two digit runs at their starts. For "2" against "10": '2' > '1' sets bias +1, then
     * "2" ends while "10" still has a digit, so -1 wins. A longer run always wins; runs of equal
     * length fall back to the first differing digit.
     */
    static int compareRight(String a, String b) {
        int bias = 0;
        int ia = 0;
        int ib = 0;

        // The longest run of digits wins. That aside, the greatest
        // value wins, but we can't know that it will until we've scanned
        // both numbers to know that they have the same magnitude, so we
        // remember it in BIAS.
        for (;; ia++, ib++) {
            char ca = charAt(a, ia);
            char cb = charAt(b, ib);

            if (!Character.isDigit(ca)
                    && !Character.isDigit(cb)) {
                return bias;
            } else if (!Character.isDigit(ca)) {
                return -1;
            } else if (!Character.isDigit(cb)) {
                return +1;
            } else if (ca < cb) {
                if (bias == 0) {
                    bias = -1;
                }
            } else if (ca > cb) {
                if (bias == 0)
                    bias = +1;
            } else if (ca == 0 && cb == 0) {
                return bias;
            }
        }
    }

    /**
     * Returns "" for zero or negative input. For example, 3725000 ms gives "1:02:05" and 65000 ms
     * gives "01:05"; the hour field appears only when it is nonzero. Locale.ENGLISH keeps the
     * digits ASCII.
     */
    public static String convertMillisecondsToDurationString(long duration) {
        if(duration <= 0)
            return "";

        final int secondsDuration = (int)(duration / 1000);
        final int hours = secondsDuration / 3600;
        final int minutes = (secondsDuration % 3600) / 60;
        final int seconds = secondsDuration % 60;

        // Only add hours if different than zero.
        String durationString = (hours > 0 ? Integer.toString(hours) + ":" : "") +
                String.format(Locale.ENGLISH, "%02d", minutes) + ":" +
                String.format(Locale.ENGLISH, "%02d", seconds);

        return durationString;
    }

    /**
     * Parses an EXIF-style rational triple split on comma or space, such as "40/1,26/1,4630/100",
     * into 40 + 26/60 + 46.3/3600 ≈ 40.4462. It returns null if any part is missing or not a
     * number.
     */
    private static Float convertToDegree(String stringDMS){
        Float result = null;
        try {
            String[] DMS = stringDMS.split(",| ", 3);

            String[] stringD = DMS[0].split("/", 2);
            Double D0 = new Double(stringD[0]);
            Double D1 = new Double(stringD[1]);
            Double FloatD = D0/D1;

            String[] stringM = DMS[1].split("/", 2);
            Double M0 = new Double(stringM[0]);
            Double M1 = new Double(stringM[1]);
            Double FloatM = M0/M1;

            String[] stringS = DMS[2].split("/", 2);
            Double S0 = new Double(stringS[0]);
            Double S1 = new Double(stringS[1]);
            Double FloatS = S0/S1;

            result = new Float(FloatD + (FloatM/60) + (FloatS/3600));
        } catch(Exception ex) {
            result = null;
        }
        return result;
    };

    /**
     * Seconds are truncated, not rounded. For example, -73.9857 as a longitude gives 73°59'8"W,
     * since 0.9857*60 = 59.142 and 0.142*60 = 8.52.
     */
    public static String decimalToDMS(double coordinate, boolean isLatitude) {
        boolean isNegative = coordinate < 0;
        coordinate = Math.abs(coordinate);

        double mod = coordinate % 1;

        int intPart = (int)coordinate;

        String degrees = String.valueOf(intPart);

        coordinate = mod * 60;
        mod = coordinate % 1;
        intPart = (int)coordinate;
        String minutes = String.valueOf(intPart);

        coordinate = mod * 60;
        intPart = (int)coordinate;
        String seconds = String.valueOf(intPart);

        String sign;
        if(isLatitude) {
            sign = isNegative ? "S" : "N";
        } else {
            sign = isNegative ? "W" : "E";
        }

        return degrees + "°" + minutes + "'" + seconds + "\"" + sign;
    }

    /**
     * Decodes a downsampled thumbnail of the given file.
     * @param path
     * @param IMAGE_MAX_SIZE minimum side length kept while halving the sample size
     * @param reuseBitmap
     * @return bitmap, original width and original height
     */
    public static Object[] decodeFile(String path, int IMAGE_MAX_SIZE, Bitmap reuseBitmap) {
        Bitmap bitmap = null;
        Object result[] = new Object[3];
        result[0] = bitmap;

        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            InputStream is = null;
            try {
                is = getInputStream(path);
                BitmapFactory.decodeStream(is, null, o);
            } finally {
                if(is != null) {
                    is.close();
                    is = null;
                }
            }

            Bitmap outBitmap = null;

            // Find the correct scale value. It should be the power of 2.
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            result[1] = o.outWidth;
            result[2] = o.outHeight;
            // Halves until the next halving would take either side below IMAGE_MAX_SIZE, so both
            // sides stay at least that long. For a 4000x3000 image and 512, scale ends at 4,
            // giving about 1000x750.
            while(true){
                if(width_tmp/2<IMAGE_MAX_SIZE || height_tmp/2<IMAGE_MAX_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            // Decode with inSampleSize
            o.inJustDecodeBounds = false;
            o.inSampleSize = scale;

            // With a reuse bitmap no decode is done. It is handed back as is, with only the
            // original size filled in.
            if(reuseBitmap != null) {
                result[0] = reuseBitmap;
                return result;
            }

            // Decodes into a pooled bitmap. inMutable must be true for inBitmap to be used.
            outBitmap = Globals.getThumbnailsDecodingBitmapPool().getBitmap();
            o.inBitmap = outBitmap;
            o.inPreferredConfig = Globals.THUMBS_BITMAP_CONFIG;
            o.inMutable = true;

            try {
                is = getInputStream(path);
                bitmap = BitmapFactory.decodeStream(is, null, o);
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                if(is != null) {
                    is.close();
                    is = null;
                }
            }

            result[0] = bitmap;

            // A pooled bitmap that cannot take this image makes the decode return null. The pooled
            // bitmap is then recycled and the decode is retried with a fresh allocation.
            if(bitmap == null) {
                //image not decoded, let's try again without a predefined bitmap
                o.inBitmap = null;
                if(
                    outBitmap != null) {

                    outBitmap.recycle();
                    outBitmap = null;

                    try {
                        is = getInputStream(path);
                        bitmap = BitmapFactory.decodeStream(is, null, o);
                    } finally {
                        if(is != null) {
                            is.close();
                            is = null;
                        }
                    }

                }
            }

            if(bitmap != null) {
                // The decoder may return a new bitmap instead of filling the pooled one. The
                // unused pooled one is recycled here.
                if(outBitmap != null &&
                        bitmap != outBitmap) {
                    //we skip this bitmap object, but can reallocate it later, if needed
                    outBitmap.recycle();
                }
                result[0] = bitmap;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions are only logged. The caller may get a null bitmap, with the sizes set or not,
        // depending on how far decoding got.
        return result;
    }

    public static Bitmap decodeFileForImageReader(String path, Point size, int screenWidth, int screenHeight, float ratioX, float ratioY) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            int trySize = 1;
            BitmapFactory.Options o2 = null;
            long availableRAM = 0;
            int width = size.x;
            int height = size.y;
            while(true) {
                //check if we can allocate a bitmap of this size:
                int aPixelSize = 8;
                // Heap still obtainable: the limit, minus what is allocated, plus what is free
                // inside it.
                availableRAM = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
                // A size is accepted only if it fits the texture limit, stays under min(75,000,000
                // bytes, free heap) at 8 bytes per pixel, and half of the governing side is no
                // wider or taller than the screen. For 4000x3000, 96,000,000 bytes fails, and
                // 2000x1500 (24,000,000) passes with inSampleSize 2.
                if(width <= Globals.getMaxTextureSize() &&
                        height <= Globals.getMaxTextureSize() &&
                        (width * height * aPixelSize) < Math.min(75000000, availableRAM) &&
                        (ratioY >= ratioX ? (width /2f) <= screenWidth : (height /2f) <= screenHeight)) {
                    o2 = new BitmapFactory.Options();
                    o2.inSampleSize = trySize;
                    break;
                }
                width /= 2; //update also for next step or exit
                height /= 2; //update also for next step or exit
                trySize *= 2;
            }
            is = UniversalFile.getInstance(path).getInputStream();
            bitmap = BitmapFactory.decodeStream(is, null, o2);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            closeInputStreamQuietly(is);
        }
        return bitmap;
    }

    public static int deleteFromMediaDB(Context context, String aFilePath) {
        // Returns -1 for a null path or context. Otherwise it returns the total rows removed
        // across all image and video URIs.
        if(aFilePath == null || context == null)
            return -1;

        ArrayList<Uri> allImageUris = new ArrayList<Uri>();
        ArrayList<Uri> allVideoUris = new ArrayList<Uri>();
        getContentUris(allImageUris, allVideoUris);

        int photoRes = 0;
        int videoRes = 0;
        for(Uri aUri : allImageUris) {
            photoRes += Globals.mApplicationContext.getContentResolver().delete(aUri, MediaStore.MediaColumns.DATA + " = ?", new String[] { aFilePath });
        }
        for(Uri aUri : allVideoUris) {
            videoRes += Globals.mApplicationContext.getContentResolver().delete(aUri, MediaStore.MediaColumns.DATA + " = ?", new String[] { aFilePath });
        }
        return photoRes + videoRes;
    }

    public static void deleteImages(ArrayList<String> selectedImages) {
        Intent fileAsyncService = new Intent(Globals.mApplicationContext, LongTaskService.class);
        Bundle bundle1 = new Bundle();
        // Task type 3 is handed to LongTaskService, so the deletion runs in the service, not in
        // this call.
        bundle1.putInt("taskType", 3);
        bundle1.putStringArrayList("selectedImages", selectedImages);
        fileAsyncService.putExtras(bundle1);
        Globals.mApplicationContext.startService(fileAsyncService);
    }

    /**
     * Both the stored thumbnails and the in-memory cache are cleared, so neither serves a stale
     * image.
     */
    public static void deleteThumbnails(ArrayList<String> aListOfImages) {
        Globals.mDatabaseWrapper.deleteThumbnails(aListOfImages);
        Globals.mThumbnailsManager.removeFromCache(aListOfImages);
    }
}
