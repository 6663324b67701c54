package com.dordavio.quicksimplegallery.classes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;
import androidx.fragment.app.FragmentManager;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPIterator;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.XMPSchemaRegistry;
import com.adobe.internal.xmp.properties.XMPPropertyInfo;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.exif.makernotes.NikonType2MakernoteDirectory;
import com.drew.metadata.heif.HeifDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.fragments.CustomizableDialogFragment;
import com.dordavio.quicksimplegallery.fragments.FeaturedFeaturesFragmentDialog;
import com.dordavio.quicksimplegallery.fragments.RenameImageDialogFragment;
import com.dordavio.quicksimplegallery.iap.InAppPurchase;
import com.dordavio.quicksimplegallery.interfaces.DialogButtonClickedProcessor;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;
import java.io.File;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TimeZone;

public class CommonFunctions {
    static boolean mAlreadyAskedForWritePermission = false;

    public static void openFeaturedFeaturesDialog(FragmentManager fm){
        final int featuredFeaturesVersion = 1;
        FeaturedFeaturesFragmentDialog fragment = (FeaturedFeaturesFragmentDialog) FeaturedFeaturesFragmentDialog.newInstance("Version 1.30", featuredFeaturesVersion);

        fragment.show(fm, "customizable_dialog");
    }

    //Delegate to MediaScanner
    public static void notifyMediaScannerToRescanFile(String path){
        String action = Intent.ACTION_MEDIA_SCANNER_SCAN_FILE;
        Intent intent = new Intent(action, Uri.parse("file://" + path));
        Globals.mApplicationContext.sendBroadcast(intent);
    }

