/*
 * Prepares a Robolectric app process to look like a device with media in its storage, and drives
 * the app the way time passing and a finger would. setUp must run first in each test: it registers
 * MIME types, the media and documents providers and a primary storage volume, then clears static
 * app state kept from earlier tests and grants the storage permissions. Media go in through
 * writeImage or copyIntoStorage. runStartedServices, runBackgroundWork and idleUntil let the app's
 * services, handler threads and posted messages run. openFolder, touch, touchItem and
 * clickPopupMenuItem act on the screens, and drawScreen with pixels checks what they show.
 */
package com.dordavio.quicksimplegallery;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.externalstorage.ExternalStorageProvider;
import com.android.providers.media.MediaProvider;
import com.dordavio.quicksimplegallery.classes.CustomOrderManager;
import com.dordavio.quicksimplegallery.classes.FolderScannerData;
import com.dordavio.quicksimplegallery.classes.FullVersionManager;
import com.dordavio.quicksimplegallery.classes.MediaFilter;
import com.dordavio.quicksimplegallery.classes.StorageUtils;
import com.dordavio.quicksimplegallery.metadata.MetadataManager;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** The host's part that Robolectric lacks: media in the device storage, the MediaStore, MIME types, the storage permission. */
public class Host {

    /**
     * Every relative path below resolves against this folder.
     */
    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    public static void setUp() {
        // Must come before anything that could draw on another thread.
        setUpNativeGraphics();
        Application app = RuntimeEnvironment.getApplication();
        MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
        // Only these extensions get a MIME type here; all others stay unmapped.
        String[][] types = {{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"webp", "image/webp"}, {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}};
        for (String[] type : types) {
            shadowOf(mimeTypes).addExtensionMimeTypeMapping(type[0], type[1]);
        }
        // The media provider answers the MediaStore authority, and the external storage provider
        // answers the documents authority used by folder URIs.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Robolectric.setupContentProvider(ExternalStorageProvider.class, "com.android.externalstorage.documents");
        // Robolectric has no storage volume: without one MediaStore.getExternalVolumeNames is empty
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary", storage(),
                "Internal storage", UserHandle.getUserHandleForUid(Process.myUid()), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        // Runs after the volume is added, so the storage lists that are made again see it.
        resetProcessState();
        // Grants both the older storage permissions and the per-media ones, so the checks pass on
        // any API level.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    /** Runs the services that the app started, as the system would, and delivers what they post to the main thread. */
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Polls until nothing is left, so services that a service starts while it runs are also
        // run here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The intent must name a component; an implicit one fails here with a
            // NullPointerException.
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(service)) {
                // An IntentService's work runs right here on this thread; any other service gets
                // onStartCommand with flags 0 and start id 1.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            // What the service posted runs before the next service starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Also runs when no service was started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a small real image (JPEG, PNG or WEBP by the name's extension) of the given colour into the device storage. */
    public static File writeImage(String relativePath, int color) throws IOException {
        // 40x30 pixels by default.
        return writeImage(relativePath, color, 40, 30);
    }

    /** Writes a real image (JPEG, PNG or WEBP by the name's extension) of the given size and colour into the device storage. */
    public static File writeImage(String relativePath, int color, int width, int height) throws IOException {
        File file = new File(storage(), relativePath);
        // Missing parent folders are made first.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        String name = file.getName().toLowerCase();
        // The check is on the lowercased name, so "A.PNG" is written as PNG; any other name,
        // ".gif" included, gets JPEG bytes.
        Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 applies to JPEG and WEBP; PNG ignores it.
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /** Copies the folder's tree into the device storage. */
    public static void copyIntoStorage(File folder) throws IOException {
        Path from = folder.toPath();
        Path to = storage().toPath();
        // Files.walk visits a folder before its contents, so each directory exists before files
        // are copied into it; the root itself maps to the storage folder.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Example: with folder /tmp/media, the file /tmp/media/DCIM/a.jpg goes to
                // storage/DCIM/a.jpg.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Files already there are overwritten, and the last-modified time is copied
                    // along.
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    /**
     * Starts the main screen with the intent (as another app would; null: from the launcher), lets it scan the storage
     * and opens the folder at the relative path.
     */
    public static com.dordavio.quicksimplegallery.activity.MainFragmentActivity openFolder(Intent intent, String folder)
            throws ClassNotFoundException {
        // setup() takes the activity through create, start and resume and makes it visible.
        com.dordavio.quicksimplegallery.activity.MainFragmentActivity activity = Robolectric.buildActivity(
                com.dordavio.quicksimplegallery.activity.MainFragmentActivity.class, intent).setup().get();
        // Runs the scan services that the launch started, so the folder list has items.
        runStartedServices();
        for (com.dordavio.quicksimplegallery.classes.FolderAdapterItem item
                : activity.getCurrentFragment().getListOfFoldersView().mItems) {
            // Compared against the absolute path under storage: every matching item is tapped, and
            // with no match the activity stays on its folder list.
            if (item.mFolderPath.equals(new File(storage(), folder).getPath())) {
                activity.processSingleTapUpOnFolder(item);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * What a new process starts with, where Robolectric keeps static fields from test to test: the storage mounted (as
     * the storage volume says, see mountStorage), the folders' custom order, the local broadcasts (which would still
     * reach the screens of earlier tests), no scanned, new or filtered folders, the first tab, this test's purchases
     * (none) and favourites.
     */
    static void resetProcessState() {
        mountStorage();
        // Set to null, as a static field is at the start of a process.
        ReflectionHelpers.setStaticField(CustomOrderManager.class, "mPositions", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Fresh objects and cleared lists take the place of the ones earlier tests filled.
        Globals.mMediaFilter = new MediaFilter();
        Globals.mListOfNewFolders.clear();
        Globals.mFolderScannerData = new FolderScannerData();
        Globals.lastUsedTab = 0;
        FullVersionManager.reset();
        MetadataManager.loadFavorites();
    }

    /** Idles the main looper until the condition holds: for work the app runs on threads of its own. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 5 ms sleep and a main-looper idle, about 5 s of waiting; a
        // condition that already holds returns before any sleep.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition that turns true in the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * The device storage is mounted, with its public folders (Download, DCIM, ...) in it. The app keeps its lists of storages and of always writable
     * folders for the process, so they are made again for this test's storage.
     */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage().toPath());
        // The fields are named by string, so if StorageUtils renames one, setStaticField throws
        // here.
        for (String field : new String[]{"mStorageList", "mSdAndUsbCardRoots", "mSdCardRoot"}) {
            ReflectionHelpers.setStaticField(StorageUtils.class, field, null);
        }
        FolderPermissionsHelper.mAlwaysWriteableFolders.clear();
        FolderPermissionsHelper.mAlwaysWriteableFoldersForMediaStore.clear();
    }

    /**
     * Lets the app's background work run as time passing on a device would: its handler threads, the services it
     * started, the thumbnails being made on the service's threads, and what they all post back (delays included).
     */
    public static void runBackgroundWork() throws Exception {
        // Three rounds, since work done in one round can start more: a service's result posted to
        // a handler, or a handler starting a service.
        for (int round = 0; round < 3; round++) {
            // Every looper Robolectric knows is idled, the app's handler threads included, not
            // only the main one.
            for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            runStartedServices();
            // a thumbnail whose making fails stays "being made": it is waited for 10 s at most
            for (int wait = 0; wait < 2000; wait++) {
                synchronized (Globals.mThumbnailsManager.mMapOfThumbnailsToCreate) {
                    if (Globals.mThumbnailsManager.mMapOfThumbnailsBeingProcessed.isEmpty()) {
                        break;
                    }
                }
                Thread.sleep(5);
            }
            // Moves the main clock on by 1 s, running messages posted with delays up to that; over
            // three rounds, delays of up to about 3 s run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
    }

    /** Draws the activity's window as the device shows it a few frames on: each drawing asks for the thumbnails it lacks. */
    public static Bitmap drawScreen(android.app.Activity activity) throws Exception {
        android.view.View screen = activity.getWindow().getDecorView();
        // The window must already be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Each frame draws over the same bitmap, so the last one is returned; three frames let
        // thumbnails asked for by one drawing be made and shown by a later one.
        for (int frame = 0; frame < 3; frame++) {
            runBackgroundWork();
            screen.draw(new android.graphics.Canvas(bitmap));
        }
        return bitmap;
    }

    /** A finger on the view at (x, y): a tap, or a long press. */
    public static void touch(android.view.View view, float x, float y, boolean longPress) {
        // The down and the up share the down time, as one gesture does.
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // 1000 ms of looper time passes the long-press timeout, so the view's long-press callback
        // runs; 50 ms stays under it, so the up makes a tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(longPress ? 1000 : 50));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger on the cell of the folder or image with this path in a list of the main screen: a tap, or a long press. */
    public static void touchItem(com.dordavio.quicksimplegallery.views.ListOfSomethingView view, String path, boolean longPress) {
        // The first draw item whose path matches is touched; items other than folder and image
        // cells have no path and never match.
        for (com.dordavio.quicksimplegallery.drawing.DrawItem item : view.getPainter().mDrawItems) {
            String itemPath = item instanceof com.dordavio.quicksimplegallery.drawing.FolderDrawItem
                    ? ((com.dordavio.quicksimplegallery.drawing.FolderDrawItem) item).mFolderItem.mFolderPath
                    : item instanceof com.dordavio.quicksimplegallery.drawing.ImageDrawItem
                    ? ((com.dordavio.quicksimplegallery.drawing.ImageDrawItem) item).mImageItem.imagePath : null;
            if (path.equals(itemPath)) {
                // Bounds are in content coordinates: a cell centred at y 1500 in a list scrolled
                // by 900 is touched at y 600.
                touch(view, item.bounds.centerX(), item.bounds.centerY() - view.getScrollY(), longPress);
                return;
            }
        }
        throw new AssertionError(path + " is not shown");
    }

    /** How many pixels of the drawn screen have about this colour. */
    public static int pixels(Bitmap screen, int color) {
        int count = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                int pixel = screen.getPixel(x, y);
                // A pixel counts when its absolute RGB differences sum to less than 60, with alpha
                // ignored: (250, 10, 10) against (255, 0, 0) differs by 25 and counts.
                if (Math.abs(android.graphics.Color.red(pixel) - android.graphics.Color.red(color))
                        + Math.abs(android.graphics.Color.green(pixel) - android.graphics.Color.green(color))
                        + Math.abs(android.graphics.Color.blue(pixel) - android.graphics.Color.blue(color)) < 60) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Taps the item of the popup menu shown last (the app's androidx PopupMenus), as a tap on its row does. */
    public static void clickPopupMenuItem(int itemId) {
        android.view.View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a group holding it as its first
        // child.
        android.widget.ListView list = (android.widget.ListView) (content instanceof android.widget.ListView ? content
                : ((android.view.ViewGroup) content).getChildAt(0));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The row view passed is newly made by the adapter, not the one on screen.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + itemId + " in the popup menu");
    }

    /**
     * Robolectric's native graphics look up their JNI classes on first use, through an environment
     * pointer that a second thread using them at the same time overwrites: the JVM then aborts
     * ("JniConstants: Class not found"). The first use is made here, on the main thread.
     */
    static void setUpNativeGraphics() {
        // One ARGB_8888 pixel fills the 4-byte buffer exactly.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }
}
