/*
 * Drives the image viewer end to end under Robolectric. Images are written to the host's storage.
 * The viewer is then opened from the main screen's grid, its slideshow menu or a view intent. The
 * tests feed it synthetic touches, menu picks and looper time, and check which item is shown, how
 * its matrix scales, pans and turns, and what it writes to settings and the database. Every screen
 * a test starts goes through launch, which records it in a shared list that closeScreens tears
 * down. open waits for the viewer's decoding thread before a test reads bitmaps or pages, and time
 * moves only when idle advances the main looper, so timers, animations and slideshow steps happen
 * where a test chooses.
 */
package com.dordavio.quicksimplegallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.FolderScannerData;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.contentProvider.MyFileProvider;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.fragments.BaseFragment;
import com.dordavio.quicksimplegallery.metadata.MetadataManager;
import com.dordavio.quicksimplegallery.transformers.FadePageTransformer;
import com.dordavio.quicksimplegallery.views.ListOfImagesView;
import com.dordavio.quicksimplegallery.views.MyImageView;
import com.dordavio.quicksimplegallery.views.TextureVideoView;
import com.github.ogapants.playercontrolview.PlayerControlView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Native graphics mode makes draw render real pixels, which the colour and background checks read
 * back from the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewImageActivityTest {

    /** The screens a test opened: they are closed after it, so none of them hears the next test's broadcasts. */
    private static final ArrayList<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Runs before each test, so a test that changes a global (sort type, rotation, tap-to-advance)
     * does not leak it into the next one.
     */
    @Before
    public void setUp() {
        // Host.setUp comes first, so the values assigned below are the ones each test starts from.
        Host.setUp();
        // Globals outlive a test: the scanned folders and the settings these tests rest on start anew.
        Globals.mFolderScannerData = new FolderScannerData();
        Globals.useBestFit = true;
        Globals.imagesSortType = 4;
        Globals.imagesSortIsAscending = false;
        Globals.backgroundInImageViewer = 1;
        Globals.showInfoPanel = false;
        Globals.useInternalVideoPlayer = true;
        // Videos wait for a tap, so in the video test the playing state follows from its own tap
        // and not from opening the page.
        Globals.autoStartVideosInImageViewer = false;
        Globals.mShuffleSlideshow = false;
        Globals.mIsSlideshowReversed = false;
        Globals.rotationInImageViewer = 1;
        // Off by default, so taps on a page only reach the image; the swipe test turns it on just
        // around its side taps and back off.
        Globals.mediaViewerTapOnLeftRightSideAdvancesImage = false;
    }

    @After
    public void closeScreens() {
        // Screens a test already destroyed itself, such as the customize screen, are skipped; the
        // rest go through pause, stop and destroy in the order of a real teardown.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        screens.clear();
        // Runs the messages the teardowns posted before the next test starts.
        idle(0);
    }

    @Test
    public void openFromTheGridSwipesZoomsPansAndGoesBackToTheImagesPlace() throws Exception {
        // Forty images, each with its own shade of red (6 * i, from 0 to 234), enough that getting
        // back to image 37 needs the grid to scroll, which the last assertions check.
        for (int i = 0; i < 40; i++) {
            Host.writeImage(String.format("DCIM/Camera/%02d.jpg", i), Color.rgb(6 * i, 0, 0));
        }
        MainFragmentActivity main = openFolder("Camera");
        BaseFragment grid = main.getCurrentFragment();
        ArrayList<ImageAdapterItem> images = grid.getListOfImages();
        // The tap asks the main screen to start the viewer; the shadow keeps the intent instead of
        // running it, and open launches it by hand.
        main.processSingleTapUpOnImage(images.get(36));
        Intent view = shadowOf(main).getNextStartedActivity();
        ViewImageActivity viewer = open(view);
        // The viewer opens on the tapped image, not on the first image of the folder.
        assertEquals(images.get(36).imagePath, viewer.mImageManager.getCurrentItem().imagePath);

        // A negative dx drags leftward, which pages forward: two swipes take 36 to 38, then a
        // rightward one goes back to 37.
        swipe(viewer.mViewPager, -200);
        swipe(viewer.mViewPager, -200);
        assertEquals(images.get(38).imagePath, viewer.mImageManager.getCurrentItem().imagePath);
        swipe(viewer.mViewPager, 200);
        assertEquals(images.get(37).imagePath, viewer.mImageManager.getCurrentItem().imagePath);

        // Next and previous in the menu, and taps on the right and the left quarter, go one image on and back.
        viewer.onOptionsItemSelectedInternal(R.id.nextImageMenuItem);
        assertEquals(images.get(38).imagePath, viewer.mImageManager.getCurrentItem().imagePath);
        viewer.onOptionsItemSelectedInternal(R.id.previousImageMenuItem);
        assertEquals(images.get(37).imagePath, viewer.mImageManager.getCurrentItem().imagePath);
        Globals.mediaViewerTapOnLeftRightSideAdvancesImage = true;
        // Each change of page brings a new current fragment, so its image view is fetched again
        // after decoded has run the pending decode.
        MyImageView page = decoded(viewer).getCurrentFragment().mImageView;
        // 0.9 of the width lies on the right side of the page, and 0.1 on the left side for the
        // tap back.
        tap(page, page.getWidth() * 0.9f, page.getHeight() / 2f);
        assertEquals(images.get(38).imagePath, viewer.mImageManager.getCurrentItem().imagePath);
        page = decoded(viewer).getCurrentFragment().mImageView;
        tap(page, page.getWidth() * 0.1f, page.getHeight() / 2f);
        assertEquals(images.get(37).imagePath, viewer.mImageManager.getCurrentItem().imagePath);
        Globals.mediaViewerTapOnLeftRightSideAdvancesImage = false;

        // The double tap, pinch, menu zooms and pan below all act on this one view and read its
        // matrix.
        MyImageView image = decoded(viewer).getCurrentFragment().mImageView;
        draw(image);
        float fit = CommonFunctions.getScale(image.mImageItem.matrix);
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each held 30 ms, make a double tap at the centre; idle(1000) lets
        // what it set off run out before the scale is read.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 130, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
        float filled = CommonFunctions.getScale(image.mImageItem.matrix);
        assertTrue(filled > 1.05f * fit); // from fitting the screen to filling it

        // Fingers moving from 100 to 150 apart scale by 150 / 100 = 1.5, checked within 5 percent
        // of the filled scale.
        pinch(image, 100, 150);
        float pinched = CommonFunctions.getScale(image.mImageItem.matrix);
        assertEquals(1.5f * filled, pinched, 0.05f * filled);
        // The menu's zoom in is checked as a further 1.5 times, and zoom out as a return to the
        // pinched scale.
        viewer.onOptionsItemSelectedInternal(R.id.zoomInMenuItem);
        idle(1000);
        assertEquals(1.5f * pinched, CommonFunctions.getScale(image.mImageItem.matrix), 0.05f * pinched);
        viewer.onOptionsItemSelectedInternal(R.id.zoomOutMenuItem);
        idle(1000);
        assertEquals(pinched, CommonFunctions.getScale(image.mImageItem.matrix), 0.05f * pinched);

        // Past the touch slop the image follows the finger.
        t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        float[] before = null;
        // Five moves of 10 px up and left; the matrix is sampled after the third, so only the last
        // two moves, 20 px in all, are compared, since the first ones may be used up by the slop.
        for (int i = 1; i <= 5; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 10 * i, y - 10 * i, 0));
            before = i == 3 ? values(image.mImageItem.matrix) : before;
        }
        float[] panned = values(image.mImageItem.matrix);
        assertEquals(-20, panned[Matrix.MTRANS_X] - before[Matrix.MTRANS_X], 0.5f);
        assertEquals(-20, panned[Matrix.MTRANS_Y] - before[Matrix.MTRANS_Y], 0.5f);
        // Panning leaves the scale as the pinch set it.
        assertEquals(CommonFunctions.getScale(image.mImageItem.matrix), pinched, 0.05f * pinched);

        // Back finishes the viewer, and its result is handed to the main screen by hand through
        // the shadow.
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        shadowOf(main).receiveResult(view, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        ListOfImagesView list = grid.getListOfImagesView();
        // Index 37 is the image last shown in the viewer; its drawn bounds must lie wholly inside
        // the band from scrollY to scrollY plus the list's height.
        DrawItem shown = list.getPainter().getNthImageDrawItem(37);
        assertTrue(list.getScrollY() > 0);
        assertTrue(shown.bounds.top >= list.getScrollY() && shown.bounds.bottom <= list.getScrollY() + list.getHeight());
    }

    @Test
    public void viewIntentsOfOtherAppsShowTheImageAmongItsFolder() throws Exception {
        File a = Host.writeImage("Pictures/Trip/a.jpg", Color.RED);
        File b = Host.writeImage("Pictures/Trip/b.jpg", Color.GREEN);
        File c = Host.writeImage("Pictures/Trip/c.jpg", Color.BLUE);
        // Type 1 ascending orders the folder a, b, c, which the names check expects for every way
        // of opening.
        Globals.imagesSortType = 1;
        Globals.imagesSortIsAscending = true;
        // Three ways another app may point at a file: a MediaStore content uri for b, the app's
        // own provider uri for c, built from c's MediaStore id, and a plain file uri for a.
        Uri mediaStore = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStoreId(b));
        Uri ownProvider = MyFileProvider.getUriFromMediaStoreId((int) mediaStoreId(c));

        Uri[] uris = {mediaStore, ownProvider, Uri.fromFile(a)};
        String[] expected = {"b.jpg", "c.jpg", "a.jpg"};
        int[] colors = {Color.GREEN, Color.BLUE, Color.RED};
        // Each form must open the whole folder in sorted order, start on the file it names and
        // decode that file's colour; pixel (20, 15) is the centre of the 40 x 30 image.
        for (int i = 0; i < uris.length; i++) {
            ViewImageActivity viewer = open(new Intent(Intent.ACTION_VIEW, uris[i]));
            assertEquals("a.jpg,b.jpg,c.jpg", names(viewer));
            ImageAdapterItem item = viewer.mImageManager.getCurrentItem();
            assertEquals(expected[i], item.imageName);
            assertColor(colors[i], viewer.mImageManager.getCachedBitmap(item.imagePath).getPixel(20, 15));
            // The bottom bar shows, so the actions on the file are offered.
            assertEquals(View.VISIBLE, viewer.mBottomAppBar.getVisibility());
        }

        // A folder that the MediaStore leaves out (.nomedia) shows the images that the scan found in it.
        Globals.followNomediaFile = false;
        // The .nomedia file keeps the folder out of the MediaStore; the main screen and its
        // started services then run the scan that the viewer draws on.
        new File(Host.storage(), "Private/Scans").mkdirs();
        new File(Host.storage(), "Private/Scans/.nomedia").createNewFile();
        File d = Host.writeImage("Private/Scans/d.jpg", Color.RED);
        Host.writeImage("Private/Scans/e.jpg", Color.GREEN);
        launch(MainFragmentActivity.class, null);
        Host.runStartedServices();
        ViewImageActivity viewer = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(d)));
        assertEquals("d.jpg,e.jpg", names(viewer));
        assertEquals("d.jpg", viewer.mImageManager.getCurrentItem().imageName);
    }

    @Test
    public void slideshowFromTheGridAdvancesOnItsTimerWithTheChosenTransition() throws Exception {
        Host.writeImage("Pictures/Trip/a.jpg", Color.RED);
        Host.writeImage("Pictures/Trip/b.jpg", Color.GREEN);
        Host.writeImage("Pictures/Trip/c.jpg", Color.BLUE);
        // A 2-second interval makes each idle(2000) below one step; looping makes the third step
        // wrap from page 2 back to 0.
        Globals.slideshowInterval = 2;
        // Transition 6 is the one this test expects to install a FadePageTransformer.
        Globals.slideshowTransition = 6;
        Globals.loopSlideshow = true;
        MainFragmentActivity main = openFolder("Trip");
        main.onOptionsItemSelectedInternal(R.id.slideshowMenuItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The menu marks the started intent as a slideshow through the IsSlideshow extra.
        assertTrue(intent.getBooleanExtra("IsSlideshow", false));
        ViewImageActivity viewer = open(intent);

        assertEquals(0, viewer.mViewPager.getCurrentItem());
        idle(2000);
        assertEquals(1, viewer.mViewPager.getCurrentItem());
        // ViewPager keeps its transformer in a private field with no getter, so it is read by
        // reflection.
        Field transformer = ViewPager.class.getDeclaredField("mPageTransformer");
        transformer.setAccessible(true);
        assertTrue(transformer.get(viewer.mViewPager) instanceof FadePageTransformer);
        idle(2000);
        assertEquals(2, viewer.mViewPager.getCurrentItem());
        idle(2000);
        assertEquals(0, viewer.mViewPager.getCurrentItem());

        // Picking the menu item again stops the running show; six more seconds, three intervals,
        // leave the pager on page 0.
        viewer.onOptionsItemSelectedInternal(R.id.slideshowMenuItem);
        assertEquals(viewer.getString(R.string.imageViewer_slideshowHasBeenStopped), ShadowToast.getTextOfLatestToast());
        idle(6000);
        assertEquals(0, viewer.mViewPager.getCurrentItem());
    }

    @Test
    public void videoPlaysInTheViewerAndHandsOnToAnExternalPlayer() throws Exception {
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        File video = new File(Host.storage(), "DCIM/Camera/v.mp4");
        // The 100 zero bytes only make the file exist; its duration and frames come from the
        // shadows set up below.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[100]);
        }
        // The host's part: what the platform's decoders would read from the file.
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // The frame is registered at 2,000,000 microseconds, 2 seconds into the 3-second video.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 2000000, frame);
        // MediaInfo(3000, 0) gives a 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        ViewImageActivity viewer = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(video)));
        assertEquals("v.mp4", viewer.mImageManager.getCurrentItem().imageName);
        View page = viewer.getCurrentFragment().getView();
        // The video view and the image view share the page, and the image view takes the taps.
        TextureVideoView videoView = find(page, TextureVideoView.class);
        MyImageView image = viewer.getCurrentFragment().mImageView;
        // The host's part: the display gives the view its surface.
        videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), videoView.getWidth(), videoView.getHeight());
        idle(1000);

        // With the internal player off, a tap hands the video on as a MediaStore video uri of type
        // video/mp4 with read permission granted, not as a file uri.
        Globals.useInternalVideoPlayer = false;
        tap(image, image.getWidth() / 2f, image.getHeight() / 2f);
        Intent external = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("video/mp4", external.getType());
        assertTrue(external.getDataString(), external.getDataString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));
        assertTrue((external.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Globals.useInternalVideoPlayer = true;
        tap(image, image.getWidth() / 2f, image.getHeight() / 2f);
        idle(1000);
        // Playing hides the image view behind the video, and the duration comes from the shadow's
        // media info.
        assertTrue(videoView.isPlaying());
        assertEquals(View.INVISIBLE, image.getVisibility());
        assertEquals(3000, videoView.getDuration());

        PlayerControlView controls = find(page, PlayerControlView.class);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The first ImageButton in the controls is taken as play and pause; its two clicks pause
        // and then resume.
        ImageButton playPause = find(controls, ImageButton.class);
        playPause.performClick();
        assertFalse(videoView.isPlaying());
        SeekBar seekBar = find(controls, SeekBar.class);
        // Progress 500, reported as a user change, lands at 1500 ms of the 3000, so 1000 steps of
        // the bar span the whole length.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle(0);
        assertEquals(1500, videoView.getCurrentPosition());
        playPause.performClick();
        idle(1000);
        assertTrue(videoView.isPlaying());
        // One second of play from 1500 ms ends at 2500.
        assertEquals(2500, videoView.getCurrentPosition());
    }

    @Test
    public void backgroundSubmenuSetsThePreferenceAndTheViewerShowsIt() throws Exception {
        File a = Host.writeImage("Pictures/Trip/a.jpg", Color.RED);
        ViewImageActivity viewer = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));

        // The bar's item opens a popup menu; its list is searched by item id for the white choice,
        // which is clicked.
        viewer.mBottomAppBar.onActionItemClick(viewer.mBottomAppBar, R.id.changeMediaViewerBackgroundMenuItem);
        idle(0);
        ListView choices = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < choices.getCount(); i++) {
            if (((MenuItem) choices.getItemAtPosition(i)).getItemId() == R.id.imageViewerBackgroundWhite) {
                choices.performItemClick(choices.getChildAt(i), i, i);
            }
        }
        idle(1000);

        // Picking white stores "4" as a string in the default preferences.
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(viewer).getString("backgroundInImageViewer", null));
        MyImageView image = viewer.getCurrentFragment().mImageView;
        Bitmap screen = draw(image);
        // Pixel (2, 2) lies outside the fitted image and shows the background; the centre shows
        // the red image.
        assertEquals(Color.WHITE, screen.getPixel(2, 2));
        assertColor(Color.RED, screen.getPixel(image.getWidth() / 2, image.getHeight() / 2));
    }

    @Test
    public void infoPanelShowsTheFieldsChosenAndOrderedInItsSettings() throws Exception {
        File a = Host.writeImage("Pictures/Trip/a.jpg", Color.RED);
        ViewImageActivity viewer = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));

        viewer.mBottomAppBar.onActionItemClick(viewer.mBottomAppBar, R.id.infoPanelMenuItem);
        idle(0);
        Dialog settings = ShadowDialog.getLatestDialog();
        // Ticking the box saves showInfoPanel in the "preferences" file at once, before the
        // dialog's positive button.
        settings.findViewById(R.id.showInfoPanelCheckBox).performClick();
        assertTrue(viewer.getSharedPreferences("preferences", Activity.MODE_PRIVATE).getBoolean("showInfoPanel", false));
        settings.findViewById(R.id.customizeButton).performClick();
        // The customize button starts its own screen, which is launched here from the caught
        // intent.
        ActivityController<CustomizeInfoPanelActivity> customize = launch(CustomizeInfoPanelActivity.class, shadowOf(viewer).getNextStartedActivity());
        RecyclerView rows = customize.get().findViewById(R.id.mainRecyclerView);
        rows.getChildAt(0).performClick(); // the file name: off
        // A long press on the full path drags it above the file name.
        View row = rows.getChildAt(1);
        // The touch goes to the list at the centre of the second row; after the long-press
        // timeout, six upward moves of 10 px lift it 60 px, above the first row.
        float x = row.getWidth() / 2f, y = (row.getTop() + row.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(android.view.ViewConfiguration.getLongPressTimeout());
        for (int i = 1; i <= 6; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - 10 * i, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - 60, 0));
        idle(1000);
        // The customize screen is closed before the dialog's positive button,
        // android.R.id.button1, is clicked.
        customize.pause().stop().destroy();
        settings.findViewById(android.R.id.button1).performClick();

        LinearLayout panel = viewer.getCurrentFragment().getView().findViewById(R.id.infoPanelLinearLayout);
        // Polls for up to 100 rounds of 20 ms, about two seconds, for the panel to fill.
        for (int i = 0; i < 100 && panel.getChildCount() == 0; i++) {
            Thread.sleep(20); // the fields are read on a thread of their own
            idle(0);
        }
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            texts.add(((TextView) panel.getChildAt(i)).getText().toString());
        }
        // With the file name off and the full path moved to the top, three fields remain: the
        // path, the modified date and a size starting with 40 x 30.
        assertEquals(3, texts.size());
        assertEquals(a.getPath(), texts.get(0));
        assertEquals(CommonFunctions.getFormattedDate(a.lastModified()), texts.get(1));
        assertTrue(texts.get(2), texts.get(2).startsWith("40 x 30"));
    }

    @Test
    public void detailsShowTheBasicFactsAndTheExifOfTheImage() throws Exception {
        File a = Host.writeImage("Pictures/Trip/a.jpg", Color.RED);
        // An EXIF make tag is written into the file, so the details must list EXIF fields as well
        // as the basic ones.
        ExifInterface exif = new ExifInterface(a.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Pinhole Works");
        exif.saveAttributes();
        ViewImageActivity viewer = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));

        viewer.mBottomAppBar.onActionItemClick(viewer.mBottomAppBar, R.id.detailsMenuItem);
        idle(0);
        ArrayList<String> texts = new ArrayList<>();
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("a.jpg"));
        assertTrue(texts.toString(), texts.contains(a.getParent()));
        // 40 x 30 is 1200 pixels, 0.0012 megapixels, which prints as 0.00 MP.
        assertTrue(texts.toString(), texts.contains("40 x 30 (0.00 MP)"));
        assertTrue(texts.toString(), texts.contains("Pinhole Works"));
    }

    @Test
    public void favouriteToggleMarksTheImageInTheDatabase() throws Exception {
        File a = Host.writeImage("Pictures/Trip/a.jpg", Color.RED);
        MetadataManager.loadFavorites();
        ViewImageActivity viewer = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));

        // Two toggles add the path to the database's favourites and then remove it again.
        viewer.mBottomAppBar.onActionItemClick(viewer.mBottomAppBar, R.id.toggleImageFavoriteMenuItem);
        assertTrue(Globals.mDatabaseWrapper.loadFavoriteImages().contains(a.getPath()));
        viewer.mBottomAppBar.onActionItemClick(viewer.mBottomAppBar, R.id.toggleImageFavoriteMenuItem);
        assertFalse(Globals.mDatabaseWrapper.loadFavoriteImages().contains(a.getPath()));
    }

    @Test
    public void aContentUriWithoutAFilePathShowsThatImageAloneAndNoUriShowsTheListTheGridHandedOver() throws Exception {
        // A content uri without a file path (another app's provider): that image alone, no actions.
        File a = Host.writeImage("Pictures/Trip/a.jpg", Color.RED);
        Host.writeImage("Pictures/Trip/b.jpg", Color.GREEN);
        // This provider uri carries no file path, unlike the app's own provider uri in the earlier
        // test.
        Uri noPath = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.dordavio.quicksimplegallery.provider", a);
        ViewImageActivity viewer = open(new Intent(Intent.ACTION_VIEW, noPath));
        assertEquals(1, viewer.mImageManager.mImageItems.size());
        assertEquals(noPath, viewer.mImageManager.getCurrentItem().uri);
        // The item's imagePath is still the key of the cached bitmap, even though the item came
        // from a uri with no path.
        assertColor(Color.RED, viewer.mImageManager.getCachedBitmap(viewer.mImageManager.getCurrentItem().imagePath).getPixel(20, 15));
        assertEquals(View.GONE, viewer.mBottomAppBar.getVisibility());

        // No uri: the list the grid handed over.
        ImageAdapterItem item = new ImageAdapterItem();
        item.imagePath = a.getPath();
        // Globals.mTempListOfImages is how the list reaches a viewer started with no data; one
        // item gives one page, and the bar shows.
        Globals.mTempListOfImages = new ArrayList<>();
        Globals.mTempListOfImages.add(item);
        viewer = open(new Intent(RuntimeEnvironment.getApplication(), ViewImageActivity.class));
        assertEquals(1, viewer.mImageManager.mImageItems.size());
        assertEquals(View.VISIBLE, viewer.mBottomAppBar.getVisibility());
    }

    @Test
    public void theFoldersOwnViewPropertiesOrderItsImagesOverTheSortOfEveryFolder() throws Exception {
        File b = Host.writeImage("Pictures/Trip/b.jpg", Color.GREEN);
        Host.writeImage("Pictures/Trip/a.jpg", Color.RED);
        Host.writeImage("Pictures/Trip/c.jpg", Color.BLUE);
        // The folder's own view properties (by name, descending) win over the sort of every folder (by name, ascending).
        Globals.imagesSortType = 1;
        Globals.imagesSortIsAscending = true;
        // The view properties are saved under the folder path, b's parent.
        Globals.mDatabaseWrapper.saveOrUpdateViewPropertiesForImageFolder(6, b.getParent(), 1, 0, 4, false, 0);
        ViewImageActivity viewer = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(b)));
        assertEquals("c.jpg,b.jpg,a.jpg", names(viewer));
        // b is in the middle of c, b, a, so the pager opens on page 1.
        assertEquals(1, viewer.mViewPager.getCurrentItem());
    }

    @Test
    public void theRotationSettingLocksTheScreenAndTheExifOrientationTurnsTheImageAndBack() throws Exception {
        File a = Host.writeImage("Pictures/Trip/a.jpg", Color.RED);
        // The viewer's rotation setting: 4 locks portrait, 5 landscape.
        Globals.rotationInImageViewer = 5;
        ViewImageActivity viewer = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
        // mChangedOrientation records that the viewer set the orientation itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
        assertTrue(viewer.mChangedOrientation);
        Globals.rotationInImageViewer = 4;
        viewer = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());

        // The EXIF orientation turns the image on screen: 6 a quarter turn to the right.
        Globals.useBestFit = false;
        // The lock goes back to 1 as in setUp, and best fit is off, so the turn read from the
        // matrix comes from EXIF alone.
        Globals.rotationInImageViewer = 1;
        ExifInterface exif = new ExifInterface(a.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // b is written after a's tag change and has no orientation tag, so its matrix shows no
        // turn.
        File b = Host.writeImage("Pictures/Trip/b.jpg", Color.GREEN);
        MyImageView image = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a))).getCurrentFragment().mImageView;
        draw(image);
        assertEquals(90, CommonFunctions.getRotation(image.mImageItem.matrix), 0.1f);
        image = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(b))).getCurrentFragment().mImageView;
        draw(image);
        assertEquals(0, CommonFunctions.getRotation(image.mImageItem.matrix), 0.1f);

        // A turn on screen becomes the EXIF orientation: none 1, right 6, left 8, half 3.
        assertEquals(1, viewer.getFixedOrientation(new Matrix(), 0));
        assertEquals(6, viewer.getFixedOrientation(new Matrix(), 90));
        assertEquals(8, viewer.getFixedOrientation(new Matrix(), -90));
        assertEquals(3, viewer.getFixedOrientation(new Matrix(), 180));
        // From a matrix already turned 90, a further 90 makes 180 (3), -90 undoes it (1), and 180
        // makes 270, the left turn (8).
        Matrix turned = new Matrix();
        turned.setRotate(90);
        assertEquals(3, viewer.getFixedOrientation(turned, 90));
        assertEquals(1, viewer.getFixedOrientation(turned, -90));
        assertEquals(8, viewer.getFixedOrientation(turned, 180));
    }

    /** The main screen, with the folder opened by a tap. */
    private static MainFragmentActivity openFolder(String name) throws ClassNotFoundException {
        // The services the main screen started are run so that its folder list is filled before it
        // is searched.
        MainFragmentActivity main = launch(MainFragmentActivity.class, null).get();
        Host.runStartedServices();
        // Every folder whose path ends in /name is tapped; with a unique name, one folder opens.
        for (FolderAdapterItem folder : main.getCurrentFragment().getListOfFoldersView().mItems) {
            if (folder.mFolderPath.endsWith("/" + name)) {
                main.processSingleTapUpOnFolder(folder);
            }
        }
        idle(0);
        return main;
    }

    private static ViewImageActivity open(Intent intent) {
        // Goes through launch, so the viewer is closed after the test, then waits for its
        // decoding.
        return decoded(launch(ViewImageActivity.class, intent).get());
    }

    /** The viewer decodes its images on a thread of its own: waits for it, then takes its results. */
    private static ViewImageActivity decoded(ViewImageActivity viewer) {
        // The image reader's looper runs the decoding first, and the main looper then delivers
        // what it posted.
        shadowOf(viewer.mImageManager.mImageReader.getLooper()).idle();
        idle(0);
        return viewer;
    }

    private static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup takes the screen through create, start, resume and visible; the controller is
        // recorded so that closeScreens can destroy it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        idle(0);
        return screen;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task that falls due; 0
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the display shows of the view. */
    private static Bitmap draw(View view) {
        // The bitmap takes the view's laid-out size, so the pixel reads use the view's own
        // coordinates.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    private static long mediaStoreId(File file) {
        // Looks up the file's row id in the MediaStore by its DATA path; the file must already be
        // indexed for moveToFirst to find a row.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?", new String[]{file.getPath()}, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    private static String names(ViewImageActivity viewer) {
        StringBuilder names = new StringBuilder();
        for (ImageAdapterItem item : viewer.mImageManager.mImageItems) {
            // Joins the viewer's item names with commas, in the pager's order, with no comma
            // before the first.
            names.append(names.length() > 0 ? "," : "").append(item.imageName);
        }
        return names.toString();
    }

    /** JPEG keeps colours only nearly. */
    private static void assertColor(int expected, int actual) {
        // Sums the channel differences and ignores alpha; for example, red read as (250, 4, 3)
        // differs by 5 + 4 + 3 = 12, under the limit of 30.
        int difference = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual), difference < 30);
    }

    private static float[] values(Matrix matrix) {
        // Copies all nine matrix values so they can be indexed by Matrix.MTRANS_X and the like.
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    private static void tap(View view, float x, float y) {
        // Down and up 20 ms apart at one point, then half a second of looper time for whatever the
        // tap set off.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** A finger drags across the pager by dx and lifts. */
    private static void swipe(View pager, float dx) {
        long t = SystemClock.uptimeMillis();
        // Starts dx/2 before the centre and ends dx/2 past it: dx = -200 runs from centre + 100 to
        // centre - 100 in ten steps of 20 px over 110 ms, then two seconds let the page settle.
        float x = pager.getWidth() / 2f - dx / 2, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle(2000);
    }

    /** Two fingers, centred on the view, move apart from distance d0 to d1. */
    private static void pinch(View view, float d0, float d1) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Pointer 0 goes down alone at the left finger's place, then pointer 1 joins, five moves
        // spread them, pointer 1 lifts, and pointer 0 lifts at its final place.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - d0 / 2, y, 0));
        // The pointer index 1, shifted into the action, marks the second pointer going down.
        view.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, d0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(twoFingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, x, y, d0 + (d1 - d0) * i / 5));
        }
        view.dispatchTouchEvent(twoFingers(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, d1));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x - d1 / 2, y, 0));
        idle(1000);
    }

    private static MotionEvent twoFingers(long down, long time, int action, float x, float y, float distance) {
        // Both pointers share y, and their x values sit distance/2 either side of x, so pointer 0
        // matches the single-finger down in pinch.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = x + (i == 0 ? -distance : distance) / 2;
            coords[i].y = y;
        }
        // Two pointers with precisions of 1 and all other fields 0.
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth first, a view before its children; returns the first match, or null when there is
        // none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the views, and of every row of the lists. */
    private static void collectTexts(View view, ArrayList<String> texts) {
        // A TextView's own text is added before anything else.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // A ListView's rows come from its adapter, made afresh with no recycled view, so rows that
        // are not attached count too.
        for (int i = 0; view instanceof ListView && i < ((ListView) view).getCount(); i++) {
            collectTexts(((ListView) view).getAdapter().getView(i, null, (ListView) view), texts);
        }
        // A ListView's attached children are skipped so that its rows are not counted twice.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof ListView) && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
