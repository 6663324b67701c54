package com.dordavio.quicksimplegallery.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.fstop.photo.exiv2.fstopJNI;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.heifwriter.HeifWriter;
import com.dordavio.quicksimplegallery.pool.BitmapPool;
import com.dordavio.quicksimplegallery.services.LongTaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import org.w3c.dom.DOMException;

public class CommonFunctions {

    public static Metadata readMetadata(String filepath, MetadataInformation retMetadataInfo, boolean useGeoTaggerFirst) {
        Metadata metadata = null;

        InputStream is = null;
        try {
            // the stream is closed before the metadata is parsed
            try {
                is = UniversalFile.getInstance(filepath).getInputStream();
                metadata = ImageMetadataReader.readMetadata(is);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            parseMetadata(retMetadataInfo, metadata, useGeoTaggerFirst);


        } catch (ImageProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DOMException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fields still null after the parse above are filled from ExifInterface. This also runs
        // when the parse failed and metadata is null.
        if (filepath != null) {
            try {
                ExifInterface exif = new ExifInterface(filepath);

                if (retMetadataInfo.datePhotoTaken == null) {
                    long photoTaken = exif.getAttributeInt(ExifInterface.TAG_DATETIME, 0);
                    if (photoTaken != 0) {
                        Date date = new Date(photoTaken);
                        retMetadataInfo.datePhotoTaken = date;
                    }
                }

                if (retMetadataInfo.focalLength == null) {
                    // -1 marks an absent tag. For 4.25 the text becomes "4.25mm".
                    double f_ = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, -1);
                    if (f_ != -1) {
                        retMetadataInfo.focalLength = f_;
                        retMetadataInfo.focalLengthStr = f_ + "mm";
                    }
                }
                if (retMetadataInfo.fNumber == null) {
                    String fn = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
                    if (fn != null) {
                        retMetadataInfo.fNumber = Double.parseDouble(fn);
                        retMetadataInfo.fNumberStr = fn + "mm";
                    }
                }
            } catch (StackOverflowError ex) {
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // May be null when reading or parsing failed, even though retMetadataInfo may have been
        // partly filled.
        return metadata;
    }
    public static String readRawTextFile(int id) {
        InputStream is = Globals.mApplicationContext.getResources().openRawResource(id);
        InputStreamReader inputreader = new InputStreamReader(is);
        BufferedReader buffreader = new BufferedReader( inputreader );
        String line;
        StringBuilder text = new StringBuilder();

        try {
            // Line breaks are dropped, so the lines "a" and "b" yield "ab".
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            // A read error returns null rather than the partial text.
            return null;
        }
        return text.toString();
    }



    public static void removeImagesFromRecycleBin(ArrayList<ImageAdapterItem> toDelete) {
        ArrayList<String> uuids = getListOfRecycleBinUuids(toDelete);

        // The deletion runs in LongTaskService, not on the caller's thread. The bundle keys must
        // match what that service reads.
        Intent intent = new Intent(Globals.mApplicationContext, LongTaskService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("taskType", 8);
        bundle.putStringArrayList("selectedUuids", uuids);
        intent.putExtras(bundle);
        Globals.mApplicationContext.startService(intent);
    }



    /**
     * Returns null on success, or when the new name equals the current one. Otherwise it returns
     * an error message for display.
     */
    public static String renameImage(File file, String newName) {
        try {
            File newFile = new File(file.getParent() + "/" + newName);
            if (newFile.exists()) {
                if (newName.equals(file.getName())) {
                    return null;
                } else {
                    return getString(R.string.renaming_errorFileAlreadyExists);
                }
            }

            if (FileUtilsNew.rename(file, newFile)) {
                notifyMediaScannerToRescanFile(newFile.getAbsolutePath());
                return null;
            } else {
                return getString(R.string.renaming_errorRenamingFailed);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int orientation, BitmapPool pool, Bitmap.Config config) {
        return rotateBitmap(bitmap, orientation, pool, null, config);
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int orientation, BitmapPool pool, Bitmap bitmap2Recycle, Bitmap.Config config) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                // The input bitmap itself is returned, not a copy, so the caller may get back the
                // same object it passed in.
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                // Rotating by 90 maps (x, y) to (-y, x), which puts the image left of the origin;
                // shifting right by the old height brings it back. For a 400x300 source, x lands
                // in [-300, 0] and the shift of 300 gives a 300x400 result.
                matrix.postTranslate(bitmap.getHeight(), 0);
                width = bitmap.getHeight();
                height = bitmap.getWidth();
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                // Rotating by 180 maps (x, y) to (-x, -y), so both axes are shifted back by the
                // full size and the dimensions stay the same.
                matrix.postTranslate(bitmap.getWidth(), bitmap.getHeight());
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90);
                // Rotating by -90 maps (x, y) to (y, -x), so the image lies above the origin and
                // is shifted down by the old width. A 400x300 source gives a 300x400 result.
                matrix.postTranslate(0, bitmap.getWidth());
                width = bitmap.getHeight();
                height = bitmap.getWidth();
                break;
            default:
                // any other orientation is copied without a transformation
                break;
        }
        // A pooled bitmap is requested with the rotated size. Without a pool, the bitmap to
        // recycle is kept only when its size equals the source bitmap's size; otherwise a new one
        // is allocated.
        Bitmap result = bitmap2Recycle;
        if (pool != null) {
            result = pool.getBitmap(width, height);
        } else if (bitmap2Recycle != null) {
            if (bitmap2Recycle.getWidth() != bitmap.getWidth() || bitmap2Recycle.getHeight() != bitmap.getHeight()) {
                result = null;
            }
        }
        if (result == null) {
            // The source's own config takes precedence, and the passed config is used only when
            // the source reports none.
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            if (bitmapConfig != null) {
                config = bitmapConfig;
            }
            result = Bitmap.createBitmap(width, height, config);
        }
        if (result == null) {
            return bitmap;
        }
        // A reused bitmap may still hold earlier pixels, and the draw below does not cover
        // transparent areas, so it is cleared first.
        result.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, matrix, null);
        return result;
    }

    public static Bitmap rotateBitmap( String filepath, int orientation, BitmapPool pool, Bitmap.Config config) {

        UniversalFile file = UniversalFile.getInstance(filepath);
        Bitmap bitmap = null;
        Bitmap rotatedBitmap = null;

        try {
            bitmap = BitmapFactory.decodeStream(file.getInputStream());
            rotatedBitmap = rotateBitmap(bitmap, orientation, pool, config);
            if (rotatedBitmap != null)
                return rotatedBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            return null;
        }
        return null;
    }
    public static int rotateImageWithExiv2( String fromFilename, String toFilename, int exifOrientation) {

        int ret;
        // Later loadLibrary calls for an already loaded library in the same class loader have no
        // effect, so calling this per image is harmless.
        System.loadLibrary("exiv2-jni");
        ret = fstopJNI.rotateImage(fromFilename, toFilename, exifOrientation);


        return ret;
    }

    /**
     * Returns true when paths is null or every image was rotated, and false if any image failed. A
     * failure does not stop the remaining paths.
     */
    public static boolean rotateImages(ArrayList<String> paths, Globals.RotateType rotateType) {

        Globals.createTempFolder();
        boolean result = true;

        if (paths == null) {
            return result;
        }

        int i = 0;

        for (String path : paths) {

            if (getFileType(path) == 1) {

                ImageReaderHelperInfo imageReaderHelperInfo = new ImageReaderHelperInfo();

                fillImageReaderHelperInfoFromFile(path, null, imageReaderHelperInfo);
                int originalOrientation = imageReaderHelperInfo.orientation;

                int newOrientation = getNewOrientation(originalOrientation, rotateType);
                boolean rotationSucceeded = false;

                String extension = getExtension(path);
                if (extension != null) {
                    extension = "." + extension;
                }


                if (extension != null && (extension.toLowerCase().equals(".png") || extension.toLowerCase().equals(".webp") ||
                                            extension.toLowerCase().equals(".heic") || extension.toLowerCase().equals(".heif"))) {
                    // The rotation derived from rotateType is passed in as an orientation code, so
                    // the pixels themselves are turned. This branch re-encodes the image.
                    Bitmap origBitmap = rotateBitmap( path, getRotationByRotateType(rotateType), null, Bitmap.Config.ARGB_8888);
                    if (origBitmap != null) {
                        try {


                            // This single temp name is reused for every path, so each file's
                            // output overwrites the previous one. The loop processes paths one at
                            // a time.
                            String tempName = Globals.getTempFolder() + "rotate" + ".tmp";
                            boolean compressSucceeded = false;

                            if (extension.toLowerCase().equals(".heic") || extension.toLowerCase().equals(".heif")) {

                                com.dordavio.quicksimplegallery.heifwriter.HeifWriter.Builder builder = new HeifWriter.Builder(tempName, origBitmap.getWidth(), origBitmap.getHeight(),
                                        2);
                                builder.setQuality(100);

                                HeifWriter writer= builder.build();

                                writer.start();
                                writer.addBitmap(origBitmap);
                                writer.stop(0);
                                writer.close();
                                compressSucceeded = true;

                            } else {
                                OutputStream output = new FileOutputStream(tempName);

                                if (extension.toLowerCase().equals(".png")) {
                                    // PNG is lossless, so the quality argument of 0 has no effect
                                    // on its output.
                                    compressSucceeded = origBitmap.compress(Bitmap.CompressFormat.PNG, 0, output);
                                } else {
                                    compressSucceeded = origBitmap.compress(Bitmap.CompressFormat.WEBP, 0, output);
                                }

                                output.flush();
                                output.close();
                            }

                            if (compressSucceeded) {

                                UniversalFile fromFile = new UniversalLocalFile(tempName);
                                UniversalFile toFile = UniversalFile.getInstance(path);
                                UniversalFile toTempFile = UniversalFile.getInstance(path + ".tmp");
                                try {
                                    // The new content is first copied next to the original as
                                    // "<path>.tmp", carrying the original's last-modified time.
                                    // The original is replaced only after that copy succeeds.
                                    rotationSucceeded = FileUtilsNew.copyFile(fromFile, toTempFile, toFile.getLastModified(), false);
                                    if (rotationSucceeded) {
                                        UniversalFile oldFile2 = null;
                                        // If the delete fails or the file is still there, the
                                        // original is renamed aside to ".tmp2". The temp copy is
                                        // moved into place only when the delete itself returned
                                        // true.
                                        rotationSucceeded = toFile.delete();
                                        if (!rotationSucceeded || toFile.exists()) {
                                            oldFile2 = UniversalFile.getInstance(toFile.getAbsolutePath() + ".tmp2");
                                            toFile.renameTo(oldFile2);
                                        }

                                        if (rotationSucceeded) {
                                            rotationSucceeded = toTempFile.renameTo(toFile);
                                            if (rotationSucceeded) {
                                                fromFile.delete();
                                            }
                                            // The set-aside original is removed whether or not the
                                            // final rename worked.
                                            if (oldFile2 != null)
                                                oldFile2.delete();
                                        }
                                    }
                                } catch (IOException e) {
                                    rotationSucceeded = false;
                                    e.printStackTrace();
                                }
                            } else
                                rotationSucceeded = false;

                        } catch (Exception e) {
                            e.printStackTrace();
                            rotationSucceeded = false;
                        }
                    } else rotationSucceeded = false;

                    if (rotationSucceeded == false) {
                        result = false;
                    }

                } else {

                    int newExifOrientation = getExifInterfaceOrientation(newOrientation);

                    Log.i("BI", "newExifOrientation= " + newExifOrientation);

                    Globals.createTempFolder();

                    String tempName = Globals.getTempFolder() + "rotate" + ".JPG";

                    // The cast to short is widened back to int by the call, so it only matters for
                    // values outside the short range.
                    int ret = rotateImageWithExiv2( path, tempName, (short) newExifOrientation);

                    // The native call signals success with 0, and any other value counts as
                    // failure.
                    if (ret == 0) {
                        rotationSucceeded = true;
                    } else {
                        rotationSucceeded = false;
                    }

                    if (rotationSucceeded) {

                        UniversalFile fromFile = new UniversalLocalFile(tempName);
                        UniversalFile toFile = UniversalFile.getInstance(path, false);
                        UniversalFile toTempFile = UniversalFile.getInstance(path + ".tmp", false);
                        try {
                            rotationSucceeded = FileUtilsNew.copyFile(fromFile, toTempFile, toFile.getLastModified(), false);
                            if (rotationSucceeded) {
                                UniversalFile toFile2 = null;
                                // Unlike the branch above, this one moves the temp copy into place
                                // when either the delete succeeded or the original could be
                                // renamed aside to ".tmp2".
                                rotationSucceeded = toFile.delete();
                                boolean renameResult = rotationSucceeded && !toFile.exists();

                                if (!renameResult) {
                                    toFile2 = UniversalFile.getInstance(toFile.getAbsolutePath() + ".tmp2");
                                    renameResult = toFile.renameTo(toFile2);
                                }

                                if (rotationSucceeded || renameResult) {
                                    rotationSucceeded = toTempFile.renameTo(toFile);
                                    if (rotationSucceeded) {
                                        fromFile.delete();
                                    }
                                    if (toFile2 != null)
                                        toFile2.delete();
                                }
                            }
                        } catch (IOException e) {
                            rotationSucceeded = false;
                            e.printStackTrace();
                        } catch (GalleryAppException e) {
                            e.printStackTrace();
                            rotationSucceeded = false;
                        }
                    }

                    if (rotationSucceeded == false) {
                        result = false;
                    }
                }

                if (rotationSucceeded) {

                    notifyMediaScannerToRescanFile(path);
                }


            }

            // Progress counts every path, including those skipped as non-images, so the count
            // always reaches paths.size().
            i++;

            sendUpdateLongTaskServiceProgressBroadcast(i, paths.size());
        }

        // Thumbnails are dropped for all paths, including ones whose rotation failed.
        deleteThumbnails(paths);

        return result;
    }

    public static void saveDisplayFilenamesInGridToDefaultPreferences(Activity activity) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("displayFilenamesInGrid", Globals.displayFilenamesInGrid);
        // commit writes synchronously, while the other save methods use apply, which writes in the
        // background.
        editor.commit();
    }


    public static void saveDontAskAgainPreferences(Context context) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences("dontAskAgainPreferences", Context.MODE_PRIVATE).edit();

        for (Integer key : Globals.mDontAskAgainHashMap.keySet()) {
            Boolean value = Globals.mDontAskAgainHashMap.get(key);
            // Null entries are skipped, so any value already stored under that key is left
            // unchanged.
            if (value == null) {
                continue;
            }
            editor.putBoolean("DONT_ASK_" + key, value.booleanValue());
        }
        editor.apply();
    }


