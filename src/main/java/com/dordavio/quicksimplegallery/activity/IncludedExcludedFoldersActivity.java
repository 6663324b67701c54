/*
 * Lets the user edit either the included or the excluded folder list, picked by the
 * "isIncludedFolders" intent extra, which defaults to included. onCreate loads the list from the
 * database into IncludedExcludedFoldersAdapter, and onDestroy writes the adapter's items back, so
 * edits are stored when the screen is destroyed. The floating button adds a folder. In included
 * mode it opens the system tree picker, takes a persistable read/write grant on the returned tree
 * URI and adds the URI string. In excluded mode it starts FileFolderPickerActivity and adds the
 * plain path that activity returns.
 */
package com.dordavio.quicksimplegallery.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.adapters.IncludedExcludedFoldersAdapter;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.PreferencesManager;
import com.dordavio.quicksimplegallery.classes.StorageUtils;
import com.dordavio.quicksimplegallery.classes.SvgIconManager;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.util.ArrayList;

public class IncludedExcludedFoldersActivity extends BaseActivity
{
	/**
	 * Holds the working copy of the folder list: both add paths and the permission launcher update
	 * it, and onDestroy reads it back through getItems.
	 */
	public IncludedExcludedFoldersAdapter mAdapter;
	FloatingActionButton mFloatingActionButton;
	RecyclerView mRecyclerView;
	
	/**
	 * Stays true when the launching intent has no extras, so a bare launch shows the
	 * included-folders screen.
	 */
	boolean mIsIncludedFolders = true;
	
	CheckBox mIgnoreCommonNotWantedFoldersCheckBox;
	CheckBox mIgnoreFilesStartingWithDotCheckBox;
	
	/**
	 * Registered as a field initializer so it exists before the activity starts, as
	 * registerForActivityResult requires; it handles the tree picked for a new included folder.
	 */
	ActivityResultLauncher<Intent> mActivityLauncher = registerForActivityResult(
		   new ActivityResultContracts.StartActivityForResult(),
		   new ActivityResultCallback<ActivityResult>() {
		       @Override
		       public void onActivityResult(ActivityResult result) {
		           if (result.getResultCode() == Activity.RESULT_OK) {
		        	   Uri treeUri = result.getData().getData();
		           
		        	   // Taking the persistable grant keeps read and write access to the tree
		        	   // across restarts, which the stored URI string depends on.
		        	   getContentResolver().takePersistableUriPermission(treeUri, 
		        			   Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		           
		        	   // The item is added before setPermissions so the new entry is covered when
		        	   // the adapter refreshes its permission state; notifyDataSetChanged then
		        	   // redraws every row.
		        	   mAdapter.addItem(treeUri.toString());
		        	   mAdapter.setPermissions();
		        	   mAdapter.notifyDataSetChanged();
		           }
		       }
		   });
	
	/**
	 * Passed to the adapter so rows can start a picker themselves; on success it only persists the
	 * grant and refreshes permissions, adding no item.
	 */
	ActivityResultLauncher<Intent> mFolderPermissionsChangedActivityLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), 
			new ActivityResultCallback<ActivityResult>()
			{
			    @Override
			    public void onActivityResult(ActivityResult result)
			    {
			        if (result.getResultCode() == Activity.RESULT_OK)
			        {
			        	Uri treeUri = result.getData().getData();
			        	
			        	getContentResolver().takePersistableUriPermission(treeUri,
			        			Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			        	
			        	mAdapter.setPermissions();
			        	mAdapter.notifyDataSetChanged();
			        }
			    }
			});
 
