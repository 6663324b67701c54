/*
 * Lets the user browse and pick a folder, then returns it in "path" with an "isCustomUri" flag.
 * The folder can be on internal storage, on an SD card, or be a tree chosen in the system document
 * picker. FileFolderPickerAdapter lists the folders, and BreadcrumbLayout shows the path. When the
 * adapter opens a folder, onFolderChanged adds a crumb. A crumb click or a back press moves the
 * adapter in turn. mRootFolder is the folder the first crumb, whose data is null, reopens. When
 * mCustomUri is set, the check button returns it instead of the adapter's current path.
 */
package com.dordavio.quicksimplegallery.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.adapters.FileFolderPickerAdapter;
import com.dordavio.quicksimplegallery.classes.BreadcrumbItem;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.StorageUtils;
import com.dordavio.quicksimplegallery.classes.SvgIconManager;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.views.BreadcrumbLayout;

import java.io.File;
import java.util.ArrayList;

public class FileFolderPickerActivity extends BaseActivity implements BreadcrumbLayout.OnBreadcrumbItemClickListener,
    FileFolderPickerAdapter.OnFileFolderPickerListener {
  /**
   * Set only after a tree is picked in the system picker. Switching to the SD card or internal
   * storage clears it.
   */
  Uri mCustomUri = null;
  String mRootFolder = null;
  RecyclerView mRecyclerView;
  FileFolderPickerAdapter mAdapter;
  BreadcrumbLayout mBreadcrumbLayout;
  private Toolbar mToolbar;
  private FloatingActionButton mFloatingActionButton;
  TextView mCustomUriTextView;

  // Hides the storage menu items when there is no SD card on the device
  void hideShowSDCardMenuItem(Menu pMenu) {
    String sdCardRoot = StorageUtils.getSDCardRoot();
    if(sdCardRoot == null) {
      MenuItem sdCardMenuItem = pMenu.findItem(R.id.sdCardMenuItem);
      if(sdCardMenuItem != null) sdCardMenuItem.setVisible(false);
      MenuItem internalStorageMenuItem = pMenu.findItem(R.id.internalStorageMenuItem);
      if(internalStorageMenuItem != null) internalStorageMenuItem.setVisible(false);
    }
  }

  @Override
  public void onActivityResult(int pRequestCode, int pResultCode, Intent pIntent) {
    super.onActivityResult(pRequestCode, pResultCode, pIntent);

    // Request code 3 is the one pickOtherStorage uses. The read and write grant is made
    // persistable so the tree URI stays usable later.
    if(pRequestCode == 3 && pResultCode == RESULT_OK) {
      Uri treeUri = pIntent.getData();

      // Persist access permissions.
      final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

      getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

      DocumentFile.fromTreeUri(this, treeUri);
      mCustomUriTextView.setText(treeUri.getPath());
      mCustomUriTextView.setVisibility(View.VISIBLE);
      // In custom-URI mode the folder list is hidden, the URI path is shown as text, and the
      // crumbs shrink to a single custom-URI crumb.
      mRecyclerView.setVisibility(View.INVISIBLE);

      mBreadcrumbLayout.clearAll();
      mBreadcrumbLayout.addBreadcrumbItem(
          new BreadcrumbItem(CommonFunctions.getString(R.string.fileFolderPicker_customUri), null));
      mBreadcrumbLayout.setLastItemAsSelected();

      // Stored so that the check button returns this URI.
      mCustomUri = treeUri;
    }
  }

  @Override
  public void onBackPressed() {
    // While there is an earlier crumb to select, back moves the adapter up one folder. When
    // setPreviousItemAsSelected returns false, the picker closes with RESULT_CANCELED.
    if(mBreadcrumbLayout.setPreviousItemAsSelected()) {
      mAdapter.goUp();
    }
    else {
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  /**
   * The non-null objects are the File instances stored in crumbs by onFolderChanged and
   * setBreadcrumbsForFolder.
   */
  @Override
  public void onBreadcrumbItemClicked(Object pObject) {
    // Object is null for the first item, which maps to the root folder.
    if(pObject == null) mAdapter.init(mRootFolder);
    else mAdapter.init(((File)pObject).getAbsolutePath());
  }

  @Override
  public void onCreate(Bundle pSavedInstanceState) {
    super.onCreate(pSavedInstanceState);
    setContentView(R.layout.activity_file_folder_picker);

    // Both extras are optional. Without "initialPath" browsing starts at the root, and without
    // "title" a default pick-folder title is used.
    String startFolderPath = getIntent().getStringExtra("initialPath");
    String title = getIntent().getStringExtra("title");
    if(title == null) {
      title = CommonFunctions.getString(R.string.fileFolderPicker_titlePickFolder);
    }

    FrameLayout breadcrumbFrameLayout = findViewById(R.id.breadcrumbFrameLayout);
    breadcrumbFrameLayout.setBackgroundColor(ThemeManager.getPrimaryColor(this));
    mFloatingActionButton = findViewById(R.id.floatingActionButton);
    mFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getAccentColor(this)));
    BitmapDrawable checkDrawable = SvgIconManager.getSvgIcon(this, R.raw.svg_check_bold, Color.WHITE);
    mFloatingActionButton.setImageDrawable(checkDrawable);
    mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent resultIntent = new Intent();
        // A picked tree URI takes priority over the folder the adapter is showing.
        if(mCustomUri != null) {
          resultIntent.putExtra("path", mCustomUri.toString());
          resultIntent.putExtra("isCustomUri", true);
        }
        else {
          resultIntent.putExtra("path", mAdapter.getCurrentPath());
          resultIntent.putExtra("isCustomUri", false);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
      }
    });

    mBreadcrumbLayout = findViewById(R.id.breadcrumbLayout);
    mBreadcrumbLayout.setOnBreadcrumbItemClickListener(this);
    // This default internal-storage crumb is replaced when setBreadcrumbsForFolder gets a start
    // path.
    mBreadcrumbLayout.addBreadcrumbItem(
        new BreadcrumbItem(CommonFunctions.getString(R.string.fileFolderPicker_internalStorage), null));
    mBreadcrumbLayout.setLastItemAsSelected();
    // The root is the storage root that holds the start folder, or internal storage by default.
    // A click on the null breadcrumb item reopens this root.
    mRootFolder = StorageUtils.getInternalStorageRoot();
    // This may replace mRootFolder with the storage root that holds the start path, so it must run
    // after the default is assigned.
    setBreadcrumbsForFolder(startFolderPath);
    mAdapter = new FileFolderPickerAdapter(this);
    mAdapter.init(startFolderPath == null ? mRootFolder : startFolderPath);
    mAdapter.setOnFileFolderPickerListener(this);
    // The folder and file icons use the same color as the toolbar icons.
    BitmapDrawable bitmapDrawable = SvgIconManager.getSvgIcon(this, R.raw.svg_folder,
        Globals.mThemeItems.getToolbarIconColor(this));
    mAdapter.setFolderDrawable(bitmapDrawable);
    bitmapDrawable = SvgIconManager.getSvgIcon(this, R.raw.svg_file,
        Globals.mThemeItems.getToolbarIconColor(this));
    mAdapter.setFileDrawable(bitmapDrawable);
    mRecyclerView = findViewById(R.id.mainRecyclerView);
    mCustomUriTextView = findViewById(R.id.customUriTextView);

    mRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setAdapter(mAdapter);

    mToolbar = findViewById(R.id.toolbarAB);
    CommonFunctions.setToolbarBackground(mToolbar, this);
    setSupportActionBar(mToolbar);
    // The up arrow is handled in onOptionsItemSelected by finish() without setResult, so the
    // caller gets RESULT_CANCELED.
    if(getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    setTitle(title);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu pMenu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.file_folder_picker_menu, pMenu);
    // Icons are tinted first, then the storage items are hidden if there is no SD card.
    setToolbarIcons(pMenu);
    hideShowSDCardMenuItem(pMenu);
    return super.onCreateOptionsMenu(pMenu);
  }

  @Override
  public void onFirstBreadcrumbReClicked(Object o) {

  }

  @Override
  public void onFolderChanged(File pFolder) {
    // Drops every crumb after the selected one before adding the new folder, so browsing from a
    // middle crumb starts a new trail. The scroll is posted so it runs after the new crumb has
    // been added.
    mBreadcrumbLayout.removeAllAfterSelected();
    mBreadcrumbLayout.addBreadcrumbItem(new BreadcrumbItem(pFolder.getName(), pFolder));
    mBreadcrumbLayout.setLastItemAsSelected();
    mBreadcrumbLayout.post(new Runnable() {
      @Override
      public void run() {
        mBreadcrumbLayout.arrowScroll(View.FOCUS_RIGHT);
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem pItem) {
    // Returns early if the base activity has already handled the item.
    if(super.onOptionsItemSelected(pItem)) return true;
    switch(pItem.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      case R.id.sdCardMenuItem: {
        // Only the first SD or USB root is used. If the list is null or empty, the picker state
        // stays as it was and a toast is shown.
        ArrayList<String> sdAndUSBCardRoot = StorageUtils.getSDAndUSBCardRoots(null);
        if(sdAndUSBCardRoot != null && sdAndUSBCardRoot.size() > 0) {
          mRootFolder = sdAndUSBCardRoot.get(0);
          mAdapter.init(mRootFolder);
          mBreadcrumbLayout.clearAll();
          mBreadcrumbLayout.addBreadcrumbItem(
              new BreadcrumbItem(CommonFunctions.getString(R.string.fileFolderPicker_sdCard), null));
          mBreadcrumbLayout.setLastItemAsSelected();
          mCustomUriTextView.setVisibility(View.INVISIBLE);
          mRecyclerView.setVisibility(View.VISIBLE);
          mCustomUri = null;
        }
        else {
          Toast.makeText(this, R.string.fileFolderPicker_sdCardNotFound, Toast.LENGTH_LONG).show();
        }
        return true;
      }
      // Resets to the internal storage root and leaves custom-URI mode.
      case R.id.internalStorageMenuItem: {
        mRootFolder = StorageUtils.getInternalStorageRoot();
        mAdapter.init(mRootFolder);
        mBreadcrumbLayout.clearAll();
        mBreadcrumbLayout.addBreadcrumbItem(new BreadcrumbItem(CommonFunctions.getString(R.string.fileFolderPicker_internalStorage), null));
        mBreadcrumbLayout.setLastItemAsSelected();
        mCustomUriTextView.setVisibility(View.INVISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mCustomUri = null;
        return true;
      }
      // Nothing changes here. The picker state is updated only in onActivityResult once a tree
      // comes back.
      case R.id.otherStorageMenuItem:
        pickOtherStorage();
        return true;
    }
    return false;
  }

  // Open the system picker where the user can choose the root folder.
  void pickOtherStorage() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
    startActivityForResult(intent, 3);
  }

  /**
   * Walks up from the given folder, adding one crumb per level until it reaches a path listed in
   * the storage paths. That path becomes a header crumb with null data and also becomes
   * mRootFolder. The crumbs are collected leaf-first and then added in reverse. For example, with
   * root /r and path /r/a/b, the list is [b, a, header], and it is shown as header > a > b. If no
   * ancestor is a storage path, the walk stops above the filesystem root, no header is added, and
   * mRootFolder keeps its value.
   */
  public void setBreadcrumbsForFolder(String pFolderPath) {
    if(pFolderPath == null) return;
    mBreadcrumbLayout.clearAll();
    ArrayList<String> storagePathsAsStringArray = StorageUtils.getStoragePathsAsStringArray();
    ArrayList<BreadcrumbItem> breadcrumbItems = new ArrayList<>();

    File folder = new File(pFolderPath);

    do {
      if(storagePathsAsStringArray.contains(folder.getAbsolutePath())) {
        String headerText = StorageUtils.isPathInternalStorageRoot(folder.getAbsolutePath())
            ? CommonFunctions.getString(R.string.fileFolderPicker_internalStorage)
            : CommonFunctions.getString(R.string.fileFolderPicker_sdCard);
        breadcrumbItems.add(new BreadcrumbItem(headerText, null));
        mRootFolder = folder.getAbsolutePath();
        break;
      }
      breadcrumbItems.add(new BreadcrumbItem(folder.getName(), folder));
      folder = folder.getParentFile();
    } while(folder != null);

    for(int i = breadcrumbItems.size() - 1; i >= 0; i--) {
      BreadcrumbItem breadcrumbItem = breadcrumbItems.get(i);
      mBreadcrumbLayout.addBreadcrumbItem(breadcrumbItem);
    }
    // The deepest crumb, the start folder itself, ends up selected.
    mBreadcrumbLayout.setLastItemAsSelected();
  }

  /**
   * Each icon is set only if its item exists in the inflated menu.
   */
  void setToolbarIcons(Menu pMenu) {
    MenuItem sdCardMenuItem = pMenu.findItem(R.id.sdCardMenuItem);
    if(sdCardMenuItem != null) {
      sdCardMenuItem.setIcon(SvgIconManager.getSvgIcon(this, R.raw.svg_sd, Globals.mThemeItems.getToolbarIconColor(this)));
    }
    MenuItem internalStorageMenuItem = pMenu.findItem(R.id.internalStorageMenuItem);
    if(internalStorageMenuItem != null) {
      internalStorageMenuItem.setIcon(SvgIconManager.getSvgIcon(this, R.raw.svg_storage, Globals.mThemeItems.getToolbarIconColor(this)));
    }
  }
}