    public static void notifyMediaScannerToRescanFiles(ArrayList<String> files){
        // A null or empty list returns early, so nothing is sent to the scanner.
        if (files == null || files.size() == 0)
            return;

        int i = 0;
        // scanFile takes a String array, so the list is copied over in order. No MIME types or
        // completion callback are passed.
        String[] filesArray = new String[files.size()];
        for (String string: files){
            filesArray[i] = string;
            i++;
        }

        MediaScannerConnection.scanFile(Globals.mApplicationContext, filesArray, null, null);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  final Activity activity, final FragmentManager fragmentManager) {
        switch (requestCode) {
            // Only request code 13 is handled. Every other result is ignored.
            case 13: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Globals.receivedPermissionAtLeastOnce = true;
                    PreferencesManager.saveReceivedPermissionAtLeastOnceToPreferences(activity, true);
                    Globals.mFolderScannerData.restartFolderScannerService(Globals.ReloadFolderDataType.rfdReloadAlways);
                } else {
                    // The flag is static, so after the first denial has shown the explanation
                    // dialog, any later denial in the same process returns without asking again.
                    if (mAlreadyAskedForWritePermission) {
                        return;
                    }
                    mAlreadyAskedForWritePermission = true;

                    try {
                        final CustomizableDialogFragment fragment = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(R.string.general_permissionDenied, R.string.general_errorPermissionToReadFoldersNeeded);

                        // Closing the dialog in any way, not only through the button, requests the
                        // permission again.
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

    public static void openLocalVideo(Activity activity, ImageAdapterItem item){
        if (item == null)
            return;

        try {
            String mediaPath = item.imagePath;
            Uri fileUri;

            // Plain file paths go through getFileUri. Paths in custom URI form are parsed and
            // passed to FolderPermissionsHelper to get a URI the receiving app can open.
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
            // The market scheme opens the store app directly. If no app handles it, the same
            // details page is opened over HTTPS instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void openPurchaseApp(Activity activity) {
        InAppPurchase iap = new InAppPurchase(activity);

        iap.performPurchaseFlow();
    }

    public static void openRenameImageDialog(final ImageAdapterItem image,
                                             Activity activity) {
        if (image == null)
            return;

        RenameImageDialogFragment renameDialog =
                (RenameImageDialogFragment) RenameImageDialogFragment.newInstance(image.imagePath);

        renameDialog.setOnDialogClosedListener(new RenameImageDialogFragment.RenameDialogListener() {
            @Override
            public void onFileRenamed(String oldPath, String newPath) {
                // The item is changed in place, so anything holding this ImageAdapterItem sees the
                // new path and the name taken from it.
                image.imagePath = newPath;
                File newFile = new File(newPath);
                image.imageName = newFile.getName();
            }

            @Override
            public void onDialogClosed(String newPath) {
            }
        });

        // RenameImageDialogFragment is shown with the platform FragmentManager, not the androidx
        // one passed to the other dialogs.
        android.app.FragmentManager fm = activity.getFragmentManager();

        renameDialog.show(fm, "renameDialog");
    }

    /**
     * Some fields are only filled while still empty (description, datePhotoTaken, dateDigitized,
     * focalLength), so the first directory that has them wins. All the others are overwritten by
     * each later directory that carries the tag, so the last directory wins.
     */
    static void parseExifDirectory(ExifDirectoryBase directory,
                                           MetadataInformation metadata, TimeZone localTimeZone){
        if (directory == null)
            return;

        // XMP dc:description is collected before any EXIF directory is parsed, so the EXIF image
        // description is only used when XMP gave none. Only the first EXIF directory that has the
        // tag contributes.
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

        // A directory without the tag keeps any orientation already set, including one taken from
        // HEIF. The value is only defaulted when nothing has set it yet.
        if (directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
            metadata.orientation = directory.getInteger(ExifIFD0Directory.TAG_ORIENTATION);
        } else {
            if (metadata.orientation == 0) //not initialized
                metadata.orientation = 1; //1 equals "no rotation"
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
                double expTime = directory.getDouble(ExifDirectoryBase.TAG_EXPOSURE_TIME);

                // Values below one second are shown as a fraction of a truncated reciprocal: 0.004
                // gives "1/250" and 0.003 gives "1/333". Whole values print without decimals (2.0
                // gives "2"), and others print as-is (2.5 gives "2.5").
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

        // dateOriginal is replaced by every directory that has the tag, while dateDigitized below
        // keeps the first value found.
        if (directory.containsTag(ExifDirectoryBase.TAG_DATETIME_ORIGINAL)) {
            metadata.dateOriginal = directory.getDate(ExifDirectoryBase.TAG_DATETIME_ORIGINAL, localTimeZone);
            if (metadata.dateOriginal == null){
                // When the library cannot read the tag as a date, slashes are turned into dashes
                // so the raw string can be read as ISO 8601. A parse failure leaves the date null.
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
                int whiteBalance = directory.getInt(ExifDirectoryBase.TAG_WHITE_BALANCE);
                // A stored value of 0 leaves whiteBalance as it was rather than writing its
                // description. Read errors are ignored as well.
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

        // The raw flash value is kept as a number here. Its readable description is stored
        // separately in flash further down.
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

        if (directory.containsTag(ExifDirectoryBase.TAG_FOCAL_LENGTH)) {
            try {
                // focalLength is only filled if XMP did not already supply it. focalLengthStr,
                // however, was already overwritten above by every directory that has the tag.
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
     * Fills metadata from every directory in a fixed order: XMP first, then EXIF SubIFD, then EXIF
     * IFD0, then GPS. Fields that parseExifDirectory overwrites (lens, exposure time, orientation,
     * shutter speed) end up with the EXIF value even when XMP set them earlier. Fields it only
     * fills when empty (description, date taken) keep whichever value came first.
     */
    public static void parseMetadata(MetadataInformation metadata,
                                     Metadata data,
                                     boolean addAllExifFieldsToList) {
        // The flag only controls the per-directory tag list. XMP properties are added to
        // listOfExifFields below in every case.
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

        TimeZone localTimeZone = TimeZone.getDefault();
        ExifIFD0Directory directory = data.getFirstDirectoryOfType(ExifIFD0Directory.class);
        GpsDirectory gpsDirectory = getGpsDirectoryWithMostTags(data);

        IptcDirectory iptcDirectory = data.getFirstDirectoryOfType(IptcDirectory.class);
        NikonType2MakernoteDirectory nikonDirectory = data.getFirstDirectoryOfType(NikonType2MakernoteDirectory.class);
        XmpDirectory xmpDirectory = data.getFirstDirectoryOfType(XmpDirectory.class);

        XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
        // The library gives back the prefix with its trailing colon. The literal fallback keeps
        // that same form, so the key reads "GPano:ProjectionType" either way.
        String panoramaNamespace = registry.getNamespacePrefix("http://ns.google.com/photos/1.0/panorama/");
        if (panoramaNamespace == null)
            panoramaNamespace = "GPano:";

        //A panorama carries the GPano ProjectionType XMP property
        if (xmpDirectory != null && xmpDirectory.getXmpProperties().containsKey(panoramaNamespace + "ProjectionType"))
            metadata.isPanorama = true;

        // Each HEIF directory that has the value overwrites the orientation, so the last one wins.
        // A later EXIF orientation tag overrides it again.
        Collection<HeifDirectory> heifDirectories = data.getDirectoriesOfType(HeifDirectory.class);
        if (heifDirectories != null) {
            for (HeifDirectory heifDirectory : heifDirectories) {
                if (heifDirectory.getInteger(6) != null) {
                    int orientationRotation = getExifOrientationFromHeifRotation(heifDirectory.getInteger(6));
                    metadata.orientation = orientationRotation;
                } else {
                    if (metadata.orientation == 0) //not initialized
                        metadata.orientation = 1; //1 equals "no rotation"
                }
            }
        }
        // From here on the last XMP directory supplies the property map. The panorama check above
        // used the first one. Keyword tags below are still gathered from every XMP directory.
        Collection<XmpDirectory> allXmpDirectories = data.getDirectoriesOfType(XmpDirectory.class);
        if (allXmpDirectories != null && allXmpDirectories.size() > 0)
            xmpDirectory = (XmpDirectory)allXmpDirectories.toArray()[allXmpDirectories.size()-1];
        Map<String, String> xmpPropertiesMap = null;
        if (xmpDirectory != null) {
            xmpPropertiesMap = xmpDirectory.getXmpProperties();
        }

        try {
            if (xmpPropertiesMap != null) {
                String xmpPropFavorite = xmpPropertiesMap.get(Globals.XMP_TAG_FAVORITE);
                // When an XMP directory exists, only the exact value "1" marks the item as
                // favorite; a missing key or any other value resets it to 0. Without XMP,
                // isFavorite is left untouched.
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

            // The Nikon makernote lens value is used only when XMP gave no lens. An EXIF lens
            // model tag found later still overwrites either one.
            if (metadata.lens == null && nikonDirectory != null
                    && nikonDirectory.containsTag(132))
                metadata.lens = nikonDirectory.getDescription(132);
        } catch (Exception ex)
        {
        }

        if (iptcDirectory != null && iptcDirectory.containsTag(632))
            metadata.caption = iptcDirectory.getString(632);

        if (xmpDirectory != null)
        {
            try {
                // A rating that is not a number is caught, and the previous rating is kept.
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
                            // XMP array items are indexed from 1, so the loop runs from 1 through
                            // itemCount inclusive.
                            for (int i = 1; i <= itemCount; i++) {
                                String tag = xmpMeta.getArrayItem("http://purl.org/dc/elements/1.1/",
                                        "dc:subject", i).toString();
                                tag = EscapeXml.unescapeXML(tag);

                                // Keywords are unescaped first. Empty ones and ones already
                                // collected from an earlier XMP directory are skipped, so each tag
                                // appears once.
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
                if (xmpPropertiesMap != null && xmpPropertiesMap.containsKey("exif:FNumber")){
                    // The string is stored before it is parsed, so a non-numeric value leaves
                    // fNumberStr set while fNumber keeps its previous value.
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
        if (exifSubIFDDirectories != null && exifSubIFDDirectories.size() > 0) {
            for (ExifSubIFDDirectory subIFDDirectory : exifSubIFDDirectories) {
                parseExifDirectory(subIFDDirectory, metadata, localTimeZone);
            }
        }
        // This runs after the SubIFD pass and before the IFD0 pass. The original date beats the
        // digitized date, and either one blocks the IFD0 TAG_DATETIME, because parseExifDirectory
        // only sets datePhotoTaken while it is null.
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
            if (gpsDirectory != null) {
                Float latitude = convertToDegree(gpsDirectory.getString(GpsDirectory.TAG_LATITUDE));
                String latitudeRef = null;
                if (latitude != null) {
                    latitudeRef = gpsDirectory.getString(GpsDirectory.TAG_LATITUDE_REF);
                    // Only a non-empty reference other than "N" (or "E" for longitude) flips the
                    // sign. A missing or empty reference leaves the value positive.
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
                    // A reference of 1 makes the altitude negative. A null altitude blocks the
                    // whole write below. If reading throws before the assignment, altitude stays
                    // 0.
                    altitude = gpsDirectory.getFloat(GpsDirectory.TAG_ALTITUDE);
                    if (altitude != null) {
                        altitudeRef = gpsDirectory.getInteger(GpsDirectory.TAG_ALTITUDE_REF);
                        if (altitudeRef != null && altitudeRef == 1)
                            altitude = altitude * -1;
                    }
                } catch (Exception ex) {
                }

                // Coordinates are stored only when both values and both references are present.
                // Otherwise metadata keeps its earlier position.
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

    public static Metadata readMetadata(String filePath,
                                                          MetadataInformation metadata){
        return readMetadata(filePath, metadata, false);
    }

}
