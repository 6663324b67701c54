/*
 * Static helpers shared across the gallery: MediaStore lookups and delete requests, bitmap
 * decoding, downsampling, rotation and preview caching, EXIF/XMP/GPS metadata parsing, file-name
 * ordering, preference loading and saving, permission prompts, and small intent and window
 * utilities. Most methods read or write the static fields of Globals, so
 * Globals.mApplicationContext and the rest of that state must be set up before they run. Long file
 * work such as deleting, moving to the recycle bin or emptying it is not done here; it is handed
 * to LongTaskService or RecycleBinCleanerService through intents carrying a taskType or flag
 * extra. The viewer path runs fillImageReaderHelperInfoFromFile, readMetadata and parseMetadata,
 * then a cached preview or decodeFileForImageReader, then savePreviewImage. Request codes 3, 4, 6
 * and 13 are fixed here, and 13 must match the case handled in onRequestPermissionsResult.
 */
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
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.IntentSender;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Address;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;
import androidx.activity.result.IntentSenderRequest;
import com.bugsnag.android.Bugsnag;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.dordavio.quicksimplegallery.pool.BitmapPool;
import com.dordavio.quicksimplegallery.services.RecycleBinCleanerService;
import java.text.DecimalFormatSymbols;
import java.util.List;
import android.Manifest;
import android.provider.BaseColumns;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.MimeTypeMap;
import androidx.core.content.FileProvider;
import com.drew.metadata.exif.GpsDirectory;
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
import com.dordavio.quicksimplegallery.views.ListOfFoldersAndImagesView;
import com.dordavio.quicksimplegallery.views.ListOfSomethingView;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.UUID;
import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.UserHandle;
import android.os.UserManager;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.dordavio.quicksimplegallery.interfaces.LoadingExplorerDataProgressListener;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPIterator;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.XMPSchemaRegistry;
import com.adobe.internal.xmp.properties.XMPPropertyInfo;
import com.drew.metadata.Directory;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.makernotes.NikonType2MakernoteDirectory;
import com.drew.metadata.heif.HeifDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import com.dordavio.quicksimplegallery.fragments.FeaturedFeaturesFragmentDialog;
import com.dordavio.quicksimplegallery.fragments.RenameImageDialogFragment;
import com.dordavio.quicksimplegallery.iap.InAppPurchase;
import com.dordavio.quicksimplegallery.interfaces.DialogButtonClickedProcessor;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.TimeZone;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import com.fstop.photo.exiv2.fstopJNI;
import com.dordavio.quicksimplegallery.heifwriter.HeifWriter;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import org.w3c.dom.DOMException;
import android.graphics.Insets;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dordavio.quicksimplegallery.fragments.WhatsInPremiumDialogFragment;
import java.util.regex.Matcher;

public class CommonFunctions {

    /**
     * Matches each integer run with an optional leading minus, so in "img-3" the number read is
     * -3; sortByNumberInName2 walks these runs in order.
     */
    private static Pattern mPattern = Pattern.compile("-?\\d+");
    /**
     * Created lazily by getDecimalFormatWithTwoDecimals and then handed to every caller as the
     * same object, so callers must not change its settings.
     */
    private static DecimalFormat mDecimalFormat = null;
    /**
     * Set on the first denial handled in onRequestPermissionsResult, so the explanation dialog
     * appears at most once per process; nothing in this class resets it.
     */
    static boolean mAlreadyAskedForWritePermission = false;

    /**
     * Scratch buffer for Matrix.getValues shared by getRotation, getScale, getXTrans and
     * getYTrans; each of these overwrites all nine values, so take a result before calling another
     * of them.
     */
    static float[] matrixValues = new float[9];



    /**
     * Returns the MediaStore _ID of the row whose DATA column equals path, or 0 when none matches.
     * It queries every image collection and then every video collection that getContentUris yields
     * (one per external volume from Android Q on) and returns the first non-zero id found.
     */
    public static int GetMediaStoreImageIdFromPath(String path, Context ctx){
        int id = 0;

		/* Try really hard to get an image id for the image */
        ArrayList<Uri> allImageUris = new ArrayList<Uri>();
        ArrayList<Uri> allVideoUris = new ArrayList<Uri>();
        getContentUris(allImageUris, allVideoUris);

        // i is 1 for images, then 2 for videos, so an image row always wins over a video row with
        // the same path.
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
                    // A provider can return a null cursor for a volume; that volume is skipped
                    // instead of ending the whole search.
                    if (imageCursor == null)
                        continue;
                    if (imageCursor != null && imageCursor.getCount() > 0) {
                        if (imageCursor.moveToFirst()) {
                            id = imageCursor.getInt(0);
                        }
                    }
                    imageCursor.close();
                    imageCursor = null;
                    // An id of 0 means no row matched in this collection, so the search moves on
                    // to the next URI.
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
     * Same lookup as GetMediaStoreImageIdFromPath but only in the primary external images
     * collection, so videos and files on other volumes give 0.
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
     * Reverse lookup: the DATA path of the image row with this _ID in the primary external images
     * collection, or null when there is no such row.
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
     * Builds a content URI for a file path from its row _ID, looking among images first and, only
     * if no image matches, among videos, both in the primary external collections. Example: an
     * image row with _ID 42 gives the images collection URI with "/42" appended. Returns null when
     * neither table has the path.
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

        // Videos use the same "_id" column name, so the images column constant finds the index
        // here too.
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
     * Joins two fragments with ", ", dropping whichever side is null or empty. Example:
     * ("ISO-100", "26mm") gives "ISO-100, 26mm"; ("", "26mm") gives "26mm"; ("ISO-100", null)
     * gives "ISO-100".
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
     * Grants the receiving app access to the intent's URI. setFlags replaces every flag already on
     * the intent, so call this before adding any other flags. Below Android R the grant includes
     * write access; from R on it is read only.
     */
    public static void addIntentFlags(Intent aIntent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            aIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            aIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Marks each path in Globals.mListOfNewFolders as new in mFolders, creating a
     * FolderAdapterItem for paths not yet present. New items are inserted at index 0, so they land
     * before all existing folders and in reverse order of the global list: new folders [A, B] end
     * up as B, A.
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

    /**
     * Builds the recycle-bin pseudo folder and loads its items from the database so its count can
     * be shown. It is put at index 0 only when recycleBinVisibility is 1, or 3 with at least one
     * item; any other value keeps it out of mFolders.
     */
    public static void addRecycleBinFolder(ArrayList<FolderAdapterItem> mFolders) {
        //add now the recycle bin folder
        FolderAdapterItem aNewFolder = new FolderAdapterItem(new File(Globals.getRecycleBinFolder()));
        aNewFolder.mIsRecycleBin = true;

        //show count of items in recycle bin
        aNewFolder.mImages = Globals.mDatabaseWrapper.loadRecycleBinItems();
        if(Globals.recycleBinVisibility == 1 ||
                (Globals.recycleBinVisibility == 3 && aNewFolder.mImages.size() > 0)) //1=show always;3=show only if non-empty
            mFolders.add(0, aNewFolder);
    }

    /**
     * Starts PickCopyFolderActivity for a result with request code 6, so the activity passed in
     * must handle that code in its result handling; aIsCopy travels as the "isCopy" extra.
     */
    public static void askForCopyFolder(Activity aContext, boolean aIsCopy) {
        Intent pickedFolderActivity = new Intent(aContext, PickCopyFolderActivity.class);
        pickedFolderActivity.putExtra("isCopy", aIsCopy);
        aContext.startActivityForResult(pickedFolderActivity, 6);
    }

    /**
     * Shows the PIN/pattern dialog to set a new code. When one is created, the listener stores it
     * in Globals, records whether it is a PIN, switches protection on, saves the preferences, and
     * only then forwards the event to aNewPinPatternListener, which may be null.
     */
    public static void askForNewPinPassword(FragmentManager aFragmentManager, final PinPatternDialogFragment.OnNewPinPatternListener aNewPinPatternListener) {
        PinPatternDialogFragment aPinPatternDialogFragment = PinPatternDialogFragment.newInstance(1, null, Globals.isUsingPin);
        aPinPatternDialogFragment.setOnNewPinPatternListener(new PinPatternDialogFragment.OnNewPinPatternListener() {
            @Override
            public void onPatternCreated(String currentProtectionString) {
                //refresh variables
                Globals.currentProtectionString = currentProtectionString;
                Globals.isUsingPin = false;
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

    /**
     * Overload that includes always-writeable folders in the search for a folder lacking
     * permission.
     */
    public static void askForOneFolderPermissionAndPerformFileOperation(final ActivityResultLauncher<Intent> aLauncher, final ArrayList<String> aSelectedImagePaths, final AppCompatActivity aActivity) {
        askForOneFolderPermissionAndPerformFileOperation(aLauncher, aSelectedImagePaths, aActivity, true);
    }

    /**
     * Explains in a dialog that one folder needs access, then on OK opens the system folder-tree
     * picker through aLauncher, starting at the first folder among the selected paths that still
     * lacks permission. The granted tree arrives in whatever callback aLauncher was registered
     * with. A failure while building the initial URI or launching shows an error toast instead.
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

    /**
     * Requests the permissions from getPermissionsToRequest only when at least one is missing.
     * Request code 13 is the one onRequestPermissionsResult handles, so the activity must pass its
     * result on to that method.
     */
    public static void askForWriteExternalStoragePermissions(Activity aActivity) {
        // Check if we have write/read permission
        String[] granted = getPermissionsToRequest();
        if (!hasPermissions(aActivity, granted)) {
            ActivityCompat.requestPermissions(
                    aActivity,
                    granted,
                    13
            );
        }
    }

    /**
     * charAt that returns char 0 past the end of the string; the natural-order comparison treats
     * that 0 as its end marker.
     */
    static char charAt(String s, int i) {
        if (i >= s.length()) {
            return 0;
        } else {
            return s.charAt(i);
        }
    }

    /**
     * Wraps the single folder in a list for checkPermissionsForFolders.
     */
    public static boolean checkPermissionsForFolder(String aFolderPath, AppCompatActivity aStartingActivityForResult) {
        ArrayList<String> aFoldersPath = new ArrayList<>();
        aFoldersPath.add(aFolderPath);
        return checkPermissionsForFolders(aFoldersPath, aStartingActivityForResult);
    }

    /**
     * Chooses the check by storage mode: when Globals.mustUseSAFForAllFiles is true
     * FolderPermissionsHelper decides; otherwise
     * showStorageAccessFrameworkPickerForSDCardIfNeededByStrings runs, which returns true once an
     * SD-card path needs the access dialog.
     */
    public static boolean checkPermissionsForFolders(ArrayList<String> aFoldersPath, AppCompatActivity aStartingActivityForResult) {
        if (Globals.mustUseSAFForAllFiles()) {
            return FolderPermissionsHelper.checkFoldersPermissions(aFoldersPath, aStartingActivityForResult);
        } else {
            return showStorageAccessFrameworkPickerForSDCardIfNeededByStrings(aStartingActivityForResult, aFoldersPath);
        }
    }

    /**
     * Returns what showFolderPermissionsDialogForSelectedImages returns, which in this class is
     * always true.
     */
    public static boolean checkPermissionsForImages(ArrayList<String> aImagesPath, AppCompatActivity aStartingActivityForResult) {
        return showFolderPermissionsDialogForSelectedImages(aImagesPath, aStartingActivityForResult);
    }

    /**
     * Closes the stream when non-null and only prints an IOException, so it can sit in a finally
     * block without replacing an earlier exception.
     */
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
     * Natural-order comparison: runs of digits are compared by numeric value and everything else
     * char by char, so "img2" sorts before "img10". Spaces and zeros before each token are
     * skipped. Returns negative, zero or positive like a Comparator; sortStringByNumber lowercases
     * both strings before calling it.
     */
    public static int compareByNumberInName(String string1, String string2){
        int ia=0, ib=0;
        int nza=0, nzb=0;
        char ca, cb;
        int result;

        while(true){
            // The zero counts restart with every token, so only zeros skipped just before the
            // final step reach the tie-break at the end.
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
                if((result = compareRight(string1.substring(ia), string2.substring(ib))) != 0){
                    return result;
                }
            }

            // Both strings ended with every token equal; the zeros skipped right before the end
            // decide, so "a0" sorts after "a" (1 against 0).
            if(ca==0 && cb==0){
                // The strings compare the same. Prefer the one with fewer zeros.
                return nza - nzb;
            }

            // Non-digits, or a digit against a non-digit, are ordered by char code.
            if(ca<cb){
                return -1;
            } else if(ca>cb){
                return +1;
            }

            ia++; ib++;
        }
    }

    /**
     * Compares two digit runs from their first chars. Examples: "123" vs "99": '1'<'9' sets bias
     * -1, '2'<'9' keeps it, then "99" ends while '3' is still a digit, so +1 and 123 is larger.
     * "2" vs "10": '2'>'1' sets bias +1, but "2" ends first, so -1.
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
     * Formats a millisecond duration as [h:]mm:ss, dropping partial seconds. Example: 3,725,000 ms
     * is 3725 s, giving 1 h, 2 min, 5 s, so "1:02:05"; 65,000 ms gives "01:05". Zero or negative
     * input returns an empty string.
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
     * Parses an EXIF rational DMS string such as "51/1,30/1,1234/100" into decimal degrees: 51 +
     * 30/60 + 12.34/3600 = 51.50343. A missing part, a malformed rational or any other parse
     * failure returns null instead of throwing.
     */
    private static Float convertToDegree(String stringDMS){
        Float result = null;
        try {
            // Splits on a comma or a single space into at most three parts, degrees, minutes and
            // seconds, each a numerator/denominator pair.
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
     * Formats decimal degrees as degrees, minutes and whole seconds with a hemisphere letter,
     * truncating each step rather than rounding. Example: -33.8688 as a latitude gives 33, then
     * 0.8688 x 60 = 52.128 so 52 minutes, then 0.128 x 60 = 7.68 so 7 seconds: 33°52'7"S.
     */
    public static String decimalToDMS(double coordinate, boolean isLatitude) {
        boolean isNegative = coordinate < 0;
        coordinate = Math.abs(coordinate);

        // The sign was removed above, so the remainder is the non-negative fraction carried into
        // minutes.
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
            // The first pass reads only the header, so outWidth and outHeight hold the full size
            // without pixels being allocated.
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
            // The original size is recorded before the loop halves the working copies.
            result[1] = o.outWidth;
            result[2] = o.outHeight;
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

            if(reuseBitmap != null) {
                result[0] = reuseBitmap;
                return result;
            }

            // Decoding into a pooled bitmap avoids a new allocation; inBitmap needs a mutable
            // target, hence inMutable.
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

            // When decoding into the pooled bitmap fails (BitmapFactory throws if the target
            // cannot be reused, which the catch above turns into null), the pooled bitmap is
            // recycled and the decode retried with a fresh allocation. No retry happens when the
            // pool gave nothing, since that decode already ran without inBitmap.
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

            // The decoder returned a bitmap other than the pooled one, so the pooled one is no
            // longer needed.
            if(bitmap != null) {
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
        return result;
    }

    /**
     * Decodes a file for the viewer at the smallest power-of-two sample size that fits. Starting
     * from size, each step halves width and height and doubles the sample size until both sides
     * are within the GPU max texture size, the 8-bytes-per-pixel estimate is under both 75,000,000
     * and the free heap, and one side is at most twice the given limit: the width when ratioY is
     * at least ratioX, else the height. Example with limit 2048: 8000x6000 fails the limit,
     * 4000x3000 needs 96,000,000 bytes, 2000x1500 passes, so the sample size is 4. Returns null
     * when the stream cannot be opened.
     */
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
                // Free heap is the maximum heap minus what is allocated plus what is still free
                // inside the allocated part.
                availableRAM = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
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

    /**
     * Removes the MediaStore rows whose DATA equals aFilePath from every image and video
     * collection and returns the total number deleted; -1 signals a null path or context. The
     * deletes go through Globals.mApplicationContext; the context argument is only checked for
     * null.
     */
    public static int deleteFromMediaDB(Context context, String aFilePath) {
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
        // TASK_DELETE_IMAGES is handed to LongTaskService, so the deletion runs in the service, not in
        // this call.
        bundle1.putInt("taskType", LongTaskService.TASK_DELETE_IMAGES);
        bundle1.putStringArrayList("selectedImages", selectedImages);
        fileAsyncService.putExtras(bundle1);
        Globals.mApplicationContext.startService(fileAsyncService);
    }

    /**
     * Drops thumbnails for these paths from both the database and the in-memory cache, so neither
     * keeps a stale image.
     */
    public static void deleteThumbnails(ArrayList<String> aListOfImages) {
        Globals.mDatabaseWrapper.deleteThumbnails(aListOfImages);
        Globals.mThumbnailsManager.removeFromCache(aListOfImages);
    }
	// builds a full address, including the country, from the first geocoder result
	public static String getAddress(List<Address> addresses) {
		// The list must not be empty; only the first result is used.
		Address address = addresses.get(0);
		ArrayList<String> addressFragments = new ArrayList<String>();
		String finalAddress = "";
		
		if (address.getMaxAddressLineIndex() > 0) {
			for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
				addressFragments.add(address.getAddressLine(i));
				
				if (i != 0) {
					finalAddress = finalAddress + ", ";
				}
				
				finalAddress = finalAddress + address.getAddressLine(i);
			} 
			
			finalAddress = finalAddress + ", " + address.getCountryName();
		}
		else if (address.getMaxAddressLineIndex() != -1) {
			finalAddress = address.getAddressLine(0);
			
			String countryName = address.getCountryName();
			
			// trying to make sure that I don't insert two times the country
			if (countryName != null && !countryName.equals("") && !finalAddress.contains(countryName)) {
				finalAddress = finalAddress + ", " + address.getCountryName();
			}
		}
		
		return finalAddress;
	}

	/**
	 * Asks the system, on Android R and later, to confirm deleting these MediaStore URIs; the
	 * user's answer arrives in the launcher's callback. On older versions it returns without doing
	 * anything.
	 */
	public static void deleteWithSystemDeleteRequest(ArrayList<Uri> uris, ActivityResultLauncher<IntentSenderRequest> deleteRequestLauncherForActivityResult) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // deletion request are for API >= 30
			return;
		}

		IntentSender deletePendingIntent = MediaStore.createDeleteRequest(Globals.mApplicationContext.getContentResolver(), uris).getIntentSender();

		IntentSenderRequest request = new IntentSenderRequest.Builder(deletePendingIntent).setFillInIntent(null)
										  .setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, 0).build();

		deleteRequestLauncherForActivityResult.launch(request, null);
	}

	/**
	 * The same system delete confirmation, starting from file paths: each is mapped to its
	 * MediaStore URI with GetMediaStoreURIFromPath and paths without a row are skipped. Nothing is
	 * launched below Android R, for an empty list, or when no path resolved.
	 */
	public static void deleteWithCreateDeleteRequest(ArrayList<String> paths, ActivityResultLauncher<IntentSenderRequest> startForActivityResult) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) { // deletion request are for API >= 30
			return;
		}

		if (paths.size() == 0) {
			return;
		}

		ArrayList<Uri> deleteUris =  new ArrayList<Uri>();

		for (String path : paths) {
			Uri uri = GetMediaStoreURIFromPath(path, Globals.mApplicationContext);
			if (uri != null)
				deleteUris.add(uri);
		}

		if (deleteUris.size() == 0) {
			return;
		}

		PendingIntent pendingIntent = MediaStore.createDeleteRequest(Globals.mApplicationContext.getContentResolver(), deleteUris);

		IntentSender   sender   = pendingIntent.getIntentSender();
		IntentSenderRequest request = new IntentSenderRequest.Builder(sender).setFillInIntent(null)
										  .setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, 0).build();

		startForActivityResult.launch(request, null);
	}

	// converts an EXIF orientation into rotation degrees
	public static int getDegreesFromOrientation(int orientation) {
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
		}
		
		// Any other value, including mirrored orientations and NORMAL, gives 0 degrees.
		return 0;
	}