    public static void saveFollowNoMediaToDefaultPreferences(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("followNoMediaFile", Globals.followNomediaFile);
        editor.apply();
    }



    public static void savePreferences(Context context) {
        if (context == null)
            return;
        SharedPreferences.Editor editor = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();

        editor.putBoolean("scanDefaultStorageLocations", Globals.scanDefaultStorageLocations);
        editor.putBoolean("ignoreCommonNotWantedFolders", Globals.ignoreCommonNotWantedFolders);
        editor.putBoolean("ignoreFilesStartingWithDot", Globals.ignoreFilesStartingWithDot);

        editor.putBoolean("isUsingPin", Globals.isUsingPin);
        editor.putString("currentProtectionString", Globals.currentProtectionString);
        editor.putInt("numberOfImagesGridColumnsPortrait", Globals.mNumberOfImagesGridColumnsPortrait);
        editor.putInt("numberOfImagesGridColumnsLandscape", Globals.mNumberOfImagesGridColumnsLandscape);
        editor.putInt("numberOfImagesListColumnsPortrait", Globals.mNumberOfImagesListColumnsPortrait);
        editor.putInt("numberOfImagesListColumnsLandscape", Globals.mNumberOfImagesListColumnsLandscape);


        // The stored keys say "List" while the fields say "Grid". Renaming any key string here
        // would orphan values already saved under the old name.
        editor.putInt("numberOfFolderListColumnsPortrait", Globals.mNumberOfFolderGridColumnsPortrait);
        editor.putInt("numberOfFolderListColumnsLandscape", Globals.mNumberOfFolderGridColumnsLandscape);
        editor.putInt("numberOfNestedFolderListColumnsPortrait", Globals.mNumberOfNestedFolderGridColumnsPortrait);
        editor.putInt("numberOfNestedFolderListColumnsLandscape", Globals.mNumberOfNestedFolderGridColumnsLandscape);

        editor.putInt("imagesDefaultSortType", Globals.imagesSortType);
        editor.putBoolean("imagesDefaultSortIsAscending", Globals.imagesSortIsAscending);
        editor.putInt("imagesDefaultViewStyle", Globals.imagesViewStyle);
        editor.putBoolean("imagesShowGroups", Globals.imagesShowGroups);
        editor.putInt("imagesGroupType", Globals.imagesGroupType);


        editor.putInt("foldersViewStyle", Globals.foldersViewStyle);
        editor.putInt("foldersSortType", Globals.foldersSortType);
        editor.putBoolean("foldersSortIsAscending", Globals.foldersSortIsAscending);

        editor.putInt("nestedFoldersViewStyle", Globals.nestedFoldersViewStyle);
        editor.putInt("nestedFoldersSortType", Globals.nestedFoldersSortType);
        editor.putBoolean("nestedFoldersSortIsAscending", Globals.nestedFoldersSortIsAscending);

        editor.putInt("favoriteFoldersViewStyle", Globals.favoriteFoldersViewStyle);
        editor.putInt("favoriteFoldersSortType", Globals.favoriteFoldersSortType);
        editor.putBoolean("favoriteFoldersSortIsAscending", Globals.favoriteFoldersSortIsAscending);


        editor.putInt("customPrimaryColor", Globals.customPrimaryColor);
        editor.putInt("customAccentColor", Globals.customAccentColor);


        editor.putLong("lastClearRecycleBinDate", Globals.lastRecycleBinClearDate);

        editor.putInt("customImageViewerBackgroundColor", Globals.customImageViewerBackgroundColor);

        editor.apply();
    }


