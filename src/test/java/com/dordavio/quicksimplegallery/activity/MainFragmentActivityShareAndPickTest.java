/*
 * Checks that images leave the main screen in a form another app can read. Share and set as go
 * through a chooser, and a pick goes back as the activity result when another app started the
 * screen to choose. setUp writes a red jpg and a green png; each test opens the camera folder
 * through Host, selects by taps and fires a menu item or a tap. contents builds "type bytes"
 * strings from the files on disk, and read builds the same strings through the content resolver
 * from the handed-out uris. Both return sorted sets, so the order of the uris never matters.
 */
package com.dordavio.quicksimplegallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** The main screen hands images to other apps: share, set as, and picking for an app that asked for images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFragmentActivityShareAndPickTest {

    /**
     * The files setUp writes; a test may delete one before the folder is opened, and the expected
     * contents are built from these.
     */
    File mRed;
    File mGreen;

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        mRed = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        mGreen = Host.writeImage("DCIM/Camera/b.png", Color.GREEN);
    }

    @Test
    public void shareSeveralImagesOffersSendMultipleWithUrisAnotherAppReads() throws Exception {
        // No outside intent is passed here, unlike the pick tests, so the screen is not answering
        // another app.
        MainFragmentActivity activity = Host.openFolder(null, "DCIM/Camera");
        // true: multi-select starts first, so each tap adds the image to the selection instead of
        // opening it.
        tapAll(activity, true);
        activity.onOptionsItemSelectedInternal(R.id.shareImagesMenuItem);

        Intent send = chosen(activity, Intent.ACTION_SEND_MULTIPLE);
        // assertEquals compares the whole flag word, so the read grant must be the only flag on
        // the intent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags());
        // Compared as sets: the two uris may come in either order, but each must resolve to one of
        // the files with its right type.
        assertEquals(contents(mRed, mGreen), read(activity, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void setAsOffersAttachDataWithTheImagesUriAndType() throws Exception {
        // Deleting the red jpg before the folder is opened leaves only the png, so tapping all
        // selects a single image for set as.
        Files.delete(mRed.toPath()); // one image to set as
        MainFragmentActivity activity = Host.openFolder(null, "DCIM/Camera");
        tapAll(activity, true);
        activity.onOptionsItemSelectedInternal(R.id.setAsMenuItem);

        Intent attach = chosen(activity, Intent.ACTION_ATTACH_DATA);
        // The type is carried twice, as the intent's type and as the mimeType extra, and both must
        // name the png.
        assertEquals("image/png", attach.getType());
        assertEquals("image/png", attach.getStringExtra("mimeType"));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, attach.getFlags());
        assertEquals(contents(mGreen), read(activity, List.of(attach.getData())));
    }

    @Test
    public void pickOneImageReturnsItsUriWithReadPermission() throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        MainFragmentActivity activity = Host.openFolder(picker(pick), "DCIM/Camera");
        // The first item in the list order, whichever file that is; the expected bytes below are
        // read from its own path.
        ImageAdapterItem first = activity.getCurrentFragment().getListOfImagesView().mItems.get(0);
        // In pick mode a plain tap returns this one image at once and finishes the screen.
        activity.processSingleTapUpOnImage(first);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, result.getFlags());
        assertEquals(contents(new File(first.imagePath)), read(activity, List.of(result.getData())));
    }

    @Test
    public void pickSeveralImagesAndVideosReturnsThemAsClipData() throws Exception {
        // A small video beside the two images, so the multiple pick returns images and a video
        // together.
        File video = new File(Host.storage(), "DCIM/Camera/c.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Asks for several openable items; the expected result below still holds both images as
        // well as the video.
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        MainFragmentActivity activity = Host.openFolder(picker(getContent), "DCIM/Camera");
        // false: no long press first, since a picker allowing several items selects by taps.
        tapAll(activity, false);
        activity.onOptionsItemSelectedInternal(R.id.pickMultipleImagesMenuItem);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, result.getFlags());
        // Several picks come back as ClipData items rather than in getData, so every item's uri is
        // collected.
        ClipData clip = result.getClipData();
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            uris.add(clip.getItemAt(i).getUri());
        }
        assertEquals(contents(mRed, mGreen, video), read(activity, uris));
    }

    /** The intent, which the system hands to the main screen by its filter (the type of a data uri from its provider). */
    static Intent picker(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(context));
        ResolveInfo info = context.getPackageManager().resolveActivity(typed, 0);
        // Fails unless the main screen is the activity that resolves, so its manifest filter must
        // accept this intent.
        assertEquals(MainFragmentActivity.class.getName(), info.activityInfo.name);
        // The original intent is returned, as the asking app would send it, not the typed copy.
        return intent;
    }

    /** Taps every image of the open folder, after a long press when not picking. */
    static void tapAll(MainFragmentActivity activity, boolean longPressFirst) {
        if (longPressFirst) {
            activity.switchToImageMultiSelect();
        }
        for (ImageAdapterItem image : activity.getCurrentFragment().getListOfImagesView().mItems) {
            activity.processSingleTapUpOnImage(image);
        }
    }

    /** The intent inside the chooser that the activity started. */
    static Intent chosen(Activity activity, String action) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call reads the
        // next start.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** The type and bytes of each file, as another app should read them. */
    static TreeSet<String> contents(File... files) throws IOException {
        TreeSet<String> contents = new TreeSet<>();
        for (File file : files) {
            // The type follows only from the extension: .jpg, .png, and anything else counts as
            // video/mp4.
            String type = file.getName().endsWith(".jpg") ? "image/jpeg" : file.getName().endsWith(".png") ? "image/png" : "video/mp4";
            // ISO_8859_1 maps each byte to one char, so arbitrary bytes survive into the string
            // unchanged and compare equal.
            contents.add(type + " " + new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        }
        return contents;
    }

    /** Reads the type and bytes of each uri through the content resolver, as the receiving app does. */
    static TreeSet<String> read(Activity activity, List<Uri> uris) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        TreeSet<String> contents = new TreeSet<>();
        for (Uri uri : uris) {
            try (InputStream in = resolver.openInputStream(uri)) {
                // The type comes from the resolver rather than the file name, so this also checks
                // the type the provider reports.
                contents.add(resolver.getType(uri) + " " + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        return contents;
    }
}
