package com.dordavio.quicksimplegallery.classes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.MimeTypeMap;
import androidx.core.content.FileProvider;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.GpsDirectory;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.BaseActivity;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.contentProvider.MyFileProvider;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.painters.BasePainter;
import com.dordavio.quicksimplegallery.painters.BasicFolderPainter;
import com.dordavio.quicksimplegallery.painters.CenteredTextFolderPainter;
import com.dordavio.quicksimplegallery.painters.CleanThumbnailFolderPainter;
import com.dordavio.quicksimplegallery.painters.GridImagePainter;
import com.dordavio.quicksimplegallery.painters.ListFolderPainter;
import com.dordavio.quicksimplegallery.painters.ListImagePainter;
import com.dordavio.quicksimplegallery.painters.MosaicImagePainter;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;
import com.dordavio.quicksimplegallery.views.ListOfFoldersAndImagesView;
import com.dordavio.quicksimplegallery.views.ListOfSomethingView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public class CommonFunctions {
    //Returns 1 for images, 2 for videos and 0 for unknown files
    public static int getFileType(String path) {
        // Matching is on the final suffix only and ignores case, so "clip.jpg.mp4" is a video. A
        // null path throws.
        String pathLower = path.toLowerCase();
        if ((pathLower.endsWith(".heif") || pathLower.endsWith(".heic") || pathLower.endsWith(".rw2") || pathLower.endsWith(".dng") || pathLower.endsWith(".jpeg") || pathLower.endsWith(".jpg") || pathLower.endsWith(".png") || pathLower.endsWith(".gif") || pathLower.endsWith(".bmp") || pathLower.endsWith(".mpo") || pathLower.endsWith(".webp"))) {
            return 1;
        } else if (pathLower.endsWith(".mp4") || pathLower.endsWith(".3gp") || pathLower.endsWith(".3gpp") || pathLower.endsWith(".avi") || pathLower.endsWith(".mkv") || pathLower.endsWith(".mts") || pathLower.endsWith(".wmv") || pathLower.endsWith(".flv") || pathLower.endsWith(".mpg") || pathLower.endsWith(".mpeg") || pathLower.endsWith(".ts") || pathLower.endsWith(".mov") || pathLower.endsWith(".m4v") || pathLower.endsWith(".m2ts") || pathLower.endsWith(".webm") || pathLower.endsWith(".rmvb")) {
            return 2;
        } else {
            return 0;
        }
    }

    public static Uri getFileUri(String path, ImageAdapterItem imageAdapterItem, Activity activity) {
        if (Build.VERSION.SDK_INT >= 24) {
            return MyFileProvider.getUriFromPath(path, activity);
        } else {
            return Uri.fromFile(new File(path));
        }
    }

    public static Uri getFileUriFinal(String path, Activity activity) {
        if (path == null) {
            return null;
        } else {
            try {
                // The authority must match the provider declared for this package. Files outside
                // its configured roots throw IllegalArgumentException and give null.
                return FileProvider.getUriForFile(activity, activity.getPackageName()+".provider", new File(path));
            } catch (IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static String getFileWithoutExtension(String path) {
        // Removes the last dot and everything after it, but only if no further dot follows.
        // "a.tar.gz" becomes "a.tar", while "name." is unchanged because at least one character
        // must follow the dot.
        return path.replaceFirst("[.][^.]+$", "");
    }

    public static String getFilenameInTempLocationForSaveEditedImage(String extension) {
        //this string is the location and file for output image when saving the edited image
        return Globals.getTempFolder() + "/" + UUID.randomUUID().toString() + "." + extension;
    }

    /**
     * Linear search on the exact path string. The first match is returned, or null when none
     * matches.
     */
    public static FolderAdapterItem getFolder(String folderPath, ArrayList<FolderAdapterItem> folders) {
        int numFolders = folders.size();
        for (int i = 0; i < numFolders; i++) {
            FolderAdapterItem folder = folders.get(i);
            if (folder.mFolderPath.equals(folderPath))
                return folder;
        }//endfor
        return null;
    }

    public static BasePainter getFoldersPainter(ListOfSomethingView view, Context context) {
        BasePainter painter = null;
        int painterType = Globals.foldersViewStyle;
        if (view instanceof ListOfFoldersAndImagesView) {
            painterType = Globals.nestedFoldersViewStyle;
        }

        // Style values other than 1, 2, 3 and 6 leave the painter null.
        switch (painterType) {
            case 1:
                painter = new BasicFolderPainter(view, context);
                break;
            case 2:
                painter = new CenteredTextFolderPainter(view, context);
                break;
            case 3:
                painter = new CleanThumbnailFolderPainter(view, context);
                break;
            case 6:
                painter = new ListFolderPainter(view, context);
                break;
        }//endswitch

        if (context instanceof MainFragmentActivity) {
            //mark the painter as picking when the activity was opened from a pick intent
            painter.mIsPicking = (((MainFragmentActivity) context).mIsFromPickingIntent != BaseActivity.PICK_INTENT_NO);
        }
        return painter;
    }

    /**
     * Zero and anything above 2 use the "multiple" wording.
     */
    public static String getFoldersString(int num) {
        if (num == 1)
            return getString(R.string.topHero_folders_one);
        else if (num == 2)
            return getString(R.string.topHero_folders_two);
        else
            return getString(R.string.topHero_folders_multiple);
    }

    /**
     * The timestamp is in milliseconds and formatted with the device's date format and 12/24-hour
     * setting.
     */
    public static String getFormattedDate(long timestamp) {
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(Globals.mApplicationContext);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(Globals.mApplicationContext);

        return dateFormat.format(timestamp) + " " + timeFormat.format(timestamp);
    }

    /**
     * Speed 1 is slowest and 4 fastest. Any other value, including 2, keeps the 450 ms default.
     */
    public static int getFromMatrixToMatrixDuration() {
        int duration = 450;
        switch (Globals.moveToNextPrevImageAnimationSpeed) {
            case 1:
                duration = 600;
                break;
            case 3:
                duration = 350;
                break;
            case 4:
                duration = 200;
                break;
        }//endSwicth
        return duration;
    }

    /**
     * With a null or empty collection this returns null. On equal tag counts the earlier directory
     * wins, because the comparison is strictly greater.
     */
    static GpsDirectory getGpsDirectoryWithMostTags(Metadata readMetadata) {
        //There may be several GpsDirectories in one file, so select the one with the most tags.
        Collection<GpsDirectory> gpsDirectories = readMetadata.getDirectoriesOfType(GpsDirectory.class);
        if (gpsDirectories != null && gpsDirectories.size() == 1) {
            return readMetadata.getFirstDirectoryOfType(GpsDirectory.class);
        }//endif

        GpsDirectory selectedGpsDirectory = null;
        if (gpsDirectories != null) {
            for (GpsDirectory gpsDirectory : gpsDirectories) {
                if (selectedGpsDirectory == null) {
                    selectedGpsDirectory = gpsDirectory;
                }//endif
                if (gpsDirectory.getTagCount() > selectedGpsDirectory.getTagCount()) {
                    selectedGpsDirectory = gpsDirectory;
                }//endif
            }//endfor
        }//endif

        return selectedGpsDirectory;
    }

    /**
     * Uses the same speed setting as getFromMatrixToMatrixDuration. Unlisted values keep 600 ms.
     */
    public static int getImageViewerSwipeDuration() {
        int duration = 600;
        switch (Globals.moveToNextPrevImageAnimationSpeed) {
            case 1:
                duration = 1000;
                break;
            case 3:
                duration = 450;
                break;
            case 4:
                duration = 300;
                break;
        }//endSwicth
        return duration;
    }

    public static BasePainter getImagesPainter(ListOfSomethingView view, int folderId, String deviceId, Context context) {
        BasePainter painter = null;
        int imagesViewStyle = Globals.imagesViewStyle;
        // Saved per-folder view properties override the global images style. Styles other than 7,
        // 4 and 5 return null.
        DatabaseCreator.TableViewProperties viewProperties = Globals.mDatabaseWrapper.loadViewProperties(folderId, deviceId);
        if (viewProperties != null) {
            imagesViewStyle = viewProperties.viewStyle;
        }//endif

        if (imagesViewStyle == 7) {
            painter = new MosaicImagePainter(view);
        } else if (imagesViewStyle == 4) {
            painter = new GridImagePainter(view);
        } else if (imagesViewStyle == 5) {
            painter = new ListImagePainter(view, context);
        }
        return painter;
    }

    /**
     * Picks a power-of-two decode divisor. Halving continues while either side is still at or
     * above its target, or while the 8-bytes-per-pixel estimate reaches the memory budget. A side
     * exactly equal to its target is still halved. For a 4000x3000 image with a 1080x1920 target:
     * 2000x1500 (2), then 1000x750 (4); both sides are now below target and 1000*750*8 = 6,000,000
     * is under budget, so it returns 4.
     */
    static int getInSampleSize(int imageWidth, int imageHeight, int targetWidth, int targetHeight) {
        int inSampleSize = 1;
        //Limit the memory to target to 75MB or the available heap, whichever is smaller
        long totalMem = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
        long memoryToTarget = Math.min(75000000, totalMem);

        while (imageWidth * imageHeight * 8 >= memoryToTarget ||
                targetWidth <= imageWidth ||
                targetHeight <= imageHeight) {
            imageWidth /= 2;
            imageHeight /= 2;
            inSampleSize *= 2;

            // The check runs after doubling, so the largest value returned is 512.
            if (inSampleSize > 256)//cap the sample size
                break;
        }//endwhile
        return inSampleSize;
    }

    public static InputStream getInputStream(String path) throws FileNotFoundException {
        Uri uri = null;
        try {
            // Custom URIs are reopened through the permission helper. A null stream means no
            // permission URI was found.
            if (isFromCustomUri(path)) {
                uri = FolderPermissionsHelper.getUriWithPermissionForUri(Uri.parse(path));
                if (uri == null)
                    return null;
                else
                    return Globals.mApplicationContext.getContentResolver().openInputStream(uri);
            } else {
                return new FileInputStream(path);
            }
        } catch (Exception e) {
            // Records the path and URI for diagnostics before rethrowing. Precise rethrow lets
            // only FileNotFoundException or unchecked exceptions escape, which matches the throws
            // clause.
            Globals.mExtendedDebugData = "path= " + path + ", uri = " + (uri != null ? uri.toString() : "uri = null") + e.getMessage();
            throw e;
        }

    }

    public static ArrayList<String> getListOfRecycleBinUuids(ArrayList<ImageAdapterItem> itemsToDelete) {
        ArrayList<String> result = new ArrayList<String>();
        // Items that have no recycle-bin UUID are skipped, so the result may be shorter than the
        // input.
        for (ImageAdapterItem imageAdapterItem : itemsToDelete) {
            if (imageAdapterItem.recycleBinUuid != null)
                result.add(imageAdapterItem.recycleBinUuid);
        }//endfor
        return result;
    }

    public static long getMediaItemIdFromProvider(Uri mediaBaseUri, Context context, String path) {
        String[] columns = new String[] { BaseColumns._ID, MediaStore.MediaColumns.DATA };
        long imageId = 0L;

        // Returns -1 when the resolver gives no cursor and 0 when no row has this exact DATA path.
        // Only the first matching row is read.
        Cursor imageCursor = context.getContentResolver().query(mediaBaseUri, columns, MediaStore.MediaColumns.DATA + "=?", new String[]{ path }, null);
        if (imageCursor == null)
            return -1;

        if (imageCursor.getCount() > 0) {
            imageCursor.moveToFirst();
            int idCol = imageCursor.getColumnIndexOrThrow(BaseColumns._ID);
            imageId = imageCursor.getLong(idCol);
        }//endif
        imageCursor.close();
        return imageId;
    }

    //You may pass null to decimalFormat and stringBuilder.
    //If the width and height are zero or smaller, the returned value won't contain the resolution.
    public static String getMediaSizeString(long bytes, int width, int height, StringBuilder stringBuilder, DecimalFormat decimalFormat, boolean addSizeInBytesToInput) {
        if (decimalFormat == null) {
            decimalFormat = new DecimalFormat();
            decimalFormat.setGroupingUsed(true);

            decimalFormat.setDecimalFormatSymbols(decimalFormat.getDecimalFormatSymbols());
            decimalFormat.setMaximumFractionDigits(2);
        }//endif
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
        }

        //Clean up
        stringBuilder.setLength(0);

        //Get size in MB or KB
        float size = bytes;
        // 104857.6 is a tenth of 1024*1024, so anything from 0.1 MB up is shown in MB and smaller
        // sizes in KB. For example, 52,428,800 bytes gives "50 MB" and 50,000 bytes gives "48.83
        // KB".
        if (size > 104857.6F) {
            stringBuilder.append(decimalFormat.format(size / (1024 * 1024))).append(" MB");
        } else {
            stringBuilder.append(decimalFormat.format(size / 1024)).append(" KB");
        }//endif

        if (addSizeInBytesToInput) {
            //Add size in bytes
            stringBuilder.append(" (").append(decimalFormat.format(bytes)).append(" bytes").append(")");
        }

        if (width > 0 && height > 0) {
            //Get resolution and add to string
            if (stringBuilder.length() != 0)
                stringBuilder.insert(0, ", ");

            // The inserts go at index 0 in reverse order so the result reads "width x height,
            // size", e.g. "4000 x 3000, 11.44 MB".
            stringBuilder.insert(0, Integer.toString(height));
            stringBuilder.insert(0, " x ");
            stringBuilder.insert(0, Integer.toString(width));

            //Add the megapixels
            float megaPixel = (width * height) / 100000;
            megaPixel = megaPixel / 10;
            stringBuilder.append(", ").append(megaPixel == (long) megaPixel ? String.format("%d", (long) megaPixel) : String.format("%s", megaPixel)).append(" MP");
        }//endif

        return stringBuilder.toString();
    }

    public static MetadataInformation getMetadata(String path) {
        MetadataInformation metadataInformation = new MetadataInformation();
        try {
            int type = CommonFunctions.getFileType(path);
            if (type == 1) {
                CommonFunctions.readMetadata(path, metadataInformation);
                return metadataInformation;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Point getMiddlePoint(MotionEvent event) {
        // Returns null unless exactly two pointers are down. The midpoint is truncated to whole
        // pixels.
        if (event.getPointerCount() != 2)
            return null;
        else {
            float x1 = event.getX(0);
            float y1 = event.getY(0);
            float x2 = event.getX(1);
            float y2 = event.getY(1);
            return new Point((int) (x1 + (x2 - x1) / 2), (int) (y1 + (y2-y1)/2));
        }
    }

    public static String getMimeType(Uri uri) {
        if (uri == null) {
            return null;
        }
        // Only the URI path is used, so the query and fragment do not affect the lookup.
        return getMimeType(uri.getPath());
    }

    /**
     * A null string gives "" but an empty string gives null. Callers must handle both.
     */
    public static String getMimeType(String url) {
        if (url == null) {
            return "";
        }
        String type = null;

        try {
            if (url.equals("")) {
                return null;
            }

            String extension = CommonFunctions.getExtension(url);

            if (extension != null) {
                // Locale.US keeps lower-casing stable in locales with special casing rules, so
                // "JPG" still maps.
                extension = extension.toLowerCase(Locale.US);
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }

            if (type == null && extension != null) {
                if (extension.toUpperCase().equals("MTS")) {
                    //The MIME type of MTS (AVCHD video) is not known to MimeTypeMap
                    return "video/vnd.dlna.mpeg-tts";
                }
            }
        } catch (Exception ex) {
            type = null;
        }
        return type;
    }

    /**
     * Months are 1-based. Any value outside 1-12 gives an empty string.
     */
    public static String getMonthName(int monthNumber) {
        switch (monthNumber) {
            case 1: return getString(R.string.general_january);
            case 2: return getString(R.string.general_february);
            case 3: return getString(R.string.general_march);
            case 4: return getString(R.string.general_april);
            case 5: return getString(R.string.general_may);
            case 6: return getString(R.string.general_june);
            case 7: return getString(R.string.general_july);
            case 8: return getString(R.string.general_august);
            case 9: return getString(R.string.general_september);
            case 10: return getString(R.string.general_october);
            case 11: return getString(R.string.general_november);
            case 12: return getString(R.string.general_december);
            default: return ""; //This code shouldn't be reached
        }//endswitch
    }

    static Point getNavigationBarPoint(Activity activity){
        final Rect rect1 = new Rect();
        final Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect1);
        int statusBarHeight = rect1.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

        // The status bar height from the visible display frame is replaced by getStatusBarHeight.
        // Only that value feeds the bottom-bar result.
        statusBarHeight = getStatusBarHeight(activity);

        Point usablePoint = getAppUsableScreenSize(activity);
        Point realPoint = getRealScreenSize(activity);

        //Navigation bar on the side
        if(usablePoint.x < realPoint.x){
            Point portraitNav = new Point(realPoint.x - usablePoint.x, usablePoint.y);
            return portraitNav;
        }

        //Navigation bar at the bottom
        else if(usablePoint.y < realPoint.y) {
            // The status bar height is subtracted too, since the usable size leaves out both bars.
            // With a real height of 2400, usable height 2200 and status bar 63, this gives (1080,
            // 137).
            Point landNav = new Point(usablePoint.x, realPoint.y - usablePoint.y - statusBarHeight);
            return landNav;
        }

        else
            return new Point();
    }

    public static int getNavigationBarSize(Activity activity){
        Point usablePoint = getNavigationBarPoint(activity);
        // Only a bar that is wider than tall, i.e. a bottom bar, is reported. A side bar or no bar
        // gives 0.
        if(usablePoint.y < usablePoint.x)
            return usablePoint.y;
        else
            return 0;
    }

    /**
     * Each ROTATE_RIGHT adds 90 degrees clockwise and ROTATE_LEFT subtracts 90, wrapping at 360.
     * Mirrored or transposed orientations are not handled and reset to NORMAL.
     */
    public static int getNewOrientation(int oldOrientation, Globals.RotateType rotate) {
        if (oldOrientation == ExifInterface.ORIENTATION_NORMAL || oldOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
            switch (rotate) {
                case ROTATE_RIGHT:
                    return ExifInterface.ORIENTATION_ROTATE_90;
                case ROTATE_180:
                    return ExifInterface.ORIENTATION_ROTATE_180;
                case ROTATE_LEFT:
                    return ExifInterface.ORIENTATION_ROTATE_270;
                default: //Shouldn't happen
                    return ExifInterface.ORIENTATION_NORMAL;
            }//endswitch

        } else if (oldOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            switch (rotate) {
                case ROTATE_RIGHT:
                    return ExifInterface.ORIENTATION_ROTATE_180;
                case ROTATE_180:
                    return ExifInterface.ORIENTATION_ROTATE_270;
                case ROTATE_LEFT:
                    return ExifInterface.ORIENTATION_NORMAL;
                default://Shoulnd't happen
                    return ExifInterface.ORIENTATION_NORMAL;
            }//endswitch

        } else if (oldOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            switch (rotate) {
                case ROTATE_RIGHT:
                    return ExifInterface.ORIENTATION_ROTATE_270;
                case ROTATE_180:
                    return ExifInterface.ORIENTATION_NORMAL;
                case ROTATE_LEFT:
                    return ExifInterface.ORIENTATION_ROTATE_90;
                default://Shoulnd't happen
                    return ExifInterface.ORIENTATION_NORMAL;
            }//endswitch

        } else if (oldOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            switch (rotate) {
                case ROTATE_RIGHT:
                    return ExifInterface.ORIENTATION_NORMAL;
                case ROTATE_180:
                    return ExifInterface.ORIENTATION_ROTATE_90;
                case ROTATE_LEFT:
                    return ExifInterface.ORIENTATION_ROTATE_180;
                default: //Shoulnd't happen
                    return ExifInterface.ORIENTATION_NORMAL;
            }//endswitch

        }//end else if
        else {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Returns null when all three counts are zero. Parts are joined with ", ", e.g. 3 photos, 0
     * videos and 2 folders gives "3 …, 2 …".
     */
    public static String getNumPhotosVideosFolderText(int mNumPhotos, int mNumVideos, int mNumFolders) {
        String numPhotosVideosFoldersString = null;
        if (mNumPhotos > 0) {
            numPhotosVideosFoldersString = mNumPhotos + " " + CommonFunctions.getPhotosString(mNumPhotos);
        }
        if (mNumVideos > 0) {
            if (numPhotosVideosFoldersString != null)
                numPhotosVideosFoldersString += ", ";
            else
                numPhotosVideosFoldersString = "";
            numPhotosVideosFoldersString += mNumVideos + " " + CommonFunctions.getVideosString(mNumVideos);
        }
        if (mNumFolders > 0) {
            if (numPhotosVideosFoldersString != null) {
                numPhotosVideosFoldersString += ", ";
            } else {
                numPhotosVideosFoldersString = "";
            }
            numPhotosVideosFoldersString += mNumFolders + " " + CommonFunctions.getFoldersString(mNumFolders);
        }
        return numPhotosVideosFoldersString;
    }

    public static Intent getOneImageEditIntent(String imagePath, Activity activity) {
        Intent getEditPhotoIntent = new Intent(Intent.ACTION_EDIT);
        Uri uri = FolderPermissionsHelper.getUriFromPathOrUri(imagePath, activity);
        String mimeType = getMimeType(imagePath);
        // When the extension is unknown, the content resolver's type for the URI is used instead.
        if (mimeType == null)
            mimeType = activity.getContentResolver().getType(uri);
        getEditPhotoIntent.setDataAndType(uri, mimeType);
        getEditPhotoIntent.putExtra("scale", true);
        getEditPhotoIntent.putExtra("noFaceDetection", true);
        addIntentFlags(getEditPhotoIntent);
        getEditPhotoIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return getEditPhotoIntent;
    }

    public static Intent getOneImageShareIntent(String imagePath, Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = FolderPermissionsHelper.getUriFromPathOrUri(imagePath, activity);
        String mimeType = getMimeType(imagePath);
        if (mimeType == null)
            mimeType = activity.getContentResolver().getType(uri);
        shareIntent.setType(mimeType);
        addIntentFlags(shareIntent);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri); //Add URI to Intent
        return shareIntent;
    }

    /**
     * Only the three plain rotations survive. Every other Exif value, including the mirrored ones,
     * becomes NORMAL.
     */
    public static int getOrientationFromExifInterface(int orientationExif) {
        if (orientationExif == ExifInterface.ORIENTATION_ROTATE_90) {
            return ExifInterface.ORIENTATION_ROTATE_90;
        } else if (orientationExif == ExifInterface.ORIENTATION_ROTATE_180) {
            return ExifInterface.ORIENTATION_ROTATE_180;
        } else if (orientationExif == ExifInterface.ORIENTATION_ROTATE_270) {
            return ExifInterface.ORIENTATION_ROTATE_270;
        } else {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Return values come from different scales. NORMAL means no MediaStore URI, UNDEFINED means
     * the query returned no cursor, -1 means not exactly one row, and otherwise the raw column
     * value in degrees (0/90/180/270). Map degrees with getOrientationFromMediaStoreOrientation.
     */
    public static int getOrientationFromMediaStore(String pathOfImageJustSaved) {
        int orientationMediaStore = ExifInterface.ORIENTATION_NORMAL;
        Uri imageUri = CommonFunctions.GetMediaStoreURIFromPath(pathOfImageJustSaved, Globals.mApplicationContext);
        if (imageUri == null) {
            //No media store entry for this path
        } else {

            String[] projection = new String[1];
            projection[0] = MediaStore.Images.ImageColumns.ORIENTATION;
            Cursor cursor = Globals.mApplicationContext.getContentResolver().query(imageUri, projection, null, null, null);
            if (cursor == null) {
                orientationMediaStore = ExifInterface.ORIENTATION_UNDEFINED;
            } else {
                if (cursor.getCount() != 1) {
                    orientationMediaStore = -1;
                } else {
                    cursor.moveToFirst();
                    orientationMediaStore = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return orientationMediaStore;
    }

    public static int getOrientationFromMediaStoreOrientation(int orientation) {
        switch (orientation) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }//endswitch
    }

    public static String getOutputPathFromMediaStoreUriForSaveEditedImage(Uri uri, String ext, Context context) {
        String filename = CommonFunctions.getRealPathFromMediaStoreURI(context, uri);
        if (filename == null) {
            return null;
        } else {
            File file = new File(filename);
            String directory = file.getParent();
            if (directory != null) {
                String filenameWithoutExtension = org.apache.commons.io.FilenameUtils.removeExtension(file.getName());
                UniversalFile fileNew;
                // Candidate names are "name~(1).ext" up to "name~(101).ext", e.g. photo.jpg gives
                // photo~(1).jpg. After those, a random UUID name is returned without an existence
                // check.
                fileNew = new UniversalLocalFile(new File(directory, filenameWithoutExtension +"~(1)." + ext).getAbsolutePath());
                int numTries = 1;
                while (fileNew.exists()) {
                    if (numTries > 100) {
                        fileNew = new UniversalLocalFile(new File(directory, UUID.randomUUID().toString() + "." + ext).getAbsolutePath());
                        break;
                    }
                    numTries++;
                    fileNew = new UniversalLocalFile(new File(directory, filenameWithoutExtension +"~(" + numTries + ")."+ext).getAbsolutePath());
                }
                return fileNew.getAbsolutePath();
            } else {
                return null;
            }
        }
    }

    //Returns the paths that are inside the public Downloads folder.
    public static ArrayList<String> getPathsFromDownloadsFolders(ArrayList<String> paths) {
        ArrayList<String> result = new ArrayList<>();
        File officialDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (officialDownloads == null)
            return result;
        // The trailing slash keeps a sibling such as "Download2" and the folder itself from
        // matching. Only entries inside it are returned.
        String path = officialDownloads.getAbsolutePath() + "/";
        for (String pathToBeMoved : paths) {
            if (pathToBeMoved.startsWith(path))
                result.add(pathToBeMoved);
        }//endfor

        return result;
    }

    public static ArrayList<String> getPathsFromImageAdapterItems(ArrayList<ImageAdapterItem> imagesSelected) {
        ArrayList<String> result = new ArrayList<>();
        for (ImageAdapterItem imageAdapterItem : imagesSelected) {
            result.add(imageAdapterItem.imagePath);
        }//endfor
        return result;
    }

    public static String[] getPermissionsToRequest() {
        String[] permissionsToRequest = new String[]{};
        // From API 33 the storage permission is split into separate image and video permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToRequest = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else {
            if (Globals.mustUseScopedStorage())
                permissionsToRequest = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            else
                permissionsToRequest = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        return permissionsToRequest;
    }

}