    public static void savePreviewImage(String fullImagePath, Bitmap origBitmap) {


        if (Globals.useCachePreviewImages == false)
            return;

        File file = getPreviewFile(fullImagePath);
        // An existing preview is never overwritten.
        if (file.exists())
            return;

        try {
            int newWidth = 0;
            int newHeight = 0;

            // The longer side is scaled to the cache size. For 4000x3000 with size 1000, div is
            // 4.0 and the preview is 1000x750. A square image takes the height branch.
            if (origBitmap.getWidth() > origBitmap.getHeight()) {
                if (origBitmap.getWidth() > Globals.getCachePreviewImageSize()) {

                    float div = (float) ((float) origBitmap.getWidth() / Globals.getCachePreviewImageSize());

                    newWidth = (int) (Globals.getCachePreviewImageSize());
                    newHeight = (int) (origBitmap.getHeight() / div);
                }

            } else {
                if (origBitmap.getHeight() > Globals.getCachePreviewImageSize()) {

                    float div = (float) ((float) origBitmap.getHeight() / Globals.getCachePreviewImageSize());

                    newHeight = (int) Globals.getCachePreviewImageSize();
                    newWidth = (int) (origBitmap.getWidth() / div);
                }
            }

            // A zero here means no scaling happened, or a very thin image rounded a side down to 0
            // (1001x1 with size 1000 gives height 0). Both fall back to the original size, and the
            // check below then skips caching.
            if (newWidth == 0 || newHeight == 0) {
                newWidth = origBitmap.getWidth();
                newHeight = origBitmap.getHeight();
            }

            // Only images strictly larger than the cache size on the scaled side are cached.
            if (newWidth >= origBitmap.getWidth() || newHeight >= origBitmap.getHeight()) {
                return;
            }


            Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            Rect srcRect = new Rect(0,0,origBitmap.getWidth(),origBitmap.getHeight());
            Rect destRect = new Rect(0,0,newWidth,newHeight);
            canvas.drawBitmap(origBitmap, srcRect, destRect, paint);

            Globals.createCacheFolder();

            OutputStream fOutputStream = null;


            fOutputStream = new FileOutputStream(file);

            // origBitmap is not recycled here, so it stays owned by the caller. Only the scaled
            // copy is released.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOutputStream);

            fOutputStream.flush();
            fOutputStream.close();

            scaledBitmap.recycle();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any exception other than the I/O ones propagates to the caller.
            throw e;
        }

    }
}
