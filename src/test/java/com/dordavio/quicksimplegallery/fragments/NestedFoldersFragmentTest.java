/*
 * Drives the nested-folders explorer tab of the main activity through Robolectric: the upgrade
 * screen shown before premium is bought, folder-by-folder browsing with breadcrumbs and back, a
 * tree granted through the Storage Access Framework, and folders that are hidden by .nomedia,
 * locked or excluded. openExplorer builds the activity, moves to the explorer page and stores the
 * activity, controller, fragment and list view in fields. tap, shown and crumbs read those fields,
 * so openExplorer must run first in each test. Card is an in-process documents provider that
 * serves a folder beside the fake storage as an SD card, for the tree test.
 */
package com.dordavio.quicksimplegallery.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.IncludedExcludedFoldersActivity;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.activity.PurchasePremiumActivity;
import com.dordavio.quicksimplegallery.classes.BreadcrumbItem;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.FullVersionManager;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.views.ListOfFoldersAndImagesView;
import com.dordavio.quicksimplegallery.views.MyViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NestedFoldersFragmentTest {
    /**
     * Set by openExplorer; the first test uses it to pause and resume the activity after a
     * purchase.
     */
    ActivityController<MainFragmentActivity> controller;
    MainFragmentActivity activity;
    NestedFoldersFragment explorer;
    ListOfFoldersAndImagesView list;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void forgetPurchase() {
        // Purchases are held by FullVersionManager beyond one test, so each test starts unpaid
        // unless it calls recordPurchase.
        FullVersionManager.reset();
    }

    @Test
    public void unpaidShowsTheUpgradeViewThenAPurchaseOpensTheExplorerIntoAndOutOfFolders() throws Exception {
        Host.writeImage("A/a.jpg", Color.RED);
        Host.writeImage("A/B/b.jpg", Color.GREEN);
        Host.writeImage("A/C/c.jpg", Color.BLUE);
        // With .nomedia in A/C, opening A later shows only A/B.
        new File(Host.storage(), "A/C/.nomedia").createNewFile();
        openExplorer();

        View upgradeView = explorer.getView().findViewById(R.id.explorerModeDisabledRelativeLayout);
        assertEquals(View.VISIBLE, upgradeView.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        explorer.getView().findViewById(R.id.upgradeButton).performClick();
        // The upgrade button only starts the premium screen; the test records the purchase itself
        // below.
        assertEquals(PurchasePremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // bought on the premium screen, the explorer shows on return
        recordPurchase();
        // The explorer checks the purchase again on resume, so pause and resume swap the upgrade
        // view for the list.
        controller.pause().resume();
        assertEquals(View.GONE, upgradeView.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        String storage = Host.storage().getPath();
        // At the root there is no current folder, so shown prints the folder list without an image
        // list.
        assertEquals("[" + storage + "]", shown());

        tap(storage);
        assertEquals("[" + storage + "/A] []", shown());
        tap(storage + "/A");
        assertEquals("[" + storage + "/A/B] [a.jpg]", shown());
        // The crumbs start at Root, then the storage folder's own name, then A; the title is the
        // last crumb.
        assertEquals("[Root, " + Host.storage().getName() + ", A] A", crumbs() + " " + activity.getTitle());

        activity.onBackPressed();
        // Back goes up one level and reloads, so the test waits until the current folder is the
        // storage folder again.
        Host.idleUntil(() -> storage.equals(explorer.getCurrentFolder()));
        assertEquals("[" + storage + "/A] [] " + Host.storage().getName(), shown() + " " + activity.getTitle());
        tap(storage + "/A");
        // The first breadcrumb is Root, and tapping it jumps straight back to the top from any
        // depth.
        explorer.mBreadcrumbLayout.mItems.get(0).mTextView.performClick();
        assertEquals("[" + storage + "] Root", shown() + " " + activity.getTitle());
    }

    @Test
    public void browsesATreeGrantedThroughTheStorageAccessFramework() throws Exception {
        recordPurchase();
        // The card folder sits beside the fake storage, so the paths below reach it with "../card"
        // from the storage.
        Card.folder = new File(Host.storage().getParentFile(), "card");
        Host.writeImage("../card/Pictures/Trip/t.jpg", Color.RED);
        Host.writeImage("../card/Pictures/p.png", Color.RED);
        // Registers Card under the authority used in the tree URI, so the app's queries on that
        // tree reach Card.query.
        Robolectric.setupContentProvider(Card.class, "com.android.externalstorage.documents");
        // The document id "CARD:Pictures" becomes the card folder's Pictures through Card.query.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "CARD:Pictures");

        // settings, included folders: the + button asks the system for a tree, the user picks the card's Pictures
        ActivityController<IncludedExcludedFoldersActivity> settings = Robolectric.buildActivity(IncludedExcludedFoldersActivity.class).setup();
        settings.get().findViewById(R.id.floatingActionButton).performClick();
        // The + button starts the system tree picker for a result, and the next line checks that
        // it asks for ACTION_OPEN_DOCUMENT_TREE.
        Intent picker = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Hands the picked tree back as the picker's result, as if the user had chosen the card's
        // Pictures.
        shadowOf(settings.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        // The settings screen is closed before the main activity is built, so the included tree is
        // already saved.
        settings.pause().stop().destroy();

        openExplorer();
        String storage = Host.storage().getPath();
        // The granted tree appears as a root of its own, next to the storage folder, listed by its
        // URI.
        assertEquals("[" + storage + ", " + tree + "]", shown());
        tap(tree.toString());
        // Child folders of the tree are named by its URI with "%2F" and the child's name, since
        // the slash in the document id is encoded.
        assertEquals("[" + tree + "%2FTrip] [p.png]", shown());
        tap(tree + "%2FTrip");
        // Trip has no subfolders, so the folder list is empty while its image shows.
        assertEquals("[] [t.jpg]", shown());
        assertEquals("[Root, Pictures, Trip] Trip", crumbs() + " " + activity.getTitle());
    }

    @Test
    public void nomediaFoldersLockedFoldersExcludedRootsAndBackAtTheRoot() throws Exception {
        recordPurchase();
        Host.writeImage("A/B/b.jpg", Color.GREEN);
        Host.writeImage("A/C/c.jpg", Color.BLUE);
        new File(Host.storage(), "A/C/.nomedia").createNewFile();
        openExplorer();
        String storage = Host.storage().getPath();

        // a .nomedia folder is listed when the setting says not to follow .nomedia
        Globals.followNomediaFile = false;
        tap(storage);
        tap(storage + "/A");
        // Only folders show inside A here; b.jpg and c.jpg sit one level deeper.
        assertEquals("[" + storage + "/A/B, " + storage + "/A/C] []", shown());

        // a locked folder asks for the PIN first
        Globals.mDatabaseWrapper.insertLockedFolder(storage + "/A/B");
        Globals.mDatabaseWrapper.reloadLockedFolders();
        // The first folder inside A is A/B, the one just locked; a locked folder opens the PIN
        // dialog rather than the folder.
        activity.processSingleTapUpOnFolder(list.mFolders.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The explorer stays in A while the dialog asks for the PIN.
        assertEquals(storage + "/A", explorer.getCurrentFolder());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("pinPatternDialog"));

        // The first back leaves the PIN dialog and A, ending at the storage folder; the second
        // back returns to the root list.
        activity.onBackPressed();
        Host.idleUntil(() -> storage.equals(explorer.getCurrentFolder()));
        activity.onBackPressed();
        assertEquals("[" + storage + "]", shown());

        // an excluded folder is left out of the root
        activity.switchToFolderMultiSelect();
        // In multi-select mode a tap selects the storage folder rather than opening it.
        activity.processSingleTapUpOnFolder(list.mFolders.get(0));
        activity.onOptionsItemSelectedInternal(R.id.excludeFoldersMenuItem);
        // Excluding runs as a started service, so it must run before the root list is read.
        Host.runStartedServices();
        // With its only root excluded, the root list is empty.
        assertEquals("[]", shown());

        // back at the root: the first press only warns, the second leaves
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.general_pressBackAgainToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** As InAppPurchase records a completed purchase of premium. */
    static void recordPurchase() throws Exception {
        FullVersionManager.addPurchase(new Purchase("{\"productId\":\"gallery_elite_pro\",\"purchaseState\":0}", "signature"));
    }

    void openExplorer() throws Exception {
        // setup takes the activity through create, start and resume, so its views and first page
        // exist.
        controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        activity = controller.get();
        // The first run fills the lists the app scans at start; the second, after the page change,
        // lets the explorer load.
        Host.runStartedServices();
        MyViewPager pager = activity.findViewById(R.id.viewPagerView);
        // Passing false skips the smooth scroll, so the explorer page becomes current at once.
        pager.setCurrentItem(Globals.mTabsNavigationManager.getIndexById(TabsNavigationManager.TAB_NESTED_FOLDERS), false);
        Host.runStartedServices();
        // The cast holds only while the explorer is the current page, which the pager change above
        // ensures.
        explorer = (NestedFoldersFragment) activity.getCurrentFragment();
        list = explorer.getView().findViewById(R.id.listOfImagesAndFoldersView);
    }

    /** Taps the folder shown with this path, as the list view reports it, and waits for it to open. */
    void tap(String path) throws Exception {
        for (FolderAdapterItem folder : list.mFolders) {
            // Only a folder whose path equals the one given is tapped.
            if (folder.mFolderPath.equals(path)) {
                activity.processSingleTapUpOnFolder(folder);
            }
        }
        // Opening a folder finishes after the looper runs, so this waits until the explorer's
        // current folder is the path tapped.
        Host.idleUntil(() -> path.equals(explorer.getCurrentFolder()));
    }

    String shown() {
        List<String> folders = new ArrayList<>();
        for (FolderAdapterItem folder : list.mFolders) {
            // the app's own files folder (Android/data/...) stands in the storage as on a device
            if (!folder.mFolderPath.endsWith("/Android"))
                folders.add(folder.mFolderPath);
        }
        List<String> images = new ArrayList<>();
        for (ImageAdapterItem image : list.mImages) {
            images.add(image.imageName);
        }
        // E.g. inside A of the first test this gives "[<storage>/A/B] [a.jpg]"; at the root, where
        // the current folder is null, only the folder list.
        return folders + (explorer.getCurrentFolder() == null ? "" : " " + images);
    }

    String crumbs() {
        List<String> texts = new ArrayList<>();
        // The breadcrumb texts in order, from Root to the current folder.
        for (BreadcrumbItem item : explorer.mBreadcrumbLayout.mItems) {
            texts.add(item.mText);
        }
        return texts.toString();
    }

    /** An SD card's documents provider: document "CARD:<path>" is that path under the folder. */
    public static class Card extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric; the tree test sets it
         * before registering Card.
         */
        static File folder;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The parent's id, such as "CARD:Pictures"; its first 5 characters, "CARD:", are
            // dropped to get the path under the folder.
            String parent = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            // requireNonNull fails the query when the id names no folder, since listFiles then
            // gives null.
            for (File child : Objects.requireNonNull(new File(folder, parent.substring(5)).listFiles())) {
                // Each child's id is the parent's id plus "/" and its name, so "CARD:Pictures"
                // lists "CARD:Pictures/Trip", which the next query maps back to the folder Trip.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, parent + "/" + child.getName())
                        .add(Document.COLUMN_DISPLAY_NAME, child.getName()).add(Document.COLUMN_LAST_MODIFIED, child.lastModified())
                        .add(Document.COLUMN_MIME_TYPE, child.isDirectory() ? Document.MIME_TYPE_DIR : "image/*").add(Document.COLUMN_SIZE, child.length());
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; the folder is read on each query.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Only query is used by the tests; the other provider operations do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