	/**
	 * Reads the EXIF orientation of a local file and converts it to 90, 180 or 270 degrees;
	 * normal, mirrored or unreadable files give 0.
	 */
	public static int getCameraPhotoOrientation(String path) {
		int rotate = 0;
		
		try {
			File imageFile = new File(path);

			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return rotate;
	}

  /**
   * Starts an external editor with request code 4 using getOneImageEditIntent; any failure,
   * including no app for ACTION_EDIT, shows a toast with the exception message.
   */
  public static void editOneImage(String path, Activity activity) {
    try {
      Intent intent = CommonFunctions.getOneImageEditIntent(path, activity);
      activity.startActivityForResult(intent, 4); // just a general code
    }
    catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(activity, "Can not edit image, please contact support: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Starts RecycleBinCleanerService with "clearAll" set, so the whole bin is emptied in the
   * service, and shows the toast right away without waiting for it to finish.
   */
  public static void emptyRecycleBin(Activity activity) {
    Intent intent = new Intent(Globals.mApplicationContext,RecycleBinCleanerService.class);

    {
      intent.putExtra("clearAll",true);
    }

    Globals.mApplicationContext.startService(intent);
    Toast.makeText(activity, R.string.recycleBin_startedDeletingRecycleBin, Toast.LENGTH_SHORT).show();
  }

	/**
	 * Fills info with the stored orientation (read from metadata, for image types only) and the
	 * full pixel size (from a bounds-only decode), then copies them into item when one is given.
	 * Unreadable metadata leaves the orientation a fresh MetadataInformation starts with; a failed
	 * bounds read posts an error toast to the main thread instead of throwing.
	 */
	public static void fillImageReaderHelperInfoFromFile(String path, ImageAdapterItem item, ImageReaderHelperInfo info) {
	  MetadataInformation metadataInformation =  new MetadataInformation();

		// saving the orientation if there is any
		try {
			if (getFileType(path) == 1) { // image
				readMetadata(path, metadataInformation);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		info.orientation = metadataInformation.orientation;

		// saving bitmap width and height
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = null;

		try {
			try {
				is = UniversalFile.getInstance(path).getInputStream();
				BitmapFactory.decodeStream(is, null, options);
			}
			finally {
				if (is != null) {
					is.close();
				}
			}
		}
		catch (IOException e) {
			Globals.mExtendedDebugData = "Path = " + path;
			showToastFromService("Internal error. Please contact our support so that we can fix this error.", Globals.mApplicationContext);
		}
		catch (IllegalArgumentException e) {
			// saw that when the image is not found
			showToastFromService("Internal error. Please contact our support so that we can fix this error.", Globals.mApplicationContext);
		}

		info.bitmapWidth	= options.outWidth;
		info.bitmapHeight	= options.outHeight;

		if (item != null) {
			item.originalOrientation = info.orientation;
			item.fixedOrientation = item.originalOrientation; // just that I don't forget

			// updating width and height of the image only when not known yet
			if (info.bitmapWidth > 0 && item.width <= 0) {
				item.width = info.bitmapWidth;
			}

			if (info.bitmapHeight > 0 && item.height <= 0) {
				item.height = info.bitmapHeight;
			}
		}
	}

	// Zoom out the image to get the new one
	// So that I don't need to calculate everything again
	public static void fixMatrix(int bitmapWidth, int decodedWidth, Matrix matrix) {
		// Rescales the matrix by bitmapWidth / decodedWidth about the origin and then restores the
		// translation, so a bitmap decoded at another width keeps its on-screen size and position.
		// Example: bitmapWidth 1000 and decodedWidth 2000 give scale 0.5; a translation of 100
		// becomes 50 after postScale, and the postTranslate adds the lost 50 back.
		float tempX	= getXTrans(matrix);
		float tempY	= getYTrans(matrix);
		float decodeWidthRatio = (float)decodedWidth / bitmapWidth;
		float newScale = 1 / decodeWidthRatio;
		matrix.postScale(newScale, newScale);

		matrix.postTranslate(-(getXTrans(matrix) - tempX), -(getYTrans(matrix) - tempY));
	}

	/**
	 * Returns the shared DecimalFormat with grouping and exactly two decimals in the default
	 * locale. Example: 1234.5 formats as "1,234.50" under an English locale.
	 */
	public static DecimalFormat getDecimalFormatWithTwoDecimals() {
		if (mDecimalFormat == null) {
			mDecimalFormat = new DecimalFormat();
			mDecimalFormat.setGroupingUsed(true);

			DecimalFormatSymbols symbols = mDecimalFormat.getDecimalFormatSymbols();
			mDecimalFormat.setDecimalFormatSymbols(symbols);

			mDecimalFormat.setMaximumFractionDigits(2);
			mDecimalFormat.setMinimumFractionDigits(2);
		}

		return mDecimalFormat;
	}

	public static Globals.FileOperationsType getFileOperationsType(ArrayList<String> dirs) {
		if (isAnyFromCustomUri(dirs)) {
			return Globals.FileOperationsType.SAF_FOR_ALL_FILES;
		}

		File dirDownload = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (Globals.mUseMediaStoreApiFileOperations) {
				return Globals.FileOperationsType.MEDIA_STORE_API;
			}
		}

		// files placed directly in the root of a storage use the MediaStore API
		List<StorageUtils.StorageInfo> storageIntos = StorageUtils.getStorageList();
		ArrayList<String> mStoragePaths = new ArrayList<>();
		for (StorageUtils.StorageInfo info : storageIntos) {
			mStoragePaths.add(info.fixedPath + "/");
		}

		boolean usingImagesFromStorageRoot = false;
		for (String path : dirs) {

			// A file is judged by its parent folder and anything else, including a path that does
			// not exist, by itself; a trailing slash is then added to match the storage paths,
			// which also end in "/".
			File fileFromPath = new File(path);
			String dirFromPath;
			if (fileFromPath.isFile()) {
				dirFromPath = fileFromPath.getParent();
			}
			else {
				dirFromPath = fileFromPath.getAbsolutePath();
			}

			if (dirFromPath != null && dirFromPath.length() > 0 && !dirFromPath.substring(dirFromPath.length() - 1).equals("/")) {
				dirFromPath = dirFromPath + "/";
			}

			if (dirFromPath == null) {
				continue;
			}

			// Exact match only: a file one folder below a storage root does not count as being in
			// the root.
			for (String storage : mStoragePaths) {
				if (dirFromPath.equals(storage)) {
					usingImagesFromStorageRoot = true;
					break;
				}
			}
		}

		if (usingImagesFromStorageRoot) {
			return Globals.FileOperationsType.MEDIA_STORE_API;
		}


		dirDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (dirDownload != null) {
			boolean usingImagesFromDownloadFolder = false;

			// The trailing slash stops a sibling folder whose name merely begins with the same
			// text from matching.
			String downloadDirString = dirDownload.getAbsolutePath() + "/";

			for (String path : dirs) {
				if (path.startsWith(downloadDirString)) {
					usingImagesFromDownloadFolder = true;
				}
			}


			if (usingImagesFromDownloadFolder) {
				return Globals.FileOperationsType.MEDIA_STORE_API;
			}
		}

		return Globals.FileOperationsType.SAF_FOR_ALL_FILES;

	}

	/**
	 * Default display size without system decorations, as Display.getSize reports it;
	 * getNavigationBarPoint compares it with getRealScreenSize.
	 */
	public static Point getAppUsableScreenSize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * Decodes a content URI downsampled toward reqWidth x reqHeight and turned upright. The URI is
	 * opened three times: for metadata (orientation), for bounds, and for the decode. The decoded
	 * bitmap is rotated and the unrotated one recycled when rotation made a new bitmap. Returns
	 * null for a null URI, an unopenable stream or an IOException.
	 */
	public static Bitmap getBitmap(Uri uri, int reqWidth, int reqHeight) {
		if (uri == null) {
			return null;
		}

		ContentResolver resolver = Globals.mApplicationContext.getContentResolver();

		try {
			// reading the orientation
			InputStream is = resolver.openInputStream(uri);
			MetadataInformation metadataInformation = new MetadataInformation();
			if (is != null) {
				try {
					Metadata metadata = ImageMetadataReader.readMetadata(is);
					if (metadata != null) {
						parseMetadata(metadataInformation, metadata, false);
					}
				}
				catch (ImageProcessingException e) {
					e.printStackTrace();
				}
				is.close();
			}

			// reading the bounds, swapped when the image is rotated by 90 or 270 degrees
			InputStream boundsStream = resolver.openInputStream(uri);
			int width = 1;
			int height = 1;
			if (boundsStream != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(boundsStream, null, options);
				boundsStream.close();
				width = options.outWidth;
				height = options.outHeight;
				// Width and height are swapped for 90/270 so the sample size is chosen for the
				// upright shape.
				if (metadataInformation.orientation == ExifInterface.ORIENTATION_ROTATE_90 || metadataInformation.orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					width = options.outHeight;
					height = options.outWidth;
				}
			}

			// decoding the sampled bitmap
			InputStream decodeStream = resolver.openInputStream(uri);
			if (decodeStream != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = getInSampleSize(width, height, reqWidth, reqHeight);
				Bitmap bitmap = BitmapFactory.decodeStream(decodeStream, null, options);
				if (bitmap != null) {
					// For NORMAL or UNDEFINED the same bitmap comes back and is kept; other
					// orientations draw into a new ARGB_8888 bitmap.
					Bitmap rotatedBitmap = rotateBitmap(bitmap, metadataInformation.orientation, null, Bitmap.Config.ARGB_8888);
					if (rotatedBitmap != bitmap) {
						bitmap.recycle();
					}
					bitmap = rotatedBitmap;
				}
				decodeStream.close();
				return bitmap;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Takes a square bitmap of the saved thumbnail size from the scaling pool, or allocates one in
	 * the thumbnail config when the pool has none. The pool is locked while taking it;
	 * scaleCropAndRotateBitmap takes the same lock to return one.
	 */
	private static Bitmap getBitmapFromPoolForScalingAndRotatingOrNewBitmap() {
		synchronized (Globals.getThumbnailsScalingAndRotatingBitmapPool()) {
			Bitmap bitmap = Globals.getThumbnailsScalingAndRotatingBitmapPool().getBitmap(getSavedThumbsSize(), getSavedThumbsSize());
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(getSavedThumbsSize(), getSavedThumbsSize(), Globals.THUMBS_BITMAP_CONFIG);
			}
			return bitmap;
		}
	}

	/**
	 * Loads the viewer bitmap for a path and returns it paired with a Boolean this method always
	 * leaves false. It reads orientation and full size, reports the unrotated size through
	 * originalSize, then tries the cached preview (skipped for a picture when
	 * Globals.mImageQuality is 4), then a video frame or a sampled decode. The result is saved as
	 * a preview only when it is smaller than the oriented file on both sides, or for videos.
	 * Returns null only for a null path.
	 */
	public static Pair<Bitmap, Boolean> getBitmapNew(Activity activity, String path, Point originalSize, boolean isVideo, ImageAdapterItem item) throws GalleryAppException {
		if (path == null) {
			return null;
		}

		Boolean result = false;
		ImageReaderHelperInfo info = new ImageReaderHelperInfo();
		Display display = activity.getWindowManager().getDefaultDisplay();
		info.screenWidth = display.getWidth();
		info.screenHeight = display.getHeight();
		fillImageReaderHelperInfoFromFile(path, item, info);

		UniversalFile file = UniversalFile.getInstance(path);
		float maxWidth = Globals.getCachePreviewImageSize();
		float maxHeight = Globals.getCachePreviewImageSize();

		if (file.exists()) {
			if (originalSize != null) {
				originalSize.set(info.bitmapWidth, info.bitmapHeight);
			}

			// Width and height are swapped for 90/270 orientations so later comparisons use the
			// displayed shape; originalSize was already set before the swap.
			if (info.orientation == ExifInterface.ORIENTATION_ROTATE_90 || info.orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				int bitmapWidth = info.bitmapWidth;
				info.bitmapWidth = info.bitmapHeight;
				info.bitmapHeight = bitmapWidth;
			}
		}

		Bitmap bitmap = null;
		// on out of memory the cache is cleared and the requested size halved before trying again
		for (int i = 0; i < 5; i++) {
			try {
				if (Globals.mImageQuality != 4 || isVideo) {
					File previewFile = getPreviewFile(path);
					if (previewFile.exists()) {
						bitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
					}
				}

				if (bitmap == null) {
					if (isVideo) {
						bitmap = getVideoFrame(path);
						if (bitmap != null) {
							originalSize.set(bitmap.getWidth(), bitmap.getHeight());
						}
					}
					else {
						try {
							// The cache preview size is passed as the screen limit, the screen
							// aspect ratio as ratioX and the oriented image aspect ratio as
							// ratioY.
							bitmap = decodeFileForImageReader(path, originalSize, (int) maxWidth, (int) maxHeight,
									(float) info.screenWidth / info.screenHeight,
									(float) info.bitmapWidth / info.bitmapHeight);
						}
						catch (IllegalArgumentException e) {
							// The toast appears once per process; the Bugsnag report is sent on
							// each failure.
							if (!Globals.mAlreadyShowedDecodeFileForImageReader) {
								Toast.makeText(activity, "Exception calling CommonFunctions.decodeFileForImageReader: Contact our support" + e.getMessage(), Toast.LENGTH_LONG).show();
								Globals.mAlreadyShowedDecodeFileForImageReader = true;
							}
							Bugsnag.notify(e);
						}
					}
				}

				if (bitmap == null) {
					break;
				}

				// With image quality 4 a picture is returned as decoded and no preview is written.
				if (!isVideo && Globals.mImageQuality == 4) {
					break;
				}

				// A bitmap that reaches the full size on either side needs no preview, so none is
				// saved.
				if ((info.bitmapWidth <= bitmap.getWidth() || info.bitmapHeight <= bitmap.getHeight()) && !isVideo) {
					break;
				}

				// savePreviewImage returns at once when a preview file already exists, which
				// covers bitmaps that were read from it.
				savePreviewImage(path, bitmap);
				break;
			}
			catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				Globals.mThumbnailsManager.clearCache();
				maxWidth /= 2.0f;
				maxHeight /= 2.0f;
			}
		}

		return new Pair<>(bitmap, result);
	}

	/**
	 * Decodes one region of decoder into a reused bitmap. A pooled bitmap requested at the full
	 * rect size is tried first; otherwise a new ARGB_8888 bitmap of the rect divided by
	 * inSampleSize is made, e.g. a 1024x1024 rect with inSampleSize 2 gets a 512x512 target.
	 * Returns null when there is no decoder.
	 */
	static Bitmap getBitmapRegion(Rect rect, BitmapRegionDecoder decoder, BitmapPool pool, int unused, int inSampleSize) {
		Bitmap reusableBitmap = null;
		if (decoder == null) {
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPreferQualityOverSpeed = true;
		options.inSampleSize = inSampleSize;
		options.inMutable = true;

		// reusing a bitmap from the pool when possible
		Bitmap pooledBitmap = pool.getBitmap(rect.right - rect.left, rect.bottom - rect.top);
		if (pooledBitmap != null) {
			// inBitmap needs a mutable bitmap, so an immutable pooled one is recycled and a new
			// one made below.
			if (!pooledBitmap.isMutable()) {
				pooledBitmap.recycle();
			}
			else {
				// Cleared so pixels of the previous tile do not show through transparent areas.
				pooledBitmap.eraseColor(0);
				options.inBitmap = pooledBitmap;
				reusableBitmap = pooledBitmap;
			}
		}

		if (options.inBitmap == null) {
			reusableBitmap = Bitmap.createBitmap(rect.width() / inSampleSize, rect.height() / inSampleSize, Bitmap.Config.ARGB_8888);
			options.inBitmap = reusableBitmap;
		}

		Bitmap decodedBitmap = decoder.decodeRegion(rect, options);
		// decodeRegion can return its own bitmap when it cannot reuse the target; the target then
		// goes back to the pool.
		if (decodedBitmap != reusableBitmap && reusableBitmap != null) {
			pool.recycle(reusableBitmap);
		}

		return decodedBitmap;
	}

	/**
	 * Appends, without clearing the lists, the image and video collection URIs to search. From
	 * Android Q there is one pair per external volume name; earlier only the primary external
	 * collections are added.
	 */
	public static void getContentUris(ArrayList<Uri> imageUris, ArrayList<Uri> videoUris) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			for (String volumeName : MediaStore.getExternalVolumeNames(Globals.mApplicationContext)) {
				Uri imagesUri = MediaStore.Images.Media.getContentUri(volumeName);
				Uri videosUri = MediaStore.Video.Media.getContentUri(volumeName);
				imageUris.add(imagesUri);
				videoUris.add(videosUri);
			}
		}
		else {
			imageUris.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			videoUris.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		}
	}

	// black or white, whichever reads better on the given color
	public static int getContrastColor(int color) {
		// Uses the luminance weights 0.299, 0.587 and 0.114. Example: white gives darkness 0,
		// below 0.5, so black is returned; navy (0, 0, 128) gives 1 - 14.6/255 = 0.94, so white.
		int value;
		if (1.0 - (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255.0 < 0.5) {
			value = 0;
		}
		else {
			value = 255;
		}
		return Color.argb(255, value, value, value);
	}

	/**
	 * Divides by the display density: at density 2.0, 100 px is 50 dp.
	 */
	public static float getDipFromPixels(float pixels) {
		return pixels / Globals.mApplicationContext.getResources().getDisplayMetrics().density;
	}

	/**
	 * Passes the three rotation constants through and maps every other value, including mirrored
	 * ones and UNDEFINED, to ORIENTATION_NORMAL.
	 */
	public static int getExifInterfaceOrientation(int orientation) {
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				return ExifInterface.ORIENTATION_ROTATE_180;
			case ExifInterface.ORIENTATION_ROTATE_90:
				return ExifInterface.ORIENTATION_ROTATE_90;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return ExifInterface.ORIENTATION_ROTATE_270;
		}

		return ExifInterface.ORIENTATION_NORMAL;
	}

	/**
	 * Maps rotation tag values 1, 2 and 3 to the EXIF constants for 270, 180 and 90; 0 or any
	 * other value gives NORMAL.
	 */
	static int getExifOrientationFromHeifRotation(int rotation) {
		switch (rotation) {
			case 1:
				return ExifInterface.ORIENTATION_ROTATE_270;
			case 2:
				return ExifInterface.ORIENTATION_ROTATE_180;
			case 3:
				return ExifInterface.ORIENTATION_ROTATE_90;
		}

		return ExifInterface.ORIENTATION_NORMAL;
	}

	/**
	 * Returns the text after the last dot anywhere in the string, without the dot and in its
	 * original case: "photo.JPG" gives "JPG". No dot or a null path gives null; a trailing dot
	 * gives an empty string.
	 */
	public static String getExtension(String path) {
		if (path == null) {
			return null;
		}

		int dotIndex = path.lastIndexOf(".");
		if (dotIndex != -1) {
			return path.substring(dotIndex + 1, path.length());
		}

		return null;
	}

    //Returns 1 for images, 2 for videos and 0 for unknown files
    public static int getFileType(String path) {
        // Case-insensitive suffix test; a null path throws here. isSupportedExtension accepts
        // exactly the union of these two lists, so the two places must stay in step.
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return MyFileProvider.getUriFromPath(path, activity);
        } else {
            return Uri.fromFile(new File(path));
        }
    }

    /**
     * Builds a content URI through the FileProvider registered under the package name plus
     * ".provider"; a path outside its configured roots throws IllegalArgumentException and yields
     * null.
     */
    public static Uri getFileUriFinal(String path, Activity activity) {
        if (path == null) {
            return null;
        } else {
            try {
                return FileProvider.getUriForFile(activity, activity.getPackageName()+".provider", new File(path));
            } catch (IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Strips the last dot and what follows when that part holds no further dot: "a.tar.gz" gives
     * "a.tar", "name" and "name." stay as they are, and ".hidden" becomes empty.
     */
    public static String getFileWithoutExtension(String path) {
        return path.replaceFirst("[.][^.]+$", "");
    }

    /**
     * A random UUID name keeps each edit's output apart from earlier files in the temp folder.
     */
    public static String getFilenameInTempLocationForSaveEditedImage(String extension) {
        //this string is the location and file for output image when saving the edited image
        return Globals.getTempFolder() + "/" + UUID.randomUUID().toString() + "." + extension;
    }

    /**
     * Linear search by exact mFolderPath equality; returns the first match or null.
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

    /**
     * Picks the folder painter from the folders view style, or from the nested-folders style when
     * the view is a ListOfFoldersAndImagesView. Styles 1, 2, 3 and 6 are mapped; any other value
     * leaves painter null. Inside MainFragmentActivity the painter is flagged as picking when the
     * activity runs in a pick mode.
     */
    public static BasePainter getFoldersPainter(ListOfSomethingView view, Context context) {
        BasePainter painter = null;
        int painterType = Globals.foldersViewStyle;
        if (view instanceof ListOfFoldersAndImagesView) {
            painterType = Globals.nestedFoldersViewStyle;
        }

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
            painter.mIsPicking = (((MainFragmentActivity) context).mPickIntentMode != BaseActivity.PICK_INTENT_NO);
        }
        return painter;
    }

    /**
     * Chooses the plural form: separate strings for 1 and 2, and the multiple form for every other
     * count, 0 included.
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
     * Formats a millisecond timestamp with the device's date and time formats, joined by a space.
     */
    public static String getFormattedDate(long timestamp) {
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(Globals.mApplicationContext);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(Globals.mApplicationContext);

        return dateFormat.format(timestamp) + " " + timeFormat.format(timestamp);
    }

    /**
     * Animation length in ms by the speed setting: 1 gives 600, 3 gives 350, 4 gives 200, and 2 or
     * any other value 450; loadDefaultSharedPreferences defaults the setting to 3.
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
     * Picks the GPS directory with the most tags; on a tie the earlier one stays, and with none
     * the result is null.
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
     * Swipe length in ms by the same speed setting: 1 gives 1000, 3 gives 450, 4 gives 300,
     * anything else 600.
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

    /**
     * Uses the view style saved for folderId and deviceId when the database has one, else the
     * global images style. 7 gives mosaic, 4 grid, 5 list; any other value returns null.
     */
    public static BasePainter getImagesPainter(ListOfSomethingView view, int folderId, String deviceId, Context context) {
        BasePainter painter = null;
        int imagesViewStyle = Globals.imagesViewStyle;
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
     * Doubles the sample size until the halved image is strictly smaller than the target on both
     * sides and under the budget of 8 bytes per pixel against min(75,000,000, free heap). Example:
     * 4000x3000 toward 1080x1920 gives 2000x1500 (2), then 1000x750 (4), which fits, so 4. The
     * loop ends once the value passes 256, so 512 is the largest result.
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

            if (inSampleSize > 256)//cap the sample size
                break;
        }//endwhile
        return inSampleSize;
    }

    public static InputStream getInputStream(String path) throws FileNotFoundException {
        Uri uri = null;
        try {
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
            Globals.mExtendedDebugData = "path= " + path + ", uri = " + (uri != null ? uri.toString() : "uri = null") + e.getMessage();
            throw e;
        }

    }

    /**
     * Items without a recycle-bin UUID are skipped, so the result can be shorter than the input.
     */
    public static ArrayList<String> getListOfRecycleBinUuids(ArrayList<ImageAdapterItem> itemsToDelete) {
        ArrayList<String> result = new ArrayList<String>();
        for (ImageAdapterItem imageAdapterItem : itemsToDelete) {
            if (imageAdapterItem.recycleBinUuid != null)
                result.add(imageAdapterItem.recycleBinUuid);
        }//endfor
        return result;
    }

    /**
     * Looks up the _ID of the row with this DATA path in mediaBaseUri. Returns -1 when the
     * provider gives no cursor and 0 when no row matches.
     */
    public static long getMediaItemIdFromProvider(Uri mediaBaseUri, Context context, String path) {
        String[] columns = new String[] { BaseColumns._ID, MediaStore.MediaColumns.DATA };
        long imageId = 0L;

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
        // A new format groups thousands and shows up to two decimals; a passed-in format is used
        // as it is.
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
        // 104857.6 bytes is 0.1 MB: larger sizes print in MB, smaller ones in KB. Example:
        // 2,500,000 bytes give "2.38 MB"; 52,428 bytes give "51.2 KB".
        if (size > 104857.6F) {
            stringBuilder.append(decimalFormat.format(size / (1024 * 1024))).append(" MB");
        } else {
            stringBuilder.append(decimalFormat.format(size / 1024)).append(" KB");
        }//endif

        if (addSizeInBytesToInput) {
            //Add size in bytes
            stringBuilder.append(" (").append(decimalFormat.format(bytes)).append(" bytes").append(")");
        }

        // Resolution is inserted at the front in reverse order (", " first, then height, " x ",
        // width), giving for example "4000 x 3000, 2.38 MB, 12 MP".
        if (width > 0 && height > 0) {
            //Get resolution and add to string
            if (stringBuilder.length() != 0)
                stringBuilder.insert(0, ", ");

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

    /**
     * Returns filled metadata for image types only; videos, unknown types and thrown exceptions
     * give null. readMetadata catches its own errors, so a corrupt image still returns an object,
     * mostly empty, rather than null.
     */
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

    /**
     * Midpoint of the first two pointers, truncated to int; null unless exactly two pointers are
     * down.
     */
    public static Point getMiddlePoint(MotionEvent event) {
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

    /**
     * Looks up by the URI's path; a null URI gives null.
     */
    public static String getMimeType(Uri uri) {
        if (uri == null) {
            return null;
        }
        return getMimeType(uri.getPath());
    }

    /**
     * MIME type from the lowercased extension through MimeTypeMap. A null input gives "" but an
     * empty one gives null; unknown extensions give null, except MTS, which gets a fixed type.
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
     * Month names for 1 to 12, not 0-based like Calendar.MONTH; any other value gives an empty
     * string.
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

    /**
     * Returns the navigation bar's size by comparing usable and real display sizes. A bar on the
     * side gives (real width - usable width, usable height); a bar at the bottom gives (usable
     * width, real height - usable height - status bar height); no difference gives (0, 0).
     */
    static Point getNavigationBarPoint(Activity activity){
        final Rect rect1 = new Rect();
        final Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect1);
        int statusBarHeight = rect1.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

        // The status bar height used below comes from the system dimension, replacing the value
        // taken from the visible frame.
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
            Point landNav = new Point(usablePoint.x, realPoint.y - usablePoint.y - statusBarHeight);
            return landNav;
        }

        else
            return new Point();
    }

    /**
     * Returns the bar's height only when it is wider than tall, as a bottom bar is; otherwise 0.
     * Example: real 1080x2400, usable 1080x2200 and status bar 80 give (1080, 120), so 120; a side
     * bar of (200, 1080) returns 0.
     */
    public static int getNavigationBarSize(Activity activity){
        Point navigationBarPoint = getNavigationBarPoint(activity);
        if(navigationBarPoint.y < navigationBarPoint.x)
            return navigationBarPoint.y;
        else
            return 0;
    }

    /**
     * Adds one rotate step to an EXIF orientation: ROTATE_RIGHT adds 90 degrees, ROTATE_180 adds
     * 180 and ROTATE_LEFT subtracts 90, wrapping at 360. Example: ROTATE_90 plus ROTATE_RIGHT
     * gives ROTATE_180; ROTATE_270 plus ROTATE_RIGHT gives NORMAL. UNDEFINED counts as NORMAL, and
     * mirrored orientations reset to NORMAL.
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
     * Builds the summary from the non-zero counts in the order photos, videos, folders, each
     * followed by its plural-form string and separated by ", "; for example 3 photos and 1 folder
     * give "3 " plus the photos string, ", 1 " and the one-folder string. Returns null when all
     * three counts are zero or less.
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

    /**
     * Builds an ACTION_EDIT intent for a path or content URI. The MIME type comes from the
     * extension and falls back to the resolver's type for the URI. The URI is both the data and
     * EXTRA_STREAM, and addIntentFlags grants the editor access to it.
     */
    public static Intent getOneImageEditIntent(String imagePath, Activity activity) {
        Intent getEditPhotoIntent = new Intent(Intent.ACTION_EDIT);
        Uri uri = FolderPermissionsHelper.getUriFromPathOrUri(imagePath, activity);
        String mimeType = getMimeType(imagePath);
        if (mimeType == null)
            mimeType = activity.getContentResolver().getType(uri);
        getEditPhotoIntent.setDataAndType(uri, mimeType);
        getEditPhotoIntent.putExtra("scale", true);
        getEditPhotoIntent.putExtra("noFaceDetection", true);
        addIntentFlags(getEditPhotoIntent);
        getEditPhotoIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return getEditPhotoIntent;
    }

    /**
     * Same URI and MIME resolution as the edit intent, for ACTION_SEND with the URI in
     * EXTRA_STREAM.
     */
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
     * Same mapping as getExifInterfaceOrientation: rotation constants pass through, everything
     * else becomes NORMAL.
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
     * Reads the MediaStore orientation for a just-saved file. Returns ORIENTATION_NORMAL when the
     * path has no row, ORIENTATION_UNDEFINED when the query gives no cursor, -1 when the row count
     * is not 1, and otherwise the column value as stored, in degrees, which
     * getOrientationFromMediaStoreOrientation turns into an EXIF constant.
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

    /**
     * Degrees 90, 180 and 270 map to EXIF constants; 0 and every other value give NORMAL.
     */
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

    /**
     * Chooses a new file beside the one behind a MediaStore URI: name~(1).ext, then ~(2) and so on
     * while each exists; once ~(101) also exists, a random UUID name is used. Returns null when
     * the URI has no path or the path has no parent folder.
     */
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
        // The trailing slash stops a sibling folder whose name merely begins with the same text
        // from matching.
        String path = officialDownloads.getAbsolutePath() + "/";
        for (String pathToBeMoved : paths) {
            if (pathToBeMoved.startsWith(path))
                result.add(pathToBeMoved);
        }//endfor

        return result;
    }

    /**
     * Paths in the same order as the selected items.
     */
    public static ArrayList<String> getPathsFromImageAdapterItems(ArrayList<ImageAdapterItem> imagesSelected) {
        ArrayList<String> result = new ArrayList<>();
        for (ImageAdapterItem imageAdapterItem : imagesSelected) {
            result.add(imageAdapterItem.imagePath);
        }//endfor
        return result;
    }

    /**
     * Android 13 and later need the media read permissions for images and video; older versions
     * need read storage under scoped storage and write storage otherwise.
     */
    public static String[] getPermissionsToRequest() {
        String[] permissionsToRequest = new String[]{};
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


    /**
     * Resolves a string resource through the application context, so it can run without an
     * activity.
     */
    public static String getString(int stringId) {
        return Globals.mApplicationContext.getResources().getString(stringId);
    }

    /**
     * Joins ISO, focal length, exposure bias, f-number and exposure time, skipping missing ones.
     * Example: ISO 100, focal length 26.0, f-number 1.8 and exposure "1/120" give "ISO-100, 26mm,
     * f/1.8, 1/120s"; a focal length of 4.25 prints as "4.25mm".
     */
    public static String getPhotoInfoLine(MetadataInformation mdi) {
        String fullPhotoInfoStr = "";
        fullPhotoInfoStr = addCommaAndString(fullPhotoInfoStr, (mdi.isoEquivalent == null) ? "" : "ISO-" + Integer.toString(mdi.isoEquivalent));
        if (mdi.focalLength != null) {
            String focalLengthStr = mdi.focalLength.longValue() == mdi.focalLength ? String.format("%d", mdi.focalLength.longValue()) : String.format("%s", mdi.focalLength);
            fullPhotoInfoStr = addCommaAndString(fullPhotoInfoStr, (mdi.focalLength == null) ? "" : focalLengthStr + "mm");
        }
        fullPhotoInfoStr = addCommaAndString(fullPhotoInfoStr, (mdi.exposureBiasStr == null) ? "" : mdi.exposureBiasStr + "eV");
        fullPhotoInfoStr = addCommaAndString(fullPhotoInfoStr, (mdi.fNumber == null) ? "" : "f/" + mdi.fNumber);
        fullPhotoInfoStr = addCommaAndString(fullPhotoInfoStr, (mdi.exposureTimeStr == null) ? "" : mdi.exposureTimeStr + "s");
        return fullPhotoInfoStr;
    }

    /**
     * Plural form for photo counts: 1 and 2 have their own strings; 0, negatives and 3 or more use
     * the multiple form.
     */
    public static String getPhotosString(int size) {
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

    /**
     * Multiplies by the display density: 10 dp at density 2.75 is 27.5 px.
     */
    public static float getPixelsFromDip(float dip) {
        return getPixelsFromDip(dip, Globals.mApplicationContext);
    }

    private static float getPixelsFromDip(float dip, Context context) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (dip * scale);
    }

    /**
     * Builds the cache-folder file for a preview from the path's hashCode with a .jpg suffix; the
     * shared GFStringBuilder stays locked while it is filled and copied into a String.
     */
    public static File getPreviewFile(String filename) {
        int hashcode = filename.hashCode();
        synchronized(GFStringBuilder.instance()) {
            GFStringBuilder.format("%%.jpg").eat(Globals.getCacheFolder()).eat(hashcode);
            return new File(new String(GFStringBuilder.instance().get(), 0, GFStringBuilder.instance().length()));
        }
    }

    /**
     * Returns the DATA column of the first row for a MediaStore URI. A null cursor, no row, or a
     * provider without that column (IllegalArgumentException) gives null; the cursor is closed on
     * every path out.
     */
    public static String getRealPathFromMediaStoreURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null)
                return null;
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
     * Returns the file path from DATA when the provider has one, else the DISPLAY_NAME; null when
     * the query gives no row or neither column has a value.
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

    /**
     * Full display size including system bars, the counterpart of getAppUsableScreenSize.
     */
    static Point getRealScreenSize(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        return  screenSize;
    }

    /**
     * The bin file name is the UUID plus the original extension, appended directly to the
     * recycle-bin folder string, so that string must end with a separator. Example: UUID u and
     * "/x/a.jpg" give the folder followed by "u.jpg".
     */
    public static String getRecycleBinFilePath(String recycleBinUuid, String originalPath) {
        String originalExtension = getExtension(originalPath);
        String recycleBinFilePath = Globals.getRecycleBinFolder() + recycleBinUuid + "." + originalExtension;
        return recycleBinFilePath;
    }

    /**
     * Rotation of the matrix in degrees from its skew-x and scale-x entries: after postRotate(90)
     * they are -1 and 0, and -atan2(-1, 0) gives 90. Uses the shared matrixValues buffer.
     */
    public static float getRotation(Matrix matrix) {
        matrix.getValues(matrixValues);
        float rotation = (float) -(Math.atan2(matrixValues[1], matrixValues[0]) * (180 / Math.PI));
        return rotation;
    }

    /**
     * Maps a rotate step to the EXIF orientation it produces from an upright image.
     */
    public static int getRotationByRotateType(Globals.RotateType rotateType) {
        int newRotation = ExifInterface.ORIENTATION_NORMAL;
        switch (rotateType) {
            case ROTATE_RIGHT:
                newRotation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case ROTATE_LEFT:
                newRotation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            case ROTATE_180:
                newRotation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
        }
        return  newRotation;
    }

    /**
     * Maps an int angle to an EXIF constant; with int input the windows match only 90, 180, -90
     * and -180 exactly. -90 gives ROTATE_270, -180 gives ROTATE_180, and any other angle NORMAL.
     */
    public static int getRotationInDegrees(int rotation) {
        int newRotation = ExifInterface.ORIENTATION_NORMAL;
        if (rotation > 89 && rotation < 91)
            newRotation = ExifInterface.ORIENTATION_ROTATE_90;
        else if (rotation > 179 && rotation < 181)
            newRotation = ExifInterface.ORIENTATION_ROTATE_180;
        else if (rotation < -89 && rotation > -91)
            newRotation = ExifInterface.ORIENTATION_ROTATE_270;
        else if (rotation < -179 && rotation > -181)
            newRotation = ExifInterface.ORIENTATION_ROTATE_180;

        return newRotation;
    }

    /**
     * Thumbnail side length in pixels: the thumbnail size setting times 100, so a setting of 3
     * means 300 px.
     */
    public static int getSavedThumbsSize() {
        return Globals.mThumbnailDatabaseSize * 100;
    }

    /**
     * Uniform scale of the matrix as sqrt(scaleX^2 + skewY^2), which stays s after a rotation:
     * scale 2 turned 90 degrees has entries 0 and 2, giving 2.
     */
    public static float getScale(Matrix matrix) {
        matrix.getValues(matrixValues);
        float x = matrixValues[Matrix.MSCALE_X];
        float y = matrixValues[Matrix.MSKEW_Y];
        float scale = (float) Math.sqrt(x * x + y * y);
        return scale;
    }

    /**
     * Comma-joined list: [1, 2, 3] gives "1,2,3"; an empty list gives "".
     */
    public static String getSeparatedIdsString(ArrayList<Integer> list) {
        String seperator = ",";
        StringBuilder sb = new StringBuilder();
        for(Integer item : list) {
            sb.append(item);
            sb.append(seperator);
        }
        String string = sb.length() > 0 ? sb.substring(0, sb.length() - seperator.length()) : "";
        return string;
    }

    public static String getSeparatedString(ArrayList<String> arrayList, String seperator) {
        return getSeparatedString(arrayList, seperator, null);
    }

    /**
     * Joins the strings with seperator, wrapping each in quote when quote is not null: ["a", "b"]
     * with "," and "'" give "'a','b'". The list's monitor is held during the loop, so writers that
     * lock the same list wait. The trailing seperator is cut off by its length.
     */
    public static String getSeparatedString(ArrayList<String> arrayList, String seperator, String quote) {
        StringBuilder sb = new StringBuilder();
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
        String string = sb.length() > 0 ? sb.substring(0, sb.length() - seperator.length()) : "";
        return string;
    }

    /**
     * Same 0.1 MB threshold as getMediaSizeString: above 104,857.6 bytes the size prints in MB,
     * otherwise in KB, both through df.
     */
    public static String getSizeNotInBytes(long size, DecimalFormat df) {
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

    /**
     * Reads the platform status_bar_height dimension; 0 when the resource is not found.
     */
    public static int getStatusBarHeight(Activity a) {
        int statusBarHeight = 0;
        int resourceId = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = a.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Spring stiffness by speed setting: 1 gives 200, 2 gives 400, 4 gives 1600, and 3 or any
     * other value 800, doubling per step.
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

    /**
     * A 1x1 fully transparent ARGB_8888 bitmap.
     */
    public static Bitmap getTransparentPixel() {
        Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, Color.TRANSPARENT);
        return bmp;
    }

    /** Determine the space between the first two fingers */
    public static double getTwoFingerSpacing(MotionEvent event) {
        // Any pointer count other than two returns -1.
        if (event.getPointerCount() != 2)
            return -1;
        double distance = getSpacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        return distance;
    }

    /**
     * Treats each entry of selectedPaths as a recycle-bin UUID, looks it up among the bin's
     * database items and returns that item's originalPath, in input order with duplicates kept.
     * Every entry must be a UUID present in the bin.
     */
    public static ArrayList<String> getUniqueTargetFoldersForSelectedRecycleBinItems(ArrayList<String> selectedPaths){
        ArrayList<ImageAdapterItem> allImages = Globals.mDatabaseWrapper.loadRecycleBinItems();
        Map<String, ImageAdapterItem> allImagesHashMap = new HashMap<>();
        for (ImageAdapterItem imageAdapterItem : allImages) {
            allImagesHashMap.put(imageAdapterItem.recycleBinUuid, imageAdapterItem);
        }

        ArrayList<String> targetFolders = new ArrayList<>();
        for (String path : selectedPaths) {
            ImageAdapterItem imageAdapterItem = allImagesHashMap.get(path);

            targetFolders.add(allImagesHashMap.get(path).originalPath);
        }
        return targetFolders;
    }

    /**
     * MediaStore URIs for the paths inside the public Downloads folder; paths elsewhere or without
     * a MediaStore row are left out.
     */
    public static ArrayList<Uri> getUrisFromDownloadsFolders(ArrayList<String> filePaths) {
        ArrayList<Uri> uris = new ArrayList<>();
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (externalStoragePublicDirectory == null)
            return uris;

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

    /**
     * Grabs a frame 2 seconds into the video, or at its end when it is shorter: the millisecond
     * duration is turned into microseconds and capped at 2,000,000, so a 1.5 s video gives
     * 1,500,000. Content URIs go through the persisted-permission URI. A missing duration or any
     * runtime error leaves the result null; the retriever is released on every path out.
     */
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
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);      // duration of video in ms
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

    /**
     * Reads width and height from the video's metadata; (0, 0) when they cannot be read.
     */
    public static Point getVideoResolution(String videoPath) {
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

    /**
     * Plural form for video counts: 1 and 2 have their own strings; 0, negatives and 3 or more use
     * the multiple form.
     */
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
     * Subtracts displayH_Narrow from the X translation for ROTATE_90 and ROTATE_180; other
     * orientations return it unchanged.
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
     * Subtracts displayW_Wide from the Y translation for ROTATE_270 and ROTATE_180; other
     * orientations return it unchanged.
     */
    public static float getYTransFixedAfterRotation(int rotation, Matrix matrix, float displayW_Wide) {
        float yTrans = getYTrans(matrix);
        if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            yTrans -= displayW_Wide;
        }
        if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
            yTrans -= displayW_Wide;
        }
        return yTrans;
    }

    /**
     * True when every permission is granted; a null context, a null array or an empty array also
     * give true.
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

    /**
     * True on versions before Jelly Bean MR1, on the one device model named in the check, or when
     * the current user's serial number is 0; false when the user service is unavailable.
     */
    public static boolean isCurrentUserDeviceOwner(Context context) {
        if (!CommonFunctions.supports(Build.VERSION_CODES.JELLY_BEAN_MR1) || "Nexus 10".equals(Build.MODEL))
            return true;
        UserHandle userHandle = android.os.Process.myUserHandle();
        UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
        if (um != null) {
            long serialno = um.getSerialNumberForUser(userHandle);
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
     * Expects a path already lowercased by the caller.
     */
    public static boolean isHeicImage(String fullPathLowCase) {
        return (fullPathLowCase.endsWith(".heif") || fullPathLowCase.endsWith(".heic"));
    }

    /**
     * Decides whether a media path lies below a .nomedia folder inside its deepest included
     * folder. A path under no included folder, or whose deepest excluded prefix is at least as
     * long, returns false. Otherwise each folder from the path itself up to the included folder is
     * checked, against nomediaFoldersPaths when that list is given, else on disk. Example:
     * included /sdcard/, file /sdcard/DCIM/x/a.jpg and a .nomedia in /sdcard/DCIM/x give true.
     */
    public static boolean isImageInHiddenFolder(String fullPath, ArrayList<DatabaseCreator.TableIncludedExcludedFolder> includedFoldersFullPaths, ArrayList<DatabaseCreator.TableIncludedExcludedFolder> excludedFoldersFullPaths, ArrayList<String> nomediaFoldersPaths) {
        if (fullPath == null)
            return false;
        if (fullPath.equals(""))
            return false;

        String deepestIncludedPath = null;
        String deepestExcludedPath = null;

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
        if (deepestExcludedPath != null && deepestExcludedPath.length() >= deepestIncludedPath.length())
            return false;                   // if fullPath is inside an excluded folder deeper in the folder tree than the included folder

        File includedFolder = new File(deepestIncludedPath);
        File currentFolder = new File(fullPath);
        // The walk stops at the included folder's length, so a .nomedia in the included folder
        // itself or above it is not seen.
        while (currentFolder.getAbsolutePath().length() > includedFolder.getAbsolutePath().length()) {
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

    /**
     * Case-insensitive .jpg/.jpeg suffix test; a null path throws.
     */
    public static boolean isJPGFileType(String path) {
        String pathLowerCase = path.toLowerCase();
        return pathLowerCase.endsWith(".jpeg") || pathLowerCase.endsWith(".jpg");
    }

    /**
     * Finds LongTaskService among running services by its full class name, so moving or renaming
     * that class must update this string.
     */
    public static boolean isLongTaskServiceRunning(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.dordavio.quicksimplegallery.services.LongTaskService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the app's first install time is earlier than the fixed cutoff set on the calendar
     * in the default time zone; false when the package info cannot be read.
     */
    public static boolean isOriginalProVersion() {
        try {
            long installed;
            installed = Globals.mApplicationContext.getPackageManager().getPackageInfo(Globals.mApplicationContext.getPackageName(), 0).firstInstallTime;
            Calendar c = Calendar.getInstance();
            c.set(2022, 5, 7, 0, 0);        // 7 June 2022
            return installed < c.getTime().getTime();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes an extension without the dot, in any case.
     */
    static boolean isRegionDecoderSupportedExtension(String extension) {
        if (extension == null)
            return  false;
        extension = extension.toLowerCase();
        return extension.equals("jpg") || extension.equals("png") || extension.equals("bmp") || extension.equals("jpeg") || extension.equals("webp") || extension.equals("heic") || extension.equals("heif");
    }

    /**
     * Same day when era, year and day of year all match.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null)
            return false;
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Same month when era, year and month all match.
     */
    public static boolean isSameMonth(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null)
            return false;
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
    }

    /**
     * Same week when era, year and WEEK_OF_YEAR all match.
     */
    public static boolean isSameWeek(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null)
            return false;
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR));
    }

    /**
     * Same year when era and year match.
     */
    public static boolean isSameYear(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null)
            return false;
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }

    /**
     * Case-insensitive test against the same image and video extensions getFileType recognises;
     * unlike getFileType, null gives false.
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

    /**
     * Loads the app's own preference file into Globals once per process; later calls do nothing
     * because preferencesLoaded stays true. Each key falls back to the current Globals value, and
     * several keys differ from the field names (imagesDefaultSortType for imagesSortType, for
     * example), so savePreferences must keep the same keys. It reads more keys than
     * savePreferences writes.
     */
    public static void loadPreferences() {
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
            Globals.lastRecycleBinClearDate = preferences.getLong("lastClearRecycleBinDate", 0);
            Globals.firstRunDate = preferences.getLong("firstRunDate", Globals.firstRunDate);
            Globals.lastUsedTab = preferences.getInt("lastUsedTab", Globals.lastUsedTab);
            Globals.showInfoPanel = preferences.getBoolean("showInfoPanel", Globals.showInfoPanel);
            Globals.lastShowedWhatsNewDialogBuildNumber = preferences.getInt("lastShowedWhatsNewDialogBuildNumber", Globals.lastShowedWhatsNewDialogBuildNumber);
            Globals.customBrightnessValue = preferences.getFloat("customBrightnessValue", Globals.customBrightnessValue);
            Globals.lastBatchRenamePattern = preferences.getString("lastBatchRenamePattern", Globals.lastBatchRenamePattern);
            Globals.lastTimeCheckedServerMessage = preferences.getLong("lastTimeCheckedServerMessage", 0);
            Globals.removeDuplicatedFolders = preferences.getBoolean("removeDuplicatedFolders", true);
            Globals.lastTimeOnAppOpenAdShowed = preferences.getLong("lastTimeOnAppOpenedAdShowed", Globals.lastTimeOnAppOpenAdShowed);
            Globals.lastTimeAppWillBeFreeMessageShowed = preferences.getLong("lastTimeAppWillBeFreeMessageShowed", Globals.lastTimeAppWillBeFreeMessageShowed);
            // The filter's JSON string is read here and parsed last, after every other key is in
            // place.
            Globals.mMediaFilter.mJSONString = preferences.getString("mediaFilterJSON", null);
            Globals.previousRunWasWithVersion = preferences.getLong("previousRunWasWithVersion", 0);
            Globals.receivedPermissionAtLeastOnce = preferences.getBoolean("receivedPermissionAtLeastOnce", Globals.receivedPermissionAtLeastOnce);
            Globals.mMediaFilter.parseJSONString();
        }
        Globals.preferencesLoaded = true;
    }

    /**
     * Reads the settings-screen values from the default preferences on every call. List-type
     * settings are stored as strings and parsed with Integer.parseInt; the recycle-bin and
     * rotation settings keep their previous value on a bad string, while the others let
     * NumberFormatException reach the caller.
     */
    public static void loadDefaultSharedPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Globals.mApplicationContext);

        Globals.maximumBrightness = preferences.getBoolean("maximumBrightness", Globals.maximumBrightness);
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
        // The default 3 is the speed for which the duration helpers give 350 ms and 450 ms and the
        // stiffness helper 800.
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

    /**
     * Rebuilds the don't-ask-again map from keys DONT_ASK_1 and DONT_ASK_2, defaulting to false;
     * saveDontAskAgainPreferences writes "DONT_ASK_" plus each map key, so only keys 1 and 2 come
     * back after a restart.
     */
    public static void loadDontAskAgainPreferences() {
        Globals.mDontAskAgainHashMap.clear();
        SharedPreferences preferences = Globals.mApplicationContext.getSharedPreferences("dontAskAgainPreferences", Context.MODE_PRIVATE);
        boolean value = preferences.getBoolean("DONT_ASK_1", false);
        Globals.mDontAskAgainHashMap.put(1, value);
        value = preferences.getBoolean("DONT_ASK_2", false);
        Globals.mDontAskAgainHashMap.put(2, value);
    }

    /**
     * Lists the direct subfolders of path into resultFolders, which may be null, and appends the
     * scanner's images for path to resultImages, which must not be null. Plain files in the
     * listing are ignored, since images come from Globals.mFolderScannerData.
     */
    public static void loadFolderData(String path, ArrayList<FolderAdapterItem> resultFolders, ArrayList<ImageAdapterItem> resultImages, LoadingExplorerDataProgressListener progressListener) {
        File folder = new File(path);
        int index = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            int totalSize = files.length;
            for (File f : files) {
                index++;
                // Progress every 50 entries: a folder with 120 entries reports at 50 and 100 only.
                if (progressListener != null && index % 50 == 0) {
                    progressListener.onProgressChanges(index, totalSize);
                }
                if (f.isDirectory()) {
                    // Folders holding a .nomedia file are left out only while followNomediaFile is
                    // set; otherwise every subfolder is listed.
                    if (!Globals.followNomediaFile || !(new File(f, ".nomedia")).exists()) {
                        if (resultFolders != null) {
                            FolderAdapterItem fi = new FolderAdapterItem(f);
                            resultFolders.add(fi);
                        }
                    }
                }
            }
        }

        resultImages.addAll(Globals.mFolderScannerData.getImagesForFolder(path));
    }

    public static boolean mayShowAds() {
        return true;
    }

    /**
     * Move images to recycle bin using MediaStore.
     *
     * @param paths List of selected images
     */
    public static void moveImagesToRecycleBinUsingMediaStore(ArrayList<String> paths) {
        Intent intent = new Intent(Globals.mApplicationContext, LongTaskService.class);
        Bundle bundle = new Bundle();
        // TASK_MOVE_TO_RECYCLE_BIN_USING_MEDIA_STORE selects the MediaStore path. The SAF variant below
        // is identical except for TASK_MOVE_TO_RECYCLE_BIN, so the task type alone decides which path runs.
        bundle.putInt("taskType", LongTaskService.TASK_MOVE_TO_RECYCLE_BIN_USING_MEDIA_STORE);
        bundle.putStringArrayList("selectedImages", paths);
        intent.putExtras(bundle);

        Globals.mApplicationContext.startService(intent);
    }

    public static void moveImagesToRecycleBinUsingSAF(ArrayList<String> paths) {
        Intent intent = new Intent(Globals.mApplicationContext, LongTaskService.class);
        Bundle bundle = new Bundle();
        // TASK_MOVE_TO_RECYCLE_BIN selects the SAF path. The bundle keys match the MediaStore variant above.
        bundle.putInt("taskType", LongTaskService.TASK_MOVE_TO_RECYCLE_BIN);
        bundle.putStringArrayList("selectedImages", paths);
        intent.putExtras(bundle);

        Globals.mApplicationContext.startService(intent);
    }


    /**
     * Shows the featured-features dialog for feature version 1 under the shared
     * "customizable_dialog" tag.
     */
    public static void openFeaturedFeaturesDialog(FragmentManager fm){
        final int featuredFeaturesVersion = 1;
        FeaturedFeaturesFragmentDialog fragment = (FeaturedFeaturesFragmentDialog) FeaturedFeaturesFragmentDialog.newInstance("Version 1.30", featuredFeaturesVersion);

        fragment.show(fm, "customizable_dialog");
    }

    //Delegate to MediaScanner
    public static void notifyMediaScannerToRescanFile(String path){
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
        Globals.mApplicationContext.sendBroadcast(intent);
    }

    /**
     * Copies the list into an array and asks MediaScannerConnection to scan it; null MIME types
     * let the scanner infer them, and no completion callback is registered. Null or empty input
     * does nothing.
     */
    public static void notifyMediaScannerToRescanFiles(ArrayList<String> files){
        if (files == null || files.size() == 0)
            return;

        int i = 0;
        String[] filesArray = new String[files.size()];
        for (String string: files){
            filesArray[i] = string;
            i++;
        }

        MediaScannerConnection.scanFile(Globals.mApplicationContext, filesArray, null, null);
    }

    /**
     * Handles request code 13 from askForWriteExternalStoragePermissions and ignores every other
     * code. Only the first grant result is checked. On success the flag is saved and the folder
     * scanner restarted to reload; on denial an explanation dialog appears once per process and
     * asks again when confirmed or dismissed.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  final Activity activity, final FragmentManager fragmentManager) {
        switch (requestCode) {
            case 13: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Globals.receivedPermissionAtLeastOnce = true;
                    PreferencesManager.saveReceivedPermissionAtLeastOnceToPreferences(activity, true);
                    Globals.mFolderScannerData.restartFolderScannerService(Globals.ReloadFolderDataType.rfdReloadAlways);
                } else {
                    if (mAlreadyAskedForWritePermission) {
                        return;
                    }
                    mAlreadyAskedForWritePermission = true;

                    try {
                        final CustomizableDialogFragment fragment = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(R.string.general_permissionDenied, R.string.general_errorPermissionToReadFoldersNeeded);

                        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                askForWriteExternalStoragePermissions(activity);
                            }
                        });

                        fragment.addPositiveButton(R.string.general_ok, new DialogButtonClickedProcessor() {
                            @Override
                            public void onButtonClick() {
                                askForWriteExternalStoragePermissions(activity);
                                fragment.dismiss();
                            }
                        });

                        fragment.show(fragmentManager, "customizable_dialog");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return;
            }

            default: {
                return;
            }
        }
    }

    /**
     * Opens a video in an external player: local paths become a shareable file URI, content URIs
     * go through the persisted-permission URI, the MIME type comes from the extension, and
     * addIntentFlags grants read access. Any failure, including no app that plays it, shows the
     * no-app toast.
     */
    public static void openLocalVideo(Activity activity, ImageAdapterItem item){
        if (item == null)
            return;

        try {
            String mediaPath = item.imagePath;
            Uri fileUri;

            if (!isFromCustomUri(mediaPath))
            {
                fileUri = getFileUri(mediaPath, item, activity);
            } else
            {
                Uri customUri = Uri.parse(mediaPath);

                fileUri = FolderPermissionsHelper.getUriWithPermissionForUri(customUri);
            }

            String mimeType = getMimeType(mediaPath);

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(fileUri, mimeType);

            addIntentFlags(intent);

            activity.startActivity(intent);
        } catch(Exception ex) {
                Toast.makeText(activity,
                                        Globals.mApplicationContext.getResources().getString(R.string.general_noAppToPlayVideo),
                                        Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    /**
     * Opens Play Store to see application details
     */
    public static void openPlayStore(Activity activity) {
        final String appPackageName = activity.getApplicationContext().getPackageName();// getPackageName() from Context or Activity object
        openPlayStore(activity, appPackageName);
    }

    public static void openPlayStore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Creates an InAppPurchase for this activity and starts its purchase flow.
     */
    public static void openPurchaseApp(Activity activity) {
        InAppPurchase iap = new InAppPurchase(activity);

        iap.performPurchaseFlow();
    }

    /**
     * Shows the rename dialog through the platform fragment manager; on success the item's path
     * and name are updated in place, so lists holding that item show the new name.
     */
    public static void openRenameImageDialog(final ImageAdapterItem image,
                                             Activity activity) {
        if (image == null)
            return;

        RenameImageDialogFragment renameDialog =
                RenameImageDialogFragment.newInstance(image.imagePath);

        renameDialog.setOnDialogClosedListener(new RenameImageDialogFragment.RenameDialogListener() {
            @Override
            public void onFileRenamed(String oldPath, String newPath) {
                image.imagePath = newPath;
                File newFile = new File(newPath);
                image.imageName = newFile.getName();
            }

            @Override
            public void onDialogClosed(String newPath) {
            }
        });

        android.app.FragmentManager fm = activity.getFragmentManager();

        renameDialog.show(fm, "renameDialog");
    }

    /**
     * Copies one EXIF directory into metadata. parseMetadata calls it for every SubIFD directory
     * and then every IFD0 directory, so fields assigned without a null check (orientation, make,
     * model, exposure, shutter, lens, modes, flash, ISO, colour space, scene) keep the last
     * directory's value. Description and the DATETIME date fill only empty slots; dateDigitized
     * and the numeric focal length are set once.
     */
    static void parseExifDirectory(ExifDirectoryBase directory,
                                           MetadataInformation metadata, TimeZone localTimeZone){
        if (directory == null)
            return;

        if (metadata.description.size() == 0) {
            if (directory.containsTag(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION)) {
                metadata.description.add(directory.getString(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION));
            }
        }
        if (metadata.datePhotoTaken == null) {
            if (directory.containsTag(ExifDirectoryBase.TAG_DATETIME)) {
                metadata.datePhotoTaken = directory.getDate(ExifDirectoryBase.TAG_DATETIME, localTimeZone);
            }
        }

        // An orientation tag overwrites any earlier value, including a HEIF rotation; without one,
        // an unset 0 becomes NORMAL.
        if (directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
            metadata.orientation = directory.getInteger(ExifIFD0Directory.TAG_ORIENTATION);
        } else {
            if (metadata.orientation == 0) //not initialized
                metadata.orientation = ExifInterface.ORIENTATION_NORMAL; //1 equals "no rotation"
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_MODEL)) {
            metadata.cameraModel = directory.getString(ExifIFD0Directory.TAG_MODEL);

            if (metadata.cameraModel != null) {
                metadata.cameraModel = metadata.cameraModel.trim();
            }
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_MAKE)) {
            metadata.cameraMake = directory.getString(ExifIFD0Directory.TAG_MAKE);

            if (metadata.cameraMake != null) {
                metadata.cameraMake = metadata.cameraMake.trim();
            }
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_EXPOSURE_TIME)) {
            try {
                // Below one second the time is a fraction with a truncated reciprocal: 0.5 gives
                // "1/2", 0.25 gives "1/4"; whole seconds print without decimals ("2") and others
                // as they are ("2.5").
                double expTime = directory.getDouble(ExifDirectoryBase.TAG_EXPOSURE_TIME);

                if (expTime < 1)
                    metadata.exposureTimeStr = "1/" + (int) (1 / expTime);
                else {
                    long longExpTime = (long) expTime;
                    if (expTime == longExpTime)
                        metadata.exposureTimeStr = String.format("%d", longExpTime);
                    else
                        metadata.exposureTimeStr = String.format("%s", expTime);
                }
            } catch (MetadataException e) {
                e.printStackTrace();
            }
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_SHUTTER_SPEED)) {
            metadata.shutterSpeedStr = directory.getString(ExifDirectoryBase.TAG_SHUTTER_SPEED);
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_LENS_MODEL))
            metadata.lens = directory.getString(ExifDirectoryBase.TAG_LENS_MODEL);

        if (directory.containsTag(ExifDirectoryBase.TAG_FOCAL_LENGTH)) {
            metadata.focalLengthStr = directory.getString(ExifDirectoryBase.TAG_FOCAL_LENGTH);
        }

        // Each directory carrying the tag replaces dateOriginal. When the library cannot parse the
        // text, slashes become dashes and it is parsed as ISO 8601.
        if (directory.containsTag(ExifDirectoryBase.TAG_DATETIME_ORIGINAL)) {
            metadata.dateOriginal = directory.getDate(ExifDirectoryBase.TAG_DATETIME_ORIGINAL, localTimeZone);
            if (metadata.dateOriginal == null){
                String storedAsDateStr = directory.getString(ExifDirectoryBase.TAG_DATETIME_ORIGINAL);
                if (storedAsDateStr != null && !storedAsDateStr.equals("")){
                    try {
                        metadata.dateOriginal = ISO8601Utils.parse(
                                storedAsDateStr.replace("/", "-"), new ParsePosition(0)
                        );
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // dateDigitized is taken from the first directory that yields a date, with the same ISO
        // 8601 fallback.
        if (directory.containsTag(ExifDirectoryBase.TAG_DATETIME_DIGITIZED)) {
            if (metadata.dateDigitized == null)
                metadata.dateDigitized = directory.getDate(ExifDirectoryBase.TAG_DATETIME_DIGITIZED, localTimeZone);
            if (metadata.dateDigitized == null){
                String storedAsDateStr = directory.getString(ExifDirectoryBase.TAG_DATETIME_DIGITIZED);
                if (storedAsDateStr != null && !storedAsDateStr.equals("")){
                    try {
                        metadata.dateDigitized = ISO8601Utils.parse(
                                storedAsDateStr.replace("/", "-"), new ParsePosition(0)
                        );
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_WHITE_BALANCE)) {
            try {
                // A white balance value of 0 leaves the field unset; other values store the
                // library's text description.
                int whiteBalance = directory.getInt(ExifDirectoryBase.TAG_WHITE_BALANCE);
                if (whiteBalance != 0)
                    metadata.whiteBalance = directory.getDescription(ExifDirectoryBase.TAG_WHITE_BALANCE);
            } catch (Exception ex) {
            }
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_WHITE_BALANCE_MODE)) {
            metadata.whiteBalanceMode = directory.getDescription(ExifDirectoryBase.TAG_WHITE_BALANCE_MODE);
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_EXPOSURE_BIAS)) {
            try {
                metadata.exposureBiasStr = directory.getString(ExifDirectoryBase.TAG_EXPOSURE_BIAS);
            } catch (Exception ex) {
            }
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_EXPOSURE_MODE)) {
            try {
                if (directory.containsTag(ExifDirectoryBase.TAG_EXPOSURE_MODE)) {
                    metadata.exposureMode = directory.getDescription(ExifDirectoryBase.TAG_EXPOSURE_MODE);
                }
            } catch (Exception ex) {
            }
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_METERING_MODE)) {
            try {
                if (directory.containsTag(ExifDirectoryBase.TAG_METERING_MODE)) {
                    metadata.meteringModeStr = directory.getDescription(ExifDirectoryBase.TAG_METERING_MODE);
                }
            } catch (Exception ex) {
            }
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_FLASH)) {
            try {
                metadata.flashInfo = directory.getInt(ExifDirectoryBase.TAG_FLASH);
            } catch (Exception ex) {
            }
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_ISO_EQUIVALENT)) {
            try {
                metadata.isoEquivalent = directory.getInt(ExifDirectoryBase.TAG_ISO_EQUIVALENT);
            } catch (Exception ex) {
            }
        }

        // The numeric focal length is set only while null, so a value already read from XMP stays.
        if (directory.containsTag(ExifDirectoryBase.TAG_FOCAL_LENGTH)) {
            try {
                if (metadata.focalLength == null) {
                    metadata.focalLength = directory.getDouble(ExifDirectoryBase.TAG_FOCAL_LENGTH);
                    metadata.focalLengthStr = directory.getString(ExifDirectoryBase.TAG_FOCAL_LENGTH);
                }
            } catch (Exception ex) {
            }
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_FLASH)) {
            metadata.flash = directory.getDescription(ExifDirectoryBase.TAG_FLASH);
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_COLOR_SPACE)) {
            metadata.colorSpace = directory.getDescription(ExifDirectoryBase.TAG_COLOR_SPACE);
        }