	/**
	 * Handles the older startActivityForResult path used only in excluded mode; 6 is the same
	 * request code the floating button passes when it starts FileFolderPickerActivity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 6)
		{
			//folder_selection
			
			if (resultCode == RESULT_OK)
			{
				// This picker returns a file-system path in the "path" extra rather than a URI, so
				// no URI permission is taken; a result without a path is ignored.
				String folderPath = data.getStringExtra("path");
				
				if (folderPath == null)
				{
					return;
				}
				
				mAdapter.addItem(folderPath);
				mAdapter.setPermissions();
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_included_excluded_folders);
		
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			mIsIncludedFolders = getIntent().getExtras().getBoolean("isIncludedFolders", true);
		}
				
		Toolbar tb = (Toolbar)findViewById(R.id.toolbarAB);
        setSupportActionBar(tb);
        CommonFunctions.setToolbarBackground(tb, this);
		
		if (mIsIncludedFolders == true)
		{
			setTitle(R.string.includedFolders_titleIncluded);
		}
		else
		{
			setTitle(R.string.includedFolders_titleExcluded);
		}
        
		// Each mode hides the other mode's settings block, so excluded mode shows only the
		// exclusion options and included mode only the additional-folders block.
		LinearLayout excludedFoldersSettingsLinearLayout = (LinearLayout)findViewById(R.id.excludedFoldersSettingsLinearLayout);
		if (mIsIncludedFolders == true)
		{
			excludedFoldersSettingsLinearLayout.setVisibility(View.GONE);
		}
		
		LinearLayout additionalIncludedFoldersLinearLayout = (LinearLayout)findViewById(R.id.additionalIncludedFoldersLinearLayout);
		if (mIsIncludedFolders == false)
		{
			additionalIncludedFoldersLinearLayout.setVisibility(View.GONE);
		}
		
		mFloatingActionButton = (FloatingActionButton)findViewById(R.id.floatingActionButton);
		mFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getAccentColor(this)));
		BitmapDrawable addDrawable = SvgIconManager.getSvgIcon(this, R.raw.svg_add, Color.WHITE);
        mFloatingActionButton.setImageDrawable(addDrawable);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				if (mIsIncludedFolders == false)
				{
					Intent intent = new Intent(IncludedExcludedFoldersActivity.this, FileFolderPickerActivity.class);
					startActivityForResult(intent, 6);
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					// EXTRA_INITIAL_URI tells the tree picker where to open, here the URI
					// FolderPermissionsHelper builds for the internal storage root.
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
							FolderPermissionsHelper.getExactUriForFolderPath(StorageUtils.getInternalStorageRoot()));
					
					mActivityLauncher.launch(intent);
				}
			}
        });
        
		mRecyclerView = (RecyclerView)findViewById(R.id.mainRecyclerView);
		
		// Its initial state is set before its listener is attached, so loading it does not trigger
		// a save; each toggle saves just this one preference.
		CheckBox removeDuplicatedFoldersCheckBox = (CheckBox)findViewById(R.id.removeDuplicatedFoldersCheckBox);
		removeDuplicatedFoldersCheckBox.setChecked(Globals.removeDuplicatedFolders);
		removeDuplicatedFoldersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	        {
	        	Globals.removeDuplicatedFolders = isChecked;
	        	PreferencesManager.saveRemoveDuplicatedFoldersToPreferences();
	        }
	    });
		
		mAdapter = new IncludedExcludedFoldersAdapter(this, mFolderPermissionsChangedActivityLauncher, mIsIncludedFolders);
		
		if (mIsIncludedFolders == true)
		{
			// Only the first flag differs between the two modes and selects included or excluded
			// rows; the two trailing flags are the same in both.
			ArrayList<DatabaseCreator.TableIncludedExcludedFolder> includeFolderItems = Globals.mDatabaseWrapper.getIncludedExcludedFoldersFromDB(true, true, true);
			mAdapter.setIncludedExcludedFolderItems(includeFolderItems);
		}
		else
		{
			ArrayList<DatabaseCreator.TableIncludedExcludedFolder> excludeFolderItems = Globals.mDatabaseWrapper.getIncludedExcludedFoldersFromDB(false, true, true);
			mAdapter.setIncludedExcludedFolderItems(excludeFolderItems);
		}
		
		mIgnoreCommonNotWantedFoldersCheckBox = (CheckBox)findViewById(R.id.ignoreCommonNotWantedFoldersCheckBox);
		mIgnoreFilesStartingWithDotCheckBox = (CheckBox)findViewById(R.id.ignoreFilesStartingWithDotCheckBox);
		
		// As with the duplicates box, states are applied before the listeners exist, so these
		// setChecked calls do not write preferences.
		mIgnoreCommonNotWantedFoldersCheckBox.setChecked(Globals.ignoreCommonNotWantedFolders);
		mIgnoreFilesStartingWithDotCheckBox.setChecked(Globals.ignoreFilesStartingWithDot);
		
		mIgnoreCommonNotWantedFoldersCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> 
		{
			// Inside the callback isChecked() already returns the new state, matching the lambda
			// argument; every change saves all preferences through
			// CommonFunctions.savePreferences.
			Globals.ignoreCommonNotWantedFolders = mIgnoreCommonNotWantedFoldersCheckBox.isChecked();
			CommonFunctions.savePreferences(this);
		});
		
		mIgnoreFilesStartingWithDotCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> 
		{
			Globals.ignoreFilesStartingWithDot = mIgnoreFilesStartingWithDotCheckBox.isChecked();
			CommonFunctions.savePreferences(this);
		});
		
		// A single-column grid lays the folders out as a plain vertical list.
		RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 1);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setHasFixedSize(true);
		
		mRecyclerView.setAdapter(mAdapter);
		
		// One icon, tinted with the theme's toolbar icon color, is handed to the adapter for all
		// rows.
		BitmapDrawable folderBitmapIcon = SvgIconManager.getSvgIcon(this, R.raw.svg_folder, Globals.mThemeItems.getToolbarIconColor(this));
		mAdapter.setFolderDrawable(folderBitmapIcon);
		
		// Scrolling the content up (dy > 0) hides the button and scrolling down shows it; the
		// visibility checks skip a hide or show that would repeat the current state.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() 
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
				  
				if (dy > 0 && mFloatingActionButton.getVisibility() == View.VISIBLE)
				{
					mFloatingActionButton.hide();
				}
				else if (dy < 0 && mFloatingActionButton.getVisibility() != View.VISIBLE) 
				{
					mFloatingActionButton.show();
				}
			}
		});
		
		// Second trigger based on raw finger movement, which also fires when the list is too short
		// to scroll; returning false leaves the events to the RecyclerView.
		mRecyclerView.setOnTouchListener(new View.OnTouchListener()
		{
			boolean mPerformedAction = false;
			float startY;
			
			// Changed only by this listener's callbacks, so it follows the end of each hide or
			// show animation started from this touch handler.
			boolean mButtonVisible = true;
			
			FloatingActionButton.OnVisibilityChangedListener listener = new FloatingActionButton.OnVisibilityChangedListener()
			{
				@Override
			    public void onHidden(FloatingActionButton fab) 
				{
			      super.onHidden(fab);
			      mButtonVisible = false;
			    }

				@Override
			    public void onShown(FloatingActionButton fab) 
				{
			      super.onShown(fab);
			      mButtonVisible = true;
			    }
			};
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction() & MotionEvent.ACTION_MASK) 
				{
					case MotionEvent.ACTION_DOWN:
					{
						mPerformedAction = false;
						startY = event.getY();
						break;
					}
					
					case MotionEvent.ACTION_MOVE:
					{
						float currentY = event.getY();
						
						// startY - currentY is positive for an upward drag: from y=500 to y=430
						// gives 70 px, past the threshold when 20 dp is 60 px at density 3. An
						// upward drag flips the button either way, and mPerformedAction limits
						// this to one flip until the next ACTION_DOWN.
						if (startY - currentY > CommonFunctions.getPixelsFromDip(20) && mPerformedAction == false)
						{
							if (mButtonVisible)
							{
								mFloatingActionButton.hide(listener);
							}
							else
							{
								mFloatingActionButton.show(listener);
							}
							
							mPerformedAction = true;
						}
						
						break;
					}
					
					default:
					{
						
					}
				}
				
				// Allow for more events
				return false;
			}
		});
	}

	/**
	 * Writes back every edit made on this screen in one call; mIsIncludedFolders tells the
	 * database wrapper which of the two folder sets the adapter's items belong to.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		//Let's update back to the database.
		Globals.mDatabaseWrapper.updateIncludedExcludedFolders(mAdapter.getItems(), mIsIncludedFolders);
	}
}
