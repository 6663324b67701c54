package com.dordavio.quicksimplegallery.classes;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import androidx.core.app.ActivityCompat;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CommonFunctions {
    /**
     * One buffer shared by every matrix getter here, and each getValues call overwrites it. Read
     * the value you need before calling another getter.
     */
    static float[] matrixValues = new float[9];

    public static String getString(int stringId) {
        return Globals.mApplicationContext.getResources().getString(stringId);
    }

    public static String getPhotoInfoLine(MetadataInformation mdi) {
        String fullPhotoInfoStr = "";
        // Fields appear in a fixed order: ISO, focal length, exposure bias, f-number, exposure
        // time.
        fullPhotoInfoStr = addCommaAndString(fullPhotoInfoStr, (mdi.isoEquivalent == null) ? "" : "ISO-" + Integer.toString(mdi.isoEquivalent));
        if (mdi.focalLength != null) {
            // Whole values print without decimals: 35.0 gives "35mm" and 4.25 gives "4.25mm".
            String focalLengthStr = mdi.focalLength.longValue() == mdi.focalLength ? String.format("%d", mdi.focalLength.longValue()) : String.format("%s", mdi.focalLength);
            fullPhotoInfoStr = addCommaAndString(fullPhotoInfoStr, (mdi.focalLength == null) ? "" : focalLengthStr + "mm");
        }
        fullPhotoInfoStr = addCommaAndString(fullPhotoInfoStr, (mdi.exposureBiasStr == null) ? "" : mdi.exposureBiasStr + "eV");
        fullPhotoInfoStr = addCommaAndString(fullPhotoInfoStr, (mdi.fNumber == null) ? "" : "f/" + mdi.fNumber);
        fullPhotoInfoStr = addCommaAndString(fullPhotoInfoStr, (mdi.exposureTimeStr == null) ? "" : mdi.exposureTimeStr + "s");
        return fullPhotoInfoStr;
    }

    public static String getPhotosString(int size) {
        // Zero and negative counts use the multiple wording. Two has its own string, separate from
        // one and from many.
        if (size < 1) {
            return getString(R.string.topHero_photos_multiple);
        }
        else {
            if (size == 1) {
                return getString(R.string.topHero_photos_one);
            }
            else if (size == 2) {
                return getString(R.string.topHero_photos_two);
            }
            else {
                return getString(R.string.topHero_photos_multiple);
            }
        }


    }

    public static float getPixelsFromDip(float dip) {
        return getPixelsFromDip(dip, Globals.mApplicationContext);
    }

    /**
     * For example, at density 2.0, 16 dp becomes 32 px.
     */
    private static float getPixelsFromDip(float dip, Context context) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (dip * scale);
    }

    public static File getPreviewFile(String filename) {
        // The cache file name depends only on the String hash of the filename, so the same name
        // always maps to the same preview file.
        int hashcode = filename.hashCode();
        // The builder is a shared instance. Building and copying the path happen under one lock so
        // other threads cannot overwrite it in between.
        synchronized(GFStringBuilder.instance()) {
            GFStringBuilder.format("%%.jpg").eat(Globals.getCacheFolder()).eat(hashcode);
            return new File(new String(GFStringBuilder.instance().get(), 0, GFStringBuilder.instance().length()));
        }
    }

    public static String getRealPathFromMediaStoreURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null)
                return null;
            // A missing DATA column throws IllegalArgumentException, which is caught, so the
            // method returns null. The finally block closes the cursor on every path, including
            // the early return.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String path = cursor.getString(column_index);
                return path;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Prefers the DATA file path and falls back to DISPLAY_NAME. Returns null when the query gives
     * no cursor or no row, or neither column has a value.
     */
    public static String getRealPathOrNameFromURI(Uri uri, Activity activity) {
        String filePath = null;
        String fileName = null;

        Cursor cursor = activity.getContentResolver().query(uri,
                null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {

                int idx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                if (idx != -1)
                    filePath = cursor.getString(idx);

                if (filePath == null) {
                    idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    if (idx != -1)
                        fileName = cursor.getString(idx);
                }
                else
                    fileName = filePath;
            }
            cursor.close();
        }
        return fileName;
    }

    static Point getRealScreenSize(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        // getRealSize includes system decorations such as the status and navigation bars.
        display.getRealSize(screenSize);
        return  screenSize;
    }

    public static String getRecycleBinFilePath(String recycleBinUuid, String originalPath) {
        String originalExtension = getExtension(originalPath);
        // The recycled file keeps the original extension, so extension-based checks still match
        // it.
        String recycleBinFilePath = Globals.getRecycleBinFolder() + recycleBinUuid + "." + originalExtension;
        return recycleBinFilePath;
    }

    public static float getRotation(Matrix matrix) {
        matrix.getValues(matrixValues);
        // Android stores a rotation by t as [cos t, -sin t; sin t, cos t], so index 1 is -sin t
        // and the minus sign restores t in degrees. For example, setRotate(90) gives values 0 and
        // -1, so atan2 gives -90 and the result is 90.
        float rotation = (float) -(Math.atan2(matrixValues[1], matrixValues[0]) * (180 / Math.PI));
        return rotation;
    }

    /**
     * Returns EXIF orientation codes: 6 is ORIENTATION_ROTATE_90, 8 is ORIENTATION_ROTATE_270, 3
     * is ORIENTATION_ROTATE_180 and 1 is normal, which any other type gets.
     */
    public static int getRotationByRotateType(Globals.RotateType rotateType) {
        int newRotation = 1;
        switch (rotateType) {
            case ROTATE_RIGHT:
                newRotation = 6;
                break;
            case ROTATE_LEFT:
                newRotation = 8;
                break;
            case ROTATE_180:
                newRotation = 3;
                break;
        }
        return  newRotation;
    }

    /**
     * The input is an int, so each open range matches exactly one value: 90 gives 6, 180 or -180
     * gives 3, -90 gives 8. Any other angle gives 1. The results are EXIF orientation codes, not
     * degrees.
     */
    public static int getRotationInDegrees(int rotation) {
        int newRotation = 1;
        if (rotation > 89 && rotation < 91)
            newRotation = 6;
        else if (rotation > 179 && rotation < 181)
            newRotation = 3;
        else if (rotation < -89 && rotation > -91)
            newRotation = 8;
        else if (rotation < -179 && rotation > -181)
            newRotation = 3;

        return newRotation;
    }

    public static int getSavedThumbsSize() {
        // For example, a setting of 5 gives 500.
        return Globals.mThumbnailDatabaseSize * 100;
    }

    public static float getScale(Matrix matrix) {
        matrix.getValues(matrixValues);
        float x = matrixValues[Matrix.MSCALE_X];
        float y = matrixValues[Matrix.MSKEW_Y];
        // MSCALE_X is s*cos t and MSKEW_Y is s*sin t, so this gives the scale s whatever the
        // rotation. For example, scale 2 rotated 90 gives values 0 and 2, so the result is 2.
        float scale = (float) Math.sqrt(x * x + y * y);
        return scale;
    }

    public static String getSeparatedIdsString(ArrayList<Integer> list) {
        String seperator = ",";
        StringBuilder sb = new StringBuilder();
        for(Integer item : list) {
            sb.append(item);
            sb.append(seperator);
        }
        // For example, [1,2,3] gives "1,2,3". An empty list gives "".
        String string = sb.length() > 0 ? sb.substring(0, sb.length() - seperator.length()) : "";
        return string;
    }

    public static String getSeparatedString(ArrayList<String> arrayList, String seperator) {
        return getSeparatedString(arrayList, seperator, null);
    }

    public static String getSeparatedString(ArrayList<String> arrayList, String seperator, String quote) {
        StringBuilder sb = new StringBuilder();
        // Locks the list itself, so code that also synchronizes on it cannot modify it during
        // iteration.
        synchronized(arrayList) {
            for(int i = 0; i < arrayList.size(); i++) {
                String item = arrayList.get(i);
                if (quote != null)
                    sb.append(quote);
                sb.append(item);
                if (quote != null)
                    sb.append(quote);
                sb.append(seperator);
            }
        }
        // Drops the trailing separator. An empty list gives "". For example, ["a","b"] with ","
        // and quote "'" gives 'a','b'.
        String string = sb.length() > 0 ? sb.substring(0, sb.length() - seperator.length()) : "";
        return string;
    }

    public static String getSizeNotInBytes(long size, DecimalFormat df) {
        // The threshold is 0.1 MB, which is 104857.6 bytes. For example, 200000 bytes is about
        // 0.19 MB and 50000 bytes is about 48.83 KB before df formats it.
        String sizeFormatted = size > (1024 * 1024 * 0.1f) ? df.format(size / (1024 * 1024f)) + " MB" : df.format(size / 1024f) + " KB";
        return sizeFormatted;
    }

    // Calculate the distance between two points.
    public static double getSpacing(float firstPointX, float firstPointY,
                                    float secondPointX, float secondPointY) {
        float x = firstPointX - secondPointX;
        float y = firstPointY - secondPointY;
        return Math.sqrt((x * x) + (y * y));
    }

    // Calculate the squared distance between two points.
    public static float getSpacingSquare(float firstPointX, float firstPointY,
                                    float secondPointX, float secondPointY) {
        float x = firstPointX - secondPointX;
        float y = firstPointY - secondPointY;
        return (x * x) + (y * y);
    }

    public static int getStatusBarHeight(Activity a) {
        int statusBarHeight = 0;
        int resourceId = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, so the height stays 0.
        if (resourceId > 0) {
            statusBarHeight = a.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Each speed step doubles the value: 1 gives 200, 2 gives 400, 4 gives 1600, and any other
     * value gives 800.
     */
    public static int getTransitionSpeedStiffness() {
        switch (Globals.moveToNextPrevImageAnimationSpeed) {
            case 1:
                return 200;
            case 2:
                return 400;
            case 4:
                return 1600;
            default:
                return 800;
        }
    }

    public static Bitmap getTransparentPixel() {
        // ARGB_8888 is needed because the pixel must carry an alpha channel to stay transparent.
        Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, Color.TRANSPARENT);
        return bmp;
    }

    /** Determine the space between the first two fingers */
    public static double getTwoFingerSpacing(MotionEvent event) {
        // -1 is the sentinel for any pointer count other than two. Real distances are never
        // negative.
        if (event.getPointerCount() != 2)
            return -1;
        double distance = getSpacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        return distance;
    }

    /**
     * Each entry of selectedPaths is looked up as a recycle bin UUID and must exist among the
     * loaded items. Results keep input order, one originalPath per entry.
     */
    public static ArrayList<String> getUniqueTargetFoldersForSelectedRecycleBinItems(ArrayList<String> selectedPaths){
        ArrayList<ImageAdapterItem> allImages = Globals.mDatabaseWrapper.loadRecycleBinItems();
        Map<String, ImageAdapterItem> allImagesHashMap = new HashMap<>();
        for (ImageAdapterItem imageAdapterItem : allImages) {
            // If two items share a UUID, the last one loaded wins.
            allImagesHashMap.put(imageAdapterItem.recycleBinUuid, imageAdapterItem);
        }

        ArrayList<String> targetFolders = new ArrayList<>();
        for (String path : selectedPaths) {
            ImageAdapterItem imageAdapterItem = allImagesHashMap.get(path);

            targetFolders.add(allImagesHashMap.get(path).originalPath);
        }
        return targetFolders;
    }

    public static ArrayList<Uri> getUrisFromDownloadsFolders(ArrayList<String> filePaths) {
        ArrayList<Uri> uris = new ArrayList<>();
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (externalStoragePublicDirectory == null)
            return uris;

        // The trailing slash keeps a sibling folder whose name merely starts with the downloads
        // name from matching.
        String downloadsPath = externalStoragePublicDirectory.getAbsolutePath() + "/";
        for (String filePath : filePaths) {
            if (filePath.startsWith(downloadsPath)) {       // check if the pic is from the downloads folder
                Uri uri = GetMediaStoreURIFromPath(filePath, Globals.mApplicationContext);
                if (uri != null)
                    uris.add(uri);
            }
        }
        return uris;
    }

    public static Bitmap getVideoFrame(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bmFrame = null;

        try {
            if (isFromCustomUri(videoPath)) {
                Uri persistedUri = FolderPermissionsHelper.getUriWithPermissionForUri(Uri.parse(videoPath));
                retriever.setDataSource(Globals.mApplicationContext, persistedUri);
            }
            else
                retriever.setDataSource(videoPath);
            // A missing duration makes parseLong throw NumberFormatException. The RuntimeException
            // catch handles it, and null is returned.
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);      // duration of video in ms
            // The retriever reports milliseconds but getFrameAtTime takes microseconds. For
            // example, 800 ms becomes 800000 and 10 s is capped to 2000000.
            long duration = Long.parseLong(durationStr) * 1000;         // duration in microseconds
            duration = Math.min(duration, 2000000);                     // take the frame at 2 seconds at most
            bmFrame = retriever.getFrameAtTime(duration);
        }
        catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        finally {
            // release() declares IOException on newer SDKs, and it is rethrown unchecked. Runtime
            // failures during release are ignored, so an already grabbed frame is still returned.
            try {
                retriever.release();
            } catch (RuntimeException ex) {
                // Ignore failures while cleaning up.
            } catch (IOException ioEx) {
                throw new RuntimeException(ioEx);
            }
        }
        return bmFrame;
    }

    public static Point getVideoResolution(String videoPath) {
        // Stays (0,0) if any step fails, including a missing width or height.
        Point size = new Point(0, 0);
        try {
            MediaMetadataRetriever m = new MediaMetadataRetriever();
            if (isFromCustomUri(videoPath))
                m.setDataSource(Globals.mApplicationContext, Uri.parse(videoPath));
            else
                m.setDataSource(videoPath);

            String height = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            size.set(Integer.parseInt(width), Integer.parseInt(height));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return size;
    }

    public static String getVideosString(int size) {
        if (size < 1) {
            return getString(R.string.topHero_videos_multiple);
        }
        else {
            if (size == 1) {
                return getString(R.string.topHero_videos_one);
            }
            else if (size == 2) {
                return getString(R.string.topHero_videos_two);
            }
            else {
                return getString(R.string.topHero_videos_multiple);
            }
        }
    }

    public static float getXTrans(Matrix matrix) {
        matrix.getValues(matrixValues);
        float xTrans = matrixValues[Matrix.MTRANS_X];
        return xTrans;
    }

    /**
     * rotation must be an EXIF orientation code, not degrees. Only ROTATE_90 and ROTATE_180 shift
     * x. For example, xTrans 500 with displayH_Narrow 300 becomes 200.
     */
    public static float getXTransFixedAfterRotation(int rotation, Matrix matrix, float displayH_Narrow) {
        float xTrans = getXTrans(matrix);
        if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
            xTrans -= displayH_Narrow;
        }
        if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
            xTrans -= displayH_Narrow;
        }
        return xTrans;
    }

    public static float getYTrans(Matrix matrix) {
        matrix.getValues(matrixValues);
        float yTrans = matrixValues[Matrix.MTRANS_Y];
        return yTrans;
    }

    /**
     * rotation is an EXIF orientation code. Only ROTATE_270 and ROTATE_180 shift y by
     * displayW_Wide.
     */
    public static float getYTransFixedAfterRotation(int rotation, Matrix matrix, float displayW_Wide) {
        float xTrans = getYTrans(matrix);
        if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            xTrans -= displayW_Wide;
        }
        if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
            xTrans -= displayW_Wide;
        }
        return xTrans;
    }

    /**
     * A null context or null permissions, and an empty array, all count as granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isAnyFromCustomUri(ArrayList<String> pathList) {
        if (pathList == null)
            return false;
        for (String path : pathList) {
            if (isFromCustomUri(path))
                return true;
        }
        return false;
    }

    public static boolean isCurrentUserDeviceOwner(Context context) {
        // Returns true without asking UserManager when supports(JELLY_BEAN_MR1) is false or the
        // device model is Nexus 10.
        if (!CommonFunctions.supports(Build.VERSION_CODES.JELLY_BEAN_MR1) || "Nexus 10".equals(Build.MODEL))
            return true;
        UserHandle userHandle = android.os.Process.myUserHandle();
        UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
        if (um != null) {
            long serialno = um.getSerialNumberForUser(userHandle);
            // Only user serial number 0 counts as the owner. A null UserManager gives false.
            if(0L == serialno){
                return true;
            }
            else{
                return false;
            }
        }
        else {
            return false;
        }

    }

    public static boolean isFromCustomUri(String path) {
        if (path == null)
            return false;
        return path.startsWith("content://");
    }

    /**
     * Does not lower-case, so callers must pass an already lower-cased path.
     */
    public static boolean isHeicImage(String fullPathLowCase) {
        return (fullPathLowCase.endsWith(".heif") || fullPathLowCase.endsWith(".heic"));
    }

    /**
     * Returns true only when fullPath is under an included folder, is not under an equally deep or
     * deeper excluded folder, and a .nomedia marker sits in it or an ancestor below that included
     * folder. Null or empty paths give false.
     */
    public static boolean isImageInHiddenFolder(String fullPath, ArrayList<DatabaseCreator.TableIncludedExcludedFolder> includedFoldersFullPaths, ArrayList<DatabaseCreator.TableIncludedExcludedFolder> excludedFoldersFullPaths, ArrayList<String> nomediaFoldersPaths) {
        if (fullPath == null)
            return false;
        if (fullPath.equals(""))
            return false;

        String deepestIncludedPath = null;
        String deepestExcludedPath = null;

        // The longest matching prefix wins, so the most specific included folder is used.
        for (DatabaseCreator.TableIncludedExcludedFolder includedFolder : includedFoldersFullPaths) {
            if (fullPath.startsWith(includedFolder.fullPath)) {
                if (deepestIncludedPath == null)
                    deepestIncludedPath = includedFolder.fullPath;
                else if (includedFolder.fullPath.length() > deepestIncludedPath.length()) {
                    deepestIncludedPath = includedFolder.fullPath;
                }
            }
        }

        for (DatabaseCreator.TableIncludedExcludedFolder excludedFolder : excludedFoldersFullPaths) {
            if (fullPath.startsWith(excludedFolder.fullPath)) {
                if (deepestExcludedPath == null)
                    deepestExcludedPath = excludedFolder.fullPath;
                else if (excludedFolder.fullPath.length() > deepestExcludedPath.length()) {
                    deepestExcludedPath = excludedFolder.fullPath;
                }
            }
        }

        if (deepestIncludedPath == null)
            return false;
        // At equal depth the excluded folder wins.
        if (deepestExcludedPath != null && deepestExcludedPath.length() >= deepestIncludedPath.length())
            return false;                   // if fullPath is inside an excluded folder deeper in the folder tree than the included folder

        File includedFolder = new File(deepestIncludedPath);
        File currentFolder = new File(fullPath);
        // Walks up from fullPath itself, stopping before the included folder, whose own .nomedia
        // is never checked. For example, with included /sdcard/DCIM and file /sdcard/DCIM/x/a.jpg,
        // it checks /sdcard/DCIM/x/a.jpg and then /sdcard/DCIM/x.
        while (currentFolder.getAbsolutePath().length() > includedFolder.getAbsolutePath().length()) {
            // A non-null list is used as the whole truth with no disk access, so an empty list
            // finds nothing. Only a null list falls back to File.exists.
            if (nomediaFoldersPaths != null) {
                if (nomediaFoldersPaths.contains(currentFolder.getAbsolutePath())) {        // found .nomedia folder from cache
                    return true;
                }
            }
            else {
                File nomediaFile = new File(currentFolder, ".nomedia");
                if (nomediaFile.exists()) {
                    return true;
                }
            }
            currentFolder = new File(currentFolder.getParent());
        }
        return false;
    }

    public static boolean isJPGFileType(String path) {
        String pathLowerCase = path.toLowerCase();
        return pathLowerCase.endsWith(".jpeg") || pathLowerCase.endsWith(".jpg");
    }

    public static boolean isLongTaskServiceRunning(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The match is on the fully qualified class name as a string, so renaming or moving
            // LongTaskService must update this literal.
            if ("com.dordavio.quicksimplegallery.services.LongTaskService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOriginalProVersion() {
        try {
            long installed;
            installed = Globals.mApplicationContext.getPackageManager().getPackageInfo(Globals.mApplicationContext.getPackageName(), 0).firstInstallTime;
            Calendar c = Calendar.getInstance();
            // Calendar months are zero-based.
            c.set(2022, 5, 7, 0, 0);        // 7 June 2022
            // Only installs first made before the fixed cutoff count. A missing package info gives
            // false.
            return installed < c.getTime().getTime();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Expects a bare extension without the dot. The check is case-insensitive.
     */
    static boolean isRegionDecoderSupportedExtension(String extension) {
        if (extension == null)
            return  false;
        extension = extension.toLowerCase();
        return extension.equals("jpg") || extension.equals("png") || extension.equals("bmp") || extension.equals("jpeg") || extension.equals("webp") || extension.equals("heic") || extension.equals("heif");
    }

    /**
     * Compares in each calendar's own time zone. Either calendar being null gives false.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null)
            return false;
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isSameMonth(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null)
            return false;
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
    }

    public static boolean isSameWeek(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null)
            return false;
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR));
    }

    public static boolean isSameYear(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null)
            return false;
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }

    /**
     * Case-insensitive suffix check covering both still images and videos. Null gives false.
     */
    public static boolean isSupportedExtension(String path) {
        if (path == null)
            return false;
        String pathLowerCase = path.toLowerCase();
        return  pathLowerCase.endsWith(".jpeg") ||
                pathLowerCase.endsWith(".jpg") ||
                pathLowerCase.endsWith(".png") ||
                pathLowerCase.endsWith(".gif") ||
                pathLowerCase.endsWith(".bmp") ||
                pathLowerCase.endsWith(".webp") ||
                pathLowerCase.endsWith(".rw2") ||
                pathLowerCase.endsWith(".dng") ||
                pathLowerCase.endsWith(".heic") ||
                pathLowerCase.endsWith(".heif") ||
                pathLowerCase.endsWith(".webm") ||
                pathLowerCase.endsWith(".mp4") ||
                pathLowerCase.endsWith(".3gp") ||
                pathLowerCase.endsWith(".avi") ||
                pathLowerCase.endsWith(".mkv") ||
                pathLowerCase.endsWith(".mts") ||
                pathLowerCase.endsWith(".wmv") ||
                pathLowerCase.endsWith(".flv") ||
                pathLowerCase.endsWith(".mpg") ||
                pathLowerCase.endsWith(".mpeg") ||
                pathLowerCase.endsWith(".ts") ||
                pathLowerCase.endsWith(".mov") ||
                pathLowerCase.endsWith(".m4v") ||
                pathLowerCase.endsWith(".m2ts") ||
                pathLowerCase.endsWith(".3gpp") ||
                pathLowerCase.endsWith(".mpo") ||
                pathLowerCase.endsWith(".rmvb");
    }
}