        if (directory.containsTag(ExifDirectoryBase.TAG_SCENE_TYPE)) {
            metadata.sceneType = directory.getDescription(ExifDirectoryBase.TAG_SCENE_TYPE);
        }
    }

    /**
     * Fills metadata from a metadata-extractor result. The order sets precedence: XMP values
     * (favourite, exposure time, shutter speed, lens, rating, tags, f-number, focal length, title,
     * description) come first, then SubIFD and IFD0 directories overwrite the fields they carry
     * except where parseExifDirectory checks for null, and GPS comes last. With
     * addAllExifFieldsToList every tag of every directory is also listed as a name/value pair.
     */
    public static void parseMetadata(MetadataInformation metadata,
                                     Metadata data,
                                     boolean addAllExifFieldsToList) {
        if (addAllExifFieldsToList && data != null) {
            for (Directory directory : data.getDirectories()) {
                for (Tag tag : directory.getTags()) {
                    ExifField exifField = new ExifField();

                    try {
                        exifField.fieldDescription = tag.getTagName();
                        exifField.fieldValue = tag.getDescription();

                        metadata.listOfExifFields.add(exifField);
                    } catch (Exception ex) {
                    }
                }
            }
        }

        //List every XMP property as well
        try {
            // This XMP listing runs whether or not addAllExifFieldsToList is set; properties whose
            // read throws are skipped.
            Collection<XmpDirectory> xmpDirectories = data.getDirectoriesOfType(XmpDirectory.class);

            for (XmpDirectory directory: xmpDirectories) {
                XMPMeta xmpMeta = directory.getXMPMeta();
                XMPIterator it = xmpMeta.iterator();

                while (it.hasNext()){
                    XMPPropertyInfo prop = (XMPPropertyInfo) it.next();

                    ExifField exifField = new ExifField();

                    try {
                        String path = prop.getPath();
                        String val = prop.getValue().toString();

                        exifField.fieldDescription = path;
                        exifField.fieldValue = val;

                        metadata.listOfExifFields.add(exifField);
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (XMPException e) {
            e.printStackTrace();
        }

        // EXIF dates are read in the device's current time zone.
        TimeZone localTimeZone = TimeZone.getDefault();
        ExifIFD0Directory directory = data.getFirstDirectoryOfType(ExifIFD0Directory.class);
        GpsDirectory gpsDirectory = getGpsDirectoryWithMostTags(data);

        IptcDirectory iptcDirectory = data.getFirstDirectoryOfType(IptcDirectory.class);
        NikonType2MakernoteDirectory nikonDirectory = data.getFirstDirectoryOfType(NikonType2MakernoteDirectory.class);
        XmpDirectory xmpDirectory = data.getFirstDirectoryOfType(XmpDirectory.class);

        // Looks up the prefix the XMP schema registry holds for the panorama namespace, with
        // "GPano:" as fallback, so the property key matches the form the library uses.
        XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
        String panoramaNamespace = registry.getNamespacePrefix("http://ns.google.com/photos/1.0/panorama/");
        if (panoramaNamespace == null)
            panoramaNamespace = "GPano:";

        //A panorama carries the GPano ProjectionType XMP property
        if (xmpDirectory != null && xmpDirectory.getXmpProperties().containsKey(panoramaNamespace + "ProjectionType"))
            metadata.isPanorama = true;

        // HEIF rotation sets the orientation before EXIF is read, so an EXIF orientation tag later
        // overrides it; with several HEIF directories the last one with a rotation wins.
        Collection<HeifDirectory> heifDirectories = data.getDirectoriesOfType(HeifDirectory.class);
        if (heifDirectories != null) {
            for (HeifDirectory heifDirectory : heifDirectories) {
                if (heifDirectory.getInteger(HeifDirectory.TAG_IMAGE_ROTATION) != null) {
                    int orientationRotation = getExifOrientationFromHeifRotation(heifDirectory.getInteger(HeifDirectory.TAG_IMAGE_ROTATION));
                    metadata.orientation = orientationRotation;
                } else {
                    if (metadata.orientation == 0) //not initialized
                        metadata.orientation = ExifInterface.ORIENTATION_NORMAL; //1 equals "no rotation"
                }
            }
        }
        // From here on xmpDirectory is the last XMP directory, so single values below come from it
        // while tags are gathered from all of them.
        Collection<XmpDirectory> allXmpDirectories = data.getDirectoriesOfType(XmpDirectory.class);
        if (allXmpDirectories != null && allXmpDirectories.size() > 0)
            xmpDirectory = (XmpDirectory)allXmpDirectories.toArray()[allXmpDirectories.size()-1];
        Map<String, String> xmpPropertiesMap = null;
        if (xmpDirectory != null) {
            xmpPropertiesMap = xmpDirectory.getXmpProperties();
        }

        try {
            if (xmpPropertiesMap != null) {
                // isFavorite is 1 only for the exact value "1" and 0 for anything else, but stays
                // untouched when the file has no XMP.
                String xmpPropFavorite = xmpPropertiesMap.get(Globals.XMP_TAG_FAVORITE);
                if (xmpPropFavorite != null && xmpPropFavorite.equals("1"))
                    metadata.isFavorite = 1;
                else
                    metadata.isFavorite = 0;
            }

            if (xmpPropertiesMap != null && xmpPropertiesMap.containsKey("exif:ExposureTime"))
                metadata.exposureTimeStr = xmpPropertiesMap.get("exif:ExposureTime");
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try {
            if (xmpPropertiesMap != null && xmpPropertiesMap.containsKey("exif:ShutterSpeedValue"))
                metadata.shutterSpeedStr = xmpPropertiesMap.get("exif:ShutterSpeedValue");
        } catch (Exception ex)
        {
        }
        try {
            if (xmpPropertiesMap != null && xmpPropertiesMap.containsKey("aux:Lens"))
                metadata.lens = xmpPropertiesMap.get("aux:Lens");

            // The maker-note lens is a fallback only when XMP gave none; an EXIF lens model read
            // later still overrides both.
            if (metadata.lens == null && nikonDirectory != null
                    && nikonDirectory.containsTag(NikonType2MakernoteDirectory.TAG_LENS))
                metadata.lens = nikonDirectory.getDescription(NikonType2MakernoteDirectory.TAG_LENS);
        } catch (Exception ex)
        {
        }

        if (iptcDirectory != null && iptcDirectory.containsTag(IptcDirectory.TAG_CAPTION))
            metadata.caption = iptcDirectory.getString(IptcDirectory.TAG_CAPTION);

        if (xmpDirectory != null)
        {
            try {
                String strRating = xmpPropertiesMap.get("xmp:Rating");
                if (strRating != null && !strRating.equals(""))
                    metadata.rating = Integer.parseInt(strRating);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            //Tags
            if (allXmpDirectories != null) {
                for (XmpDirectory tmpDirectory : allXmpDirectories) {
                    XMPMeta xmpMeta = tmpDirectory.getXMPMeta();

                    if (xmpMeta != null) {
                        try {
                            int itemCount = xmpMeta.countArrayItems("http://purl.org/dc/elements/1.1/",
                                    "dc:subject");
                            // XMP array items are 1-based. Tags are XML-unescaped, empty ones
                            // dropped, and a tag repeated across directories is kept once.
                            for (int i = 1; i <= itemCount; i++) {
                                String tag = xmpMeta.getArrayItem("http://purl.org/dc/elements/1.1/",
                                        "dc:subject", i).toString();
                                tag = EscapeXml.unescapeXML(tag);

                                if (!tag.equals("") && !metadata.tags.contains(tag))
                                    metadata.tags.add(tag);
                            }
                        } catch (XMPException ex) {
                        }
                    }
                }
            }

            //Aperture
            XMPMeta xmpMeta = xmpDirectory.getXMPMeta();
            try
            {
                // fNumberStr is stored as given before parsing, so a non-numeric value leaves
                // fNumberStr set and fNumber unset.
                if (xmpPropertiesMap != null && xmpPropertiesMap.containsKey("exif:FNumber")){
                    metadata.fNumberStr = xmpPropertiesMap.get("exif:FNumber");
                    metadata.fNumber = Double.parseDouble(metadata.fNumberStr);
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            try
            {
                String focalLength = xmpPropertiesMap.get("exif:FocalLength");
                if (focalLength != null && !focalLength.equals("")){
                    metadata.focalLength = Double.parseDouble(focalLength);
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            try
            {
                int itemCount = xmpMeta.countArrayItems("http://purl.org/dc/elements/1.1/",
                        "dc:title");
                for (int i = 1; i <= itemCount; i++){
                    String title = xmpMeta.getArrayItem("http://purl.org/dc/elements/1.1/",
                            "dc:title", i).toString();
                    metadata.title.add(title);
                }
            } catch (Exception ex)
            {
            }
            try
            {
                int itemCount = xmpMeta.countArrayItems("http://purl.org/dc/elements/1.1/",
                        "dc:description");
                for (int i = 1; i <= itemCount; i++){
                    String description = xmpMeta.getArrayItem("http://purl.org/dc/elements/1.1/",
                            "dc:description", i).toString();
                    metadata.description.add(description);
                }
            } catch (Exception ex)
            {
            }
        }

        //EXIF SubIFD
        Collection<ExifSubIFDDirectory> exifSubIFDDirectories = data.getDirectoriesOfType(ExifSubIFDDirectory.class);
        // SubIFD directories first, then the taken date is chosen, then IFD0: dateOriginal wins
        // over dateDigitized, and IFD0's DATETIME fills datePhotoTaken only when neither exists.
        if (exifSubIFDDirectories != null && exifSubIFDDirectories.size() > 0) {
            for (ExifSubIFDDirectory subIFDDirectory : exifSubIFDDirectories) {
                parseExifDirectory(subIFDDirectory, metadata, localTimeZone);
            }
        }
        if (metadata.dateOriginal != null)
            metadata.datePhotoTaken = metadata.dateOriginal;
        else if (metadata.dateDigitized != null)
            metadata.datePhotoTaken = metadata.dateDigitized;

        //EXIF IFD0
        Collection<ExifIFD0Directory> ifdDirectories = data.getDirectoriesOfType(ExifIFD0Directory.class);
        if (ifdDirectories != null && ifdDirectories.size() > 0) {
            for (ExifIFD0Directory ifd0Directory : ifdDirectories) {
                parseExifDirectory(ifd0Directory, metadata, localTimeZone);
            }
        }

        try
        {
            // Coordinates come from the string form of the rationals. A non-empty reference other
            // than N (or E) flips the sign, and altitude reference 1, below sea level, flips the
            // altitude. All three values are stored only when latitude, longitude and both
            // references are present; if reading the altitude throws, it keeps its initial 0.
            if (gpsDirectory != null) {
                Float latitude = convertToDegree(gpsDirectory.getString(GpsDirectory.TAG_LATITUDE));
                String latitudeRef = null;
                if (latitude != null) {
                    latitudeRef = gpsDirectory.getString(GpsDirectory.TAG_LATITUDE_REF);
                    if (latitudeRef != null && !latitudeRef.equals("") && !latitudeRef.equals("N"))
                        latitude = latitude * -1;
                }

                Float longitude = convertToDegree(gpsDirectory.getString(GpsDirectory.TAG_LONGITUDE));
                String longitudeRef = null;
                if (longitude != null) {
                    longitudeRef = gpsDirectory.getString(GpsDirectory.TAG_LONGITUDE_REF);
                    if (longitudeRef != null && !longitudeRef.equals("") && !longitudeRef.equals("E"))
                        longitude = longitude * -1;
                }

                //Get altitude
                Float altitude = 0f;
                Integer altitudeRef = 0;
                try {
                    altitude = gpsDirectory.getFloat(GpsDirectory.TAG_ALTITUDE);
                    if (altitude != null) {
                        altitudeRef = gpsDirectory.getInteger(GpsDirectory.TAG_ALTITUDE_REF);
                        if (altitudeRef != null && altitudeRef == 1)
                            altitude = altitude * -1;
                    }
                } catch (Exception ex) {
                }

                if (latitude != null && longitude != null && longitudeRef != null && latitudeRef != null && altitude != null) {
                    metadata.longitude = longitude;
                    metadata.latitude = latitude;
                    metadata.altitude = altitude;
                }
            }
        } catch (Exception ex)
        {

        }
    }

    /**
     * Reads metadata without listing every field.
     */
    public static Metadata readMetadata(String filePath,
                                                          MetadataInformation metadata){
        return readMetadata(filePath, metadata, false);
    }


    public static Metadata readMetadata(String filepath, MetadataInformation retMetadataInfo, boolean addAllExifFieldsToList) {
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
            parseMetadata(retMetadataInfo, metadata, addAllExifFieldsToList);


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

                // Example: a focal length attribute of 4.25 gives focalLength 4.25 and
                // focalLengthStr "4.25mm"; -1 stands for an absent attribute.
                if (retMetadataInfo.focalLength == null) {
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

        return metadata;
    }
    /**
     * Reads a raw resource line by line and joins the lines with no separator, so lines "a" and
     * "b" become "ab"; an IOException gives null.
     */
    public static String readRawTextFile(int id) {
        InputStream is = Globals.mApplicationContext.getResources().openRawResource(id);
        InputStreamReader inputreader = new InputStreamReader(is);
        BufferedReader buffreader = new BufferedReader( inputreader );
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }



    /**
     * Queues removal from the bin by UUID in LongTaskService; items without a UUID are not sent.
     */
    public static void removeImagesFromRecycleBin(ArrayList<ImageAdapterItem> toDelete) {
        ArrayList<String> uuids = getListOfRecycleBinUuids(toDelete);

        Intent intent = new Intent(Globals.mApplicationContext, LongTaskService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("taskType", LongTaskService.TASK_REMOVE_FROM_RECYCLE_BIN);
        bundle.putStringArrayList("selectedUuids", uuids);
        intent.putExtras(bundle);
        Globals.mApplicationContext.startService(intent);
    }



    /**
     * Renames within the same folder. Returns null on success or when the name is unchanged, a
     * localized error when another file already has the new name or the rename fails, and the
     * exception message when one is thrown. Only the new path goes to the media scanner.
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

    /**
     * Rotates into a target without a bitmap to reuse.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int orientation, BitmapPool pool, Bitmap.Config config) {
        return rotateBitmap(bitmap, orientation, pool, null, config);
    }

    /**
     * Draws bitmap into a target turned by the EXIF orientation. After rotating about the origin
     * the matrix is translated back into view: for 90 degrees a 400x300 source lands at x from
     * -300 to 0, so it moves right by the height 300 and the target is 300x400. NORMAL and
     * UNDEFINED return the source itself; other orientations copy without a transform. The target
     * comes from pool, else bitmap2Recycle when its size equals the source's, else a new bitmap in
     * the source's config, or config when the source has none.
     */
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
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                matrix.postTranslate(bitmap.getHeight(), 0);
                width = bitmap.getHeight();
                height = bitmap.getWidth();
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                matrix.postTranslate(bitmap.getWidth(), bitmap.getHeight());
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90);
                matrix.postTranslate(0, bitmap.getWidth());
                width = bitmap.getHeight();
                height = bitmap.getWidth();
                break;
            default:
                // any other orientation is copied without a transformation
                break;
        }
        Bitmap result = bitmap2Recycle;
        if (pool != null) {
            result = pool.getBitmap(width, height);
        } else if (bitmap2Recycle != null) {
            if (bitmap2Recycle.getWidth() != bitmap.getWidth() || bitmap2Recycle.getHeight() != bitmap.getHeight()) {
                result = null;
            }
        }
        if (result == null) {
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            if (bitmapConfig != null) {
                config = bitmapConfig;
            }
            result = Bitmap.createBitmap(width, height, config);
        }
        if (result == null) {
            return bitmap;
        }
        // Cleared because a pooled or reused target can still hold old pixels.
        result.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, matrix, null);
        return result;
    }

    /**
     * Decodes the whole file at full size and returns a rotated copy; any exception or a failed
     * decode gives null.
     */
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
    /**
     * Calls the native rotation from the exiv2-jni library, which writes the file with the new
     * EXIF orientation to toFilename; rotateImages treats 0 as success. Loading the library again
     * on later calls has no effect.
     */
    public static int rotateImageWithExiv2( String fromFilename, String toFilename, int exifOrientation) {

        int ret;
        System.loadLibrary("exiv2-jni");
        ret = fstopJNI.rotateImage(fromFilename, toFilename, exifOrientation);


        return ret;
    }

    /**
     * Rotates each image path by rotateType and replaces the file in place. PNG, WEBP, HEIC and
     * HEIF pixels are turned and re-encoded; other images get a new EXIF orientation through the
     * native library. Non-image paths are skipped but still count toward progress. Returns false
     * if any image failed, true for a null list; thumbnails of every path are dropped at the end.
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
                // The stored orientation feeds only the EXIF branch; the re-encoding branch turns
                // the pixels by the step alone.
                int originalOrientation = imageReaderHelperInfo.orientation;

                int newOrientation = getNewOrientation(originalOrientation, rotateType);
                boolean rotationSucceeded = false;

                String extension = getExtension(path);
                if (extension != null) {
                    extension = "." + extension;
                }


                if (extension != null && (extension.toLowerCase().equals(".png") || extension.toLowerCase().equals(".webp") ||
                                            extension.toLowerCase().equals(".heic") || extension.toLowerCase().equals(".heif"))) {
                    Bitmap origBitmap = rotateBitmap( path, getRotationByRotateType(rotateType), null, Bitmap.Config.ARGB_8888);
                    if (origBitmap != null) {
                        try {


                            // getTempFolder is joined directly to the name, so it must end with a
                            // separator.
                            String tempName = Globals.getTempFolder() + "rotate" + ".tmp";
                            boolean compressSucceeded = false;

                            if (extension.toLowerCase().equals(".heic") || extension.toLowerCase().equals(".heif")) {

                                // HEIF output is written by HeifWriter from one bitmap at quality
                                // 100.
                                com.dordavio.quicksimplegallery.heifwriter.HeifWriter.Builder builder = new HeifWriter.Builder(tempName, origBitmap.getWidth(), origBitmap.getHeight(),
                                        HeifWriter.INPUT_MODE_BITMAP);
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
                                    // PNG ignores the quality value; WEBP is written at quality
                                    // 100.
                                    compressSucceeded = origBitmap.compress(Bitmap.CompressFormat.PNG, 0, output);
                                } else {
                                    compressSucceeded = origBitmap.compress(Bitmap.CompressFormat.WEBP, 100, output);
                                }

                                output.flush();
                                output.close();
                            }

                            if (compressSucceeded) {

                                UniversalFile fromFile = new UniversalLocalFile(tempName);
                                UniversalFile toFile = UniversalFile.getInstance(path);
                                UniversalFile toTempFile = UniversalFile.getInstance(path + ".tmp");
                                try {
                                    // Copied beside the original first, keeping the original's
                                    // last-modified time, so a failed copy leaves the original
                                    // untouched.
                                    rotationSucceeded = FileUtilsNew.copyFile(fromFile, toTempFile, toFile.getLastModified(), false);
                                    if (rotationSucceeded) {
                                        UniversalFile oldFile2 = null;
                                        // If the delete fails or the file is still there, the
                                        // original is renamed aside to ".tmp2". The temp copy is
                                        // moved into place when either the delete succeeded or
                                        // the original could be renamed aside.
                                        rotationSucceeded = toFile.delete();
                                        boolean renameResult = rotationSucceeded && !toFile.exists();
                                        if (!renameResult) {
                                            oldFile2 = UniversalFile.getInstance(toFile.getAbsolutePath() + ".tmp2");
                                            renameResult = toFile.renameTo(oldFile2);
                                        }

                                        if (rotationSucceeded || renameResult) {
                                            rotationSucceeded = toTempFile.renameTo(toFile);
                                            if (rotationSucceeded) {
                                                fromFile.delete();
                                            }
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

                    // The new orientation is passed to the native call as an EXIF constant.
                    int newExifOrientation = getExifInterfaceOrientation(newOrientation);

                    Log.i("BI", "newExifOrientation= " + newExifOrientation);

                    Globals.createTempFolder();

                    String tempName = Globals.getTempFolder() + "rotate" + ".JPG";

                    // The re-tagged image goes to a temp file first; the same copy-and-swap as
                    // above then replaces the original.
                    int ret = rotateImageWithExiv2( path, tempName, (short) newExifOrientation);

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

                // Only files that were rotated are sent to the media scanner.
                if (rotationSucceeded) {

                    notifyMediaScannerToRescanFile(path);
                }


            }

            i++;

            // Progress is reported after every path, image or not, as i of paths.size().
            sendUpdateLongTaskServiceProgressBroadcast(i, paths.size());
        }

        // Thumbnails are dropped even for paths that failed or were skipped.
        deleteThumbnails(paths);

        return result;
    }

    /**
     * Writes with commit, which blocks until the value is stored, unlike the apply calls
     * elsewhere.
     */
    public static void saveDisplayFilenamesInGridToDefaultPreferences(Activity activity) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("displayFilenamesInGrid", Globals.displayFilenamesInGrid);
        editor.commit();
    }


    /**
     * Writes each map entry as "DONT_ASK_" plus its key; null values are skipped.
     */
    public static void saveDontAskAgainPreferences(Context context) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences("dontAskAgainPreferences", Context.MODE_PRIVATE).edit();

        for (Integer key : Globals.mDontAskAgainHashMap.keySet()) {
            Boolean value = Globals.mDontAskAgainHashMap.get(key);
            if (value == null) {
                continue;
            }
            editor.putBoolean("DONT_ASK_" + key, value.booleanValue());
        }
        editor.apply();
    }


    /**
     * Saved with apply, so the write finishes in the background.
     */
    public static void saveFollowNoMediaToDefaultPreferences(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("followNoMediaFile", Globals.followNomediaFile);
        editor.apply();
    }



    /**
     * Writes layout, sort, colour, protection and last-clear values under the same keys
     * loadPreferences reads; it covers only part of the keys loadPreferences reads, and apply
     * finishes the write in the background.
     */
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


    /**
     * Saves a JPEG preview at quality 80, scaled so its longer side equals the cache preview size.
     * It returns early when previews are disabled, the file already exists, or the bitmap is not
     * larger than that size. Checked I/O errors are printed; runtime exceptions go back to the
     * caller.
     */
    public static void savePreviewImage(String fullImagePath, Bitmap origBitmap) {


        if (Globals.useCachePreviewImages == false)
            return;

        File file = getPreviewFile(fullImagePath);
        if (file.exists())
            return;

        try {
            int newWidth = 0;
            int newHeight = 0;

            if (origBitmap.getWidth() > origBitmap.getHeight()) {
                if (origBitmap.getWidth() > Globals.getCachePreviewImageSize()) {

                    // div is the shrink factor: with a 4000x3000 bitmap and size 1920, 4000 / 1920
                    // = 2.083, so the height 3000 becomes 1440.
                    float div = (float) origBitmap.getWidth() / Globals.getCachePreviewImageSize();

                    newWidth = Globals.getCachePreviewImageSize();
                    newHeight = (int) (origBitmap.getHeight() / div);
                }

            } else {
                if (origBitmap.getHeight() > Globals.getCachePreviewImageSize()) {

                    float div = (float) origBitmap.getHeight() / Globals.getCachePreviewImageSize();

                    newHeight = Globals.getCachePreviewImageSize();
                    newWidth = (int) (origBitmap.getWidth() / div);
                }
            }

            // No shrink was needed, so the size stays the original and the next check returns
            // without saving.
            if (newWidth == 0 || newHeight == 0) {
                newWidth = origBitmap.getWidth();
                newHeight = origBitmap.getHeight();
            }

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

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOutputStream);

            fOutputStream.flush();
            fOutputStream.close();

            scaledBitmap.recycle();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

    }
	/**
	 * Local broadcast on the update-progress action with "progress" and "max" extras; only
	 * receivers in this process get it.
	 */
	public static void sendUpdateLongTaskServiceProgressBroadcast(int current, int max) {
		Intent intentBack = new Intent(
				"com.dordavio.quicksimplegallery.longtaskservice.updateprogress");
		intentBack.putExtra("max", max);
		intentBack.putExtra("progress", current);
		LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intentBack);
	}

	

	/**
	 * With number sorting on, walks the integer runs of both names pairwise, and the difference of
	 * the last pair compared is the result. Example: "a1b5" vs "a2b3" compares (1, 2) then (5, 3),
	 * so 2. A name with more numbers gives 1 for a, -1 for b; with sorting off, 0. Numbers beyond
	 * int range throw NumberFormatException.
	 */
	public static int sortByNumberInName2(ImageAdapterItem a, ImageAdapterItem b) {
		int result=0;
		if (Globals.mSortAsNumbers) {
			Matcher matcherA = mPattern.matcher(a.imageName);
			Matcher matcherB = mPattern.matcher(b.imageName);
			
			while (matcherA.find())
			{
				if (matcherB.find()==false)
				{
					return 1;
				}
				result=(Integer.valueOf(matcherA.group())-Integer.valueOf(matcherB.group()));
			}
			if (matcherB.find())
			{
				return -1;
			}
		}
		return result;
	}
	/**
	 * Compares leading digit runs only. Names starting with digits sort before names that do not;
	 * two leading numbers compare by value, so "10a" comes after "9b"; everything else gives 0, as
	 * does number sorting being off.
	 */
	private static int sortByNumberInName3(String a, String b) {
		if (Globals.mSortAsNumbers == false) return 0;
		int aCharCount=0;
		for (int i=0; i<a.length(); i++)
		{
			char c=a.charAt(i);
			if (c<'0' || c>'9')
			{
				break;
			}
			aCharCount++;
		}
		int bCharCount=0;
		for (int i=0; i<b.length(); i++)
		{
			char c=b.charAt(i);
			if (c<'0' || c>'9')
			{
				break;
			}
			bCharCount++;
		}
		if (aCharCount==0 && bCharCount==0)
		{
			return 0;
		} 
		if (aCharCount!=0 && bCharCount==0)
		{
			return -1;
		}
		if (aCharCount==0 && bCharCount!=0)
		{
			return 1;
		}
		try {
			// Parsing as double accepts digit runs too long for int.
			double aNum=Double.parseDouble(a.substring(0, aCharCount));
			double bNum=Double.parseDouble(b.substring(0, bCharCount));
			if (aNum!=bNum)
	    	{
	    	   if (aNum>bNum)
	    	   {
	    		   return 1;
	    	   }
	    	   return -1;
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return 0;
	}
	/**
	 * Lowercases both names and uses the natural-order compare; after the first exception it
	 * switches to the leading-number compare, returning 0 for the call that failed. Returns 0
	 * whenever number sorting is off.
	 */
	public static int sortStringByNumber(String s1, String s2)
	{
		if (Globals.mSortAsNumbers) {
			try {
				if (Globals.mComparingNamesByNumberFails == false) {
					return compareByNumberInName(s1.toLowerCase(), s2.toLowerCase());
				}
				else 
				{
					return sortByNumberInName3(s1.toLowerCase(), s2.toLowerCase());
				}
			} catch (Exception e) {
				// The flag lives in Globals, so one failure changes the method used for all later
				// comparisons in the process.
				Globals.mComparingNamesByNumberFails = true;
				return 0;
			}
		}
		return 0;
	}
	/**
	 * Scales by the shorter side so the image covers a desiredWidth square, centers it and rotates
	 * about the square's center. Example: 400x300 to 150 gives scale 0.5, a 200x150 image and dx
	 * 25, so 25 px are cut from each side. bitmap is reused only when it is exactly desiredWidth
	 * square; otherwise a new bitmap of the scaled size is made.
	 */
	private static Bitmap scaleCenterAndRotateBitmap(Bitmap bm, int desiredWidth, Paint paint, Bitmap bitmap, int orientation) {
		if (bm == null) return null;
		int rotation=0;
        switch(orientation) {
        case ExifInterface.ORIENTATION_UNDEFINED:
        case ExifInterface.ORIENTATION_NORMAL:
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
        	rotation=90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
        	rotation=180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
        	rotation=-90;
            break;
        }
		
		float scale;
		
		int fullWidth = bm.getWidth();
		int fullHeight = bm.getHeight();

		scale = desiredWidth / (float)(fullWidth<fullHeight?fullWidth:fullHeight);
		
		int scaledWidth = Math.max(1,Math.round(fullWidth * scale));
		int scaledHeight = Math.max(1,Math.round(fullHeight * scale));
		
		if (bitmap == null || !(bitmap.getWidth()==desiredWidth && bitmap.getHeight()==desiredWidth))
			bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Globals.THUMBS_BITMAP_CONFIG);
		
		Canvas canvas = new Canvas(bitmap);
		Rect sourceForDrawing = new Rect(0, 0, scaledWidth, scaledHeight);
		Rect destinationForDrawing=new Rect(0, 0, desiredWidth, desiredWidth);

		int dx=(sourceForDrawing.width()-destinationForDrawing.width())/2;
		int dy=(sourceForDrawing.height()-destinationForDrawing.height())/2;
		sourceForDrawing.inset(Math.max(0,dx), Math.max(0,dy));
		destinationForDrawing.inset(Math.max(0,-dx), Math.max(0,-dy));
		
		Matrix matrix = new Matrix();

		matrix.postScale(scale,scale);
		matrix.postTranslate(-dx, -dy);

		//Rotation
		if (rotation != 0)
		{
			matrix.postRotate(rotation,desiredWidth/2f,desiredWidth/2f);			
		}
		
		if (paint!=null) paint.setFilterBitmap(true);
		canvas.drawBitmap(bm, matrix, paint);

		return bitmap;
	}
	/**
	 * Scales so the longer side fits desiredWidth or desiredHeight, then rotates, swapping width
	 * and height for quarter turns. Example: 4000x3000 into 300x300 gives scale 0.075 and 300x225;
	 * a 90-degree turn then makes a 225x300 bitmap and shifts the image right by 225. A given
	 * bitmap whose pixel count covers the desired area is reconfigured with setWidth and
	 * setHeight, so it must be mutable; otherwise a new one is made.
	 */
	private static Bitmap scaleAndRotateBitmap(Bitmap bm, int desiredWidth, int desiredHeight, Paint paint, Bitmap bitmap, int orientation) {
		if (bm == null) return null;
		int rotation=0;
        switch(orientation) {
        case ExifInterface.ORIENTATION_UNDEFINED:
        case ExifInterface.ORIENTATION_NORMAL:
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
        	rotation=90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
        	rotation=180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
        	rotation=-90;
            break;
        }
		
		float scale;
		
		int fullWidth = bm.getWidth();
		int fullHeight = bm.getHeight();

		scale = (fullWidth>fullHeight ? desiredWidth : desiredHeight) / (float)(fullWidth>fullHeight ? fullWidth : fullHeight);
		
		int scaledWidth=Math.max(1,Math.round(fullWidth * scale));
		int scaledHeight=Math.max(1,Math.round(fullHeight * scale));
		
		//Swap width and height when rotating. 
		int bitmapWidth=scaledWidth;
		int bitmapHeight=scaledHeight;
		if ((rotation == 90 || rotation==-90) ) {
			bitmapWidth=scaledHeight;
			bitmapHeight=scaledWidth;
		}
		if (bitmap == null || !(bitmap.getWidth() * bitmap.getHeight() >= desiredWidth * desiredHeight))
			bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Globals.THUMBS_BITMAP_CONFIG);
		else 
		{
			bitmap.setWidth(bitmapWidth);
			bitmap.setHeight(bitmapHeight);
		}
		
		Canvas canvas = new Canvas(bitmap);
		
		Matrix matrix = new Matrix();

		matrix.postScale(scale,scale);

		//Rotation
		if (rotation != 0)
		{
			matrix.postRotate(rotation);
			if (rotation == 90)
				matrix.postTranslate(scaledHeight, 0);
			if (rotation == -90)
				matrix.postTranslate(0, scaledWidth);
			if (rotation == 180)
				matrix.postTranslate(scaledWidth, scaledHeight);
		}
		
		if (paint!=null) paint.setFilterBitmap(true);
		canvas.drawBitmap(bm, matrix, paint);

		return bitmap;
	}
	/**
	 * Fits the bitmap into a square of the saved thumbnail size using a pooled target; it does not
	 * crop. If scaleAndRotateBitmap had to create its own bitmap, the unused pooled one is
	 * returned under the pool lock.
	 */
	public static Bitmap scaleCropAndRotateBitmap(Bitmap bitmap, int orientation, Paint paint)
	{
		Bitmap destBitmap=null;
		destBitmap=getBitmapFromPoolForScalingAndRotatingOrNewBitmap();
		Bitmap destBitmap2=null;
		destBitmap2=scaleAndRotateBitmap(bitmap,getSavedThumbsSize(),getSavedThumbsSize(),paint,destBitmap,orientation);
		if (destBitmap2!=destBitmap && destBitmap!=null)
		{
			synchronized (Globals.getThumbnailsScalingAndRotatingBitmapPool()) {
				Globals.getThumbnailsScalingAndRotatingBitmapPool().recycle(destBitmap);
			}
		}
		return destBitmap2;
	}
	/**
	 * Posts the toast to the main looper, so it can be called from service or worker threads.
	 */
	public static void showToastFromService(final String message, final Context context) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
	}
	public static boolean useSpaceNavigationView()
	{
		return AppVersionsManager.isEZGallery();
	}
	/**
	 * Shows the premium dialog with the given message when the app is neither purchased nor the
	 * variant AppVersionsManager.isGallery reports, and returns true only when it was shown;
	 * activities that are not AppCompatActivity get false.
	 */
	public static boolean showBuyPremiumMessage(Activity context, int message) {
		if (context instanceof AppCompatActivity) {
			if (FullVersionManager.isPurchased() || AppVersionsManager.isGallery()) {
				return false;
			} else {
				WhatsInPremiumDialogFragment fragment = (WhatsInPremiumDialogFragment) WhatsInPremiumDialogFragment.newInstance(getString(message));
				fragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "whatsInPremium");
				return true;
			}
		}
		else
			return false;
	}
	public static boolean supports(int sdkVersion)
	{
		if (Build.VERSION.SDK_INT >= sdkVersion)
		{
			return true;
		}
		return false;
	}
	/**
	 * Wraps the share intent in a chooser titled with the share string.
	 */
	public static void shareOneImage(String path, Activity activity) {
		Intent sharingOneImagesIntent = getOneImageShareIntent(path, activity);
		activity.startActivity(Intent.createChooser(sharingOneImagesIntent,
				Globals.mApplicationContext.getResources().getString(R.string.general_shareUsing)));
	}
	/**
	 * Error dialog with a single OK button that closes it.
	 */
	public static void showErrorMessage(String message, FragmentManager manager) {
		CustomizableDialogFragment dialog = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(getString(R.string.general_error), message);
		dialog.addPositiveButton(R.string.general_ok, () -> dialog.dismiss());
		dialog.show(manager, "customizable_dialog");
	}
	//SDCard handling
	private static void showStorageAccessFrameworkSDCardPicker(AppCompatActivity activity)
	{
		// Explains SD-card access, then on OK opens the document-tree picker with request code 3;
		// when no activity handles it, an error dialog is shown instead. The explaining dialog is
		// dismissed in both cases.
		final AppCompatActivity fActivity=activity;
		final CustomizableDialogFragment dialogFragment = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(R.string.general_accessToSdcard, R.string.general_accessToSdcardDescription);
		dialogFragment.addPositiveButton(R.string.general_ok, new DialogButtonClickedProcessor() {
			@Override
			public void onButtonClick() {
				Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				i.putExtra("android.content.extra.SHOW_ADVANCED", true);
				try 
				{
					fActivity.startActivityForResult(i, 3);
				}
				catch (ActivityNotFoundException ex)
				{
					CustomizableDialogFragment fragment = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(R.string.general_error, R.string.general_unableToOpenSAFActivity);
					fragment.addPositiveButton(R.string.general_ok, new DialogButtonClickedProcessor() {
						@Override
						public void onButtonClick() {
							//Do nothing
						}
					}, true);
					fragment.show(fActivity.getSupportFragmentManager(), "customizable_dialog");
				}
				dialogFragment.dismiss();
			}
		});			
		dialogFragment.show(activity.getSupportFragmentManager(), "customizable_dialog");
	}

	/**
	 * True when the path needs SAF access on the SD card, and the explaining dialog is then shown
	 * if an activity is given; false otherwise.
	 */
	public static boolean showStorageAccessFrameworkPickerForSDCardIfNeeded(AppCompatActivity activity, String path)
	{
		if (FileUtils.needShowStorageAccessFrameworkForSDCardPicker(path)) {
			if (activity == null)
			{
				return true;
			}
			showStorageAccessFrameworkSDCardPicker(activity);
			return true;
		}
		return false;
	}
	/**
	 * Stops at the first path that needs the picker, so at most one dialog is shown per call.
	 */
	public static boolean showStorageAccessFrameworkPickerForSDCardIfNeededByStrings(AppCompatActivity activity, ArrayList<String> paths)
	{
		if (paths != null && paths.size()>0)
		{
			for (String path : paths)
			{
				if (showStorageAccessFrameworkPickerForSDCardIfNeeded(activity,path))
				{
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Returns true without showing anything.
	 */
	public static boolean showFolderPermissionsDialogForSelectedImages(ArrayList<String> selectedImages, Activity context)
	{
		return true;
	}
	/**
	 * From Android 15 (VANILLA_ICE_CREAM) the colour is painted by adding a view as tall as the
	 * top status-bar inset to the decor view each time insets are applied; requestApplyInsets
	 * starts the first pass. Earlier versions set the window's status bar colour directly.
	 */
	public static void setStatusBarColor(Activity activity, int color)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			View decorView = activity.getWindow().getDecorView();
			decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
			    	  Insets statusBarInsets=windowInsets.getInsets(WindowInsets.Type.statusBars());
			    	  View statusBarBackground = new View(activity);
			    	  FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			    			    ViewGroup.LayoutParams.MATCH_PARENT,
			    			    statusBarInsets.top);
			    	  statusBarBackground.setLayoutParams(layoutParams);
			    	  statusBarBackground.setBackgroundColor(color);

			    	  if (decorView instanceof ViewGroup)
			    	    ((ViewGroup) decorView).addView(statusBarBackground);
			    	  return windowInsets;
				}
			});
			decorView.requestApplyInsets();
		} else {
			activity.getWindow().setStatusBarColor(color);
		}
	}
	/**
	 * Uses the theme's status bar background colour.
	 */
	public static void setStatusBarColor(Activity activity)
	{
		setStatusBarColor(activity, ThemeManager.getStatusBarBackgroundColor(activity));
	}
	/**
	 * ORs the light status-bar and light navigation-bar flags into the current ones, so dark icons
	 * are drawn and other flags stay.
	 */
	public static void setLightStatusBar(Activity activity) {
        View view = activity.getWindow().getDecorView();
        view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
				| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
	public static void setNavigationBarColor(Activity activity, int color)
	{
		activity.getWindow().setNavigationBarColor(color);
	}
	/**
	 * Light themes get dark bar icons, and the navigation bar takes the primary colour;
	 * NoSuchMethodError is caught on platforms without setNavigationBarColor.
	 */
	public static void setNavigationBarColor(Activity activity)
	{
		if (!Globals.mThemeItems.getIsDarkTheme(activity))
		{
			setLightStatusBar(activity);
		}
		try {
			activity.getWindow().setNavigationBarColor(ThemeManager.getPrimaryColor(activity));
		}
		catch (java.lang.NoSuchMethodError ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Only MainFragmentActivity can hide the top toolbar: never with the space navigation view,
	 * otherwise per hideTopToolbar; every other activity shows it.
	 */
	public static boolean showTopToolbar(AppCompatActivity activity) {
		if (activity instanceof MainFragmentActivity) {
			if (useSpaceNavigationView()) return false;
			return Globals.hideTopToolbar == false;
		}
		return true;
	}
	public static void setToolbarBackground(Toolbar toolbar, Context context)
	{
		toolbar.setBackgroundColor(ThemeManager.getPrimaryColor(context));
	}
	/**
	 * Offers the image to apps that accept ACTION_ATTACH_DATA. The MIME type comes from the
	 * lowercased extension, defaulting to "image/jpg", and is also put in the "mimeType" extra.
	 * Returns without doing anything when no URI can be built, and shows a toast when no app
	 * handles the intent.
	 */
	public static void setAs(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		MimeTypeMap myMime = MimeTypeMap.getSingleton();

        String newMimeType = null;
        if (path.lastIndexOf('.') != -1) {
            newMimeType = myMime.getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase());
        }
        if (newMimeType==null)
        {
            newMimeType = "image/jpg";
        }

        Uri uri = FolderPermissionsHelper.getUriFromPathOrUri(path, activity);
        if (uri==null) return;
        intent.setDataAndType(uri, newMimeType);
		intent.putExtra("mimeType", newMimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            activity.startActivity(Intent.createChooser(intent, getString(R.string.listOfImages_setAsMenuItem)));
        }
        catch (Exception ex)
        {
            Toast.makeText(activity, getString(R.string.general_errorNoAppToHandleActionAttachDataIntent), Toast.LENGTH_LONG).show();
        }
    }
	public static void showThankYouDialog(BaseActivity activity)
	{
		CustomizableDialogFragment dialog = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(getString(R.string.general_thankYou), getString(R.string.general_thankYouForPurchase));
		dialog.addPositiveButton(R.string.general_ok, () -> dialog.dismiss());
		dialog.show(activity.getSupportFragmentManager(), "customizable_dialog");
	}

	/**
	 * Starts MainFragmentActivity; a null activity does nothing.
	 */
	public static void showMainActivity(Activity activity)
	{
		if (activity == null)
		{
			return;
		}
		Intent mainIntent = new Intent(activity, MainFragmentActivity.class);
		activity.startActivity(mainIntent);
	}
	/**
	 * Computes the on-screen left and right x of the bitmap under the item's matrix by
	 * transforming its corners with the matrix scale, rotation and translation. Example with no
	 * rotation: width 1000, scale 0.5 and offset 40 put the corners at 40 and 540. Both edges are
	 * set to 0 first, so a missing item or bitmap leaves them at 0.
	 */
	public static void setImageBounds(ImageAdapterItem imageAdapterItem, EdgeHolder edges, ImageManager imageManager){
		edges.leftEdge=0;
		edges.rightEdge=0;
		if (imageAdapterItem == null ||
				imageManager.getImageBitmap(imageAdapterItem) == null){
			return;
		}
		Bitmap bmp = imageManager.getImageBitmap(imageAdapterItem);
		if (bmp == null)
			return;
		
		float offsetX = getXTrans(imageAdapterItem.matrix);
		float offsetY = getYTrans(imageAdapterItem.matrix);
		float scale = getScale(imageAdapterItem.matrix);
		float angle =  (float) (getRotation(imageAdapterItem.matrix) * Math.PI / 180); 
		// X0, X1 and X2 are the x of the top-right, bottom-left and bottom-right corners; the
		// top-left corner sits at offsetX.
		float X0=(float)(bmp.getWidth()*scale* Math.cos(angle) + 0 * Math.sin(angle)+offsetX);
		float X1=(float)(0* Math.cos(-angle) + bmp.getHeight()*scale* Math.sin(-angle)+offsetX);
		float X2=(float)(bmp.getWidth()*scale* Math.cos(-angle) + bmp.getHeight()*scale* Math.sin(-angle)+offsetX);
		float leftEdge= Math.min(Math.min(Math.min(offsetX, X0),X1),X2);
		float rightEdge= Math.max(Math.max(Math.max(offsetX, X0),X1),X2);
		edges.leftEdge=leftEdge;
		edges.rightEdge=rightEdge;
	}
	//Grows or shrinks the list item height by the gesture direction, never below 80
	public static void updateListItemsHeight(double start, double end)
	{
		// Equal values shrink, since only a positive difference grows the height: 200 becomes 190,
		// and 85 becomes 80 after the floor.
		if (end - start > 0)
		{
			Globals.mListItemHeight += 10;
		}
		else
		{
			Globals.mListItemHeight -= 10;
		}
		if (Globals.mListItemHeight < 80)
		{
			Globals.mListItemHeight = 80;
		}
	}
}
